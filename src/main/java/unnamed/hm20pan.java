/*
 * Shows a cylindrical panorama in a window and lets the user pan and zoom it with the mouse or
 * play it automatically. Data chunks arrive through consumeFrame, which stores the encoded image,
 * the azimuth range and the viewer settings. Once endOfData is signalled, the thread started in
 * init runs loadImageAndStart, which pulls the decoded pixels into pixelsSource by acting as an
 * ImageConsumer of that image, then allocates render buffers and creates windowImage with this
 * object as its ImageProducer. Each pass of run calls tickFrame and advanceAnimation, which change
 * azimuth, elevation and field of view from velocities or from drag distances, clamp them through
 * updateView and call renderFrame to project the source for the single registered consumer. Mouse
 * positions are mapped to source coordinates and sent to the action handler by dispatchMouseEvent,
 * whose hover result picks the hotlink that update outlines in red; drag counters, consumer and
 * outline are guarded by this object's monitor.
 */
package unnamed;

import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

public class hm20pan extends hm20player implements Runnable, ImageProducer, ImageConsumer {
    public Thread appletThread;
    /**
     * Production result read by runProduction: 0 while pixels are still arriving, 1 after
     * imageComplete reports status 2 or 3, and -1 for any other status.
     */
    public int done;
    /**
     * Thread state: 0 stops the run loop for good (setThreadState never leaves 0), 1 sleeps 200 ms
     * before each tick, 2 ticks without sleeping.
     */
    public byte bycThreadState = 1;
    /**
     * The one consumer that receives rendered frames; addConsumer keeps the first consumer
     * registered and ignores later ones until it is removed.
     */
    public ImageConsumer consumerPan;
    public int heightSource;
    public Image imgSource;
    public ImageProducer prodSource;
    /**
     * Window-sized ARGB frame, row-major with icW entries per row, filled by renderFrame and
     * passed to consumerPan.
     */
    public int[] projectedImageArrayInt;
    // source pixels, split into chunks of 2^19 entries
    public int[][] pixelsSource;
    /**
     * For each window column, the source column its view ray hits; rebuilt on every renderFrame.
     */
    public int[] pColumnTable;
    /**
     * Cosine of the ray angle for the left half of the columns plus the middle one; renderFrame
     * reuses each value for the mirrored right-hand column.
     */
    public double[] pCosTable;
    public double fInitAzimuth;
    public double fInitElev;
    /**
     * The fInit values come from metadata entries 4 and 5 and are applied by setPlayState(0);
     * angles are in degrees.
     */
    public double fInitFOV = 60.0d;
    public double fInitAzVel = 0.2d;
    public double fInitZmVel = 1.0d;
    public double fElevation;
    /**
     * Current view direction in degrees, kept in [0, 360) by adjustAzimuth and further limited by
     * clampAzimuth.
     */
    public double fAzimuth = 60.0d;
    public double fFOVAngle = 60.0d;
    /**
     * Vertical field of view in degrees, derived from fFOVAngle and the window aspect by
     * setFieldOfView and used to scale elevation speed.
     */
    public double fVertFOV;
    public double fInitElVel;
    /**
     * fPlayVel, fyMinPan and fZoomVel are the play speeds read from metadata entry 2; velocities
     * are fractions of the field of view per second.
     */
    public double fPlayVel = 0.2d;
    public double fZoomVel = 1.3d;
    public double fyMinPan;
    // bit 0x20: zoom in possible, bit 0x10: zoom out possible
    public int fSensitive;
    public double fUpperFOV;
    public double fLowerFOV;
    public double fHorizonEl;
    public boolean bLogoPresent = true;
    public double fLeftAzimuth;
    public double fRightAzimuth;
    public int widthSource;
    /**
     * Mouse sensitivity multipliers from metadata entry 3, applied in both drag modes.
     */
    public double fxMousePan = 1;
    public double fyMousePan = 1;
    public double fMouseZoom = 1;
    public int startDragX;
    public int startDragY;
    /**
     * Limits from metadata entries 0 and 1; setFieldOfView clamps to the FOV range and mouseDrag
     * clamps velocities and zoom factor to the others.
     */
    public double fMinFOV = 20;
    public double fMaxFOV = 70;
    public double fxMaxVel = 10;
    public double fyMaxVel = 10;
    public double fMaxZoom = 10;
    /**
     * Button state: 1 while pressed, 2 after a release that ended a velocity drag
     * (advanceAnimation then stops that motion), 0 otherwise.
     */
    public int mouseDown;
    public double fAzimuthVelocity;
    public double fElevationVelocity;
    public double fFOVVelocity;
    public Image windowImage;
    public int icTentativeHotlinkIndex = -1;
    /**
     * Track index of the hotlink under the pointer, or -1; set by the hover probe in
     * dispatchMouseEvent.
     */
    public int icHotlinkIndex = -1;
    public int icOldHotlink = -1;
    public boolean bcOutside = true;
    public boolean bShowALink = true;
    public boolean bShowATrackSwitch;
    /**
     * Four parallel arrays holding x1, y1, x2, y2 of each outline segment; nDraw counts the valid
     * entries.
     */
    public int[][] rDraw = new int[4][];
    public int nDraw;
    /**
     * nRightLeft, nUpDown and nInOut accumulate raw drag pixels between frames in direct drag mode
     * and are read and zeroed under the monitor by advanceAnimation.
     */
    public int nRightLeft;
    public int nUpDown;
    public boolean bcCursorOverHot;
    public int icMouseX;
    public int icMouseY;
    public int icMousePanX;
    /**
     * Source-pixel shift added to the x coordinate in dispatchMouseEvent so positions stay
     * continuous across the seam of a full panorama.
     */
    public int offset;
    /**
     * Window origin and size; icW and icH stay 1 until loadImageAndStart reads the applet size.
     */
    public int icX;
    public int icY;
    public int icW = 1;
    public int icH = 1;
    public boolean bcEndOfData;
    public int icMouseDownActionIndex = -1;
    public int icMouseDownX;
    public int icMouseDownY;
    public boolean bcMouseDownFrameNotDisturbed;
    public boolean bcLeftMouseWasDown;
    /**
     * Converts milliseconds to seconds in tickFrame and scales the squared drag distance in
     * mouseDrag.
     */
    public final double fRateFactor = 0.001d;
    public long lastTime;
    public long logoTime;
    public final double panFactorX = 0.5d;
    public final double panFactorY = -0.25d;
    public final double panFactorZ = 0.01d;
    public int nInOut;
    public boolean bVelocityMode;
    /**
     * Width of the panorama in degrees, set by allocateBuffers; exactly 360 enables the seam
     * handling for hotlinks.
     */
    public double fMaxAzimuth = 360.0d;
    public final double fPI = 3.141592653589793d;
    /**
     * Timing and frame counters updated by advanceAnimation and reset by start.
     */
    public long velDur;
    public long totalTime;
    public int imagesRendered;
    public int velRendered;
    public long velStart;

    @Override
    public boolean mouseMove(Event event, int icMouseX, int icMouseY) {
        // Until the logo phase ends only the position is stored, so hover handling starts once the
        // panorama is visible.
        this.bcOutside = false;
        this.icMouseX = icMouseX;
        this.icMouseY = icMouseY;
        if (this.bLogoPresent) {
            return true;
        }
        sendClickAction();
        updateHotlinkState();
        return true;
    }

    /**
     * Synchronized so a hover probe from the mouse thread and one from the render thread do not
     * interleave their updates of offset and icHotlinkIndex. Event 100 goes first, then the -1
     * probe that recomputes the hotlink under the pointer.
     */
    private synchronized void sendClickAction() {
        if (this.bcOutside) {
            return;
        }
        Point pt = mouseToPanorama(this.icMouseX, this.icMouseY);
        dispatchMouseEvent((byte) 100, pt.x, pt.y, 0, 0);
        dispatchMouseEvent((byte) -1, pt.x, pt.y, 0, 0);
    }

    @Override
    public boolean mouseUp(Event event, int x, int y) {
        if (this.bLogoPresent) {
            return true;
        }
        // A release after a velocity drag sets 2 so the next animation tick ends the motion
        // instead of cutting it here.
        this.mouseDown = this.bVelocityMode ? 2 : 0;
        int w = this.icW;
        int h = this.icH;
        // A release counts as a click only if the press was without Ctrl or Meta, the release is
        // without Shift, a hotlink was under the pointer at the press, and the pointer moved less
        // than 7 pixels in Manhattan distance; pressing at (100,50) and releasing at (103,53)
        // gives 3 + 3 = 6 and passes.
        if (this.bcLeftMouseWasDown && !event.shiftDown() && this.icMouseDownActionIndex != -1 && Math.abs(x - this.icMouseDownX) + Math.abs(y - this.icMouseDownY) < 7 && this.bcMouseDownFrameNotDisturbed) {
            // Clearing the index and flag makes the click fire once per press.
            this.icMouseDownActionIndex = -1;
            this.bcMouseDownFrameNotDisturbed = false;
            Point pt = mouseToPanorama(x, y);
            dispatchMouseEvent((byte) 0, pt.x, pt.y, 0, 0);
        }
        return true;
    }

    @Override
    public boolean mouseEnter(Event event, int x, int y) {
        // Event 4 is sent with the mapped position before mouseMove runs the hover probe.
        Point pt = mouseToPanorama(x, y);
        dispatchMouseEvent((byte) 4, pt.x, pt.y, 0, 0);
        return mouseMove(event, x, y);
    }

    @Override
    public boolean mouseExit(Event event, int x, int y) {
        // Marking the pointer outside makes sendClickAction skip probes from the render thread.
        this.bcOutside = true;
        if (!this.bLogoPresent) {
            // Event 5 carries no position; dispatchMouseEvent leaves its zero coordinates
            // unscaled.
            dispatchMouseEvent((byte) 5, 0, 0, 0, 0);
            this.icHotlinkIndex = -1;
            updateHotlinkState();
        }
        return true;
    }

    private Point mouseToPanorama(int x, int y) {
        Point pt = projectToSource(x, y);
        // When the x jump between two calls exceeds half the source width the pointer crossed the
        // seam: with width 4000, a move from x 3990 to x 10 gives -3980 < -2000, so offset grows
        // by 4000 and 10 + 4000 continues from 3990. Without a full panorama or an active hotlink
        // the offset is reset to 0.
        if (this.fMaxAzimuth == 360.0d && this.icHotlinkIndex != -1) {
            // keep the offset continuous when the pointer crosses the panorama seam
            if (pt.x - this.icMousePanX < (-this.widthSource) / 2) {
                this.offset += this.widthSource;
            } else if (pt.x - this.icMousePanX > this.widthSource / 2) {
                this.offset -= this.widthSource;
            }
        } else {
            this.offset = 0;
        }
        this.icMousePanX = pt.x;
        return pt;
    }

    @Override
    public boolean mouseDown(Event event, int x, int y) {
        this.bcOutside = false;
        if (this.bLogoPresent) {
            return true;
        }
        this.icMouseDownX = x;
        this.icMouseDownY = y;
        this.icMouseDownActionIndex = this.icHotlinkIndex;
        this.bcMouseDownFrameNotDisturbed = true;
        // Only a press without Ctrl or Meta can later become a click in mouseUp.
        this.bcLeftMouseWasDown = (event.controlDown() || event.metaDown()) ? false : true;
        this.mouseDown = 1;
        updateControl(this, 11, 9);
        repaint(0);
        // Shift selects direct drag, where pointer movement turns the view; otherwise the
        // pointer's distance from the window centre sets a velocity.
        this.bVelocityMode = !event.shiftDown();
        this.velStart = System.currentTimeMillis();
        if (this.bVelocityMode) {
            // In velocity mode the drag origin is the window centre and mouseDrag is called at
            // once so pressing alone already sets a speed.
            this.startDragX = this.icW / 2;
            this.startDragY = this.icH / 2;
            mouseDrag(event, x, y);
        } else {
            this.startDragX = x;
            this.startDragY = y;
        }
        return true;
    }

    @Override
    public boolean mouseDrag(Event event, int x, int y) {
        this.icMouseX = x;
        this.icMouseY = y;
        if (this.bLogoPresent) {
            return true;
        }
        // Only an active press changes the view; drags after a velocity release (state 2) are
        // ignored.
        if (this.mouseDown != 1) {
            return true;
        }
        int dx = x - this.startDragX;
        int dy = y - this.startDragY;
        if (this.bVelocityMode) {
            // velocity grows with the square of the distance from the drag origin
            double fRateX = ((double) dx) * this.fRateFactor / ((double) this.icW) * ((double) Math.abs(dx));
            double fRateY = ((double) dy) * this.fRateFactor / ((double) this.icH) * ((double) Math.abs(dy));
            this.fAzimuthVelocity = clamp(this.fxMousePan * fRateX * this.panFactorX * this.fFOVAngle, -this.fxMaxVel, this.fxMaxVel);
            // Ctrl or Meta turns vertical distance into zoom: a positive value gives a factor
            // above 1 (for fRateY 0.05 it is 0.05 * 600 * 0.01 = 0.3, so 1.3), a negative one
            // gives 1 / (1 - value) below 1, and the result is kept within 1/fMaxZoom and
            // fMaxZoom.
            if (event.controlDown() || event.metaDown()) {
                double fZoom = this.fMouseZoom * fRateY * this.panFactorZ * 600.0d;
                this.fFOVVelocity = clamp(fZoom >= 0.0d ? fZoom + 1.0d : 1.0d / (1.0d - fZoom), 1.0d / this.fMaxZoom, this.fMaxZoom);
                this.fElevationVelocity = 0.0d;
            } else {
                this.fFOVVelocity = 1.0d;
                // panFactorY is negative, so a positive dy gives a negative elevation velocity,
                // which adjustElevation then subtracts.
                this.fElevationVelocity = clamp(this.fyMousePan * this.fFOVAngle * fRateY * this.panFactorY, -this.fyMaxVel, this.fyMaxVel);
            }
        } else {
            // Deltas are added under the monitor because advanceAnimation reads and zeroes them on
            // the render thread.
            synchronized (this) {
                this.nRightLeft += dx;
                if (event.controlDown() || event.metaDown()) {
                    this.nInOut += dy;
                } else {
                    this.nUpDown += dy;
                }
            }
            // Moving the origin to the current point makes the next drag report only the new
            // movement.
            this.startDragX = x;
            this.startDragY = y;
        }
        updateControl(this, 11, 9);
        return true;
    }

    private double clamp(double x, double lower, double upper) {
        // The lower bound is tested first, so if lower exceeds upper the result is lower for small
        // values and upper for large ones.
        if (x < lower) {
            return lower;
        }
        if (x > upper) {
            return upper;
        }
        return x;
    }

    @Override
    public void paint(Graphics g) {
        // update draws the whole frame, so paint skips clearing the background.
        update(g);
    }

    @Override
    public void destroy() {
        stop();
        // State 0 is final, so the run loop ends and later start or stop calls cannot revive it.
        setThreadState((byte) 0);
        // Joins in 50 ms steps until the render thread has left run; an interrupt only repeats the
        // wait.
        while (this.appletThread != null && this.appletThread.isAlive()) {
            try {
                this.appletThread.join(50);
            } catch (InterruptedException e) {
            }
        }
        this.appletThread = null;
        // Dropping the image and pixel references lets their memory be reclaimed.
        this.windowImage = null;
        this.imgSource = null;
        this.pixelsSource = null;
        System.gc();
    }

    @Override
    public void setDimensions(int w, int h) {
        this.widthSource = w;
        this.heightSource = h;
        // The pixels are split into chunks of 2^19 so no single array must hold the whole image.
        // For 1000 x 1000 pixels, 1,000,000 >> 19 is 1, giving one full chunk of 524288 and a last
        // chunk of 1,000,000 & 524287 = 475712 entries.
        this.pixelsSource = new int[((w * h) >> 19) + 1][];
        int i = 0;
        while (i < (this.widthSource * this.heightSource) >> 19) {
            this.pixelsSource[i] = new int[524288];
            i++;
        }
        // When w * h is an exact multiple of 524288 the last chunk gets length 0.
        this.pixelsSource[i] = new int[((this.widthSource * this.heightSource) & 524287)];
    }

    @Override
    public void setHints(int flags) {
    }

    @Override
    public void setColorModel(ColorModel model) {
    }

    @Override
    public void setProperties(Hashtable props) {
    }

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel colorModel, int[] pixels, int index, int scansize) {
        // Copies a w by h block whose rows start scansize apart in pixels, starting at index, into
        // the source image at (x, y).
        int row = 0;
        while (row < h) {
            int count = index;
            // Global pixel index in the source; its upper bits pick the chunk and its low 19 bits
            // the position inside it.
            int linePos = ((y + row) * this.widthSource) + x;
            int column = 0;
            while (column < w) {
                // The color model is not consulted: each value is taken as default RGB and made
                // fully opaque.
                this.pixelsSource[linePos >> 19][linePos & 524287] = pixels[count] | 0xff000000;
                column++;
                count++;
                linePos++;
            }
            row++;
            index += scansize;
        }
    }

    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel colorModel, byte[] pixels, int index, int scansize) {
        int row = 0;
        while (row < h) {
            int count = index;
            int linePos = ((y + row) * this.widthSource) + x;
            int column = 0;
            while (column < w) {
                // Byte pixels are palette indices, masked to 0..255, and each channel is looked up
                // in the color model to build one ARGB value.
                this.pixelsSource[linePos >> 19][linePos & 524287] = (colorModel.getAlpha(pixels[count] & 255) << 24) | (colorModel.getRed(pixels[count] & 255) << 16) | (colorModel.getGreen(pixels[count] & 255) << 8) | colorModel.getBlue(pixels[count] & 255);
                column++;
                count++;
                linePos++;
            }
            row++;
            index += scansize;
        }
    }

    @Override
    public void start() {
        // Returning from a stop re-enters running state and restarts the timing statistics.
        setThreadState((byte) 2);
        this.velRendered = 0;
        this.velDur = 0;
        this.imagesRendered = 0;
        this.totalTime = 0;
        requestFocus();
    }

    private void loadImageAndStart() {
        try {
            // Polls every 100 ms until all data chunks have arrived or the player was destroyed.
            while (!this.bcEndOfData && this.bycThreadState != 0) {
                Thread.sleep(100);
            }
        } catch (Exception e) {
        }
        // A destroy during the wait ends here, leaving nothing loaded.
        if (this.bycThreadState == 0) {
            return;
        }
        try {
            dispatchMouseEvent((byte) 21, 0, 0, 0, 0);
            Image imgTemp = this.imgSource;
            // The window takes the size of the main applet, so the frame buffer matches it.
            this.icW = this.masterObject.mainApplet.size().width;
            this.icH = this.masterObject.mainApplet.size().height;
            this.icX = 0;
            this.icY = 0;
            // Must come before allocateBuffers and rendering: it fills pixelsSource and, through
            // setDimensions, widthSource and heightSource.
            runProduction(this.imgSource.getSource());
            allocateBuffers();
            // renderFrame fills the buffers allocated just before, so allocateBuffers has to run
            // before anything can pull a frame from windowImage.
            this.windowImage = createImage(this);
            // Resets the view to the initial angles and renders the first frame.
            setPlayState(0);
            if (!this.bLogoPresent) {
                repaint();
            }
            // A non-zero initial azimuth speed starts the panorama turning by itself.
            this.fAzimuthVelocity = this.fInitAzVel;
            if (this.fAzimuthVelocity != 0) {
                this.bVelocityMode = true;
                this.velStart = System.currentTimeMillis();
            }
            if (this.logoTime == 0) {
                this.logoTime = System.currentTimeMillis();
            }
        } catch (Exception e2) {
        }
    }

    // coordinates are converted to the 0..9999 range of the source image before lookup
    private int dispatchMouseEvent(byte eventType, int x1, int y1, int x2, int y2) {
        if (this.masterObject == null || this.masterObject.actionHandler == null) {
            this.icHotlinkIndex = -1;
            return 0;
        }
        // -1 is a hover probe and is looked up as event 0
        byte actionType = eventType == -1 ? 0 : eventType;
        if (actionType == 4 || actionType == 5 || actionType == 0 || actionType == 100 || actionType == 101) {
            // If the source size is still unknown, the window size stands in for it so the
            // division below has a non-zero divisor; with no window size either, nothing is sent
            // and 0 is returned.
            if (this.widthSource == 0 || this.heightSource == 0) {
                System.out.println(new StringBuffer("@@@ source size=[").append(this.widthSource).append(",").append(this.heightSource).append("]").toString());
                if (this.icW == 0 || this.icH == 0) {
                    return 0;
                }
                this.widthSource = this.icW;
                this.heightSource = this.icH;
            }
            // Event 101 converts both corners without the seam offset and sends a four-point
            // rectangle. The other positioned events convert one point with the offset: with
            // widthSource 4000, icX 0 and offset 0, x1 = 2000 becomes 2000 * 9999 / 4000 = 4999.
            if (actionType == 101) {
                x1 = ((x1 - this.icX) * 9999) / this.widthSource;
                y1 = ((y1 - this.icY) * 9999) / this.heightSource;
                x2 = ((x2 - this.icX) * 9999) / this.widthSource;
                y2 = ((y2 - this.icY) * 9999) / this.heightSource;
            } else if (actionType != 5) {
                x1 = (((x1 - this.icX) + this.offset) * 9999) / this.widthSource;
                y1 = ((y1 - this.icY) * 9999) / this.heightSource;
            }
        }
        // Corners are listed as (x1,y1), (x2,y1), (x2,y2), (x1,y2); with a point count of 2 the
        // handler gets only the first two.
        Vector region_x = new Vector();
        Vector region_y = new Vector();
        region_x.addElement(new Integer(x1));
        region_y.addElement(new Integer(y1));
        region_x.addElement(new Integer(x2));
        region_y.addElement(new Integer(y1));
        region_x.addElement(new Integer(x2));
        region_y.addElement(new Integer(y2));
        region_x.addElement(new Integer(x1));
        region_y.addElement(new Integer(y2));
        int pointCount = actionType == 101 ? 4 : 2;
        Vector SourceHit = handleMediaEvent(this, this.trackID, actionType, 0, pointCount, region_x, region_y);
        // A hover probe or event 100 that finds nothing on a full panorama while no hotlink is
        // active is looked up once more on the other side of the seam.
        if (this.icHotlinkIndex == -1 && this.fMaxAzimuth == 360.0d && SourceHit.size() == 0 && (eventType == -1 || eventType == 100)) {
            // retry on the other side of the seam
            int wrapWidth = this.widthSource;
            this.offset = wrapWidth - this.offset;
            // x1 holds the old offset, so it moves by one full turn (9999) toward the new one.
            region_x.setElementAt(new Integer(x1 + (2 * this.offset - wrapWidth) / wrapWidth * 9999), 0);
            SourceHit = handleMediaEvent(this, this.trackID, actionType, 0, pointCount, region_x, region_y);
        }
        // nNearestDistance only flags a hit: it drops from 100000000 to 0 when a hotlink of type
        // 6, subtype 2 is found.
        int nNearestDistance = 100000000;
        int nBestIndex2 = -1;
        for (int ii = 0; ii < SourceHit.size(); ii++) {
            int nTrackIndex = ((Integer) SourceHit.elementAt(ii)).intValue();
            int icActionType = getActionType(nTrackIndex);
            int icSubType = getActionSubType(nTrackIndex);
            // For the hover probe every hit is treated as type 6, subtype 2, so no action runs and
            // the last hit in the list becomes the candidate hotlink.
            if (eventType == -1) {
                icActionType = 6;
                icSubType = 2;
            }
            if (icActionType != 6) {
                // Hits of any other type run their own action; a type 6, subtype 2 hit runs the
                // action of the current hotlink instead.
                handleAction(nTrackIndex);
            } else if (icSubType == 2) {
                if (eventType != -1) {
                    handleAction(this.icHotlinkIndex);
                }
                nBestIndex2 = nTrackIndex;
                nNearestDistance = 0;
            }
        }
        // Only the hover probe changes the hotlink; a hit while the pointer is inside also
        // rebuilds its outline for drawing.
        if (eventType == -1) {
            if (!this.bcOutside && nNearestDistance != 100000000) {
                this.icHotlinkIndex = nBestIndex2;
                buildHotlinkLines(nBestIndex2, this.rDraw);
            } else {
                this.icHotlinkIndex = -1;
            }
        }
        return 1;
    }

    private void updateHotlinkState() {
        // Repaints only when the hotlink changes, so plain pointer movement over the same area
        // draws nothing.
        this.bcCursorOverHot = this.icHotlinkIndex != -1;
        if (this.icOldHotlink != this.icHotlinkIndex) {
            this.icOldHotlink = this.icHotlinkIndex;
            repaint();
        }
    }

    @Override
    public void stop() {
        // Idle state keeps the thread alive but slows it to one tick per 200 ms.
        setThreadState((byte) 1);
    }

    @Override
    public void run() {
        // Blocks until the data is complete; everything after depends on pixelsSource being
        // filled.
        loadImageAndStart();
        while (this.bycThreadState != 0) {
            switch (this.bycThreadState) {
                case 1:
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    // idle state sleeps, then falls through to a frame tick
                case 2:
                    // tickFrame sets state 1 or 2 for the next pass depending on whether the view
                    // moved.
                    tickFrame();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public int init(hm20master masterObject) {
        super.init(masterObject);
        Container f = getParent();
        // Walks up the container chain until a Frame or the top is reached.
        while (f != null && !(f instanceof Frame)) {
            f = f.getParent();
        }
        // Each flag is looked up in mixed case first, then upper case; values other than Y or N
        // keep the defaults (outlines shown, track switch hidden).
        String Param = getMainApplet().getParameter("ShowALink");
        if (Param == null) {
            Param = getMainApplet().getParameter("SHOWALINK");
        }
        if (Param != null) {
            if (Param.equals("Y") || Param.equals("y")) {
                this.bShowALink = true;
            }
            if (Param.equals("N") || Param.equals("n")) {
                this.bShowALink = false;
            }
        }
        String Param2 = getMainApplet().getParameter("ShowATrackSwitch");
        if (Param2 == null) {
            Param2 = getMainApplet().getParameter("SHOWATRACKSWITCH");
        }
        if (Param2 != null) {
            if (Param2.equals("Y") || Param2.equals("y")) {
                this.bShowATrackSwitch = true;
            }
            if (Param2.equals("N") || Param2.equals("n")) {
                this.bShowATrackSwitch = false;
            }
        }
        // The render thread is created only once; later init calls reuse it.
        if (this.appletThread == null) {
            this.appletThread = new Thread(this);
            setThreadState((byte) 2);
            this.appletThread.start();
        }
        return 1;
    }

    @Override
    public void startProduction(ImageConsumer ic) {
        addConsumer(ic);
    }

    @Override
    public synchronized void addConsumer(ImageConsumer ic) {
        // Only the first consumer is kept; a second one gets no image info or frames unless the
        // first is removed.
        if (this.consumerPan == null) {
            this.consumerPan = ic;
        }
        try {
            // Sends size, color model and hints, then renders a frame so the consumer gets pixels
            // right away.
            sendImageInfo(ic);
            renderFrame();
        } catch (Exception e) {
            if (isConsumer(ic)) {
                // Status 1 is ImageConsumer.IMAGEERROR, reported only if ic is still the
                // registered consumer.
                ic.imageComplete(1);
            }
        }
    }

    @Override
    public synchronized boolean isConsumer(ImageConsumer ic) {
        return ic == this.consumerPan;
    }

    @Override
    public synchronized void removeConsumer(ImageConsumer ic) {
        if (ic == this.consumerPan) {
            this.consumerPan = null;
        }
    }

    @Override
    public void requestTopDownLeftRightResend(ImageConsumer ic) {
    }

    @Override
    public synchronized void imageComplete(int status) {
        // 2 and 3 are SINGLEFRAMEDONE and STATICIMAGEDONE, the statuses that mean the source image
        // arrived whole.
        if (status == 2 || status == 3) {
            this.done = 1;
        } else {
            this.done = -1;
        }
        // Detaching from the producer stops further deliveries; notifyAll wakes runProduction
        // waiting on the same monitor.
        this.prodSource.removeConsumer(this);
        notifyAll();
    }

    // pulls all pixels of the producer into pixelsSource and waits until done
    private boolean runProduction(ImageProducer ip) {
        synchronized (this) {
            // Holding the monitor across startProduction and wait ensures imageComplete's
            // notifyAll cannot slip in before the wait begins.
            this.prodSource = ip;
            this.done = 0;
            ip.startProduction(this);
            try {
                while (this.done == 0) {
                    wait();
                }
            } catch (InterruptedException ignored) {
                // An interrupt abandons the wait and reports failure.
                return false;
            }
            return this.done > 0;
        }
    }

    private void sendImageInfo(ImageConsumer ic) {
        // Each step checks again that ic is the registered consumer, because removeConsumer may
        // run between the calls.
        if (isConsumer(ic)) {
            ic.setDimensions(this.icW, this.icH);
        }
        if (isConsumer(ic)) {
            ic.setColorModel(ColorModel.getRGBdefault());
        }
        if (isConsumer(ic)) {
            // TOPDOWNLEFTRIGHT | COMPLETESCANLINES | SINGLEPASS
            int flags = 14;
            ic.setHints(flags);
        }
    }

    private void allocateBuffers() {
        // The range wraps: equal left and right azimuths give 0, which becomes a full 360, and
        // left 350 with right 10 gives -340 + 360 = 20 degrees.
        this.fMaxAzimuth = this.fRightAzimuth - this.fLeftAzimuth;
        if (this.fMaxAzimuth <= 0.0d) {
            this.fMaxAzimuth += 360.0d;
        }
        this.pColumnTable = new int[(this.icW + 1)];
        // Half the columns plus the middle one, matching the mirrored loop in renderFrame.
        this.pCosTable = new double[((this.icW / 2) + 1)];
        this.projectedImageArrayInt = new int[(this.icW * this.icH)];
    }

    private synchronized void setThreadState(byte b) {
        // Once the state is 0 no call can change it, which makes destroy final.
        if (this.bycThreadState != 0) {
            this.bycThreadState = b;
        }
    }

    private void setFieldOfView(double fNewFov) {
        int oldBits = this.fSensitive;
        if (new Double(fNewFov).isNaN()) {
            System.out.println("@@@ NAN");
        }
        this.fFOVAngle = fNewFov;
        if (this.fFOVAngle <= this.fMinFOV) {
            this.fFOVAngle = this.fMinFOV;
            this.fFOVVelocity = 1.0d;
            // -33 clears bit 0x20 at the minimum and -17 clears bit 0x10 at the maximum; reaching
            // either limit also stops zooming. Inside the range both bits are set.
            this.fSensitive = this.fSensitive & -33;
        } else if (this.fFOVAngle >= this.fMaxFOV) {
            this.fFOVAngle = this.fMaxFOV;
            this.fFOVVelocity = 1.0d;
            this.fSensitive = this.fSensitive & -17;
        } else {
            this.fSensitive |= 48;
        }
        // The control is updated only when a bit changed, not on every zoom step.
        if (this.fSensitive != oldBits) {
            updateControl(this, 48, this.fSensitive);
        }
        // Computes 2 * atan(icH / icW * tan(fov / 2)) in degrees; for a 600 x 400 window at 60
        // degrees, tan 30 is 0.577, times 0.667 is 0.385, whose arctangent 21.05 doubled gives
        // about 42.1 degrees.
        this.fVertFOV = Math.atan(((double) this.icH) * Math.tan(this.fFOVAngle * 0.008726646259971648d) / ((double) this.icW)) * 114.59155902616465d;
    }

    private void scaleFieldOfView(double fVelocity) {
        // Zoom multiplies the field of view, so repeated steps change it geometrically.
        setFieldOfView(this.fFOVAngle * fVelocity);
    }

    private void adjustElevation(double fVal) {
        // Keeping elevation within ±89 degrees keeps its tangent finite in the projection.
        this.fElevation -= fVal;
        if (this.fElevation < -89.0d) {
            this.fElevation = -89.0d;
        }
        if (this.fElevation > 89.0d) {
            this.fElevation = 89.0d;
        }
    }

    private void adjustAzimuth(double fVal) {
        // Only one wrap is applied, so steps must stay below 360 degrees in size.
        this.fAzimuth += fVal;
        if (this.fAzimuth < 0.0d) {
            this.fAzimuth += 360.0d;
        }
        if (this.fAzimuth >= 360.0d) {
            this.fAzimuth -= 360.0d;
        }
    }

    private void setView(double fNewAzimuth, double fNewFOVAngle, double fNewElevation) {
        // The field of view is set first because clampAzimuth and clampElevation in updateView
        // depend on it.
        setFieldOfView(fNewFOVAngle);
        this.fAzimuth = fNewAzimuth;
        this.fElevation = fNewElevation;
        updateView();
    }

    // keeps the visible area inside the source image vertically, shrinking the field of view if needed
    private double clampElevation(double fTemp, double fViewCamHeight, double fVerticalPixelsPerRadian) {
        // fTemp is half the source height and fViewCamHeight half the window height, both in
        // source pixels; fMaxVertPixel starts as the horizon shift for the current elevation.
        double fMaxVertPixel = Math.tan(this.fElevation * 0.017453292519943295d) * fVerticalPixelsPerRadian;
        boolean natural = true;
        boolean physical = false;
        // If either side of the view passes fTemp, fMaxVertPixel is recomputed so that side lands
        // on fTemp and elevation is derived from it. If the opposite side then passes too, the
        // view is taller than the source.
        if (fViewCamHeight - (fTemp * fMaxVertPixel) / fVerticalPixelsPerRadian > fTemp) {
            fMaxVertPixel = ((fViewCamHeight - fTemp) * fVerticalPixelsPerRadian) / fTemp;
            if (fViewCamHeight + (fTemp * fMaxVertPixel) / fVerticalPixelsPerRadian > fTemp) {
                physical = true;
            }
        } else if (fViewCamHeight + (fTemp * fMaxVertPixel) / fVerticalPixelsPerRadian > fTemp) {
            fMaxVertPixel = ((fTemp - fViewCamHeight) * fVerticalPixelsPerRadian) / fTemp;
            if (fViewCamHeight - (fTemp * fMaxVertPixel) / fVerticalPixelsPerRadian > fTemp) {
                physical = true;
            }
        } else {
            natural = false;
        }
        // In that case elevation goes to 0 and the field of view becomes 2 * atan(icW * fTemp /
        // (icH * fVerticalPixelsPerRadian)) degrees, since tan(atan2(a, b)) is a / b.
        if (physical) {
            fMaxVertPixel = 0;
            setFieldOfView(Math.atan2((double) this.icW, ((double) this.icH) * Math.tan(Math.atan2(fVerticalPixelsPerRadian, fTemp))) * 114.59155902616465d);
            natural = true;
        }
        // A view already within bounds keeps its elevation unchanged.
        if (natural) {
            this.fElevation = Math.atan2(fMaxVertPixel, fVerticalPixelsPerRadian) * 57.29577951308232d;
        }
        return fMaxVertPixel;
    }

    private void clampAzimuth(double fMaxAzimuth2) {
        // A view wider than the panorama is narrowed to it and centred on it.
        if (this.fFOVAngle > fMaxAzimuth2) {
            setFieldOfView(fMaxAzimuth2);
            this.fAzimuth = 0.5d * fMaxAzimuth2;
        } else if (fMaxAzimuth2 < 360.0d) {
            // For a partial panorama the centre must stay between fov/2 and max - fov/2. With max
            // 180 and fov 60 that is 30..150: azimuth 300 has wrapped past 360 from the left (600
            // > 540) and moves to 30, while 200 moves to 150.
            if (this.fAzimuth > fMaxAzimuth2 - (this.fFOVAngle * 0.5d)) {
                if (2.0d * this.fAzimuth > 360.0d + fMaxAzimuth2) {
                    this.fAzimuth = 0.5d * this.fFOVAngle;
                    return;
                } else {
                    this.fAzimuth = fMaxAzimuth2 - (this.fFOVAngle * 0.5d);
                    return;
                }
            }
            if (this.fAzimuth < this.fFOVAngle * 0.5d) {
                this.fAzimuth = this.fFOVAngle * 0.5d;
            }
        }
    }

    private void updateView() {
        clampAzimuth(this.fMaxAzimuth);
        // Source pixels per radian of the full circle; a 4000 pixel wide 360 degree panorama gives
        // 4000 / 6.283 = 636.6.
        double fHorizontalPixelsPerRadian = ((double) this.widthSource) / 6.283185307179586d * 360.0d / this.fMaxAzimuth;
        double fFOVWidth = Math.tan(this.fFOVAngle * 0.008726646259971648d) * 2.0d;
        // The middle argument is half the window height expressed in source pixels at the horizon.
        clampElevation(((double) this.heightSource) * 0.5d, fFOVWidth / ((double) this.icW) * fHorizontalPixelsPerRadian * 0.5d * ((double) this.icH), fHorizontalPixelsPerRadian);
    }

    // projects the cylindrical source image into the window buffer, two mirrored columns at a time
    private void renderFrame() {
        try {
            int icW = this.icW;
            int icH = this.icH;
            int widthSource = this.widthSource;
            // Recomputes the same scale as updateView from the current angles so the frame matches
            // the clamped view.
            double fHorizontalPixelsPerRadian = ((double) widthSource) / 6.283185307179586d * 360.0d / this.fMaxAzimuth;
            double fHalfFOVX = Math.tan(this.fFOVAngle * 0.008726646259971648d);
            double fHSpacing = 2.0d * fHalfFOVX / ((double) icW);
            double fVSpacing = fHorizontalPixelsPerRadian * fHSpacing;
            // Converts azimuth from degrees to radians.
            double fAz = this.fAzimuth * 3.141592653589793d / 180.0d;
            double fHalfSourceHeight = ((double) this.heightSource) * 0.5d;
            double fHorizonOffset = Math.tan(this.fElevation * 0.017453292519943295d) * fHorizontalPixelsPerRadian;
            double fHalfScreenHeight = 0.5d * fVSpacing * ((double) icH);
            int[] pColTable = this.pColumnTable;
            double[] pCosTable1 = this.pCosTable;
            int halfCCount = icW / 2 + 1;
            double fInitHSpacing = -fHalfFOVX;
            // Each column's ray angle is atan of an evenly stepped tangent from -tan(fov/2)
            // upward; adding the view azimuth and scaling gives the source column, wrapped once
            // into 0..widthSource.
            for (int i = 0; i < icW; i++) {
                double fAngle = Math.atan(fInitHSpacing);
                int column = (int) ((fAngle + fAz) * fHorizontalPixelsPerRadian);
                if (column < 0) {
                    column += widthSource;
                }
                if (column >= widthSource) {
                    column -= widthSource;
                }
                pColTable[i] = column;
                if (i < halfCCount) {
                    pCosTable1[i] = Math.cos(fAngle);
                }
                fInitHSpacing += fHSpacing;
            }
            int[][] pixSource = this.pixelsSource;
            int pixCount = this.widthSource * this.heightSource;
            int[] pixDest = this.projectedImageArrayInt;
            // Vertical source offset of the top window row; each row adds fVSpacing source pixels.
            double fBaseRV = fHorizonOffset * fHalfSourceHeight / fHorizontalPixelsPerRadian - fHalfScreenHeight;
            for (int y = 0; y < icH; y++) {
                double dRYCoord = ((double) y) * fVSpacing + fBaseRV;
                int pixDestIndex = icW * y;
                int xRevColumn = icW - 1;
                int xRev = pixDestIndex + icW - 1;
                for (int x = 0; x < halfCCount; x++) {
                    // The row is pulled toward the centre by the cosine of the ray angle, which
                    // makes straight lines of the cylinder appear straight; the left column's
                    // cosine also serves its mirrored right column.
                    int rowStart = (int) (fHalfSourceHeight + pCosTable1[x] * dRYCoord) * widthSource;
                    int pixLeft = pColTable[x] + rowStart;
                    // Only the left index is checked; both share rowStart. A row outside the
                    // source paints both pixels opaque black.
                    if (pixLeft >= 0 && pixLeft < pixCount) {
                        pixDest[pixDestIndex] = pixSource[pixLeft >> 19][pixLeft & 524287];
                        int pixRight = pColTable[xRevColumn] + rowStart;
                        pixDest[xRev] = pixSource[pixRight >> 19][pixRight & 524287];
                    } else {
                        pixDest[xRev] = -16777216;
                        pixDest[pixDestIndex] = -16777216;
                    }
                    pixDestIndex++;
                    xRev--;
                    xRevColumn--;
                }
            }
            // Status 2 is SINGLEFRAMEDONE, which leaves the consumer open for the next frame.
            if (this.consumerPan != null) {
                this.consumerPan.setPixels(0, 0, this.icW, this.icH, ColorModel.getRGBdefault(), this.projectedImageArrayInt, 0, this.icW);
                this.consumerPan.imageComplete(2);
            }
        } catch (Error | Exception pE) {
            pE.printStackTrace();
        }
    }

    @Override
    public void update(Graphics gi) {
        Image image = this.windowImage;
        if (image == null) {
            return;
        }
        // During the logo phase nothing is drawn.
        if (!this.bLogoPresent) {
            gi.drawImage(image, 0, 0, this);
            if (this.bcCursorOverHot && this.bShowALink) {
                gi.setColor(Color.red);
                // Segments are limited by both nDraw and the array length, since buildHotlinkLines
                // may be refilling them on the render thread.
                for (int i = 0; i < this.nDraw && i < this.rDraw[0].length; i++) {
                    gi.drawLine(this.rDraw[0][i], this.rDraw[1][i], this.rDraw[2][i], this.rDraw[3][i]);
                }
            }
            int cursorType = 0;
            if (this.bcCursorOverHot) {
                cursorType = 12;
            }
            // Cursor 12 marks a hotlink and 0 the default; the cursor is set only when it differs
            // from the current one.
            if (this.masterObject.getCursorType() != cursorType) {
                this.masterObject.setCursorType(cursorType);
            }
        }
    }

    // window position to source image position
    private Point projectToSource(int icXPix, int icYPix) {
        double fCameraElevAngle = this.fElevation * 0.017453292519943295d;
        double fCameraAzimuthAngle = this.fAzimuth * 0.017453292519943295d;
        double fFOVAngleRad = this.fFOVAngle * 0.017453292519943295d;
        double fHorizontalPixelsPerRadian = ((double) this.widthSource) / 6.283185307179586d * 360.0d / this.fMaxAzimuth;
        double fTanHalfFOV = Math.tan(fFOVAngleRad / 2.0d);
        double fPixelsPerScreenHorizontal = 2.0d * fTanHalfFOV / ((double) this.icW);
        double fHalfSourceHeight = ((double) this.heightSource) * 0.5d;
        double fHorizontalYIntercept = Math.tan(fCameraElevAngle) * fHorizontalPixelsPerRadian;
        double fScreenSpacing = fHorizontalPixelsPerRadian * fPixelsPerScreenHorizontal;
        // Same ray angle as renderFrame uses for this column.
        double fAngle = Math.atan(-fTanHalfFOV + ((double) icXPix) * fPixelsPerScreenHorizontal);
        double fShiftedAz = fCameraAzimuthAngle + fAngle;
        // Negative azimuths wrap once by a full turn; there is no wrap above the source width.
        int icXSource = (int) ((fShiftedAz < 0.0d ? fShiftedAz + 6.283185307179586d : fShiftedAz) * fHorizontalPixelsPerRadian);
        double fHorizonOffset = fHorizontalYIntercept * fHalfSourceHeight / fHorizontalPixelsPerRadian;
        // Applies the row formula of renderFrame to one pixel; for the centre column the angle is
        // about 0, so at azimuth 90 degrees on a 4000 pixel 360 degree source x is 1.5708 * 636.6,
        // about 1000.
        int icYSource = (int) (fHalfSourceHeight + (fScreenSpacing * ((double) icYPix) + (fHorizonOffset - fScreenSpacing * 0.5d * ((double) this.icH))) * Math.cos(fAngle));
        return new Point(icXSource, icYSource);
    }

    // source image position to window position
    private Point projectToImage(int icXSource, int icYSource) {
        double fCameraElevAngle = this.fElevation * 0.017453292519943295d;
        double fCameraAzimuthAngle = this.fAzimuth * 0.017453292519943295d;
        double fFOVAngleRad = this.fFOVAngle * 0.017453292519943295d;
        double fMaxAzimuthRad = this.fMaxAzimuth * 0.017453292519943295d;
        double fHalfSourceHeight = ((double) this.heightSource) * 0.5d;
        double fHorizontalPixelsPerRadian = ((double) this.widthSource) / fMaxAzimuthRad;
        double fTanHalfFOV = Math.tan(fFOVAngleRad / 2.0d);
        double fPixelsPerScreenHorizontal = 2.0d * fTanHalfFOV / ((double) this.icW);
        double fScreenSpacing = fHorizontalPixelsPerRadian * fPixelsPerScreenHorizontal;
        // The scale cancels out, leaving tan(elevation) * half source height, as in renderFrame.
        double fHorizonOffset = Math.tan(fCameraElevAngle) * fHorizontalPixelsPerRadian * fHalfSourceHeight / fHorizontalPixelsPerRadian;
        // The angle from the view centre is limited to ±1.5 radians so its tangent and cosine stay
        // finite.
        double fAz = clamp(((double) icXSource) / fHorizontalPixelsPerRadian - fCameraAzimuthAngle, -1.5d, 1.5d);
        double fTanAz = Math.tan(fAz);
        int icYImage = (int) (((((double) icYSource) - fHalfSourceHeight) / Math.cos(fAz) - (fHorizonOffset - 0.5d * fScreenSpacing * ((double) this.icH))) / fScreenSpacing);
        // Inverts the column step: a zero angle lands at tan(fov/2) / spacing, the window centre.
        return new Point((int) ((fTanAz + fTanHalfFOV) / fPixelsPerScreenHorizontal), icYImage);
    }

    // builds the outline of the hotlink, once at its position and once shifted by a full turn
    private void buildHotlinkLines(int nHotlinkIndex, int[][] nHotlinkDraw) {
        synchronized (this) {
            // Hotlink vertices are stored in 0..9999 units of the source size.
            Vector pX = getSpatialVector(nHotlinkIndex, 0);
            Vector pY = getSpatialVector(nHotlinkIndex, 1);
            int vectorSize = pX.size();
            // Each vertex adds at most two segments, so 2 * vectorSize entries are enough; the
            // arrays are reallocated only when too short.
            if (nHotlinkDraw[0] == null || nHotlinkDraw[0].length < vectorSize * 2) {
                for (int i = 0; i < 4; i++) {
                    nHotlinkDraw[i] = new int[(vectorSize * 2)];
                }
            }
            this.nDraw = 0;
            Point pt3 = null;
            int ii = 0;
            Point pt4 = null;
            // Runs one step past the last vertex, wrapping with the modulo, so the outline closes
            // back to the first point.
            while (ii < vectorSize + 1) {
                int nX = ((Integer) pX.elementAt(ii % vectorSize)).intValue();
                int nY = ((Integer) pY.elementAt(ii % vectorSize)).intValue();
                Point pt = projectToImage((this.widthSource * nX) / 9999, (this.heightSource * nY) / 9999);
                // The first vertex only sets the previous point; segments are added from the
                // second on.
                if (pt != null && pt4 != null) {
                    nHotlinkDraw[0][this.nDraw] = pt4.x;
                    nHotlinkDraw[1][this.nDraw] = pt4.y;
                    nHotlinkDraw[2][this.nDraw] = pt.x;
                    nHotlinkDraw[3][this.nDraw] = pt.y;
                    this.nDraw++;
                }
                // A second copy shifted by a full turn (-10000 units) draws the part of the
                // outline lying across the seam, since projectToImage does not wrap.
                int nX2 = nX - 10000;
                Point pt2 = projectToImage((this.widthSource * nX2) / 9999, (this.heightSource * nY) / 9999);
                if (pt2 != null && pt3 != null) {
                    nHotlinkDraw[0][this.nDraw] = pt3.x;
                    nHotlinkDraw[1][this.nDraw] = pt3.y;
                    nHotlinkDraw[2][this.nDraw] = pt2.x;
                    nHotlinkDraw[3][this.nDraw] = pt2.y;
                    this.nDraw++;
                }
                ii++;
                pt3 = pt2;
                pt4 = pt;
            }
        }
    }

    @Override
    public int setPlayState(int action) {
        // Elevation speed is cleared for every action, including values other than -1, 0 and 1.
        this.fElevationVelocity = 0.0d;
        if (action == -1) {
            // -1 plays backward at the play speeds and 1 forward; 0 restores the initial view and
            // velocities and renders at once.
            this.fAzimuthVelocity = -this.fPlayVel;
            this.fElevationVelocity = -this.fyMinPan;
            this.fFOVVelocity = 1.0d;
            updateControl(this, 11, 10);
        } else if (action == 0) {
            setView(this.fInitAzimuth, this.fInitFOV, this.fInitElev);
            this.fElevationVelocity = this.fInitElVel;
            this.fAzimuthVelocity = this.fInitAzVel;
            // The stored initial zoom speed is inverted before use as the per-second field of view
            // factor.
            this.fFOVVelocity = 1.0d / this.fInitZmVel;
            updateControl(this, 11, 9);
            renderFrame();
        } else if (action == 1) {
            this.fAzimuthVelocity = this.fPlayVel;
            this.fElevationVelocity = this.fyMinPan;
            this.fFOVVelocity = 1.0d;
            updateControl(this, 11, 3);
        }
        // Velocity mode stays off when nothing would move.
        this.bVelocityMode = true;
        if (this.fAzimuthVelocity == 0.0d && this.fElevationVelocity == 0.0d && this.fFOVVelocity == 1.0d) {
            this.bVelocityMode = false;
        }
        return 0;
    }

    @Override
    public int setPlayDirection(boolean bDirection, int attrStartate) {
        updateControl(this, 11, 9);
        // True starts zooming: a positive value multiplies the field of view by 1/fZoomVel per
        // second (about 0.77 for 1.3), a negative value by fZoomVel, and 0 returns -1 with motion
        // stopped.
        if (bDirection) {
            this.fAzimuthVelocity = 0.0d;
            this.fElevationVelocity = 0.0d;
            this.bVelocityMode = true;
            if (attrStartate > 0) {
                // With fZoomVel equal to 1 the previous zoom factor is kept.
                if (this.fZoomVel != 1.0d) {
                    this.fFOVVelocity = 1.0d / this.fZoomVel;
                }
            } else if (attrStartate < 0) {
                this.fFOVVelocity = this.fZoomVel;
            } else {
                return -1;
            }
        } else {
            // False stops zooming and leaves velocity mode.
            this.bVelocityMode = false;
            this.fFOVVelocity = 1.0d;
        }
        return 0;
    }

    @Override
    public int toggleVelocityMode() {
        // Turning the mode on reports forward or backward play when the azimuth speed equals the
        // play speed in either direction; the return value is 0 in every case.
        this.bVelocityMode = !this.bVelocityMode;
        if (!this.bVelocityMode) {
            updateControl(this, 11, 9);
            return 0;
        } else if (this.fAzimuthVelocity == this.fPlayVel) {
            updateControl(this, 11, 3);
            return 0;
        } else if (this.fAzimuthVelocity == (-this.fPlayVel)) {
            updateControl(this, 11, 10);
            return 0;
        } else {
            return 0;
        }
    }

    @Override
    public boolean endOfData(byte b) {
        // Releases the wait in loadImageAndStart and makes consumeFrame ignore later chunks.
        this.bcEndOfData = true;
        return true;
    }

    public boolean advanceAnimation(double fDeltaT) {
        // Drag sensitivity falls as the window grows: 620 / (600 + 400) = 0.62 for a 600 x 400
        // window.
        double fSensitivityScale = 620.0d / ((double) (this.icW + this.icH));
        boolean update = false;
        // Drag steps scale with the field of view, so a narrower view turns more slowly; at 60
        // degrees the factor is 1.
        double fFOVScale = this.fFOVAngle / 60.0d;
        long nBeginCalc = System.currentTimeMillis();
        if (!this.bVelocityMode) {
            double fAdaptiveScale = fSensitivityScale * 2.0d;
            int nRL, nIO, nUD;
            // Drag counters are taken and zeroed under the monitor so no movement from mouseDrag
            // is lost or counted twice.
            synchronized (this) {
                nRL = this.nRightLeft;
                this.nRightLeft = 0;
                nIO = this.nInOut;
                this.nInOut = 0;
                nUD = this.nUpDown;
                this.nUpDown = 0;
            }
            // With scale 0.62 * 2 = 1.24 and 10 pixels of drag, azimuth moves 1.24 * 10 * 0.5 =
            // 6.2 degrees.
            if (nRL != 0) {
                adjustAzimuth(this.fxMousePan * fAdaptiveScale * fFOVScale * ((double) nRL) * 0.5d);
                update = true;
            }
            if (nIO != 0) {
                double fCameraDistVelocity;
                // 10 pixels give 0.1 and a field of view factor of 1.1; -10 give 1 / 1.1.
                double fIncrement = this.fMouseZoom * ((double) nIO) * 0.01d;
                if (fIncrement >= 0.0d) {
                    fCameraDistVelocity = fIncrement + 1.0d;
                } else {
                    fCameraDistVelocity = 1.0d / (1.0d - fIncrement);
                }
                scaleFieldOfView(fCameraDistVelocity);
                update = true;
            }
            if (nUD != 0) {
                adjustElevation(this.fyMousePan * fAdaptiveScale * fFOVScale * ((double) nUD) * -0.25d);
                update = true;
            }
            // After a change the view is clamped, the hover probe recomputes the hotlink under the
            // unmoved pointer, and the frame is rendered.
            if (update) {
                updateView();
                sendClickAction();
                this.bcCursorOverHot = this.icHotlinkIndex != -1;
                this.icOldHotlink = this.icHotlinkIndex;
                renderFrame();
                this.imagesRendered++;
                long nElapsed = System.currentTimeMillis() - nBeginCalc;
                this.totalTime += nElapsed;
                // Sleeps 3/7 of the time spent, so work takes about 70 percent of each cycle; 70
                // ms of work gives 30 ms of sleep.
                long nSleep = nElapsed * 300L / 700L;
                try {
                    Thread.sleep(nSleep);
                } catch (InterruptedException e) {
                }
            }
        } else {
            // After a velocity drag ends, the mode is switched off here; this tick still moves
            // once with the current velocities.
            if (this.mouseDown == 2) {
                this.mouseDown = 0;
                this.bVelocityMode = false;
                this.velDur += System.currentTimeMillis() - this.velStart;
            }
            // With nothing moving the tick reports no update and the thread drops to idle.
            if (this.fAzimuthVelocity == 0.0d && this.fFOVVelocity == 1.0d && this.fElevationVelocity == 0.0d) {
                return false;
            }
            // Speeds are fractions of the view per second: 0.2 at a 60 degree field of view over
            // 0.05 s turns 0.6 degrees.
            adjustAzimuth((this.fAzimuthVelocity * this.fFOVAngle) * fDeltaT);
            adjustElevation((this.fElevationVelocity * this.fVertFOV) * fDeltaT);
            if (this.fFOVVelocity != 1.0d) {
                // Raising the factor to the elapsed time gives the same zoom per second at any
                // frame rate.
                scaleFieldOfView(Math.pow(this.fFOVVelocity, fDeltaT));
            }
            updateView();
            sendClickAction();
            this.bcCursorOverHot = this.icHotlinkIndex != -1;
            this.icOldHotlink = this.icHotlinkIndex;
            renderFrame();
            this.velRendered++;
            long nSleep2 = (System.currentTimeMillis() - nBeginCalc) * 300L / 700L;
            try {
                Thread.sleep(nSleep2);
            } catch (InterruptedException e2) {
            }
            update = true;
        }
        return update;
    }

    private void tickFrame() {
        try {
            // The first tick after windowImage exists ends the logo phase: status 2 is reported
            // when no play motion is configured, otherwise status 3 and either the initial view or
            // the forward-play control.
            if (this.windowImage != null && this.bLogoPresent) {
                this.bLogoPresent = false;
                if (this.fPlayVel == 0 && this.fyMinPan == 0 && this.fZoomVel == 1.0d) {
                    updateStatus(this, 2, 0);
                } else {
                    updateStatus(this, 3, 0);
                    if (this.fInitAzVel == 0 && this.fInitElVel == 0 && this.fInitZmVel == 1.0d) {
                        setPlayState(0);
                    } else {
                        updateControl(this, 11, 3);
                    }
                }
                playerReady();
                repaint();
                // Resetting the clock keeps the first animation step from covering the whole
                // loading time.
                this.lastTime = System.currentTimeMillis();
            }
            long nNow = System.currentTimeMillis();
            // Elapsed time in seconds, limited to 0..5 so a long pause cannot cause one huge step.
            double fDeltaT = clamp(this.fRateFactor * ((double) (nNow - this.lastTime)), 0.0d, 5.0d);
            this.lastTime = nNow;
            // While the logo shows, advanceAnimation is not called and the thread idles; otherwise
            // it keeps running only while frames are produced.
            setThreadState(this.bLogoPresent || !advanceAnimation(fDeltaT) ? (byte) 1 : (byte) 2);
        } catch (Exception e) {
        }
    }

    private byte[] readImageBytes(DataInputStream pdiIn) {
        try {
            // Skips a 4-byte field, then reads a big-endian length.
            pdiIn.skipBytes(4);
            int are_size = pdiIn.readInt();
            if (are_size < 0) {
                return null;
            }
            // Initial capacity is capped at 64 KB so a large declared length does not allocate up
            // front.
            ByteArrayOutputStream are_out = new ByteArrayOutputStream(Math.min(are_size, 65536));
            byte[] buffer = new byte[8192];
            int remaining = are_size;
            // Reads until exactly the declared number of bytes is copied; a stream ending early
            // throws EOFException and the method returns null, as it does for a negative length.
            while (remaining > 0) {
                int n = pdiIn.read(buffer, 0, Math.min(buffer.length, remaining));
                if (n < 0) {
                    throw new EOFException();
                }
                are_out.write(buffer, 0, n);
                remaining -= n;
            }
            return are_out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // chunk 0: image data, chunk 1: panorama geometry, chunk 2: tagged viewer settings
    @Override
    public int consumeFrame(byte bycDisposal, int lDuration, byte pActionStart, short stateCount, int pActionEnd, int lFrameRate, DataInputStream pdiIn) {
        // After end of data every chunk is ignored and 0 returned; otherwise the result is
        // pActionEnd on success and -1 on any failure.
        if (this.bcEndOfData) {
            return 0;
        }
        try {
            if (pActionStart == 0) {
                // The tracker waits until the image is fully loaded before it replaces imgSource.
                Image themediaimage = createImage(this.mediaSubType, readImageBytes(pdiIn));
                MediaTracker tracker = new MediaTracker(this);
                tracker.addImage(themediaimage, 0);
                tracker.waitForID(0);
                this.imgSource = themediaimage;
            } else if (pActionStart == 1) {
                byte eventType = pdiIn.readByte();
                pdiIn.readByte();
                // Angles are stored in hundredths of a degree, so 36000 becomes 360.00; the
                // azimuth range is read unsigned, the other angles signed.
                this.fLeftAzimuth = ((double) pdiIn.readUnsignedShort()) / 100.0d;
                this.fRightAzimuth = ((double) pdiIn.readUnsignedShort()) / 100.0d;
                this.fUpperFOV = ((double) pdiIn.readShort()) / 100.0d;
                this.fLowerFOV = ((double) pdiIn.readShort()) / 100.0d;
                this.fHorizonEl = ((double) pdiIn.readShort()) / 100.0d;
                // A length-prefixed block following the angles is skipped.
                pdiIn.skipBytes(pdiIn.readUnsignedShort());
                if (eventType == 0) {
                    int nSign = this.fLeftAzimuth > 0.0d ? 1 : this.fLeftAzimuth == 0.0d ? 0 : -1;
                }
            } else if (pActionStart != 2) {
                // Unknown chunk types are skipped by their length.
                pdiIn.skipBytes(pActionEnd);
            } else {
                int metaLen = pActionEnd;
                // The remaining length shrinks by each entry's declared size; an entry shorter
                // than its own 4-byte header makes the chunk fail.
                while (metaLen > 0) {
                    // each entry: id, total length including this 4 byte header, values
                    short metaID = pdiIn.readShort();
                    short metaLen2 = pdiIn.readShort();
                    if (metaLen2 < 4) {
                        return -1;
                    }
                    if (metaID == 0) {
                        // Entry 0 holds three shorts in thousandths; with length 10 (4 header
                        // bytes plus 6 value bytes) nothing is left to skip.
                        this.fxMaxVel = ((double) pdiIn.readShort()) / 1000.0d;
                        this.fyMaxVel = ((double) pdiIn.readShort()) / 1000.0d;
                        this.fMaxZoom = ((double) pdiIn.readShort()) / 1000.0d;
                        pdiIn.skipBytes(metaLen2 - 10);
                    } else if (metaID == 1) {
                        // Field of view limits are in hundredths of a degree.
                        this.fMinFOV = ((double) pdiIn.readShort()) / 100.0d;
                        this.fMaxFOV = ((double) pdiIn.readShort()) / 100.0d;
                        pdiIn.skipBytes(metaLen2 - 8);
                    } else if (metaID == 2) {
                        this.fPlayVel = ((double) pdiIn.readShort()) / 1000.0d;
                        this.fyMinPan = ((double) pdiIn.readShort()) / 1000.0d;
                        this.fZoomVel = ((double) pdiIn.readShort()) / 1000.0d;
                        pdiIn.skipBytes(metaLen2 - 10);
                    } else if (metaID == 3) {
                        this.fxMousePan = ((double) pdiIn.readShort()) / 100.0d;
                        this.fyMousePan = ((double) pdiIn.readShort()) / 100.0d;
                        this.fMouseZoom = ((double) pdiIn.readShort()) / 100.0d;
                        pdiIn.skipBytes(metaLen2 - 10);
                    } else if (metaID == 4) {
                        this.fInitAzVel = ((double) pdiIn.readShort()) / 1000.0d;
                        this.fInitElVel = ((double) pdiIn.readShort()) / 1000.0d;
                        this.fInitZmVel = ((double) pdiIn.readShort()) / 1000.0d;
                        pdiIn.skipBytes(metaLen2 - 10);
                    } else if (metaID == 5) {
                        this.fInitAzimuth = ((double) pdiIn.readShort()) / 100.0d;
                        // The stored elevation is negated on reading.
                        this.fInitElev = ((double) (-pdiIn.readShort())) / 100.0d;
                        this.fInitFOV = ((double) pdiIn.readShort()) / 100.0d;
                        pdiIn.skipBytes(metaLen2 - 10);
                    } else {
                        // Unknown entries are skipped past their header using their own length.
                        pdiIn.skipBytes(metaLen2 - 4);
                    }
                    metaLen -= metaLen2;
                }
            }
            return pActionEnd;
        } catch (Exception p) {
            return -1;
        }
    }
}
