package unnamed;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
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

public class hm20slide
extends hm20player
implements Runnable, ImageProducer
{
// Class specific variables
public Vector vbycAEffect, vcMvrImage, vicImgProperty;
public Image imcOffScrImage;
public int icFrameNum=-1, icNumImages, icNumImagesFile, icFrameNumLoaded=-1, icFrameNumPainted=-1,
	icNumRows=1, icRowSelected=-1, icUpdateOldFrameNum, icZoomMask=-1;
// Display position and size of the current frame, set in paintFrame
public int icW=1, icH=1, icX, icY;
public int[] projectedImageArrayInt;
public double dcZoom=1.0d, dcZoomMax=1.5d, dcZoomMin=1.0d, dcPlayZoomVel=1.3d, dcLastZoom=1.0d;
public int icXPan, icYPan, icLastY, icLastX, icMouseDownY, icMouseDownX, icMouseY, icMouseX, icMouseDownActionIndex=-1;
public boolean bcLeftMouseWasDown, bcForcePaint, bcMouseDownFrameNotDisturbed;
public ImageConsumer consumer;
/**
 * ImageConsumer hints TOPDOWNLEFTRIGHT | COMPLETESCANLINES | SINGLEPASS | SINGLEFRAME = 2+4+8+16.
 */
public int hints=30;
public double[] dvcSavedRandomOut;
public int icRandomLength;
public int icAEffectLR=1, icAEffectHL, icAEffectIn, icAEffectSteps=10, icAppWidth, icAppHeight;
public double dcEffectTime;
public boolean bcAEffectForward = true, bcEndOfData, bcZooming, bcPanning,
	bcPaintImageBusy=false, bcLoaded, bcMustPauseZoom, bcMustZoom, bcAnimPaused,
		bcAnimOnceJustRestarted, bcOutside=true, bcWrapCols, bcWrapRows;
public int icFrameNumPrev=-1, icAEffect=0;
public int icTentativeHotlinkIndex=-1, icHotlinkIndex=-1, icUpdateOldHotlinkIndex=-1;
public int icAnimBehavior=2, icAnimInterval=1000;
public boolean flg, bShowALink=true, bAhReady;
public Point icMouseMotion=new Point(300,300), icUpdateOld=new Point(0,0);

// Multithreading / Timing management
public Thread tcThreadEngine;
/**
 * 0 ends the engine thread for good, 1 ticks with an extra 200 ms pause, 2 ticks continuously.
 */
public byte bycThreadState=1;
public int iDirection=1, icZoomDir;

private void setThreadState(byte p_ThreadState)
{
	if (bycThreadState!=0)	// State cannot be changed once the thread is not alive
		bycThreadState=p_ThreadState;
}

private void clampZoom()
{
	int l_Mask;
	
	if (dcZoom<dcZoomMin)
		{
		dcZoom=dcZoomMin;
		icZoomDir=0;
		}
		
	if (dcZoom>dcZoomMax)
		{
		dcZoom=dcZoomMax;
		icZoomDir=0;
		}
		
	if (dcZoomMin<dcZoomMax)
		{
		// Bit 16 is set while the zoom is above its minimum, 0x20 while it is below its maximum.
		// The state is sent only when it changes.
		l_Mask=0;
		if (dcZoom!=dcZoomMin)
			l_Mask=16;
		if (dcZoom!=dcZoomMax)
			l_Mask|=0x20;
			
		if (icZoomMask!=l_Mask)
			{
			setControlState(this,48,l_Mask);
			icZoomMask=l_Mask;
			}
		}
}

private void setDirection(int p_NewDirection)
{
	iDirection=p_NewDirection;
	bcAnimPaused=false;
	setThreadState((byte)2);
	if (p_NewDirection==1)
		setControlState(this,11,3);
	if (p_NewDirection==-1)
		setControlState(this,11,10);
}

private Object[] grabImagePixels(Image source)
{
	Object[] l_ret=null;
	int l_width=-1,l_height=-1,l_size=-1;
	int pixels[];
	PixelGrabber the_grabber;
	
	while (l_width<0 || l_height <0)
		{
		l_width=source.getWidth(null);
		if (l_width>=0)
			l_height=source.getHeight(null);
		
		if (l_width<0 || l_height<0)
			try
			{
			Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
			e.printStackTrace();
			}
		}
		
	l_size=l_width*l_height;
	pixels=new int[l_size];
	the_grabber=new PixelGrabber(source,0,0,l_width,l_height,pixels,0,l_width);
	try
	{
	if (the_grabber.grabPixels())
		{
		l_ret=new Object[2];
		l_ret[0]=pixels;
		l_ret[1]=new Point(l_width,l_height);
		}
	}
	catch (InterruptedException e)
	{
	}
		
	return l_ret;
}

/*******************************************************************************
	Renders the transition from the previous frame (pixels1) to the current
	frame (pixels2) at time t (0..1) into projectedImageArrayInt and sends
	the result to the consumer.
*******************************************************************************/
private final void renderTransition(int[] pixels1,int[] pixels2,
	int trueW,int trueH,
	int l_x,int l_y,int l_w,int l_h,
	int effect,int horizontalDirection,int verticalDirection,
	boolean forward,double t)
{
int x,y;
int	destOffset,index,pass,rowLen;
int	srcLength;
int[] srcPixels;
int[] activePixels;

// The random dissolve (1) and the push (4) are always rendered forward. For any other reversed
// effect the two frames swap and t becomes 1-t, so the forward effect plays backwards in time.
if ((forward==false) && ((effect==1) || effect==4))
	forward=true;

if (forward==false)
	{
	srcPixels=pixels1;
	pixels1=pixels2;
	pixels2=srcPixels;
	t=1-t;
	}
activePixels=projectedImageArrayInt;

boolean[] randomArray = null;

if (effect==1)
	{
	randomArray=new boolean[icRandomLength];
	for (index=0; index<icRandomLength; index++)
		{
		// The thresholds are drawn once in init, so every dissolve uses the same pattern. A pixel
		// switches to the new frame once t passes its threshold and stays switched while t rises.
		randomArray[index]= (t>dvcSavedRandomOut[index]);
		}
	}

int l_W2=l_w;
int l_H2=l_h;
int randomIndex=0,co;

// Pass 0 draws the frame being left and pass 1 draws the frame being entered. Effects 1, 2, 5 and
// 6 draw nothing in pass 0 when running forward: they only overwrite the area the new frame
// covers, so the rest of the buffer still holds the previous call's result.
for (pass=0; pass<2; pass++)
	{
	int a_ScrX1;
	int a_ScrY1;

	if ((pass==0) && (effect==4))
		{
		a_ScrX1=(int)(l_W2*t)*horizontalDirection+l_x;
		a_ScrY1=(int)(l_H2*t)*verticalDirection+l_y;
		}
	else if (((pass==1) && (effect==3)) ||
	    ((pass==1) && (effect==4)))
		{
		a_ScrX1=l_x-(int)(l_W2*(1-t))*horizontalDirection;
		a_ScrY1=l_y-(int)(l_H2*(1-t))*verticalDirection;
		}
	else if ((pass==1) && (effect==6))
		{
		a_ScrX1=(int)((1-t)*l_w/2.0)+l_x;
		// The scaled size is kept at least 1 because the column and row mappings below divide by
		// it. At t=0 it would otherwise be 0.
		l_W2=Math.max(1,(int)(l_w*t));
		l_H2=Math.max(1,(int)(l_h*t));
		a_ScrY1=(int)((1-t)*l_h/2.0)+l_y;
		}
	else
		{
		a_ScrX1=l_x;
		a_ScrY1=l_y;
		}
		
  if (pass==0)
	srcPixels=pixels1;
  else
	srcPixels=pixels2;
  srcLength=srcPixels.length;
  	
	// Precalculate the source X offsets
  	int[] srcXOffsetArray=new int[icAppWidth];
	for (x=0; x<icAppWidth; x++)
		if ((x>=l_x) && (l_x+l_W2>=x) || (effect!=3) && (effect!=4))
			srcXOffsetArray[x] = (x-a_ScrX1)*trueW/l_W2;
		else
			srcXOffsetArray[x] = -1;
  
	// For each displayPixel row
	for (y=0; y<icAppHeight; y++)
		{
		destOffset=icAppWidth*y;
		// Start of the source row in the flat pixel array. Row y maps to source row
		// (y-a_ScrY1)*trueH/l_H2.
		int l_srcYOffset=trueW * ((y-a_ScrY1)*trueH/l_H2);

		// Rows outside the image are cleared
		if (((y<l_y) || (l_y+l_H2<y)) && ((effect==3) || (effect==4)))
			{
			for (x=0; x<icAppWidth; x++)
				activePixels[destOffset++]=0xffffffff;
			continue;
			}
			
		if (
			((pass==0) && ((effect==4) || (effect==3))) ||
			((pass==1) && (effect==0)))
			{
			for (x=0; x<icAppWidth; x++)
				{
				co=srcXOffsetArray[x];
				// Positions that fall outside the source image are painted opaque white
				// (0xffffffff).
				if (co<0 || co>trueW-1 || co+l_srcYOffset<0 || co+l_srcYOffset>=srcLength)
					activePixels[destOffset++]=0xffffffff;
				else
					activePixels[destOffset++]=srcPixels[co+l_srcYOffset];
				}
			}
		if ((pass==1) && (effect==1))
			{
			for (x=0; x<icAppWidth; x++)
				{
				co=srcXOffsetArray[x];
				if ((co<0)	|| (co>trueW-1) || (co+l_srcYOffset<0) || (co+l_srcYOffset>=srcLength))
					activePixels[destOffset++]=0xffffffff;
				else
					{
					// randomIndex runs on across rows and only counts pixels inside the image. The
					// pattern therefore shifts from row to row and repeats after icRandomLength
					// pixels.
					if (randomArray[randomIndex])
						activePixels[destOffset]=srcPixels[co+l_srcYOffset];
					randomIndex++;
					if (randomIndex>=icRandomLength) randomIndex=0;
					destOffset++;
					}
				}
			}
		if ((pass==1) && (effect==2))
			{
			// Wipe: verticalDirection 1 reveals rows from the top, -1 from the bottom, 0 all rows.
			// horizontalDirection limits the columns the same way.
			if (((verticalDirection==1) && (y<(int)(l_H2*t)+a_ScrY1)) ||
				((verticalDirection==-1) && (y>a_ScrY1+l_H2-(int)(l_H2*t))) ||
				(verticalDirection==0))
				{
				if (horizontalDirection==-1)
					x=a_ScrX1+l_W2-(int)(l_W2*t);
				else
					x=0;
				if (horizontalDirection==1)
					rowLen=(int)(l_W2*t)+a_ScrX1;
				else
					rowLen=icAppWidth;
				if (x<0) x=0;
				if (rowLen>icAppWidth) rowLen=icAppWidth;
				destOffset+=x;
				
				for (; x<rowLen; x++)
					{
					co=srcXOffsetArray[x];
					if ((co<0) || (co>trueW-1) || (co+l_srcYOffset<0) || 	(co+l_srcYOffset>=srcLength))
						destOffset++;
					else
						{
						activePixels[destOffset]=srcPixels[co+l_srcYOffset];
						destOffset++;
						}
					}					
				}
			}
			
		if
			(
			((pass==1) && ((effect==3) || (effect==4)))
			||
			((pass==0) && (effect!=3) && !forward)
			)
			{
			for (x=0; x<icAppWidth; x++)
				{
				co=srcXOffsetArray[x];
				if ((co<0) || (co>trueW-1) || (co+l_srcYOffset<0) || (co+l_srcYOffset>=srcLength))
					destOffset++;
				else
					{
					activePixels[destOffset]=srcPixels[co+l_srcYOffset];
					destOffset++;
					}
				}
			}
			
		if	((pass==1) && ((effect==5) || 	(effect==6)))
		    {
			// The 1.05 factor lets the growing box reach the full size slightly before t=1. At
			// t=0.5 it spans 52.5% of the width and height.
			double l_scale=1.05*t;
			int l_halfH=(int)((effect==5 ? l_H2/2 : icAppHeight/2)*l_scale);
			int l_centerY=(effect==5) ? l_H2/2+a_ScrY1 : icAppHeight/2;
			
			if
			    (
				((verticalDirection==1) && (y>l_centerY-l_halfH) && (y<l_centerY+l_halfH)) ||
				(verticalDirection==0)
				)
				{
				int l_halfW=(int)((effect==5 ? l_W2/2 : icAppWidth/2)*l_scale);
				if (horizontalDirection==1)
					{
					index=(effect==5 ? a_ScrX1+l_W2/2 : icAppWidth/2)-l_halfW;
					rowLen=(effect==5 ? l_W2/2+a_ScrX1 : icAppWidth/2)+l_halfW;
					}
				else
					{
					index=0;
					rowLen=icAppWidth;
					}
				if (index<0) index=0;
				if (rowLen>icAppWidth) rowLen=icAppWidth;
				destOffset+=index;
				
				for (x=index; x<rowLen; x++)
					{
					co=srcXOffsetArray[x];
					if ((co<0) || (co>trueW-1) || (co+l_srcYOffset<0) || (co+l_srcYOffset>=srcLength))
						destOffset++;
					else
						{
						activePixels[destOffset]=srcPixels[co+l_srcYOffset];
						destOffset++;
						}
					}
				}
		    }
		}	// for (y=0; y<icAppHeight; y++)
	}	// for (pass=0; pass<2; pass++)
  sendPixelsToConsumer();
}

/*******************************************************************************
	This method indicates that it has updated the off screen image it uses as
	the source for the image seen on screen.
*******************************************************************************/
private void sendPixelsToConsumer()
{
try
{
if (consumer!=null)
	{
	consumer.setPixels(0,0,icAppWidth,icAppHeight,ColorModel.getRGBdefault(),projectedImageArrayInt,0,icAppWidth);
	consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
	}
}
catch (Exception e)
{
}
}

/*******************************************************************************
	Computes the display position and size of the current frame, renders it
	into the off screen image and requests a repaint.
*******************************************************************************/
private final void paintFrame()
{
// A call arriving while another call is rendering returns without drawing. Nothing is drawn before
// the first frame is selected.
if ((icFrameNum==-1) || (bcPaintImageBusy==true))	// paintFrame() is already working?
  return;

bcPaintImageBusy=true;
		  
Object[] l_frameObject=(Object[]) vcMvrImage.elementAt(icFrameNum);
Object[] l_frameObjectPrev =(Object[]) vcMvrImage.elementAt((icFrameNumPrev>-1) ? icFrameNumPrev : 0);

// This is the original picture size
Point l_size = (Point)l_frameObject[1];

// icAppWidth & icAppHeight is the applet screen size
// dcZoom		is the current zoom factor
double l_H,l_W;
l_W=(double)l_size.x/icAppWidth;
l_H=(double)l_size.y/icAppHeight;
double l_ImageSizeFactor;	// The factor by which a given movie should be modified in order to fill the screen

if (l_W>l_H)
  l_ImageSizeFactor=1/l_W;
else
  l_ImageSizeFactor=1/l_H;

// Fit the frame to the applet keeping its aspect ratio, then apply the zoom. Example: a 400x300
// frame in a 200x200 applet gives a factor of 0.5, so icW=200, icH=150, icX=0, icY=25 at zoom 1.
icW = (int)(dcZoom * l_ImageSizeFactor*l_size.x+0.5);	// Actual display size
icH = (int)(dcZoom * l_ImageSizeFactor*l_size.y+0.5);

// Make sure the display is cropped/expanded correctly
icX=(icAppWidth -icW)/2;				// Displayscreen border
icY=(icAppHeight-icH)/2;

// Results within one pixel of the full applet area are snapped to it, so rounding leaves no
// one-pixel border.
if ((icX>=-1) && (icX<=1) && (icY>=-1) && (icY<=1) && (icW-icAppWidth>=-1) && (icW-icAppWidth<=1) && (icH-icAppHeight>=-1) && (icH-icAppHeight<=1))
  {
  icX=0;
  icY=0;
  icW=icAppWidth; icH=icAppHeight;
  }

icX += (icXPan*icW)/icAppWidth;
icY += (icYPan*icH)/icAppHeight;
int l_CtrX=icAppWidth/2,l_CtrY=icAppHeight/2;
// Panning keeps the image within half its zoomed-down size of the centre. Example: icW=300,
// dcZoomMax=1.5 and a 200-wide applet give l_HalfW=100, so icX stays in -100..0.
int l_HalfW=(int)((icW/2)/dcZoomMax);
int l_HalfH=(int)((icH/2)/dcZoomMax);
// A clamped position is written back into the pan, so the next frame starts from the clamped
// offset.
if (icX>l_CtrX-l_HalfW) {icX=l_CtrX-l_HalfW; icXPan=(icX-(icAppWidth-icW)/2)*icAppWidth/icW;}
if (icY>l_CtrY-l_HalfH) {icY=l_CtrY-l_HalfH; icYPan=(icY-(icAppHeight-icH)/2)*icAppHeight/icH;}
if (icX<l_CtrX-icW+l_HalfW) {icX=l_CtrX-icW+l_HalfW; icXPan=(icX-(icAppWidth-icW)/2)*icAppWidth/icW;}
if (icY<l_CtrY-icH+l_HalfH) {icY=l_CtrY-icH+l_HalfH; icYPan=(icY-(icAppHeight-icH)/2)*icAppHeight/icH;}

renderTransition((int[])l_frameObjectPrev[0],(int[])l_frameObject[0],
	l_size.x,l_size.y,
	icX,icY,
	icW,icH,
	icAEffect,icAEffectLR,icAEffectHL,bcAEffectForward,dcEffectTime);

if (imcOffScrImage==null)
	{
	playerReady();
	imcOffScrImage= createImage(icAppWidth, icAppHeight);
	}

Graphics l_OffScreenGC=imcOffScrImage.getGraphics();
// Drawing an image produced by this object starts production. That calls addConsumer, which sends
// the buffer just rendered.
l_OffScreenGC.drawImage(createImage(this),0,0,null);

icFrameNumLoaded = icFrameNum;

// If this is a tiled animation, send notification of which row is currently selected
if ((icNumImages==icNumImagesFile) && (icNumRows>1))
  {
  // Tiled frames are stored row by row. Example: 24 frames in 3 rows gives 8 per row, so frame 17
  // is in row 2.
  int row=icFrameNumLoaded/(icNumImages/icNumRows);	
  if (icRowSelected!=row)
  	{	//Only updates if row changed
    icRowSelected = row;
	setSelectedRow(this,icRowSelected);
	}
  }
repaint(0);
bcPaintImageBusy=false;
}

/*******************************************************************************
	Plays the transition effect defined for the frame that is about to be
	shown and finally paints that frame without effect.
*******************************************************************************/
private void startEffect()
{
// Must also consider that the new image to project can be changed due to reverse playback
int PendingFrame=icFrameNum;

// A transition is stored with the frame it leads into. When playing backwards out of frame k, the
// effect of k is replayed in reverse, so its data is taken from icFrameNumPrev.
if (icFrameNumPrev>-1)
	{
	byte[] l_vjsaep=(byte[])vbycAEffect.elementAt(icFrameNumPrev);
	if (iDirection==-1
		&&
		(
		    (l_vjsaep[2]!=0)
			||
		    (
			((byte[])vbycAEffect.elementAt(icFrameNum))[2]!=0
			)
		)
	   )
		PendingFrame=icFrameNumPrev;
 	}
 	
byte[] l_AnimationEffectData=(byte[])vbycAEffect.elementAt(PendingFrame);
icAEffect=l_AnimationEffectData[2];
int l_TransitionMS = ((int[])vicImgProperty.elementAt(PendingFrame))[0];
if ((icAEffect==0) || (l_TransitionMS==0))	// No effect at all?
	{
	dcEffectTime=1;
	paintFrame();
	return;
	}
	
dcEffectTime=0;
// Bytes 3 and 4 store the direction plus one, so a stored 0, 1 or 2 becomes -1, 0 or 1.
icAEffectLR=l_AnimationEffectData[3]-1;
icAEffectHL=l_AnimationEffectData[4]-1;
bcAEffectForward=(l_AnimationEffectData[5]==0);

if (iDirection==-1)
  {		// Reverse playback so we must calculate how the effect would be if the displayed image was the one we came from.
  int iType=icAEffect;
  // When reversed, directional effects mirror their direction and the growing effects swap forward
  // and backward.
  if ((iType==2) || (iType==3) || (iType==4))
    {
    icAEffectLR=-icAEffectLR;
    icAEffectHL=-icAEffectHL;
    }
  if ((iType==5) || (iType==6)) bcAEffectForward=!bcAEffectForward;
  }

long l_StartTime=System.currentTimeMillis();
while (true)
	{
	// The loop ends as soon as destroy has set the thread state to 0, or the engine thread is gone.
	if (bycThreadState==0 || tcThreadEngine==null || !tcThreadEngine.isAlive())
		return;

	if (dcEffectTime<1)
		{
		// With bit 0 set, t advances by 1/l_TransitionMS per loop pass rather than by elapsed
		// time. Example: in time mode a 500 ms transition is at t=0.5 after 250 ms.
		if ((l_AnimationEffectData[0]&0x01)==0x01)		// Step per frame
		  dcEffectTime+=(1.0d/(double)l_TransitionMS);
		else
		  dcEffectTime=(double)(System.currentTimeMillis()-l_StartTime)/ (double)l_TransitionMS;
		}

	bcForcePaint=true;

	if (dcEffectTime>=1) break;
		
	paintFrame();
		
	try
		{
		Thread.sleep(50);
		}
	catch (InterruptedException e)
		{
		return;
		}
	}
dcEffectTime=1;
paintFrame();	// Will render the PendingFrame without effect
}

/*******************************************************************************
	Will return the hotlink rect
*******************************************************************************/
public Rectangle rToDraw=bounds();
private final Rectangle getHotlinkRect(int a_actionIndex)
{
// The index is left in icTentativeHotlinkIndex, which dispatchMediaEvent reads back as the nearest
// candidate.
icTentativeHotlinkIndex=a_actionIndex;
Rectangle rect = new Rectangle();

Vector icRefPixelX=getSpatialVector(a_actionIndex,0);
Vector icRefPixelY=getSpatialVector(a_actionIndex,1);

// Hotlink corners are stored in 0..9999 units across the displayed image. Example: icW=200 and a
// stored 5000 gives an offset of 100 pixels.
rect.x=icX+((icW*((Integer)icRefPixelX.elementAt(0)).intValue())/9999);
rect.y=icY+((icH*((Integer)icRefPixelY.elementAt(0)).intValue())/9999);
rect.width =((icW*(((Integer)icRefPixelX.elementAt(2)).intValue()-((Integer)icRefPixelX.elementAt(0)).intValue()))/9999);
rect.height=((icH*(((Integer)icRefPixelY.elementAt(2)).intValue()-((Integer)icRefPixelY.elementAt(0)).intValue()))/9999);
return rect;
}

/*******************************************************************************
	Passes a media event to the action handler and handles the returned
	actions. An event of -1 is only used to find the hotlink under the mouse.
*******************************************************************************/
private int dispatchMediaEvent(byte p_direction,int p_MouseX,int p_MouseY,int p_MouseDx,int p_MouseDy)
{
int p_Lead=icFrameNum;
byte l_eventType;
if (!bAhReady)
  return 0;
    
if ( (masterObject==null) || (masterObject.actionHandler==null))
	{
	icHotlinkIndex=-1;
	return 0;
	}
	
// Event -1 only probes for the hotlink under the mouse. Until an effect is half done, the hotlinks
// of the frame being left apply, which matches the frame pauseAnimation keeps.
if (p_direction==-1)
  {
  if ((icAEffect==0) || (dcEffectTime>=0.5))
            p_Lead=icFrameNum;
  else
            p_Lead=icFrameNumPrev;
  l_eventType=0;
  }
else
  l_eventType=p_direction;
	
	if ((l_eventType==4) || (p_direction==5) || (l_eventType==0) || (l_eventType==100) || (l_eventType==101))
		{	// If it is a Mouse event then we must convert the coordinates into animation coordinates.
		// Mouse positions are converted to 0..9999 image units. Example: icX=50, icW=200, mouse
		// x=150 gives 4999.
		p_MouseX =9999*(p_MouseX -icX)/icW;
		p_MouseY =9999*(p_MouseY -icY)/icH;
	    if (l_eventType==101)
			{
			p_MouseDx=9999*(p_MouseDx-icX)/icW;
			p_MouseDy=9999*(p_MouseDy-icY)/icH;
	    	}
		}
	
	Vector icRefPixelY=new Vector();
	Vector icRefPixelX=new Vector();
	
	// The four entries are the corners of the rectangle spanned by the two points, in clockwise
	// order. Only the first two are used unless the event is 101.
	icRefPixelX.addElement(new Integer(p_MouseX)); icRefPixelY.addElement(new Integer(p_MouseY));
	icRefPixelX.addElement(new Integer(p_MouseDx)); icRefPixelY.addElement(new Integer(p_MouseY));
	icRefPixelX.addElement(new Integer(p_MouseDx)); icRefPixelY.addElement(new Integer(p_MouseDy));
	icRefPixelX.addElement(new Integer(p_MouseX)); icRefPixelY.addElement(new Integer(p_MouseDy));
	int icRefPixelCount=2;
	if (l_eventType==101) icRefPixelCount=4;

	Vector p_Actions=handleMediaEvent(this,trackID,l_eventType,p_Lead,icRefPixelCount,icRefPixelX,icRefPixelY);
	
	int nearestDistance=100000000,nearestIndex=-1;
	int i,t,type,subType;
	Rectangle rect;// hot link location
	for (i=0; i<p_Actions.size(); i++)
		{
		t=(Integer)p_Actions.elementAt(i);
		type   =getActionType   (t);
		subType=getActionSubType(t);

		if (p_direction==-1)
			{
			type=6;
			subType=2;
			}
		if (type==6)
    		{
    		if (subType!=2)
      		continue;
			
			rect = getHotlinkRect(t);
    		if ((rect.x-1<=icMouseX) && (icMouseX<=rect.x+rect.width+1) && (rect.y-1<=icMouseY) && (icMouseY<=rect.y+rect.height+1))
      			{	// Keep the hotlink nearest to the mouse
      			// The score adds the hotlink's size to the Manhattan distance from its centre, so
      			// smaller and closer hotlinks win. The hit test allows a one-pixel margin.
      			int distance = (int)Math.sqrt(rect.width*rect.width)+(int)Math.sqrt(rect.height*rect.height)+Math.abs((rect.x+rect.width/2)-icMouseX) + Math.abs((rect.y+rect.height/2)-icMouseY);
      			if (distance<nearestDistance)
        			{
        			rToDraw=rect;
        			nearestIndex=icTentativeHotlinkIndex;
        			nearestDistance=distance;
        			}
      			}
			
			if (p_direction==-1)
				continue;
			
			// Outside a probe, a hotlink action is replaced by the hotlink chosen by the last
			// probe.
			t=icHotlinkIndex;
			}
		handleAction(t);
		}
		
if (p_direction==-1)
	{
	if (!bcOutside && nearestDistance!=100000000)
        	icHotlinkIndex=nearestIndex;
	else	// Mouse outside or no hotlink under the mouse
        	icHotlinkIndex=-1;
	}
	
return 1;
}

/*******************************************************************************
	This method reads a length prefixed byte array from the stream.
	Null is returned if the array could not be read.
*******************************************************************************/
private byte[] readByteArray(DataInputStream the_stream) throws IOException
{
byte l_Data[] = null;
try
  {
  int l_Length=the_stream.readInt();
  if (l_Length<0)
    return null;
  // The buffer grows with the data actually read rather than with the announced length
  byte[] l_Buffer=new byte[Math.min(l_Length,8192)];
  ByteArrayOutputStream l_Out=new ByteArrayOutputStream(l_Buffer.length);
  int l_Remaining=l_Length;
  while (l_Remaining>0)
    {
    int l_Read=the_stream.read(l_Buffer,0,Math.min(l_Buffer.length,l_Remaining));
    // A stream ending early raises EOFException, which is passed on to the caller rather than
    // turned into null.
    if (l_Read<0)
      throw new EOFException();
    l_Out.write(l_Buffer,0,l_Read);
    l_Remaining-=l_Read;
    }
  l_Data=l_Out.toByteArray();
  }
catch (IOException ioe)
  {
  throw ioe;
  }
catch (OutOfMemoryError OutOfMem)
  {
  return null;
  }
catch (Exception e)
  {
  return null;
  }
return l_Data;
}

/*******************************************************************************
	This method checks what the value of parameter named {@param parameterName} is.
	If the value is found and is equals, irrespective of case, to Y
	then {@param b} is set to true.
	If it is found and is equals, irrespective of case, to N then b is set to false.
	The value of b is returned.
*******************************************************************************/
private boolean readBooleanParam(Applet applet,String parameterName,boolean b)
{
String code=applet.getParameter(parameterName);

if (code!=null)
	{
	if (code.equalsIgnoreCase("Y")) b=true;
	if (code.equalsIgnoreCase("N")) b=false;
	}
return b;
}

/*******************************************************************************
	Registers the consumer and sends it the current image.
*******************************************************************************/
@Override
public synchronized void addConsumer(ImageConsumer p_consumer)
{
consumer=p_consumer;

consumer.setDimensions(icAppWidth, icAppHeight);
consumer.setColorModel(ColorModel.getRGBdefault());
consumer.setHints(hints);

try
	{
	sendPixelsToConsumer();
	}
catch (Exception e)
	{
	if (consumer!=null)
		consumer.imageComplete(ImageConsumer.IMAGEERROR);
	}
}

/*******************************************************************************
	Called for each sequence read from the stream. Reads the container
	information, the node information or the frame images.
*******************************************************************************/
@Override
public final int consumeFrame(byte Codec,int dataOffset,byte EndOfSequence,short frameCount,int Flag,int breakTimeMs,DataInputStream the_stream)
{
if (bcEndOfData==true)
	return 0;
	
switch (EndOfSequence)
	{
	case 2:
		{
		int l_readLength=0;
		// Each record has a 4-byte header of type and length. The length includes the header,
		// hence length-4 for the payload.
		while ( l_readLength<Flag-4)
			{
			try
				{
				short l_dataType=the_stream.readShort();
				short l_lengthOfData=the_stream.readShort();
				l_readLength+=4;

				switch (l_dataType)
					{
					case 0:
						bcWrapCols=(the_stream.readByte()&0x01)==0x01;
						bcWrapRows=(the_stream.readByte()&0x01)==0x01;
						the_stream.readByte();
						the_stream.readByte();
						l_readLength+=4;
						break;

					case 1:
						icAnimBehavior=the_stream.readShort();
						l_readLength+=2;
						break;

					case 3:
						// Zoom limits are stored in percent, so 150 becomes 1.5.
						dcZoomMin=(double)the_stream.readShort()/100;
						dcZoomMax=(double)the_stream.readShort()/100;
						l_readLength+=4;
						break;
							
					default:
						the_stream.skipBytes(l_lengthOfData-4);	// Skip unknown data
						l_readLength+=l_lengthOfData-4;
						break;
					}
				}
			catch (IOException ioe)
				{
				return -1;
				}
			catch (Exception e)
				{
				e.printStackTrace();
				return -1;
				}
			}
		break;
		}
		
	case 1:
		try
		{
		the_stream.readByte();						// Reserved field
		icNumImagesFile = the_stream.readInt();	// Number of images in file
		the_stream.skipBytes(4);
		icNumRows = the_stream.readShort();		// Number of rows
		the_stream.skipBytes(8);
		}
		catch (IOException ioe)
			{
			return -1;
			}
		catch (Exception e)
			{
			e.printStackTrace();
			return -1;
			}
		break;
		
	case 0:
	  try
    	{
		MediaTracker l_MediaTracker;
		try
			{
			l_MediaTracker=new MediaTracker(this);
			}
		catch (OutOfMemoryError oom)
			{
			throw new Exception("Unable to create Media Tracer.");
			}
			
		int l_TotalData=0,l_mediaImageIdx=0,l_Duration;
		Image l_Img;
		byte[] l_ByteArray;
		byte[] l_Data;
		int[]  l_IntArray1;
		
		// Each frame record is 26 header bytes plus a 4-byte length and the image bytes. The 22
		// and 8 counted below add up to the same 30 bytes.
		while (l_TotalData<Flag-20)
			{
			l_Data=new byte[6];
			the_stream.readFully(l_Data);
			vbycAEffect.insertElementAt(l_Data,l_mediaImageIdx);
			
			l_Duration=the_stream.readInt();
			l_IntArray1=new int[7];
			l_IntArray1[0]=l_Duration;
			l_IntArray1[1]=the_stream.readInt();
			l_IntArray1[2]=the_stream.readInt();
			l_IntArray1[3]=the_stream.readShort();
			l_IntArray1[4]=the_stream.readShort();
			l_IntArray1[5]=the_stream.readShort();
			l_IntArray1[6]=the_stream.readShort();
			vicImgProperty.insertElementAt(l_IntArray1,l_mediaImageIdx);
			
			l_TotalData+=22;
			
			l_ByteArray=readByteArray(the_stream);
			if (l_ByteArray==null)
				{
				break;
				}
				
			l_TotalData+=8+l_ByteArray.length;
				
      		l_Img=createImage(mediaSubType,l_ByteArray);
			l_MediaTracker.addImage(l_Img,l_mediaImageIdx);
			// Waits until the image has decoded or failed, because its pixels are grabbed right after.
			// A failed one never gets the size grabImagePixels waits for, so it ends the block early.
			l_MediaTracker.waitForID(l_mediaImageIdx);
			if (l_MediaTracker.statusID(l_mediaImageIdx,false)!=MediaTracker.COMPLETE)
				break;
			vcMvrImage.insertElementAt(grabImagePixels(l_Img),l_mediaImageIdx);
			// icNumImages grows with each frame, which lets run() start as soon as the first frame
			// is in.
			l_mediaImageIdx=icNumImages=l_mediaImageIdx+1;
			dispatchMediaEvent((byte)20,0,0,0,0);
			}
		}
	  catch (IOException ioe)
		{
		return -1;
		}
	  catch (Exception e)
		{
		e.printStackTrace();
		return -1;
		}
	};
bAhReady=true;
return Flag;
}

/*******************************************************************************
	Moves to the same column in the given row and pauses the animation.
*******************************************************************************/
@Override
public void setRowPosition(int newRow)
{
	int numberOfRows=icNumImages/icNumRows;
	// Keeps the column. Example: 8 frames per row, frame 11 (row 1, column 3) moved to row 2 gives
	// frame 19.
	icFrameNum = (newRow*numberOfRows)+(icFrameNum%numberOfRows);
	pauseAnimation();
}

/*******************************************************************************
	Stops the engine thread and releases the frame data.
*******************************************************************************/
@Override
public void destroy()
{
// Give the engine thread time to stop correctly
setThreadState((byte)0);
// State 0 is final, so the engine loop ends. The join waits in 50 ms slices until it has.
while (tcThreadEngine.isAlive())
	{
	try {tcThreadEngine.join(50);} catch (InterruptedException e) {};
	}
tcThreadEngine=null;

icFrameNum=-1;
vbycAEffect=null;
vcMvrImage=null;
vicImgProperty=null;
imcOffScrImage=null;

System.gc();
}

/*******************************************************************************
	This method is empty.
*******************************************************************************/
@Override
public void requestTopDownLeftRightResend(ImageConsumer p)
{
}

/*******************************************************************************
	Starts or stops zooming in the given direction. The animation is paused.
*******************************************************************************/
@Override
public int requestZoom(boolean a_Zoom, int a_direction)
{
if (a_Zoom)
	{
	icZoomDir=a_direction;
	bcMustZoom=true;
	bcMustPauseZoom=false;
	}

if (!a_Zoom || a_direction==0)
	bcMustPauseZoom=true;
	
if (bcAnimPaused==false)
	pauseAnimation();
return 0;
}

/*******************************************************************************
	This method is called when all frames has been read.
*******************************************************************************/
@Override
public boolean endOfData(byte l_Flag)
{
if (bcEndOfData)
	return true;
bcEndOfData=true;

if (icNumRows>1)
  {	// Activate the rows once all frames has been loaded
  enableControls(this,(dcZoomMin<dcZoomMax)?3:1,icNumRows);
  clampZoom();
  icRowSelected=icFrameNum/(icNumImagesFile/icNumRows);
  setSelectedRow(this,icRowSelected);
  }
dispatchMediaEvent((byte)21,0,0,0,0);
return true;
}

/*******************************************************************************
	Stops any running effect, shows the current frame and pauses the animation.
*******************************************************************************/
@Override
public int pauseAnimation()
{
icAEffect=0;
// An effect less than half done falls back to the frame it came from.
if (dcEffectTime<0.5)
    icFrameNum=icFrameNumPrev;
	
if ((icFrameNumPrev!=icFrameNum) || (dcEffectTime!=1))
	{
	icFrameNumPrev=icFrameNum;
	dcEffectTime=1;
	paintFrame();
	}

if (bcAnimPaused==false)		// Was not paused prior to this method was called?
	setControlState(this,11,9);

bcAnimPaused=true;
setThreadState((byte)1);
return 0;
}

/*******************************************************************************
	Plays forward (1), backwards (-1) or jumps to the first frame (0).
*******************************************************************************/
@Override
public int setPlayMode(int playMode)
{
switch (playMode)
	{
	case -1:
	case 1:
	  pauseAnimation();
	  setDirection(playMode);
	  break;

	case 0:
	  icFrameNum=0;
	  setControlState(this,11,9);
	  break;
	}
return playMode;
}

/*******************************************************************************
	Sets up the display buffers and starts the engine thread.
*******************************************************************************/
@Override
public int init(hm20master un_masterObject)
{
super.init(un_masterObject);

setBackground(Color.white);
icAppWidth =masterObject.mainApplet.size().width;
icAppHeight=masterObject.mainApplet.size().height;

projectedImageArrayInt=new int[icAppWidth*icAppHeight];

int i;

icRandomLength=0;
dvcSavedRandomOut=null;
// About 10.7 rows' worth of random thresholds. Example: a 300-pixel-wide applet gets 3215 entries.
icRandomLength=(int)((float)icAppWidth*10.717);
dvcSavedRandomOut=new double[icRandomLength];
for (i=0; i<icRandomLength; i++) dvcSavedRandomOut[i]=Math.random();

bShowALink=readBooleanParam(masterObject.mainApplet,"ShowALink",bShowALink);

resetState();
if (tcThreadEngine==null)
	{
	tcThreadEngine=new Thread(this);
	setThreadState((byte)2);
	tcThreadEngine.start();
	}
return 1;
}

@Override
public synchronized boolean isConsumer(ImageConsumer p)
{
return (p==consumer);
}

/*******************************************************************************
	Performs one step of the engine: zooming, advancing the frame according
	to the animation behavior and waiting for the frame interval.
*******************************************************************************/
public void tickAnimation(int phaseCounter)
{
if (bycThreadState==0)
  return;

if (bcMustZoom)
  {
  // The first step uses 1.01. Later steps scale with the time the step took, for example 120 ms
  // gives 1.024. The loop ends on a pause request, when clampZoom hits a limit, or when a new zoom
  // request arrives.
  double zoomAccnmlt=1.01d;
  bcMustZoom=false;
  while (!bcMustZoom)
    {
	long startTime=System.currentTimeMillis();
	if (icZoomDir>0) dcZoom*=zoomAccnmlt;
	if (icZoomDir<0) dcZoom/=zoomAccnmlt;
	clampZoom();
	  	
	paintFrame();
	try {Thread.sleep(100);} catch (java.lang.InterruptedException e) {};
	zoomAccnmlt=(double)(System.currentTimeMillis()-startTime)/(double)(5*1000)+1.0;
	  	
	if (bcMustPauseZoom==true)
		break;

	if (icZoomDir==0)
	  	break;
	}
  bcMustPauseZoom=false;
  }

if (bcAnimPaused) return;

// The following section keeps track of the current frame number.

int l_fn=icFrameNum;

if ((phaseCounter>0) && (!bcAnimPaused))
	{
	if (phaseCounter==1)
		{
		// Play once
		if ((bcAnimOnceJustRestarted==true) && (l_fn==icNumImages-1))
			l_fn =0;
		else
			l_fn++;
		bcAnimOnceJustRestarted=false;
		
		if ((bcEndOfData==true) && (l_fn>=icNumImages-1) && (phaseCounter==1))
			{
		    pauseAnimation();
			l_fn=icNumImages-1;
		    }
		}
	
	if (phaseCounter==2)
		{
		// Loop in the current direction
		if ((bcEndOfData==true) || ((bcEndOfData==false) && l_fn<icNumImages-1))
			{
			l_fn+=iDirection;
			if (l_fn>icNumImages-1) l_fn=0;
			if (l_fn<0)             l_fn=icNumImages-1;
			}
		}
	
	if (phaseCounter==3)
		{
		// Move back and forth between the first and the last frame
		if ((bcEndOfData==true) || ((bcEndOfData==false) && l_fn<icNumImages-1))
			{
			// Back and forth: the direction flips at the first and the last frame.
			if (l_fn<=0) iDirection=1;
			if (l_fn>=icNumImages-1) iDirection=-1;
			l_fn+=iDirection;
			}
		}
		
	if (l_fn<0) l_fn=0;
	if (l_fn>icNumImages-1) l_fn=icNumImages-1;
	
	icFrameNum=l_fn;
	if (icFrameNum!=icFrameNumPrev) 
		startEffect();
	icFrameNumPrev=icFrameNum;
	}

if (phaseCounter==0)
	{
	icAEffectIn=0;
	dcEffectTime=1;
	paintFrame();
	}

if (bcMustZoom)
  return;

long startTime=System.currentTimeMillis();
icAEffect=0;
try
	{
	icAnimInterval=((int[])vicImgProperty.elementAt(icFrameNum))[1];
	// The frame interval counts from the start of the tick, but the sleep is never shorter than 50
	// ms. Example: interval 200 with 120 ms spent sleeps 80 ms.
	Thread.sleep(Math.max(50,startTime+icAnimInterval-System.currentTimeMillis()));
	}
catch (InterruptedException e) {};
}

@Override
public boolean mouseDown(Event evt,int x,int y)
{
flg = (evt.clickCount==2);
// The flag also makes the matching mouseUp ignore the double click.
if (flg) return true; // Double clicks are ignored

icLastX=x;
icLastY=y;
icMouseDownX=x;
icMouseDownY=y;
icMouseDownActionIndex=icHotlinkIndex;
bcMouseDownFrameNotDisturbed=true;

bcLeftMouseWasDown=((!evt.controlDown()) && (!evt.metaDown()));	// Left mouse down
dcLastZoom=dcZoom;

if (icFrameNum==-1) return true;
repaint();
return true;
}

/*******************************************************************************
	Dragging pans (shift), zooms (control/meta) or moves through the frames.
*******************************************************************************/
@Override
public boolean mouseDrag(Event evt,int x,int y)
{
int p_MousePrevImage=icFrameNum;
int p_MouseNextImage=p_MousePrevImage;
int p_ChangeCount=0;

// A move of more than 7 pixels (Manhattan) counts as a drag. mouseUp uses the same limit to detect
// a click.
if ((Math.abs(x-icMouseDownX)+Math.abs(y-icMouseDownY))>7)
	pauseAnimation();

this.icMouseX = x;
this.icMouseY = y;
if (icFrameNum==-1)
  return true;

dispatchMediaEvent((byte)100,x,y,0,0);
  
if (evt.shiftDown())
	{
	// Panning takes precedence over zooming so we ignore any control keys the user may be pressing!!
	bcPanning=true;
	icXPan+=x-icLastX;
	icYPan+=y-icLastY;
	icLastX=x;
	icLastY=y;
	p_ChangeCount=1;
	}
else
    {
	if (icAppWidth<400)
		icMouseMotion.y=icMouseMotion.x=icAppWidth*350/400;
	else
		{
		icMouseMotion.x=300;
		icMouseMotion.y=150;
		}
	
	if (evt.controlDown() || evt.metaDown())
		{
	  	bcZooming=true;
		int deltaDrag  = Math.abs(Math.abs(x-icLastX)-Math.abs(y-icLastY));
	  	if (deltaDrag>0)
			{
			if ( ((Math.abs(x-icLastX)>Math.abs(y-icLastY)) 	&& (x<icLastX)) || ((Math.abs(x-icLastX)<Math.abs(y-icLastY)) && (y>icLastY)))
				deltaDrag=-deltaDrag;
			// Example: a 15-pixel dominant drag to the right or up multiplies the zoom by 1.1.
			// Drags to the left or down divide it instead.
			dcZoom *= (150+deltaDrag) / (double)150;
			clampZoom();
	  
	  		icLastX=x;
	  		icLastY=y;
			}
		}
	else
	  	{
	  	bcZooming=false;
	  	bcPanning=false;

		  // here we set the next image
    	if (icNumRows==1)
      		{	// Left/right/top/bottom scroll
			int l_xyDragDelta = Math.abs(Math.abs(x-icLastX)-Math.abs(y-icLastY));
        	
	  		// Check multiple steps forward
        	int l_imageDragStep = icMouseMotion.x/icNumImages;
			if (l_imageDragStep==0) l_imageDragStep=1;

	  		if (l_xyDragDelta>l_imageDragStep)
         		{
         		int l_imageDelta = l_xyDragDelta/l_imageDragStep;
         		
				if (Math.abs(x-icLastX)>Math.abs(y-icLastY))
					{
				    if (x>icLastX) p_MouseNextImage=p_MousePrevImage+l_imageDelta;
				    if (x<icLastX) p_MouseNextImage=p_MousePrevImage-l_imageDelta;
				    }
				else
					{
				    if (y>icLastY) p_MouseNextImage=p_MousePrevImage-l_imageDelta;
				    if (y<icLastY) p_MouseNextImage=p_MousePrevImage+l_imageDelta;
				    }
				  	
			  	if (bcWrapCols)
			    	{	// Allows wrap
				    if (p_MouseNextImage<0)
				      	p_MouseNextImage+=icNumImages;
				    if (p_MouseNextImage>icNumImages-1)
				      	p_MouseNextImage-=icNumImages;
				    }

				if (p_MouseNextImage<0) p_MouseNextImage=0;
				if (p_MouseNextImage>icNumImages-1) p_MouseNextImage=icNumImages-1;
					  
				// The last position only moves when a step happened, so small moves add up.
				icLastX=x;	// Update only when the image changed
				icLastY=y;
				}
			}
		  
		if (icNumRows>1)
		  	{	// X/Y scroll i.e. a tiled animation
			int l_ImageCol=icNumImages/icNumRows;
		    if (l_ImageCol==0) l_ImageCol=1;
		    	
		  	int l_ColDragStep=(icMouseMotion.x/(l_ImageCol));
		  	int l_RowDragStep=(icMouseMotion.y/icNumRows);
		    	
		  	// A tiled animation steps one column or row per event, wrapping within the row or
		  	// column when allowed.
		  	if (Math.abs(x-icLastX)>l_ColDragStep)	  	/* Column event */
		  		{
		      	if (bcWrapCols)
					{
				    if (x>icLastX)
						{
				    	if (p_MouseNextImage%l_ImageCol!=l_ImageCol-1)
							p_MouseNextImage++;
				    	else
							p_MouseNextImage-=(l_ImageCol-1);
						}
						
					if (x<icLastX)
						{
				    	if (p_MouseNextImage%l_ImageCol==0) // at leftmost column
							{p_MouseNextImage+=(l_ImageCol-1);}							
				    	else
							{p_MouseNextImage--;}							
						}
						
				    }	// Allows wrap
				else
					{
					if (x>icLastX && p_MouseNextImage%l_ImageCol!=l_ImageCol-1)
						{
					  	p_MouseNextImage++;
						}
						
					if (x<icLastX && p_MouseNextImage%l_ImageCol!=0)
						{
					  	p_MouseNextImage--;
						}
						
					}
			    	
				icLastX=x;
				}
				
			if (Math.abs(y-icLastY)>l_RowDragStep)    // Row event
		    	{
				if (bcWrapRows)
					{
				    if (y>icLastY)
						{
				    	if (p_MouseNextImage/l_ImageCol!=icNumRows-1) // not at bottom row
							{p_MouseNextImage+=l_ImageCol;}							
				    	else
							{p_MouseNextImage-=(icNumImages-l_ImageCol);}							
						}
						
					if (y<icLastY)
						{
				    	if (p_MouseNextImage/l_ImageCol==0)	// At top row
							{p_MouseNextImage+=(icNumImages-l_ImageCol);}							
				    	else
							{p_MouseNextImage-=l_ImageCol;}							
						}
					}
				else{
				    if (y>icLastY && p_MouseNextImage/l_ImageCol!=icNumRows-1)
							{p_MouseNextImage+=l_ImageCol;}							
				    if (y<icLastY && p_MouseNextImage/l_ImageCol!=0)
							{p_MouseNextImage-=l_ImageCol;}							
					}
				icLastY=y;
				}
	  		  }

		if (p_MouseNextImage<0) p_MouseNextImage+=icNumImages;
		p_MouseNextImage=p_MouseNextImage%icNumImages;

    	}

	}

if ((p_ChangeCount!=0) || (p_MousePrevImage!=p_MouseNextImage) || (dcLastZoom!=dcZoom) || (icFrameNum!=icFrameNumLoaded) ||
		(icHotlinkIndex!=icUpdateOldHotlinkIndex))
	{
	bcMouseDownFrameNotDisturbed=false;
	// The previous frame is set to the target, so pauseAnimation cannot fall back to the old frame
	// mid-effect.
	if (icFrameNum!=p_MouseNextImage)
		icFrameNumPrev=p_MouseNextImage;
	
	icFrameNum=p_MouseNextImage<=-1 ? -1 : p_MouseNextImage;
	pauseAnimation();
	paintFrame();
	}
return true;
}

@Override
public boolean mouseEnter(Event evt,int x,int y)
{
this.icMouseX=x;
this.icMouseY=y;
bcOutside=false;

dispatchMediaEvent((byte)4,x,y,0,0);
repaint();
return true;
}

@Override
public boolean mouseExit(Event evt,int x,int y)
{
bcOutside=true;
dispatchMediaEvent((byte)5,0,0,0,0);
repaint();
return true;
}

@Override
public boolean mouseMove(Event evt,int x,int y)
{
this.icMouseX=x;
this.icMouseY=y;

if (icFrameNum==-1)
  return true;

dispatchMediaEvent((byte)100,x,y,0,0);

bcOutside=false;
repaint();
return true;
}

/*******************************************************************************
	A click on a hotlink triggers its action, any other click toggles
	between playing and pausing.
*******************************************************************************/
@Override
public boolean mouseUp(Event evt,int x,int y)
{
if (flg) return true;

if (icFrameNum==-1)
  return true;

// A click on a hotlink fires only when it was under the mouse at mouse down and the frame did not
// change in between.
if (bcLeftMouseWasDown && (evt.shiftDown()==false) && (icMouseDownActionIndex!=-1) &&
	(Math.abs(x-icMouseDownX)+Math.abs(y-icMouseDownY)<7) && (bcMouseDownFrameNotDisturbed==true))
  {
  pauseAnimation();
  icMouseDownActionIndex=-1;
  bcMouseDownFrameNotDisturbed=false;
  dispatchMediaEvent((byte)0,x,y,0,0);
  }
  else
  if ((bcMouseDownFrameNotDisturbed==true) && (evt.shiftDown()==false)
  	&& (Math.abs(x-icMouseDownX)+Math.abs(y-icMouseDownY)<7))
  {
  if (!bcAnimPaused)
    pauseAnimation();
  else
    {
	if (iDirection>0)
		setPlayMode(1);
	else
		setPlayMode(-1);
	// Lets play-once restart from the first frame when resumed on the last one.
	if (icAnimBehavior==1) bcAnimOnceJustRestarted=true;
    }
  }

repaint();
return true;
}

/*******************************************************************************
	Draws the off screen image, the hotlink frame and sets the cursor.
*******************************************************************************/
@Override
public void paint(Graphics g)
{
if (imcOffScrImage==null)
	return;

try
	{
	g.drawImage(imcOffScrImage,0,0, null);

	if ((bShowALink==true) && (icHotlinkIndex!=-1))
		{
		g.setColor(Color.red);
		g.drawRect(rToDraw.x,rToDraw.y,rToDraw.width,rToDraw.height);
		}
		
	if (icHotlinkIndex!=-1)
		{
		if (masterObject.getCursorType()!=Cursor.HAND_CURSOR)
			masterObject.setCursorType(Cursor.HAND_CURSOR);
		}
	else
	if (masterObject.getCursorType()!=Cursor.DEFAULT_CURSOR)
		masterObject.setCursorType(Cursor.DEFAULT_CURSOR);
	
	icFrameNumPainted = icFrameNumLoaded;
	}
	
	catch (Exception e) {}
}

/*******************************************************************************
	This method will restore all class values to default.
*******************************************************************************/
public void resetState()
{
vbycAEffect = new Vector();
vcMvrImage = new Vector();
vicImgProperty = new Vector();

dcEffectTime=0;
icZoomDir=0;
bcMustZoom=false;
bcMustPauseZoom=false;
bcOutside=true;

bcEndOfData=false;
bcForcePaint=false;
bcLoaded=false;
icNumImagesFile=0;

icNumRows=1;
bcWrapRows=false;
bcWrapCols=false;
icAnimBehavior=2;
dcZoomMin=1.00d;
dcZoomMax=1.50d;
icAnimInterval=1000;
bcAnimOnceJustRestarted=bcAnimPaused=false;
icRowSelected=-1;
icZoomMask=-1;

icNumImages=0;
icFrameNum=-1;
icFrameNumLoaded=-1;
icFrameNumPainted=-1;
dcZoom=1.0d;
icYPan=icXPan=0;
icLastY=icLastX=0;
icMouseDownY=icMouseDownX=0;
icMouseY=icMouseX=0;
icMouseDownActionIndex=-1;
bcLeftMouseWasDown=false;
bcMouseDownFrameNotDisturbed=false;
bcZooming=false;
bcPanning=false;
bcPaintImageBusy=false;

dcLastZoom=1.0d;
icTentativeHotlinkIndex=icHotlinkIndex=icUpdateOldHotlinkIndex=-1;
flg=false;
}

@Override
public synchronized void removeConsumer(ImageConsumer p_consumer)
{
if (consumer==p_consumer)
	consumer=null;
}

/*******************************************************************************
	The engine thread. Waits for the first image and then keeps the animation
	running until the thread state is set to not alive.
*******************************************************************************/
@Override
public void run()
{
this.bcForcePaint=true;// Force paint to happen once
try
	{
	while (icNumImages<1)	// No images? Wait for them to arrive...
		{
		Thread.sleep(100);
		if (bycThreadState==0)
			return;
		}
	}
catch (Exception e) {}

// Try to start in the upper left corner!!!
icFrameNum=0;
bcAnimPaused=false;
icFrameNumPrev=0;
tickAnimation(0);

// Bit 1 is set for a file with more than one image, bit 2 for a usable zoom range.
int l_MediaFeatures = (icNumImagesFile!=1) ? 1 : 0 ;
if (dcZoomMin<dcZoomMax) l_MediaFeatures|=2;

// Rows are passed here only if all frames are already in. Otherwise endOfData enables them.
enableControls(this,l_MediaFeatures,(bcEndOfData && (icNumRows!=1)) ? icNumRows : 0);
clampZoom();

setControlState(this,11,(icAnimBehavior==0) ? 9 : 3);

while (true)
	{
	byte l_ThreadState=bycThreadState;
	if (l_ThreadState==0)
		return;
	switch (l_ThreadState)
		{
		// State 1 sleeps an extra 200 ms before each tick. State 2 ticks back to back.
		case 1:
			{
			try {Thread.sleep(200);} catch (InterruptedException e) {};
			tickAnimation(icAnimBehavior);
			break;
			}
		case 2:
			{
			tickAnimation(icAnimBehavior);
			break;
			}
		}
	}
}

/*******************************************************************************
	The variable bAhReady is set to the bcEndOfData
*******************************************************************************/
@Override
public void start()
{
// After a restart, media events are dispatched only once all data has been read.
bAhReady=bcEndOfData;

setThreadState(bcAnimPaused ? (byte)1 : (byte)2);
}

@Override
public void startProduction(ImageConsumer p_consumer)
{
addConsumer(p_consumer);
}

@Override
public void stop()
{
bAhReady=false;
setThreadState((byte)1);
}
 
/*******************************************************************************
	Updates the hotlink under the mouse and repaints only when something
	has changed.
*******************************************************************************/
@Override
public void update(Graphics g)
{
if (bycThreadState==0)
	return;

try {
// The probe runs only for effects that keep the image in place. Effects 3, 4 and 6 move or scale
// it.
if ( (icAEffect==0) || (icAEffect==1) || (icAEffect==2) || (icAEffect==5))
	dispatchMediaEvent((byte)-1,icMouseX,icMouseY,0,0);
// Repaints only when the frame, position, zoom or hotlink changed, or a frame was loaded but not
// yet painted.
if ((bcForcePaint==false)
	&& (icUpdateOldFrameNum==icFrameNum)
	&& icUpdateOld.x       ==icX
	&& icUpdateOld.y       ==icY
	&& dcLastZoom          ==dcZoom
	&& icUpdateOldHotlinkIndex==icHotlinkIndex
	&& icFrameNum          ==icFrameNumLoaded
	&& icFrameNumLoaded    ==icFrameNumPainted)
	return;

if (icUpdateOldFrameNum!=icFrameNum || icUpdateOld.x!=icX || icUpdateOld.y!=icY || dcLastZoom!=dcZoom)
	dispatchMediaEvent((byte)101,0,0,icAppWidth-1,icAppHeight-1);	// The image or its size has changed

bcForcePaint=false;
icUpdateOldFrameNum  =icFrameNum;
icUpdateOld.x        =icX;
icUpdateOld.y        =icY;
dcLastZoom           =dcZoom;
icUpdateOldHotlinkIndex=icHotlinkIndex;
paint(g);
}catch (Exception e) {};
}
}
