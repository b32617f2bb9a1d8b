package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** Writes hm20 data streams for the tests: blocks of s16 track, u8 type, s32 length and payload. */
class hm20data {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    hm20data block(int track, int type, byte[] payload) {
        bytes.write(track >> 8);
        bytes.write(track);
        bytes.write(type);
        bytes.writeBytes(values(payload.length));
        bytes.writeBytes(payload);
        return this;
    }

    InputStream stream() {
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    // Byte: u8, Short: s16, Integer: s32, String: UTF, byte[]: as is
    static byte[] values(Object... values) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            for (Object v : values) {
                if (v instanceof Byte) out.writeByte((Byte) v);
                else if (v instanceof Short) out.writeShort((Short) v);
                else if (v instanceof Integer) out.writeInt((Integer) v);
                else if (v instanceof String) out.writeUTF((String) v);
                else out.write((byte[]) v);
            }
            return b.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    // a PNG of vertical bands of equal width, one per colour
    static byte[] png(int width, int height, int... colours) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, colours[x * colours.length / width]);
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(image, "png", b);
            return b.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    // a slide frame record: effect 0..6 with directions h, v (-1, 0, 1), transition and display time in ms
    static byte[] slideFrame(int effect, int h, int v, int transition, int interval, byte[] image) {
        return values((byte) 0, (byte) 0, (byte) effect, (byte) (h + 1), (byte) (v + 1), (byte) 0, transition, interval, 0,
                (short) 0, (short) 0, (short) 0, (short) 0, image.length, image);
    }

    // an action record for track 0 on the rectangle x0,y0 - x1,y1 (0..9999), or anywhere without corners
    static byte[] action(int event, int firstFrame, int type, int subType, String target, int... corners) {
        byte[] area = corners.length == 0 ? values((short) 0)
                : values((short) 4, (short) corners[0], (short) corners[1], (short) corners[2], (short) corners[1],
                        (short) corners[2], (short) corners[3], (short) corners[0], (short) corners[3]);
        return values((short) 0, (byte) event, (short) firstFrame, (short) -1, (byte) type, (byte) subType, area, target);
    }
}
