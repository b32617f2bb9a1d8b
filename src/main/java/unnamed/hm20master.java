package unnamed;

import java.applet.Applet;
import java.awt.Cursor;
import java.awt.Polygon;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Owner of the main applet that the hm20 players live in. It gives them the applet (size, parameters) and
 * its cursor, holds the action table that their media events look up and the control-bar state that they
 * report, and reads the data stream whose blocks it hands to them.
 *
 * Data stream: blocks of s16 track, u8 type, s32 length and length bytes of payload, big-endian. A block
 * of track n goes to each player whose trackID is n, as consumeFrame(type, length, payload) in a stream of
 * its own; the type and payload are the player's (see hm20pan, hm20slide, hm20animator). A block of track
 * -1 holds action records: s16 track, u8 event, s16 first frame, s16 last frame (-1: no end), u8 type,
 * u8 subtype, u16 n, n times s16 x and s16 y (the area, 0..9999 units of the image), UTF target. At the end
 * of the stream every player gets endOfData.
 */
public class hm20master {
    public Applet mainApplet;
    // the action table: Object[] {int[] {track, event, first frame, last frame, type, subtype}, Polygon area,
    // String target}; null while the stream holds no actions, which turns the players' media events off
    public Vector actionHandler;
    public Vector players = new Vector();
    // control-bar state reported by the players (see hm20player.updateControl)
    public int controlState;
    public int features;
    public int rows;
    public int selectedRow = -1;
    public int status;
    public boolean ready;

    public hm20master(Applet mainApplet) {
        this.mainApplet = mainApplet;
    }

    public int getCursorType() {
        return this.mainApplet.getCursor().getType();
    }

    public void setCursorType(int type) {
        this.mainApplet.setCursor(Cursor.getPredefinedCursor(type));
    }

    public void readStream(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        try {
            int high;
            while ((high = in.read()) >= 0) {
                short track = (short) ((high << 8) | in.readUnsignedByte());
                byte type = in.readByte();
                int length = in.readInt();
                // A stream cut short hands on the bytes that came; the player's own checks find the gap.
                byte[] body = in.readNBytes(length);
                if (track == -1) {
                    readActions(new DataInputStream(new ByteArrayInputStream(body)));
                } else {
                    for (int i = 0; i < this.players.size(); i++) {
                        hm20player player = (hm20player) this.players.elementAt(i);
                        if (player.trackID == track && player.consumeFrame((byte) 0, 0, type, (short) 0, length, 0, new DataInputStream(new ByteArrayInputStream(body))) < 0) {
                            this.mainApplet.showStatus("hm20: block of type " + type + " on track " + track + " not read");
                        }
                    }
                }
                if (body.length < length) {
                    break;
                }
            }
        } finally {
            for (int i = 0; i < this.players.size(); i++) {
                ((hm20player) this.players.elementAt(i)).endOfData((byte) 0);
            }
        }
    }

    private void readActions(DataInputStream in) throws IOException {
        if (this.actionHandler == null) {
            this.actionHandler = new Vector();
        }
        while (in.available() > 0) {
            int[] when = {in.readShort(), in.readByte(), in.readShort(), in.readShort(), in.readUnsignedByte(), in.readUnsignedByte()};
            Polygon area = new Polygon();
            for (int n = in.readUnsignedShort(); n > 0; n--) {
                area.addPoint(in.readShort(), in.readShort());
            }
            this.actionHandler.addElement(new Object[] {when, area, in.readUTF()});
        }
    }
}
