/*
 * Exercises the three hm20 players (panorama, slide show and frame animator) inside an hm20host
 * window, with an AWT Robot that moves the mouse, presses keys and reads screen pixels relative to
 * the player's position on screen. Each test builds a data stream with hm20data and feeds it
 * through the master that open returns, then checks the player's fields, the master's control bits
 * and what is painted. open sets the host, player, master and robot fields that the helpers and
 * the @After close all share. Documents and status lines the host would show are collected in
 * lists so tests can assert on them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.hm20data.action;
import static unnamed.hm20data.png;
import static unnamed.hm20data.slideFrame;
import static unnamed.hm20data.values;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/** The hm20 players in the example host's window (needs an X display, e.g. Xvfb). */
public class hm20playersTest {
    /**
     * Eight distinct 24-bit colours: frame i, or band i of a panorama strip, is painted in
     * COLOURS[i], so the colour at the view's centre tells which frame or band is showing.
     */
    static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0x808080, 0xFF8000};
    /**
     * Copy-on-write lists, so the test thread can read them while host callbacks add to them from
     * another thread.
     */
    final List<String> documents = new CopyOnWriteArrayList<>();
    final List<String> statuses = new CopyOnWriteArrayList<>();
    hm20host host;
    hm20player player;
    hm20master master;
    Robot robot;

    /**
     * Stores the player before opening, so close can reach it even if a later step throws; the new
     * Robot waits for idle after each event and pauses 30 ms between events.
     */
    hm20master open(hm20player p) throws Exception {
        player = p;
        // Relative links resolve against the target directory, which is why the tests expect shown
        // documents to end with "/target/<name>.html".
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
        robot.setAutoWaitForIdle(true);
        master = host.open(p);
        return master;
    }

    @After
    public void close() {
        // host is null when no player was opened or when closesAtOnce has already closed it, so
        // nothing is closed twice.
        if (host != null) host.close(player);
    }

    /**
     * Checks the condition before each 10 ms sleep, so a condition that already holds returns at
     * once; otherwise the test fails after about 10 s.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10))
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
    }

    int screen(int x, int y) {
        Point at = player.getLocationOnScreen();
        // Drops the alpha byte so the result compares directly with the 24-bit COLOURS.
        return robot.getPixelColor(at.x + x, at.y + y).getRGB() & 0xFFFFFF;
    }

    void move(int x, int y) {
        Point at = player.getLocationOnScreen();
        robot.mouseMove(at.x + x, at.y + y);
    }

    // presses the keys and the left button at the first point, moves through the others, releases all
    void drag(int[] keys, int... points) {
        // Pairs in points are x, y offsets in the player; with a single pair this is a click at
        // that point.
        move(points[0], points[1]);
        // Modifier keys go down before the button and come up after it, so the player sees them
        // for the whole drag; waitForIdle lets every event reach the player before the caller
        // asserts.
        for (int key : keys) robot.keyPress(key);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int i = 2; i < points.length; i += 2) move(points[i], points[i + 1]);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        for (int key : keys) robot.keyRelease(key);
        robot.waitForIdle();
    }

    /**
     * Only the zoom velocity varies: 1300 for the drag tests, 4000 where the test waits for
     * zooming to reach its limit.
     */
    static byte[] panSettings(int zoomVelocity) {
        // play velocity 0.2, zoom velocity as given; no motion at start; view at azimuth 112.5 (band 2 of 8),
        // elevation 0, field of view 60
        return values((short) 2, (short) 10, (short) 200, (short) 0, (short) zoomVelocity,
                (short) 4, (short) 10, (short) 0, (short) 0, (short) 1000,
                (short) 5, (short) 10, (short) 11250, (short) 0, (short) 6000);
    }

    @Test
    public void panoramaDragAndZoom() throws Exception {
        hm20pan pan = new hm20pan();
        byte[] image = png(720, 180, COLOURS);
        open(pan).readStream(new hm20data()
                .block(0, 1, values((byte) 0, (byte) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0)) // 360
                .block(0, 2, panSettings(1300))
                .block(0, 0, values(0, image.length, image)).stream());
        waitFor("first view", () -> master.ready);
        // Eight bands over 360 degrees are 45 degrees each, so band 2 spans 90 to 135 and azimuth
        // 112.5 puts its middle at the centre.
        waitFor("band 2 in the centre", () -> screen(200, 150) == COLOURS[2]);
        // shift-drag 40 px right turns by 40 * 0.5 * 2 * 620 / (400 + 300) degrees
        drag(new int[] {KeyEvent.VK_SHIFT}, 100, 150, 140, 150);
        // 40 * 620 / 700 is about 35.43 degrees, so the azimuth becomes about 147.93, inside band
        // 3 (135 to 180).
        waitFor("turned right", () -> Math.abs(pan.fAzimuth - (112.5 + 40 * 620.0 / 700)) < 0.01);
        waitFor("band 3 in the centre", () -> screen(200, 150) == COLOURS[3]);
        // shift-ctrl-drag 10 px down widens the field of view by 10 %
        drag(new int[] {KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL}, 200, 100, 200, 110);
        // 60 degrees widened by 10 % is 66.
        waitFor("zoomed out", () -> Math.abs(pan.fFOVAngle - 66) < 0.01);
        assertEquals(3, master.status);
    }

    /**
     * Pixels in projectedImageArrayInt carry a full alpha byte, so the colour is matched as
     * 0xFF000000 | colour; green 0x00FF00 counts only pixels equal to 0xFF00FF00.
     */
    static double share(int[] pixels, int colour) {
        int n = 0;
        for (int p : pixels) if (p == (0xFF000000 | colour)) n++;
        return n / (double) pixels.length;
    }

    @Test
    public void slideShowWithEachTransition() throws Exception {
        hm20slide slide = new hm20slide();
        // frame 1 is cut in, frames 2..7 come in with effects 1..6 over 400 ms
        byte[] frames = new byte[0];
        // First argument is the effect: i = 0 and i = 1 get 0, then i = 3 gets 2 and i = 7 gets 6;
        // frame 0 stays 500 ms, the rest 100 ms.
        for (int i = 0; i < 8; i++)
            frames = values(frames, slideFrame(i == 0 ? 0 : i - 1, 1, 1, 400, i == 0 ? 500 : 100, png(40, 30, COLOURS[i])));
        open(slide).readStream(new hm20data()
                .block(0, 1, values((byte) 0, 8, 0, (short) 1, 0, 0))
                .block(0, 2, values((short) 1, (short) 6, (short) 1)) // play once
                .block(0, 0, frames).stream());
        int[] mixed = new int[8];
        // Samples until play has paused with the last effect finished, or 15 s pass; a sample
        // counts as mixed when both the previous and the current frame's colour each cover more
        // than 2 % of the pixels.
        for (long end = System.currentTimeMillis() + 15000; !(slide.bcAnimPaused && slide.dcEffectTime >= 1) && System.currentTimeMillis() < end; Thread.sleep(5)) {
            int f = slide.icFrameNum;
            // The clone is a snapshot, so both shares are measured on the same pixels.
            int[] shown = slide.projectedImageArrayInt.clone();
            if (f > 0 && share(shown, COLOURS[f - 1]) > 0.02 && share(shown, COLOURS[f]) > 0.02) mixed[f]++;
        }
        // The cut may be caught mid-change at most twice, while each real effect must be seen
        // blending at least three times.
        assertTrue("cut", mixed[1] < 3);
        for (int f = 2; f < 8; f++) assertTrue("effect " + (f - 1), mixed[f] >= 3);
        assertEquals(7, slide.icFrameNum);
        // 9 in bits 1, 2 and 8 is also the value pauseAnimation and toggleVelocityMode leave in
        // other tests.
        assertEquals(9, master.controlState & 11);
        waitFor("last frame on screen", () -> screen(200, 150) == COLOURS[7]);
    }

    @Test
    public void frameAnimationAndTiledMovie() throws Exception {
        hm20animator animator = new hm20animator();
        byte[] frames = new byte[0];
        for (int i = 0; i < 6; i++) {
            byte[] image = png(40, 30, COLOURS[i]);
            frames = values(frames, 0, image.length, image);
        }
        open(animator).readStream(new hm20data()
                .block(0, 1, values(0, 0, (byte) 0, (short) 2, 0, (byte) 0)) // 2 rows of 3
                .block(0, 2, values((short) 0, (short) 8, (byte) 1, (byte) 1, (short) 0, // wrap columns and rows
                        (short) 1, (short) 14, (short) 2, 200, 0)) // loop, 200 ms a frame
                .block(0, 0, frames).stream());
        StringBuilder seen = new StringBuilder();
        // Appends a frame index only when the centre colour differs from the last one recorded;
        // "0123450" shows a full pass through all six frames and a wrap back to frame 0.
        for (long end = System.currentTimeMillis() + 8000; seen.indexOf("0123450") < 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            int c = screen(200, 150);
            for (int i = 0; i < 6; i++)
                if (c == COLOURS[i] && (seen.length() == 0 || seen.charAt(seen.length() - 1) != '0' + i)) seen.append(i);
        }
        assertTrue(seen.toString(), seen.indexOf("0123450") >= 0);
        drag(new int[0], 200, 150, 200, 150); // a click pauses
        Thread.sleep(300);
        int f = animator.icFrameNum;
        // 100 px right: next column of the row; 80 px down: next row (both wrap)
        drag(new int[0], 100, 100, 210, 100, 210, 180);
        // Row f / 3 moves on by one over 2 rows and column f % 3 by one over 3, both wrapping: f =
        // 5 (row 1, column 2) gives 0, f = 1 gives 5.
        int next = (f / 3 + 1) % 2 * 3 + (f % 3 + 1) % 3;
        assertEquals(next, animator.icFrameNum);
        waitFor("frame " + next + " on screen", () -> screen(200, 150) == COLOURS[next]);
        // ctrl-drag 15 px right zooms in by 15/150
        drag(new int[] {KeyEvent.VK_CONTROL}, 200, 150, 215, 150);
        // 15 / 150 added to zoom 1 gives 1.1.
        assertEquals(1.1, animator.dcZoom, 1e-9);
    }

    @Test
    public void playOnceResumedOnItsLastFrameStartsAgain() throws Exception {
        hm20animator animator = new hm20animator();
        byte[] a = png(40, 30, COLOURS[0]);
        byte[] b = png(40, 30, COLOURS[1]);
        open(animator).readStream(new hm20data()
                .block(0, 2, values((short) 1, (short) 14, (short) 1, 1000, 0)) // play once, a second a frame
                .block(0, 0, values(0, a.length, a, 0, b.length, b)).stream());
        waitFor("paused on the last frame", () -> animator.bcAnimPaused && animator.icFrameNum == 1);
        click();
        waitFor("first frame again", () -> animator.icFrameNum == 0);
        waitFor("paused on the last frame again", () -> animator.bcAnimPaused && animator.icFrameNum == 1);
        // Closes the animator here so the slide player can open in a fresh host; the @After close
        // then closes the slide.
        close();
        hm20slide slide = new hm20slide();
        open(slide).readStream(new hm20data().block(0, 2, values((short) 1, (short) 6, (short) 1)) // play once
                .block(0, 0, values(slideFrame(0, 0, 0, 0, 1000, a), slideFrame(0, 0, 0, 0, 1000, b))).stream());
        waitFor("slide paused on the last frame", () -> slide.bcAnimPaused && slide.icFrameNum == 1);
        click();
        waitFor("first slide again", () -> slide.icFrameNum == 0);
        waitFor("slide paused on the last frame again", () -> slide.bcAnimPaused && slide.icFrameNum == 1);
    }

    /**
     * Turning off auto wait lets press and release return at once, so the first frame is not
     * missed; it stays off for this robot, and each open creates a new one.
     */
    void click() {
        move(200, 150);
        robot.setAutoWaitForIdle(false); // the first frame shows for a second only
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK); // a click resumes
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    @Test
    public void hotlinkOutlineCursorAndClick() throws Exception {
        hm20slide slide = new hm20slide();
        byte[] image = png(40, 30, COLOURS[1]);
        open(slide).readStream(new hm20data()
                .block(-1, 0, action(0, 0, 6, 2, "page.html", 1000, 1000, 4000, 4000))
                .block(0, 1, values((byte) 0, 1, 0, (short) 1, 0, 0))
                .block(0, 0, slideFrame(0, 0, 0, 0, 100, image)).stream());
        waitFor("first frame", () -> master.ready);
        // Starts outside the hotlink so the next move enters it.
        move(300, 250);
        move(100, 75);
        waitFor("hand cursor", () -> master.getCursorType() == Cursor.HAND_CURSOR);
        // the hotlink spans x 40..160, y 30..120 of the 400 x 300 view
        waitFor("red outline", () -> screen(40, 75) == 0xFF0000);
        assertEquals(COLOURS[1], screen(100, 75));
        // A 2 px drag counts as a click on the hotlink.
        drag(new int[0], 100, 75, 102, 76);
        waitFor("document shown", () -> documents.size() == 1);
        assertTrue(documents.get(0), documents.get(0).endsWith("/target/page.html"));
        move(300, 250);
        waitFor("default cursor", () -> master.getCursorType() == Cursor.DEFAULT_CURSOR);
        // Leaving the hotlink removes the outline, so the edge shows the frame colour again.
        assertEquals(COLOURS[1], screen(40, 75));
    }
    @Test
    public void panTransportAndZoomCalls() throws Exception {
        hm20pan pan = new hm20pan();
        byte[] image = png(720, 180, COLOURS);
        open(pan).readStream(new hm20data().block(0, 2, panSettings(4000)).block(0, 0, values(0, image.length, image)).stream());
        waitFor("first view", () -> master.ready && (master.controlState & 11) == 9);
        // setPlayState(1) answers 0 and changes the control bits from 9 to 3.
        assertEquals(0, pan.setPlayState(1));
        assertEquals(3, master.controlState & 11);
        // Starts at 112.5, so passing 113.5 shows at least one degree of turning.
        waitFor("spinning right", () -> pan.fAzimuth > 113.5);
        pan.toggleVelocityMode();
        assertEquals(9, master.controlState & 11);
        // The first sleep lets the stop take effect; the azimuth must then stay exactly the same
        // for 300 ms.
        Thread.sleep(100);
        double azimuth = pan.fAzimuth;
        Thread.sleep(300);
        assertEquals(azimuth, pan.fAzimuth, 0);
        // zooms in at 4x a second down to the narrowest field of view, where only zooming out is left
        assertEquals(0, pan.setPlayDirection(true, 1));
        waitFor("zoomed in", () -> pan.fFOVAngle == 20 && (master.controlState & 48) == 0x10);
        // At the narrowest field of view a further zoom in is refused with -1.
        assertEquals(-1, pan.setPlayDirection(true, 0));
    }

    @Test
    public void panoramaHotlinkOutlineCursorAndClick() throws Exception {
        hm20pan pan = new hm20pan();
        byte[] image = png(720, 180, COLOURS);
        // azimuth 102.5 to 122.5 degrees of 360, the middle 40 % of the height
        open(pan).readStream(new hm20data()
                .block(-1, 0, action(0, 0, 6, 2, "pan.html", 2847, 3000, 3402, 7000))
                .block(0, 2, panSettings(1300))
                .block(0, 0, values(0, image.length, image)).stream());
        waitFor("first view", () -> master.ready);
        // Two moves give the player a hover event at the centre, azimuth 112.5, inside 102.5 to
        // 122.5.
        move(200, 150);
        move(201, 150);
        waitFor("hand cursor", () -> master.getCursorType() == Cursor.HAND_CURSOR);
        waitFor("red outline", () -> {
            // The outline's left edge is searched for along the left half rather than at a fixed
            // x.
            for (int x = 0; x < 200; x++) if (screen(x, 150) == 0xFF0000) return true;
            return false;
        });
        drag(new int[0], 201, 150, 202, 150);
        waitFor("document shown", () -> documents.size() == 1);
        assertTrue(documents.get(0), documents.get(0).endsWith("/target/pan.html"));
    }

    @Test
    public void pannedPastItsLimitComesBackAtOnce() throws Exception {
        hm20slide slide = new hm20slide();
        open(slide).readStream(new hm20data().block(0, 0, slideFrame(0, 0, 0, 0, 100, png(40, 30, COLOURS[1]))).stream());
        waitFor("first frame", () -> master.ready);
        // the 400 px wide view pans at most 200 - 200 / 1.5 = 67 px either way
        drag(new int[] {KeyEvent.VK_SHIFT}, 100, 150, 300, 150);
        assertEquals(67, slide.icX);
        // Moving back 50 px from the limit gives 17, not 150: the excess past the limit is not
        // kept.
        drag(new int[] {KeyEvent.VK_SHIFT}, 300, 150, 250, 150);
        assertEquals(17, slide.icX);
        close();
        hm20animator animator = new hm20animator();
        byte[] a = png(40, 30, COLOURS[1]);
        open(animator).readStream(new hm20data().block(0, 0, values(0, a.length, a)).stream());
        waitFor("first frame", () -> master.ready);
        // at zoom 1 of at most 2 it pans 200 - 200 / 2 = 100 px either way
        drag(new int[] {KeyEvent.VK_SHIFT}, 100, 150, 300, 150);
        assertEquals(100, animator.icX);
        drag(new int[] {KeyEvent.VK_SHIFT}, 300, 150, 250, 150);
        // 100 - 50 = 50, again measured from the limit.
        assertEquals(50, animator.icX);
    }

    /**
     * Six slides, each cut in and shown 100 ms, in colours 0 to 5.
     */
    static byte[] tiles() {
        byte[] frames = new byte[0];
        for (int i = 0; i < 6; i++) frames = values(frames, slideFrame(0, 0, 0, 0, 100, png(40, 30, COLOURS[i])));
        return frames;
    }

    @Test
    public void slideTransportZoomAndRowCalls() throws Exception {
        hm20slide slide = new hm20slide();
        open(slide).readStream(new hm20data()
                .block(0, 1, values((byte) 0, 6, 0, (short) 2, 0, 0)) // 2 rows of 3
                .block(0, 2, values((short) 1, (short) 6, (short) 2, (short) 3, (short) 8, (short) 100, (short) 120)) // loop, zoom 1..1.2
                .block(0, 0, tiles()).stream());
        // Waits until the master reports features 3, two rows and control bits 3 before driving
        // the transport calls.
        waitFor("controls", () -> master.ready && master.features == 3 && master.rows == 2 && (master.controlState & 11) == 3);
        slide.pauseAnimation();
        assertEquals(9, master.controlState & 11);
        int f = slide.icFrameNum;
        slide.setPlayMode(-1);
        assertEquals(10, master.controlState & 11);
        // Playing backward from f reaches (f + 5) % 6, the frame before with wrap: f = 0 gives 5.
        waitFor("frame before " + f, () -> slide.icFrameNum == (f + 5) % 6);
        slide.setPlayMode(1);
        assertEquals(3, master.controlState & 11);
        slide.requestZoom(true, 1);
        assertEquals(9, master.controlState & 11);
        waitFor("zoomed in to the top", () -> slide.dcZoom == 1.2 && (master.controlState & 48) == 0x10);
        Thread.sleep(300); // the zoom loop paints once more, and a paint meanwhile would be dropped
        slide.setRowPosition(1);
        // Row 1 of 2 rows of 3 holds frames 3 to 5.
        assertEquals(1, slide.icFrameNum / 3);
        assertEquals(1, master.selectedRow);
    }

    @Test
    public void feedDataStream() throws Exception {
        hm20slide slide = new hm20slide();
        open(slide).readStream(new hm20data()
                .block(-1, 0, action(21, -1, 1, 0, "end.html")) // at the end of data, from before the first frame
                .block(0, 1, values((byte) 0, 2, 0, (short) 1, 0, 0))
                .block(1, 1, values((byte) 0, 9, 0, (short) 3, 0, 0)) // another track's
                .block(0, 0, values(slideFrame(0, 0, 0, 0, 100, png(40, 30, COLOURS[0])), slideFrame(0, 0, 0, 0, 100, png(40, 30, COLOURS[1]))))
                .stream());
        // readStream returns after the whole stream is consumed; the track 1 block asking for 9
        // frames in 3 rows is ignored, leaving 2 frames and 1 row.
        assertEquals(2, slide.icNumImages);
        assertEquals(2, slide.icNumImagesFile);
        assertEquals(1, slide.icNumRows);
        assertTrue(slide.bcEndOfData);
        // The end-of-data action shows its document once the stream ends.
        assertEquals(1, documents.size());
        assertTrue(documents.get(0), documents.get(0).endsWith("/target/end.html"));
        assertEquals(List.of(), statuses);
        // A block handed in directly after the end of data must answer 0.
        assertEquals(0, slide.consumeFrame((byte) 0, 0, (byte) 1, (short) 0, 19, 0, new DataInputStream(new ByteArrayInputStream(new byte[19]))));
    }

    // the host closes the player on another thread; it must be done within 5 s
    void closesAtOnce() throws InterruptedException {
        hm20host closed = host;
        host = null;
        Thread closing = new Thread(() -> closed.close(player));
        closing.setDaemon(true);
        closing.start();
        closing.join(5000);
        assertFalse(closing.isAlive());
    }

    /** a panorama closed before its data has come: its thread ends, and the host's window closes */
    @Test
    public void panoramaClosedBeforeItsDataCloses() throws Exception {
        // No stream is read, so the player is closed while it still waits for data.
        open(new hm20pan());
        closesAtOnce();
    }

    @Test
    public void slideClosedDuringALongTransitionCloses() throws Exception {
        hm20slide slide = new hm20slide();
        byte[] second = slideFrame(1, 1, 1, 1000, 100, png(40, 30, COLOURS[1]));
        // At 1/1000 a pass and a pass every 50 ms the dissolve would run 50 s, far past the 5 s
        // close limit.
        second[0] = 1; // the dissolve steps by 1/1000 a pass, a pass every 50 ms
        open(slide).readStream(new hm20data().block(0, 0, values(slideFrame(0, 0, 0, 0, 100, png(40, 30, COLOURS[0])), second)).stream());
        waitFor("transition under way", () -> slide.icFrameNum == 1 && slide.dcEffectTime < 1);
        closesAtOnce();
    }

    @Test
    public void truncatedBlockIsRefusedAndTheDataEnds() throws Exception {
        hm20animator animator = new hm20animator();
        byte[] a = png(40, 30, COLOURS[0]);
        byte[] b = png(40, 30, COLOURS[1]);
        byte[] all = new hm20data().block(0, 0, values(0, a.length, a, 0, b.length, b)).bytes.toByteArray();
        // Cuts off the last half of the second image's bytes, so only the first image is complete.
        open(animator).readStream(new ByteArrayInputStream(all, 0, all.length - b.length / 2));
        assertEquals(1, animator.icNumImages);
        assertTrue(animator.bcEndOfData);
        // The unread block is reported once through showStatus.
        assertEquals(List.of("hm20: block of type 0 on track 0 not read"), statuses);
        waitFor("first frame on screen", () -> screen(200, 150) == COLOURS[0]);
    }

    @Test(timeout = 40000)
    public void undecodableImageEndsItsBlock() throws Exception {
        byte[] a = png(40, 30, COLOURS[0]);
        // Sixteen zero bytes do not decode as an image, so only the image before it is kept.
        byte[] bad = new byte[16];
        hm20animator animator = new hm20animator();
        open(animator).readStream(new hm20data().block(0, 0, values(0, a.length, a, 0, bad.length, bad)).stream());
        assertEquals(1, animator.icNumImages);
        waitFor("first frame on screen", () -> screen(200, 150) == COLOURS[0]);
        close();
        hm20slide slide = new hm20slide();
        open(slide).readStream(new hm20data().block(0, 0, values(slideFrame(0, 0, 0, 0, 100, a), slideFrame(0, 0, 0, 0, 100, bad))).stream());
        assertEquals(1, slide.icNumImages);
        waitFor("first slide on screen", () -> screen(200, 150) == COLOURS[0]);
    }

    Vector<Integer> hits(hm20player p, int track, int event, int frame, int... corners) {
        // Corners (x0, y0, x1, y1) become four points going (x0,y0), (x1,y0), (x1,y1), (x0,y1).
        Vector<Integer> xs = new Vector<>(Arrays.asList(corners[0], corners[2], corners[2], corners[0]));
        Vector<Integer> ys = new Vector<>(Arrays.asList(corners[1], corners[1], corners[3], corners[3]));
        // Event 101 passes all four points; any other event passes a count of 2.
        return p.handleMediaEvent(p, track, (byte) event, frame, event == 101 ? 4 : 2, xs, ys);
    }

    @Test
    public void actionsAnswerTheirTrackEventFramesAndArea() throws Exception {
        hm20pan pan = new hm20pan();
        open(pan).readStream(new hm20data().block(-1, 0, values(
                action(0, 2, 6, 2, "a.html", 1000, 1000, 4000, 4000),
                action(100, 0, 1, 0, "b.html"),
                action(101, 0, 1, 0, "c.html", 5000, 5000, 6000, 6000))).stream());
        // Action 0 is on track 0 from frame 2 with area 1000..4000, so point (2000, 2000) at frame
        // 2 hits it.
        assertEquals(List.of(0), hits(pan, 0, 0, 2, 2000, 2000, 0, 0));
        assertEquals(List.of(), hits(pan, 1, 0, 2, 2000, 2000, 0, 0)); // another track
        assertEquals(List.of(), hits(pan, 0, 0, 1, 2000, 2000, 0, 0)); // before its first frame
        assertEquals(List.of(), hits(pan, 0, 0, 2, 5000, 2000, 0, 0)); // outside its area
        assertEquals(List.of(1), hits(pan, 0, 100, 9, 9000, 9000, 0, 0)); // no area: anywhere
        // The view from (3000, 3000) to (5500, 5500) overlaps action 2's area 5000..6000.
        assertEquals(List.of(2), hits(pan, 0, 101, 0, 3000, 3000, 5500, 5500)); // the view overlaps the area
        assertEquals(List.of(), hits(pan, 0, 101, 0, 0, 0, 4000, 4000));
        // Only b.html, from action 1, may be shown; the -1 call adds no document.
        pan.handleAction(-1); // a click before any hover probe chose a hotlink
        pan.handleAction(1);
        assertEquals(1, documents.size());
        assertTrue(documents.get(0), documents.get(0).endsWith("/target/b.html"));
    }

    @Test
    public void slideReportsTheRowOfTheFrameShownAtEndOfData() throws Exception {
        hm20slide slide = new hm20slide();
        open(slide);
        byte[][] blocks = {values((byte) 0, 6, 0, (short) 2, 0, 0), values((short) 1, (short) 6, (short) 0), tiles()};
        // type % 3 feeds the blocks as types 1, 2 and 0, in that order: type 3 gives 0.
        for (int type = 1; type < 4; type++)
            slide.consumeFrame((byte) 0, 0, (byte) (type % 3), (short) 0, blocks[type - 1].length, 0,
                    new DataInputStream(new ByteArrayInputStream(blocks[type - 1])));
        waitFor("first frame", () -> master.ready);
        // Two steps of 110 px each move one column, from frame 0 to frame 2 in row 0.
        drag(new int[0], 50, 150, 160, 150, 270, 150); // two columns right
        assertEquals(2, slide.icFrameNum);
        assertEquals(0, master.selectedRow);
        slide.endOfData((byte) 0);
        // Reaching the end of data leaves the selected row at the row of frame 2, which is 0.
        assertEquals(0, master.selectedRow);
    }
}
