package unnamed;

import java.applet.Applet;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Base of the hm20 players (hm20pan, hm20slide, hm20animator): an AWT Panel inside the master's applet.
 * It adds no listeners, so AWT hands it the JDK 1.0 mouse calls (mouseDown, mouseDrag, ...) that the
 * players override. It decodes the images of the data blocks, answers the players' media events from
 * the master's action table and passes the state they report for the control bar on to the master.
 */
public abstract class hm20player extends Panel {
    public hm20master masterObject;
    // the track whose blocks the master hands to this player, and the image codec of that track
    public int trackID;
    public int mediaSubType;

    public int init(hm20master masterObject) {
        this.masterObject = masterObject;
        masterObject.players.addElement(this);
        return 1;
    }

    public abstract void start();

    public abstract void stop();

    public abstract void destroy();

    // One block of the track: returns length when read, -1 on an error, 0 after the end of data.
    public abstract int consumeFrame(byte flags, int offset, byte type, short version, int length, int sequence, DataInputStream in);

    public abstract boolean endOfData(byte flags);

    // Transport and zoom calls of the host; each player overrides its own, the others answer -1.
    public int setPlayState(int action) {
        return -1;
    }

    public int setPlayDirection(boolean on, int direction) {
        return -1;
    }

    public int toggleVelocityMode() {
        return -1;
    }

    public int setPlayMode(int mode) {
        return -1;
    }

    public int pauseAnimation() {
        return -1;
    }

    public int requestZoom(boolean on, int direction) {
        return -1;
    }

    public void setRowPosition(int row) {
    }

    public int pause() {
        return -1;
    }

    public Applet getMainApplet() {
        return this.masterObject.mainApplet;
    }

    // The toolkit tells GIF, JPEG and PNG apart by their bytes, so the codec of the track needs no branch.
    public Image createImage(int subType, byte[] data) {
        return Toolkit.getDefaultToolkit().createImage(data);
    }

    /**
     * Indices of the actions of this track that the event triggers at this frame. Points are in 0..9999
     * units of the image: event 101 (visible area) passes the rectangle of points 0 and 2, which must
     * overlap the action's area; the other events pass the pointer as point 0, which must lie inside it.
     * An action without an area is triggered wherever the event happens.
     */
    public Vector handleMediaEvent(hm20player player, int trackID, byte event, int frame, int points, Vector xs, Vector ys) {
        Vector hits = new Vector();
        Vector actions = this.masterObject.actionHandler;
        int x = ((Integer) xs.elementAt(0)).intValue();
        int y = ((Integer) ys.elementAt(0)).intValue();
        for (int i = 0; i < actions.size(); i++) {
            Object[] action = (Object[]) actions.elementAt(i);
            int[] when = (int[]) action[0];
            Polygon area = (Polygon) action[1];
            if (when[0] != trackID || when[1] != event || frame < when[2] || (when[3] >= 0 && frame > when[3])) {
                continue;
            }
            if (area.npoints == 0 || (points == 4
                    ? area.intersects(x, y, ((Integer) xs.elementAt(2)).intValue() - x, ((Integer) ys.elementAt(2)).intValue() - y)
                    : area.contains(x, y))) {
                hits.addElement(Integer.valueOf(i));
            }
        }
        return hits;
    }

    private int[] actionValues(int index) {
        return (int[]) ((Object[]) this.masterObject.actionHandler.elementAt(index))[0];
    }

    // 6 is a hotlink-type action
    public int getActionType(int index) {
        return actionValues(index)[4];
    }

    // with type 6, 2 is a clickable area shown as a hotlink
    public int getActionSubType(int index) {
        return actionValues(index)[5];
    }

    // the corners of the action's area on one axis (0 = x, 1 = y), in 0..9999 units
    public Vector getSpatialVector(int index, int axis) {
        Polygon area = (Polygon) ((Object[]) this.masterObject.actionHandler.elementAt(index))[1];
        Vector v = new Vector();
        for (int i = 0; i < area.npoints; i++) {
            v.addElement(Integer.valueOf(axis == 0 ? area.xpoints[i] : area.ypoints[i]));
        }
        return v;
    }

    // Opens the action's target, relative to the document; a target that is no URL goes to the status line.
    public void handleAction(int index) {
        // A hotlink event before any hover probe chose a hotlink comes with -1.
        if (index < 0) {
            return;
        }
        Applet applet = this.masterObject.mainApplet;
        String target = (String) ((Object[]) this.masterObject.actionHandler.elementAt(index))[2];
        try {
            applet.getAppletContext().showDocument(new URL(applet.getDocumentBase(), target));
        } catch (MalformedURLException e) {
            applet.showStatus(target);
        }
    }

    // Control-bar state: mask 11 transport (3 forward, 10 backward, 9 stopped), mask 48 zoom (0x20 in, 0x10 out).
    public void updateControl(hm20player player, int mask, int bits) {
        this.masterObject.controlState = (this.masterObject.controlState & ~mask) | (bits & mask);
    }

    public void setControlState(hm20player player, int mask, int bits) {
        updateControl(player, mask, bits);
    }

    // 2 = ready without automatic play, 3 = ready with it
    public void updateStatus(hm20player player, int status, int arg) {
        this.masterObject.status = status;
    }

    // features bit 0: more than one image, bit 1: a zoom range; rows: rows of a tiled movie (0 = none)
    public void enableControls(hm20player player, int features, int rows) {
        this.masterObject.features = features;
        this.masterObject.rows = rows;
    }

    public void setSelectedRow(hm20player player, int row) {
        this.masterObject.selectedRow = row;
    }

    // the first frame is shown
    public void playerReady() {
        this.masterObject.ready = true;
    }
}
