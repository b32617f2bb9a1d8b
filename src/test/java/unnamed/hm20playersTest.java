package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static unnamed.hm20data.png;
import static unnamed.hm20data.values;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/** The hm20 players in the example host's window (needs an X display, e.g. Xvfb). */
public class hm20playersTest {
    static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0x808080, 0xFF8000};
    final List<String> documents = new CopyOnWriteArrayList<>();
    final List<String> statuses = new CopyOnWriteArrayList<>();
    hm20host host;
    hm20player player;
    hm20master master;
    Robot robot;

    hm20master open(hm20player p) throws Exception {
        player = p;
        host = new hm20host(new File("target").toURI().toURL()) {
            @Override
            public void showDocument(URL url) {
                documents.add(url.toString());
            }

            @Override
            public void showStatus(String status) {
                statuses.add(status);
            }
        };
        robot = new Robot();
        robot.setAutoDelay(30);
        master = host.open(p);
        return master;
    }

    @After
    public void close() {
        if (host != null) host.close(player);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10))
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
    }

    int screen(int x, int y) {
        Point at = player.getLocationOnScreen();
        return robot.getPixelColor(at.x + x, at.y + y).getRGB() & 0xFFFFFF;
    }

    void move(int x, int y) {
        Point at = player.getLocationOnScreen();
        robot.mouseMove(at.x + x, at.y + y);
    }

    // presses the keys and the left button at the first point, moves through the others, releases all
    void drag(int[] keys, int... points) {
        move(points[0], points[1]);
        for (int key : keys) robot.keyPress(key);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int i = 2; i < points.length; i += 2) move(points[i], points[i + 1]);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        for (int key : keys) robot.keyRelease(key);
        robot.waitForIdle();
    }

    @Test
    public void j1PanoramaDragAndZoom() throws Exception {
        hm20pan pan = new hm20pan();
        byte[] image = png(720, 180, COLOURS);
        open(pan).readStream(new hm20data()
                .block(0, 1, values((byte) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0))
                // no motion at start; view at azimuth 112.5 (band 2 of 8), elevation 0, field of view 60
                .block(0, 2, values((short) 4, (short) 10, (short) 0, (short) 0, (short) 1000,
                        (short) 5, (short) 10, (short) 11250, (short) 0, (short) 6000))
                .block(0, 0, values(0, image.length, image)).stream());
        waitFor("first view", () -> master.ready);
        waitFor("band 2 in the centre", () -> screen(200, 150) == COLOURS[2]);
        // shift-drag 40 px right turns by 40 * 0.5 * 2 * 620 / (400 + 300) degrees
        drag(new int[] {KeyEvent.VK_SHIFT}, 100, 150, 140, 150);
        waitFor("turned right", () -> Math.abs(pan.fAzimuth - (112.5 + 40 * 620.0 / 700)) < 0.01);
        waitFor("band 3 in the centre", () -> screen(200, 150) == COLOURS[3]);
        // shift-ctrl-drag 10 px down widens the field of view by 10 %
        drag(new int[] {KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL}, 200, 100, 200, 110);
        waitFor("zoomed out", () -> Math.abs(pan.fFOVAngle - 66) < 0.01);
        assertEquals(3, master.status);
    }
}
