/*
 * Animates a sequence of still images taken from a media stream, and lets the user scrub, pan,
 * zoom and click hotlinks on the current frame. consumeFrame decodes each image block into a
 * {pixels, size} pair in vcMvrImage and reads the row, animation and zoom settings. The background
 * thread in run waits for the first image, then calls advanceFrame in a loop. advanceFrame chooses
 * the next index from icAnimBehavior and calls updateFrame, which fits, zooms and pans the frame
 * into projectedImageArrayInt and copies it into imcOffScrImage through this class's own
 * ImageProducer side. bycThreadState is shared with the thread: 0 ends it, 1 sleeps 200 ms before
 * each tick, and 2 ticks at full rate.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public class hm20animator extends hm20player implements
Runnable, ImageProducer
{
	/**
	 * The single registered consumer: addConsumer replaces it, and removeConsumer clears it only
	 * when given the same object.
	 */
	public ImageConsumer
		consumer;
	/**
	 * setThreadState never moves the value away from 0, so once destroy sets 0 no later pause or
	 * start can revive the loop.
	 */
	public byte
		bycThreadState			= 1; // 0 = down, 1 = paused, 2 = running
	/**
	 * icX/icY are the top-left of the zoomed frame in applet pixels; icXPan/icYPan are pan offsets
	 * that updateFrame scales by icW/icAppWidth and icH/icAppHeight; icUpdateOld* hold what update
	 * last painted.
	 */
	public int
		icAppHeight,
		icAppWidth,
		icNumImages,
		icX, icY,
		icXPan,
		icYPan,
		icMouseX,
		icMouseY,
		icMouseDownX,
		icMouseDownY,
		icLastY,
		icLastX,
		icUpdateOldHotlinkIndex	= -1,
		icUpdateOldFrameNum;
	
	public Image
		imcOffScrImage; // Offscreen image (double-buffering)
	/**
	 * One ARGB value per applet pixel in row-major order; -1 (opaque white in the default RGB
	 * model) fills every spot the frame does not cover.
	 */
	public int[]
		projectedImageArrayInt;
	public Thread
		tcThreadEngine;
	/**
	 * Each element is the array made by grabPixels: element 0 the int[] pixels, element 1 a Point
	 * holding width and height.
	 */
	public Vector
		vcMvrImage;
	public boolean
		bShowALink				= true,
		bcWrapCols				= false,
		bcWrapRows				= false,
		bcAnimPaused			= false,
		bcAnimOnceJustRestarted	= false;
	/**
	 * icAnimBehavior, as advanceFrame reads it: 0 repaints in place, 1 plays once, 2 loops, 3
	 * bounces. A frame number of -1 means none yet; Loaded and Painted trail icFrameNum through
	 * updateFrame and paint.
	 */
	public int
		icNumRows				= 1,
		icAnimBehavior			= 2,
		icAnimInterval			= 1000,
		icFrameNum				= -1,
		icFrameNumLoaded		= -1,
		icFrameNumPainted		= -1,
		icMouseDownActionIndex	= -1,
		icTentativeHotlinkIndex	= -1, // Index of the under-the-cursor hotlink
				// last measured; icHotlinkIndex is only set to 0 or higher
				// when valid!
		icHotlinkIndex			= -1; // Index of valid under-the-cursor hotlink

	/**
	 * dcZoom is kept between 1 and dcZoomMax by mouseDrag; dcLastZoom is the zoom at the last
	 * press or paint.
	 */
	public double
		dcZoomMax				= 2.,
		dcZoom					= 1.,
		dcLastZoom				= 1.;
	public boolean
		bcLeftMouseWasDown		= false,
		bcMouseDownFrameNotDisturbed = false,
		bcZooming				= false,
		bcPanning				= false;
	/**
	 * The nearest hotlink rectangle found by dispatchMediaEvent, outlined by paint.
	 */
	public Rectangle
		rToDraw					= bounds();
	/**
	 * Step of the bouncing behavior 3, flipped to -1 at the last frame and to 1 at frame 0.
	 */
	public int iDirection = 1;
	/**
	 * True when the latest press was a double click; mouseDown and mouseUp then do nothing more.
	 */
	public boolean flg		= false;
	/**
	 * Drag distance in pixels that scrubs across all columns (x) or all rows (y); mouseDrag resets
	 * it on every drag.
	 */
	public Point
		icMouseMotion = new Point(300, 300);
	/**
	 * bAhReady gates dispatchMediaEvent; bcOutside makes hover tracking report no hotlink;
	 * bcForcePaint makes the first update paint.
	 */
	public boolean
		bAhReady				= false,
		bcOutside				= true,
		bcForcePaint			= false,
		bcEndOfData				= false;
	public Point
		icUpdateOld				= new Point(0, 0);
	public int
		icW						= 1, // Current zoomed width of the image
		icH						= 1; // Current zoomed height of the image
	/**
	 * Tells each consumer that every frame arrives whole, top to bottom, in one pass.
	 */
	public int
		hints					= ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
			| ImageConsumer.SINGLEFRAME | ImageConsumer.SINGLEPASS;

	private void setThreadState(byte bycThreadState)
	{
		if (this.bycThreadState != 0) {
			this.bycThreadState = bycThreadState;
		}
	}

	/**
	 * Polls every 50 ms until the image reports a non-negative width and height, then copies all
	 * its pixels in default RGB. It returns {int[] pixels, Point(width, height)}, or null when the
	 * grab reports failure or is interrupted.
	 */
	private Object[] grabPixels(Image image)
	{
		Object[] aobjGrabbed = null;
		int icImageWidth, icImageHeight;
		
		while (true) {
			icImageWidth = image.getWidth(null);
			if (icImageWidth >= 0) {
				icImageHeight = image.getHeight(null);
				if (icImageHeight >= 0) {
					break;
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException icex) {
				icex.printStackTrace();
			}
		}
		// Scan size equals the width, so pixel (x, y) is at index y * width + x.
		int[] ainiGrabbed = new int[icImageWidth * icImageHeight];
		PixelGrabber picGrabbed = new PixelGrabber(image, 0, 0, 
				icImageWidth, icImageHeight, ainiGrabbed, 0, 
				icImageWidth);
		try {
			if (picGrabbed.grabPixels()) {
				aobjGrabbed = new Object[2];
				aobjGrabbed[0] = ainiGrabbed;
				aobjGrabbed[1] = new Point(icImageWidth, icImageHeight);
			}
		} catch (InterruptedException icex) {
			/*ignore*/
		}
		return aobjGrabbed;
	}

	/**
	 * Nearest-neighbour scaling of the source frame into the applet-sized buffer. Source columns
	 * are worked out once per applet column, and the source row offset once per row. For example,
	 * a 200-wide frame drawn at ixTopLeftX = 100 with ixWidth = 200 in a 400-wide applet maps
	 * applet column 100 to source 0 and column 299 to 199; column 300 maps to 200, which is past
	 * the last column, so it gets -1.
	 */
	private final void projectPixels(int[] apixData, 
			int ixRealDataWidth,
			int ixRealDataHeight,
			int ixTopLeftX,
			int ixTopLeftY,
			int ixWidth,
			int ixHeight)
	{
		int icX,icY;
		icX = this.icAppWidth;
		icY = this.icAppHeight;

		int[] aiProjectedArray = this.projectedImageArrayInt;

		int ixSize = apixData.length;
		int[] aixNewX = new int[icX];

		for (int ix = 0;ix < icX;ix++)
			aixNewX[ix] = (ix - ixTopLeftX) * ixRealDataWidth / ixWidth;

		for (int iy = 0;iy < icY;iy++) {
			// Row index times source width: with a 100-high source drawn 200 high at ixTopLeftY =
			// 0, applet row 51 reads source row 25.
			int ixRealDataLineOffset = (iy - ixTopLeftY) * ixRealDataHeight /ixHeight * ixRealDataWidth;

			int ix = icX * iy;
			for (int ixLoopX = 0;ixLoopX < icX;ixLoopX++) {
				int ixRealLineLoopCount = aixNewX[ixLoopX];
				if ((ixRealLineLoopCount < 0) ||
						(ixRealLineLoopCount > (ixRealDataWidth - 1)))
					aiProjectedArray[ix++] = -1;
				else {
					int ixCurPos = ixRealLineLoopCount + ixRealDataLineOffset;
					// Rows above or below the frame give offsets outside the array, and this check
					// turns them into -1 as well.
					aiProjectedArray[ix++] = ((ixCurPos < 0) || (ixCurPos >= ixSize)) ?
							-1 : apixData[ixCurPos];
				}
			}
		}
		notifyConsumer();
	}

	/**
	 * Sends the whole buffer and then SINGLEFRAMEDONE to the current consumer; any exception the
	 * consumer throws is dropped.
	 */
	private void notifyConsumer() {
		try {
			if (consumer != null) {
				consumer.setPixels(0, 0, icAppWidth, icAppHeight, ColorModel
						.getRGBdefault(), projectedImageArrayInt, 0, icAppWidth);
				consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
			}
		} catch (Exception e) {
			/*ignore*/
		}
	}


	/**
	 * Lays out the current frame, then projects, copies and repaints it. The base scale is 1 /
	 * max(widthRatio, heightRatio), so the side that overflows most fills the applet, and dcZoom
	 * multiplies it. Example: an 800x400 frame in a 400x400 applet gives ratios 2 and 1, so d =
	 * 0.5; at zoom 1 that is icW = 400, icH = 200, icX = 0 and icY = 100.
	 */
	private final void updateFrame() {
		if (this.icFrameNum == -1) {
			return;
		}
		Object[] aobjImageData = 
			(Object[]) vcMvrImage.elementAt(this.icFrameNum);
		Point point = (Point) aobjImageData[1];

		{
			double
				dcW1 = point.x, // Original image dimensions
						dcW2 = this.icAppWidth,
						dcW = dcW1 / dcW2, // widthRatio,

						dcH1 = point.y,     // Original image dimensions
						dcH2 = this.icAppHeight,
						dcH = dcH1 / dcH2, // heightRatio,

						d = 1;

			d *= (dcW > dcH) ? 1 / dcW : 1 / dcH; // makeWindowFit ;

			d *= this.dcZoom;
			dcW1 = d * point.x; // Current zoomed dimensions
			dcW2 = d * point.y;
			this.icW = (int) (dcW1 + 0.5); // Current zoomed width and height
			this.icH = (int) (dcW2 + 0.5);
		}

		this.icX = (this.icAppWidth - this.icW) / 2;
		this.icY = (this.icAppHeight - this.icH) / 2;

		// First check if in a 'fit to window' situation (with round-off delta)
		if ((this.icX >= -1) && (this.icX <= 1) && (this.icY >= -1)
			&& (this.icY <= 1) && ((this.icW - this.icAppWidth) >= -1)
			&& ((this.icW - this.icAppWidth) <= 1)
			&& ((this.icH - this.icAppHeight) >= -1)
			&& ((this.icH - this.icAppHeight) <= 1))
		{
			this.icX = 0;
			this.icY = 0;
			this.icW = this.icAppWidth;
			this.icH = this.icAppHeight;
		}

		// Set the offscreen image start coordinate to the desired position
		this.icX += (this.icXPan * this.icW / this.icAppWidth);
		this.icY += (this.icYPan * this.icH / this.icAppHeight);

		// These clamps keep the applet centre at least icW/(2*dcZoomMax) (or icH/(2*dcZoomMax))
		// inside every edge of the frame. Example: a 400-wide applet with icW = 400 and dcZoomMax
		// = 2 gives a margin of 100, so icX stays within -100..100.
		final int ixTopMostOffset = (this.icAppWidth / 2);
		final int ixLeftMostOffset = (this.icAppHeight / 2);

		final int ixRightMostOffset = (this.icW / 2);
		final int ixBottomMostOffset = (this.icH / 2);

		double
			dcAW2 = ixRightMostOffset,
			dcAH2 = ixBottomMostOffset,
			dcZ = dcAW2/this.dcZoomMax,
			dcZ2 = (dcAH2/this.dcZoomMax);

		final int ixCenteredX = ((int) dcZ);
		final int ixCenteredY = ((int) dcZ2);

		if (this.icX > (ixTopMostOffset - ixCenteredX)) {
			this.icX = (ixTopMostOffset - ixCenteredX);
			// Each clamp inverts the pan formula, so the next drag continues from the clamped spot
			// and does not build up unseen pan.
			this.icXPan = (this.icAppWidth * (this.icX - ((this.icAppWidth - this.icW) / 2)) / this.icW); // adjust icXPan to match icX
		}
		if (this.icY > (ixLeftMostOffset - ixCenteredY)) {
			this.icY = (ixLeftMostOffset - ixCenteredY);
			this.icYPan = (this.icAppHeight * (this.icY - ((this.icAppHeight - this.icH) / 2)) / this.icH); // adjust icYPan to match icY
		}
		if (this.icX < (ixTopMostOffset - this.icW + ixCenteredX)) {
			this.icX = (ixTopMostOffset - this.icW + ixCenteredX);
			this.icXPan = (this.icAppWidth * (this.icX - ((this.icAppWidth - this.icW) / 2)) / this.icW); // adjust icX/YPan to match icX/Y
		}
		if (this.icY < (ixLeftMostOffset - this.icH + ixCenteredY)) {
			this.icY = (ixLeftMostOffset - this.icH + ixCenteredY);
			this.icYPan = (this.icAppHeight * (this.icY - ((this.icAppHeight - this.icH) / 2)) / this.icH); // adjust icX/YPan to match icX/Y
		}

		projectPixels((int[]) aobjImageData[0],
				point.x, // real width
				point.y, // real height
				this.icX, // new X Position
				this.icY, // new Y Position
				this.icW, // new Width
				this.icH); // new Height

		// The offscreen image is made on the first projected frame, after playerReady is called.
		if (imcOffScrImage == null) {
			playerReady();
			imcOffScrImage = createImage(this.icAppWidth, this.icAppHeight);
		}
		// createImage(this) gives an image produced by this class, so drawing it registers a
		// consumer through startProduction/addConsumer, and that consumer receives the buffer
		// projectPixels just filled.
		imcOffScrImage.getGraphics().drawImage(createImage(this), 0,
				0, null);

		// Marks the frame as loaded, so update and mouseDrag stop treating it as pending.
		this.icFrameNumLoaded = this.icFrameNum;
		repaint(0);
	}

	/**
	 * Converts a hotlink's spatial vectors into applet pixels. Elements 0 and 2 of each vector are
	 * opposite corners in a 0..9999 space across the zoomed frame. Example: x values 2500 and 7500
	 * with icW = 400 and icX = 0 give x = 100 and width = 200. It also records the index in
	 * icTentativeHotlinkIndex.
	 */
	private final Rectangle getHotlinkRect(int iCurImageIndex)
	{
		icTentativeHotlinkIndex = iCurImageIndex;
		Rectangle rcHotlink = new Rectangle();
		Vector vcX = getSpatialVector(iCurImageIndex, 0);
		Vector vcY = getSpatialVector(iCurImageIndex, 1);
		int ixW = this.icW, ixH = this.icH;
		// Spatial coordinates are scaled to 0..9999
		rcHotlink.x = this.icX +
		(ixW * ((Integer) (vcX.elementAt(0))).intValue()
				/ 9999);
		rcHotlink.y = this.icY +
		(ixH * ((Integer) (vcY.elementAt(0))).intValue()
				/ 9999);
		rcHotlink.width = (ixW
				* (((Integer) (vcX.elementAt(2))).intValue()
						- ((Integer) (vcX.elementAt(0)))
						.intValue()) / 9999);
		rcHotlink.height = (ixH
				* (((Integer) (vcY.elementAt(2))).intValue()
						- ((Integer) (vcY.elementAt(0)))
						.intValue()) / 9999);
		return rcHotlink;
	}

	/**
	 * Sends a media event to handleMediaEvent and acts on the indices it returns. It returns 0,
	 * and clears the hotlink when no handler is set, whenever not ready or without a handler;
	 * otherwise it returns 1. Callers send 4 (mouseEnter), 5 (mouseExit), 100 (move and drag), 0
	 * (click), 101 (viewport change), 20 (each decoded image), 21 (end of data) and -1 (hover
	 * tracking from update).
	 */
	@SuppressWarnings("unchecked")
	private int dispatchMediaEvent(byte byEventType, int ixStartX,
			int ixStartY, int ixEndX, int ixEndY)
	{
		if (!this.bAhReady) return 0;

		final int BIG_INT = 100000000;

		if ((masterObject == null) || (masterObject.actionHandler == null)) {
			icHotlinkIndex = -1;
			return 0;
		}

		// An event type of -1 is sent as 0 and only updates the hotlink under the cursor
		byte byMediaEvent = (byEventType == -1) ? 0 : byEventType;

		// For these events the points are converted from applet pixels to the frame's 0..9999
		// space. Example: x = 300 with icX = 100 and icW = 400 gives 200 * 9999 / 400 = 4999.
		if ((byMediaEvent == 4)
				|| (byEventType == 5)
				|| (byMediaEvent == 0)
				|| (byMediaEvent == 100)
				|| (byMediaEvent == 101)) {
			ixStartX = (ixStartX - this.icX) * 9999
					/ this.icW;
			ixStartY = (ixStartY - this.icY) * 9999
					/ this.icH;

			if (byMediaEvent == 101) {
				ixEndX = (ixEndX - this.icX) * 9999
						/ this.icW;
				ixEndY = (ixEndY - this.icY) * 9999
						/ this.icH;
			}
		}

		// The four corners go in order (start, start), (end, start), (end, end), (start, end); the
		// handler is told 4 sides for event 101 and 2 for every other event.
		Vector vcLeftEdgeOfRegion = new Vector();
		Vector vcTopEdgeOfRegion = new Vector();
		vcLeftEdgeOfRegion.addElement(new Integer(ixStartX));
		vcTopEdgeOfRegion.addElement(new Integer(ixStartY));
		vcLeftEdgeOfRegion.addElement(new Integer(ixEndX));
		vcTopEdgeOfRegion.addElement(new Integer(ixStartY));
		vcLeftEdgeOfRegion.addElement(new Integer(ixEndX));
		vcTopEdgeOfRegion.addElement(new Integer(ixEndY));
		vcLeftEdgeOfRegion.addElement(new Integer(ixStartX));
		vcTopEdgeOfRegion.addElement(new Integer(ixEndY));

		int icNumSides;
		icNumSides = (byMediaEvent == 101)
			? 4 : 2;

		Vector vcList = handleMediaEvent(this, this.trackID, byMediaEvent,
			this.icFrameNum, icNumSides, vcLeftEdgeOfRegion,
			vcTopEdgeOfRegion);

		int ixShortestDistance = BIG_INT;
		int ix, ixReturnCode = -1, iCurImageIndex, ixDistance;
		int ixValue, ixValue1;
		Rectangle rcHotlink;
		int iActionType, iActionSubType;

		// During hover tracking (-1) every returned index is treated as type 6 subtype 2, so it is
		// only measured against the cursor. Other type 6 subtypes are skipped.
		for (ix = 0; ix < vcList.size(); ix++) {
			iCurImageIndex = ((Integer) (vcList.elementAt(ix))).intValue();
			iActionType = this.getActionType(iCurImageIndex);
			iActionSubType = this.getActionSubType(iCurImageIndex);

			if (byEventType == -1) {
				iActionType = 6;
				iActionSubType = 2;
			}

			if (iActionType == 6) {
				if (iActionSubType != 2) {
					continue;
				}
				rcHotlink = getHotlinkRect(iCurImageIndex);
				// The hit test allows one pixel of slack on each side. The score is width + height
				// plus the Manhattan distance from the cursor to the rectangle's centre, so the
				// smaller and closer hotlink wins. Example: a 100x50 rectangle centred on the
				// cursor scores 150 and beats a 200x200 one that scores 400 or more.
				if (((rcHotlink.x - 1) <= this.icMouseX)
						&& (this.icMouseX <= (rcHotlink.x + rcHotlink.width + 1))
						&& ((rcHotlink.y - 1) <= this.icMouseY)
						&& (this.icMouseY <= (rcHotlink.y + rcHotlink.height + 1))) {
					ixValue = (int)Math.sqrt(rcHotlink.width * rcHotlink.width);
					ixValue1 = (int)Math.sqrt(rcHotlink.height*rcHotlink.height);
					ixDistance = ixValue + ixValue1;
					ixDistance += Math.abs
						(rcHotlink.x + (rcHotlink.width / 2) - this.icMouseX);
					ixDistance += Math.abs(rcHotlink.y + (rcHotlink.height / 2)
							- this.icMouseY);
					if (ixDistance < ixShortestDistance) {
						this.rToDraw = rcHotlink;
						ixReturnCode = iCurImageIndex;
						ixShortestDistance = ixDistance;
					}
				}
				if (byEventType == -1) {
					continue;
				}
				// For a real event on a type 6 hotlink, the action runs for the committed
				// icHotlinkIndex, not for the index the handler returned.
				iCurImageIndex = this.icHotlinkIndex;
			}
			handleAction(iCurImageIndex);
		}
		// Only hover tracking commits the hotlink: -1 when the cursor is outside or nothing was
		// hit.
		if (byEventType == -1) {
			this.icHotlinkIndex
			 = (this.bcOutside || (ixShortestDistance == BIG_INT))
				? -1 : ixReturnCode;
		}
		return 1;
	}

	/**
	 * Reads one image record: 4 skipped bytes, a 4-byte big-endian length, then that many bytes
	 * (consumeFrame counts the 8 header bytes). A negative length, an OutOfMemoryError or a non-IO
	 * exception gives null. A stream that ends early throws EOFException to the caller.
	 */
	private byte[] readImageBytes(DataInputStream idis) throws IOException
	{
		byte[] aReturnValue;
		try {
			idis.skipBytes(4);
			int icImageBytes = idis.readInt();
			if (icImageBytes < 0) {
				aReturnValue = null;
			} else {
				// Read in chunks so memory grows only with the bytes actually received
				int icChunk = Math.min(icImageBytes, 65536);
				ByteArrayOutputStream baosImage = new ByteArrayOutputStream(icChunk);
				byte[] aBuffer = new byte[icChunk];
				int icRemaining = icImageBytes;
				while (icRemaining > 0) {
					int icRead = idis.read(aBuffer, 0,
							Math.min(icRemaining, aBuffer.length));
					if (icRead < 0) {
						throw new EOFException();
					}
					baosImage.write(aBuffer, 0, icRead);
					icRemaining -= icRead;
				}
				aReturnValue = baosImage.toByteArray();
			}
		} catch (IOException icex) {
			throw icex;
		} catch (OutOfMemoryError ooException) {
			aReturnValue = null;
		} catch (Exception e) {
			aReturnValue = null;
		}
		return aReturnValue;
	}

	/**
	 * Only "Y" or "N", in any case, overrides the default; other values and a missing parameter
	 * keep it.
	 */
	private boolean getBooleanParameter(Applet appVal, String szName,
			boolean bDefault)
	{
		String szParam = appVal.getParameter(szName);
		boolean bReturnValue = bDefault;

		if (szParam != null) {
			if (szParam.equalsIgnoreCase("Y"))
				bReturnValue = true;
			if (szParam.equalsIgnoreCase("N"))
				bReturnValue = false;
		}
		return bReturnValue;
	}

	/**
	 * Replaces any earlier consumer, then sends the size, the default RGB model, the hints and the
	 * current buffer right away.
	 */
	@Override
	public synchronized void addConsumer(ImageConsumer icConsumer) {
		consumer = icConsumer;
		consumer.setDimensions(icAppWidth, icAppHeight);
		consumer.setColorModel(ColorModel.getRGBdefault());
		consumer.setHints(hints);
		try {
			notifyConsumer();
		} catch (Exception e) {
			if (consumer != null)
				consumer.imageComplete(ImageConsumer.IMAGEERROR);
		}
	}

	/**
	 * Handles one stream block by type: 0 holds images, 1 sets the row count, and 2 holds
	 * animation settings. It returns 0 once end of data has been seen, -1 on any exception, and
	 * icDataSize otherwise, however much was read. Each block handled without error sets bAhReady.
	 */
	@Override
	public final int consumeFrame(byte byFlags, int ixMWP,
			byte byBlockType, short sXMLVersion, int icDataSize,
			int icSequenceNumber, DataInputStream idisMediaStream)
	{
		int icBytesRead = 0, ix;
		Image imgLoadedImage;

		if (bcEndOfData) return 0;

		try {
			switch (byBlockType) {
			case 0: // Media Frames
				MediaTracker mtImageTracker;

				try {
					mtImageTracker	= new MediaTracker(this);
				} catch (OutOfMemoryError internalError) {
					throw new Exception("Unable to create Media Tracer.");
				}
				int ixTags = 0,
				icDataBytes;
				byte[] aData;

				// Each image counts its length plus 8 header bytes. Example: icDataSize 1020 with
				// two 492-byte images reaches 500 and then 1000, and the loop stops because 1000
				// is not below 1000.
				while (icBytesRead < (icDataSize - 20)) {
					aData = readImageBytes(idisMediaStream);
					if (aData == null) break;
					icDataBytes = aData.length;

					icBytesRead	+= icDataBytes + 8;
					imgLoadedImage = createImage(this.mediaSubType, aData);
					mtImageTracker.addImage(imgLoadedImage, ixTags);
					// Blocks until the image is decoded or has failed. A failed one never gets the
					// size that grabPixels polls for, so it ends the block early.
					mtImageTracker.waitForID(ixTags);
					if (mtImageTracker.statusID(ixTags, false) != MediaTracker.COMPLETE) break;
					// ixTags starts at 0 for every block and grows only after an image decodes.
					// icNumImages follows it, and run polls icNumImages to start animating.
					vcMvrImage.insertElementAt(grabPixels(imgLoadedImage),
						ixTags++);
					this.icNumImages	= ixTags;
					dispatchMediaEvent((byte) 20,
						0, 0, 0, 0);
				}
				break;

			case 1: // First Tag
				// Only the short at offset 9 is used; the 5 bytes after it are skipped.
				idisMediaStream.skipBytes(9);
				this.icNumRows = idisMediaStream.readShort();
				idisMediaStream.skipBytes(5);
				break;

			case 2: // Animation
				short len1;
				int Zoom;
				ix = 0;
				// Each record is a 2-byte id, 2 skipped bytes, then the payload for that id; ix
				// counts bytes so the loop stops 4 short of icDataSize. An id other than 0, 1 or 2
				// reads no payload.
				while (ix < icDataSize - 4) {
					len1 = idisMediaStream.readShort();
				    idisMediaStream.skipBytes(2);
				    ix += 4;

					switch (len1) {

					case 0x0000: {
						int tmp1 = idisMediaStream.readByte();
						// Only the low bit of each byte counts: 1 turns on wrapping.
						this.bcWrapCols = ((tmp1) & 0x01) == 1;
						int tmp = idisMediaStream.readByte();
						this.bcWrapRows = ((tmp) & 0x01) == 1;
						idisMediaStream.skipBytes(2);
						ix += 4;
					}
						break;
					case 0x0001:
						// Behavior (see advanceFrame), then the frame interval in milliseconds,
						// then 4 skipped bytes, 10 bytes in all.
						this.icAnimBehavior = idisMediaStream.readShort();
						this.icAnimInterval = idisMediaStream.readInt();
						idisMediaStream.skipBytes(4);
						ix += 10;
						break;
					case 0x0002:
						Zoom = idisMediaStream.readInt();
						double d5 = Zoom;
						// The maximum zoom is stored in thousandths: 2500 becomes 2.5.
						d5 = d5 / 1000;
						this.dcZoomMax = d5;
						ix += 4;
						break;
					}
				}
				break;
			}

			this.bAhReady	= true;
		} catch (Exception xcpEventFailure) {
			return -1;
		}
		return icDataSize;
	}

	@Override
	public void destroy() {
		setThreadState((byte) 0);
		while (tcThreadEngine.isAlive()) {
			try {
				tcThreadEngine.join(50);
			} catch (InterruptedException icex) {
				/*ignore*/
			}
		}
		tcThreadEngine = null;

		this.icFrameNum				= -1;
		this.vcMvrImage				= null;
		this.imcOffScrImage			= null;
		System.gc();
	}

	@Override
	public boolean endOfData(byte byFlags) {
		if (bcEndOfData) return true;

		bcEndOfData = true;
		this.dispatchMediaEvent((byte) 21, 0, 0, 0,
			0);
		return true;
	}

	@Override
	public int pause() {
		this.bcAnimPaused = true;
		setThreadState((byte) 1);
		return 0;
	}


	@Override
	public int init(hm20master hMaster) {
		super.init(hMaster);

		setBackground(Color.white);

		this.icAppWidth = this.masterObject.mainApplet.size().width;
		this.icAppHeight = this.masterObject.mainApplet.size().height;
		this.projectedImageArrayInt = new int[this.icAppWidth
			* this.icAppHeight];
		this.vcMvrImage = new Vector();

		this.bShowALink = getBooleanParameter(
				this.masterObject.mainApplet,
				"ShowALink",
				this.bShowALink);

		resetState();

		if (tcThreadEngine == null) {
			tcThreadEngine = new Thread(this);
			setThreadState((byte) 2);
			tcThreadEngine.start();
		}

		return 1;
	}

	@Override
	public synchronized boolean isConsumer(ImageConsumer ic) {
		return (ic == consumer);
	}

	/**
	 * Picks the next frame, redraws it and sleeps until icAnimInterval has passed since entry,
	 * with at least 50 ms. Example: with 1000 ms and 30 ms of work it sleeps 970 ms; with 1200 ms
	 * of work it sleeps 50 ms.
	 */
	public void advanceFrame(int icInterval)
	{
		long t0 = System.currentTimeMillis();

		if ((this.icAnimBehavior > 0) && !bcAnimPaused) {
			int iFrame = this.icFrameNum;

			if (this.icAnimBehavior == 1) {
				// After a resume from the last frame, play-once starts again at frame 0. Otherwise
				// it steps forward and, once all data has arrived, pauses on the last frame.
				if (bcAnimOnceJustRestarted
						&& (iFrame == this.icNumImages - 1)) {
					iFrame = 0; // jump to first frame immediately after resume
				} else
					iFrame++;
				bcAnimOnceJustRestarted = false;
				if (this.bcEndOfData
						&& (iFrame >= this.icNumImages - 1)
						&& (this.icAnimBehavior == 1)) {
					pause();
					iFrame = this.icNumImages - 1;
				}
			}
			if (this.icAnimBehavior == 2) {
				// Before end of data, looping advances only up to the last image loaded so far;
				// afterwards the modulo wraps it to 0.
				if (this.bcEndOfData || (!this.bcEndOfData && (iFrame < this.icNumImages - 1))) {
					iFrame++;
					iFrame = (iFrame % this.icNumImages > -1) ? (iFrame % this.icNumImages)
					: -1;
				}
			}

			if (this.icAnimBehavior == 3) {
				// Bounce example with 3 frames: 0, 1, 2, 1, 0, 1, and so on.
				if (this.bcEndOfData || (!this.bcEndOfData && (iFrame < this.icNumImages - 1))) {
					if (iFrame <= 0)
						this.iDirection = 1;
					if (iFrame >= this.icNumImages - 1)
						this.iDirection = -1;
					iFrame += this.iDirection;
				}
			}

			// The final clamp also holds play-once on the last loaded frame while more data is
			// still arriving.
			iFrame = (iFrame < 0) ? 0 : iFrame;
			this.icFrameNum = (iFrame > this.icNumImages - 1) ? (this.icNumImages - 1) : iFrame;
			updateFrame();
		}

		// Behavior 0 does not animate; just refresh the current frame
		if (this.icAnimBehavior == 0) {
			updateFrame();
		}

		try {
			Thread.sleep(Math.max(50, t0 + this.icAnimInterval - System.currentTimeMillis()));
		} catch (InterruptedException icex) {
			/*ignore*/
		}
	}

	@Override
	public boolean mouseDown(Event event, int ixMouseX, int ixMouseY)
	{
		this.flg = (event.clickCount == 2);

		if (this.flg) {
			return true;
		}

		this.icLastX = ixMouseX;
		this.icLastY = ixMouseY;
		this.icMouseDownX = ixMouseX;
		this.icMouseDownY = ixMouseY;
		this.icMouseDownActionIndex = this.icHotlinkIndex;
		this.bcMouseDownFrameNotDisturbed = true;
		this.bcLeftMouseWasDown = !event.controlDown() && !event.metaDown();

		this.dcLastZoom = this.dcZoom;

		if (this.icFrameNum == -1) return true;
		repaint();
		return true;
	}

	@Override
	public boolean mouseDrag(Event event, int ixMouseX, int ixMouseY) {
		int i = this.icFrameNum;

		if (Math.abs(ixMouseX - this.icMouseDownX)
				+ Math.abs(ixMouseY - this.icMouseDownY) > 7)
			pause();

		this.icMouseX = ixMouseX;
		this.icMouseY = ixMouseY;

		if (this.icFrameNum == -1)
			return true;

		dispatchMediaEvent((byte) 100, ixMouseX, ixMouseY,
			0, 0);

		boolean bPanning = false;

		int iTempFrameNum = i;

		if (event.shiftDown()) {
			bPanning = true;
			this.bcPanning = true;
			this.icXPan += (ixMouseX - this.icLastX);
			this.icYPan += (ixMouseY - this.icLastY);
			this.icLastX = ixMouseX;
			this.icLastY = ixMouseY;
		} else {
			// Under 400 pixels wide, both scrub spans are 350/400 of the width (320 gives 280);
			// otherwise they are 300 across and 150 down.
			if (this.icAppWidth < 400)
				this.icMouseMotion.x
					= this.icMouseMotion.y
					= this.icAppWidth * 350 / 400;
			else {
				this.icMouseMotion.x = 300;
				this.icMouseMotion.y = 150;
			}
			if ((event.controlDown() || event.metaDown()))
			{
				bPanning = false;
				this.bcZooming = true;
				// The zoom step is ||dx|-|dy||, made negative when the motion is mostly left or
				// mostly down, and applied as a factor of (step+150)/150. Example: a 30-pixel drag
				// right multiplies the zoom by 1.2. The result is clamped to 1..dcZoomMax.
				int ixK = Math.abs(ixMouseX - this.icLastX);
				int ixM = Math.abs(ixMouseY - this.icLastY);
				int ixValue = Math.abs(ixK - ixM);
				if (ixValue > 0) {
					if( (((Math.abs(ixMouseX - this.icLastX)) >
							((Math.abs(ixMouseY - this.icLastY))))
							&& (ixMouseX < this.icLastX))|| ((
							(Math.abs(ixMouseX - this.icLastX) <
									(Math.abs(ixMouseY - this.icLastY)))
			&& (ixMouseY > this.icLastY))))
							ixValue = -ixValue;
					this.dcZoom
						= (this.dcZoom * ((ixValue + 150) / 150.));
					this.dcZoom = (this.dcZoom < 1.)
						? 1. : this.dcZoom;
							this.dcZoom = (this.dcZoom > this.dcZoomMax)
							? this.dcZoomMax : this.dcZoom;
									this.icLastX = ixMouseX;
									this.icLastY = ixMouseY;
				}
			} else {
				bcPanning = false;
				// With one row, each icMouseMotion.x / icNumImages pixels (at least 1) is one
				// frame. Right or up moves forward; left or down moves back. Example: 300 pixels
				// and 30 frames give 10 pixels a frame, so a 35-pixel drag right moves 3 frames.
				if (this.icNumRows == 1) {
					int ixK1 = Math.abs(ixMouseX - this.icLastX);
					int ixM1 = Math.abs(ixMouseY - this.icLastY);
					int ixValue1 = Math.abs(ixK1 - ixM1);
					int ixTemp4 = this.icMouseMotion.x / this.icNumImages;
					ixTemp4 = (ixTemp4 == 0) ? 1 : ixTemp4;
					if (ixValue1 > ixTemp4) {
						ixValue1 = ixValue1 / ixTemp4;
						if (Math.abs(ixMouseX - this.icLastX) > Math.abs(ixMouseY - this.icLastY))
						{
							iTempFrameNum
								= (ixMouseX > this.icLastX)
								? iTempFrameNum + ixValue1 : iTempFrameNum;
									iTempFrameNum
									= (ixMouseX < this.icLastX)
									? iTempFrameNum - ixValue1 : iTempFrameNum;
						} else {
							iTempFrameNum
								= (ixMouseY > this.icLastY)
								? iTempFrameNum - ixValue1 : iTempFrameNum;
									iTempFrameNum
									= (ixMouseY < this.icLastY)
									? iTempFrameNum + ixValue1 : iTempFrameNum;
						}
						if (this.bcWrapCols) {
							iTempFrameNum += (iTempFrameNum < 0) ? this.icNumImages : 0;
							iTempFrameNum -= (iTempFrameNum > this.icNumImages - 1) ? this.icNumImages : 0;
						}
						iTempFrameNum = (iTempFrameNum < 0) ? 0 : iTempFrameNum;
						iTempFrameNum = (iTempFrameNum > this.icNumImages - 1) ? this.icNumImages - 1 : iTempFrameNum;
						this.icLastX = ixMouseX;
						this.icLastY = ixMouseY;
					}
				}
				// Frames form a row-major grid of icNumImages / icNumRows columns. Example: 36
				// images in 3 rows give 12 columns, with steps every 25 pixels across and 50 down.
				// With wrapping, frame 11 dragged right becomes 0, and frame 30 dragged down
				// becomes 30 - 24 = 6.
				if (this.icNumRows > 1) {
					int icImagesPerRow = this.icNumImages / this.icNumRows;
					icImagesPerRow = (icImagesPerRow == 0) ? 1 : icImagesPerRow;
					int ixThreshholdH = this.icMouseMotion.x / icImagesPerRow;
					int ixThreshholdV = this.icMouseMotion.y / this.icNumRows;
					if (Math.abs(ixMouseX - this.icLastX) > ixThreshholdH) {
						if (this.bcWrapCols) {
							iTempFrameNum += (ixMouseX > this.icLastX)
								? ((iTempFrameNum % icImagesPerRow == icImagesPerRow - 1)
										? -(icImagesPerRow - 1) : 1)
								: 0;
							iTempFrameNum += (ixMouseX < this.icLastX)
								? ((iTempFrameNum % icImagesPerRow == 0)
										? (icImagesPerRow - 1) : -1)
								: 0;
						} else {
							iTempFrameNum = ((ixMouseX > this.icLastX)
									&& ((iTempFrameNum % icImagesPerRow)
											!= icImagesPerRow - 1))
												? iTempFrameNum + 1
													: iTempFrameNum;
							iTempFrameNum = ((ixMouseX < this.icLastX)
									&& (iTempFrameNum % icImagesPerRow != 0))
												? iTempFrameNum - 1
													: iTempFrameNum;
						}
						this.icLastX = ixMouseX;
					}

					if (Math.abs(ixMouseY - this.icLastY) > ixThreshholdV) {
						if (this.bcWrapRows) {
							iTempFrameNum += (ixMouseY > this.icLastY)
								? ((iTempFrameNum / icImagesPerRow != this.icNumRows - 1)
										? icImagesPerRow
										: -(this.icNumImages - icImagesPerRow))
								: 0;
							iTempFrameNum += (ixMouseY < this.icLastY)
								? ((iTempFrameNum / icImagesPerRow == 0)
										? (this.icNumImages - icImagesPerRow)
										: -icImagesPerRow)
								: 0;
						} else {
							iTempFrameNum = ((ixMouseY > this.icLastY)
									&& ((iTempFrameNum / icImagesPerRow)
											!= (this.icNumRows - 1)))
												? iTempFrameNum + icImagesPerRow
												: iTempFrameNum;
							iTempFrameNum = ((ixMouseY < this.icLastY)
									&& ((iTempFrameNum / icImagesPerRow) != 0))
												? iTempFrameNum - icImagesPerRow
												: iTempFrameNum;
						}

						this.icLastY = ixMouseY;
					}
				}

				this.bcZooming = false;

				// Ensure frame number in-bounds
				iTempFrameNum = (iTempFrameNum < 0)
				? (iTempFrameNum + this.icNumImages) : iTempFrameNum;
						iTempFrameNum %= this.icNumImages;
			}
		}
		// Also redraws when a frame is still pending or the hotlink changed since the last paint,
		// and not only for this drag's own changes.
		if ( (bPanning || (iTempFrameNum != i))
				|| ( (this.dcLastZoom != this.dcZoom)
				|| ( (this.icFrameNum != this.icFrameNumLoaded)
				|| (this.icHotlinkIndex
				!= this.icUpdateOldHotlinkIndex)))) {
			this.bcMouseDownFrameNotDisturbed = false;
			this.icFrameNum = (iTempFrameNum <= -1) ? -1 : iTempFrameNum;
			updateFrame();
		}
		return true;
	}


	@Override
	public boolean mouseEnter(Event e, int ixMouseX, int ixMouseY)
	{

		this.icMouseX = ixMouseX;
		this.icMouseY = ixMouseY;
		this.bcOutside = false;
		// Coordinates are raw applet pixels; dispatchMediaEvent converts them for this event.
		dispatchMediaEvent
			((byte) 4, ixMouseX, ixMouseY, 0, 0);
		repaint();
		return true;
	}

	@Override
	public boolean mouseExit(Event event, int ixMouseX, int ixMouseY)
	{
		// With bcOutside set, the next hover pass in update clears the hotlink.
		this.bcOutside = true;
		dispatchMediaEvent((byte) 5, 0, 0, 0, 0);
		repaint();
		return true;
	}

	@Override
	public boolean mouseMove(Event e, int ixMouseX, int ixMouseY)
	{
		this.icMouseX = ixMouseX;
		this.icMouseY = ixMouseY;

		if (this.icFrameNum == -1)
			return true;

		dispatchMediaEvent((byte) 100, ixMouseX, ixMouseY,
				0, 0);
		this.bcOutside = false;

		repaint();
		return true;
	}


	@Override
	public boolean mouseUp(Event event, int ixMouseX, int ixMouseY)
	{
		if (this.flg)
			return true;

		if (this.icFrameNum == -1) return true;

		int p1, p2;
		p1 = this.icAppWidth;
		p2 = this.icAppHeight;

		if ( (bcLeftMouseWasDown) && !event.shiftDown()
				&& (this.icMouseDownActionIndex != -1)
				&& ((Math.abs(ixMouseX - this.icMouseDownX)
						+ Math.abs(ixMouseY - this.icMouseDownY) < 7))
						&& this.bcMouseDownFrameNotDisturbed) {
			pause();
			this.icMouseDownActionIndex
				= -1;
			this.bcMouseDownFrameNotDisturbed
				= false;
			dispatchMediaEvent
				((byte) 0, ixMouseX, ixMouseY, 0, 0);
		}
		// Clicking on a non-link part of the image toggles the animation pause
		else if (this.bcMouseDownFrameNotDisturbed && !event.shiftDown()
				&& (Math.abs(ixMouseX - this.icMouseDownX)
						+ Math.abs(ixMouseY - this.icMouseDownY) < 7)) {
			if (!bcAnimPaused) {
				pause();
			} else {
				bcAnimPaused	= false;
				setThreadState((byte) 2);
				if (this.icAnimBehavior == 1) {
					// Restart from the first frame if stopped on the last one
					this.bcAnimOnceJustRestarted	= true;
				}
			}
		}
		repaint();

		return true;
	}

	@Override
	public void paint(Graphics g) {
		if (imcOffScrImage == null) return;

		try {
			g.drawImage(this.imcOffScrImage, 0, 0, null);
			if (this.bShowALink && (this.icHotlinkIndex != -1)) {
				g.setColor(Color.red);
				g.drawRect(this.rToDraw.x, this.rToDraw.y, this.rToDraw.width,
						this.rToDraw.height);
			}

			this.icFrameNumPainted = this.icFrameNumLoaded;
		} catch (Exception e) {
			/*ignore*/
		}
	}

	public void resetState()
	{
		this.vcMvrImage = new Vector();

		bcOutside = true;
		bcEndOfData = false;
		bcForcePaint = false;
		bcWrapRows = false;
		bcWrapCols = false;

		bcAnimOnceJustRestarted = false;
		bcAnimPaused = false;

		this.icNumRows = 1;
		this.icAnimBehavior = 2;
		this.icAnimInterval = 1000; // 1 sec interval
		this.dcZoomMax = 2;

		this.icNumImages = 0;
		this.icFrameNum = -1;
		this.icFrameNumLoaded = -1;
		this.icFrameNumPainted = -1;

		this.dcZoom = 1;
		this.icYPan = 0;
		this.icXPan = 0;
		this.icLastY = 0;
		this.icLastX = 0;
		this.icMouseDownY = 0;
		this.icMouseDownX = 0;
		this.icMouseY = 0;
		this.icMouseX = 0;
		this.icMouseDownActionIndex = -1;

		this.bcLeftMouseWasDown = false;
		this.bcMouseDownFrameNotDisturbed = false;
		this.bcZooming = false;
		this.bcPanning = false;

		this.dcLastZoom = 1;

		this.icTentativeHotlinkIndex = -1;
		this.icHotlinkIndex = -1;
		this.icUpdateOldHotlinkIndex = -1;

		this.flg = false;
	}

	@Override
	public synchronized void removeConsumer(ImageConsumer icConsumer) {
		if (consumer == icConsumer) consumer = null;
	}

	@Override
	public void requestTopDownLeftRightResend(ImageConsumer ic) {/*ignore*/}

	@Override
	public void run() {
		bcForcePaint = true;

		// Wait for at least 1 frame
		while (this.icNumImages < 1) {
			try {
				Thread.sleep(100);
				if (this.bycThreadState == 0) return;
			} catch (Exception e) {
				break;
			}
		}

		for (;;) {
			// Just advance to first frame immediately
			this.icFrameNum	= 0;
			this.bcAnimPaused	= false;

			// Handle behaviors
			for (;;) {
				switch (this.bycThreadState) {
				case 0:
					return;
				case 1:
					try {
						Thread.sleep(200);
					} catch (InterruptedException icex) {
						/*ignore*/
					}
					/* FALLTHROUGH */
				case 2:
					advanceFrame(this.icAnimBehavior);
					break;
				}
			}
		}
	}

	@Override
	public void start()
	{
		this.bAhReady	= this.bcEndOfData;
		setThreadState((this.bcAnimPaused) ? (byte) 1 : (byte) 2);
	}

	@Override
	public void startProduction(ImageConsumer iccConsumer)
	{
		addConsumer(iccConsumer);
	}

	@Override
	public void stop()
	{
		this.bAhReady	= false;
		setThreadState((byte) 1);
	}

	@Override
	public void update(Graphics g) {
		if (bycThreadState == 0) return;

		try {
			if (this.icUpdateOldHotlinkIndex == this.icHotlinkIndex)
				dispatchMediaEvent((byte)-1, this.icMouseX, this.icMouseY, 0, 0);

			if (this.bcForcePaint || (this.icUpdateOldFrameNum != this.icFrameNum)
					|| (this.icUpdateOld.x != this.icX)
					|| (this.icUpdateOld.y != this.icY)
					|| (this.dcLastZoom != this.dcZoom)
					|| (this.icUpdateOldHotlinkIndex
							!= this.icHotlinkIndex)
					|| (this.icFrameNum != this.icFrameNumLoaded)
					|| (this.icFrameNumLoaded != this.icFrameNumPainted)) {

				// A move, a frame change or a zoom sends event 101 with the whole applet
				// rectangle, which dispatchMediaEvent converts to frame space.
				if ((this.icUpdateOldFrameNum != this.icFrameNum)
						|| (this.icUpdateOld.x != this.icX)
						|| (this.icUpdateOld.y != this.icY)
						|| (this.dcLastZoom != this.dcZoom)) {
					dispatchMediaEvent
						((byte) 101,
								0, 0, this.icAppWidth - 1, this.icAppHeight - 1);
				}

				// Records what is about to be painted, so the next update compares against it.
				this.bcForcePaint		= false;
				this.icUpdateOldFrameNum	= this.icFrameNum;
				this.icUpdateOld.x		= this.icX;
				this.icUpdateOld.y		= this.icY;
				this.dcLastZoom		= this.dcZoom;
				this.icUpdateOldHotlinkIndex
				= this.icHotlinkIndex;

				// Paint this Frame
				paint(g);
			}
		} catch (Exception e) {
			/*ignore*/
		}
	}

}
