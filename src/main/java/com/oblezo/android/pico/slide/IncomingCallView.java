/*
 * A full-screen incoming-call screen. It lays out accept and reject CircleButtons, an optional
 * video button, the caller's photo and name, and a looping frame animation between the two main
 * buttons. Layout waits for the first onDraw because it needs the measured size. Everything is
 * scaled by width/1080. setContact, setCallback, and optionally setVideo and setClickMode must be
 * called before that first draw, since init reads them only once. Touches are forwarded to every
 * button, and each button reports back through IncomingCallback. A repeating timer steps the
 * animation and posts invalidate to the UI thread. onDestroy stops the timer and recycles the
 * bitmaps.
 */
package com.oblezo.android.pico.slide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.photoloader.ContactPhotoLoaderICS;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class IncomingCallView extends View {

	private CircleButton accept;
	private CircleButton reject;
	private CircleButton video;

	private int animationIndex;
	private int animationX, animationY;
	private Paint paint = null;
	private boolean init;
	private String bg = "#FFFFFF";
	private SyncContact contact;
	private Bitmap contactImage;
	private int cw;
	private int ch;
	private List<Bitmap> animations = new ArrayList<Bitmap>();
	private IncomingCallback callback;
	private boolean videoMode;
	private float factor;
	/**
	 * One timer serves the animation. After onDestroy cancels it, it cannot be scheduled again.
	 */
	private Timer timer = new Timer();

	private boolean clickMode;

	public interface IncomingCallback {
		void onAnswer();

		void onReject();

		void onVideo();
	}

	public IncomingCallView(Context context) {
		super(context);
	}

	public IncomingCallView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IncomingCallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCallback(IncomingCallback CircleClickCallback) {
		this.callback = CircleClickCallback;
	}

	public void setVideo() {
		this.videoMode = true;
	}

	private void init() {
		if (init)
			return;
		init = true;
		paint = new Paint();
		int w = getWidth();
		int h = getHeight();
		// For example, a 720-pixel-wide view gives a factor of about 0.667.
		factor = w / 1080.0f;

		// For 1080x1920, the buttons sit at y 1440, with accept at x 237 and reject at x 843.
		int pb = h - (h / 4);
		int pa = (int) (0.22f * w);
		// Prefixing "#55" to the six hex digits gives an ARGB colour with alpha 0x55, a
		// translucent halo. The drag ring uses the background colour.
		reject = new CircleButton(factor, w - pa, pb, "#BB0000", bg, "#55" + "BB0000", "#EE0000", "Reject", new CircleButton.CircleCallback() {

			@Override
			public void onLimit() {
				// Both the limit and the click map to onReject. The callback must be set before
				// any touch reaches here.
				callback.onReject();
			}

			@Override
			public void onClick() {
				callback.onReject();
			}
		});
		accept = new CircleButton(factor, pa, pb, "#00BB00", bg, "#55" + "00BB00", "#00EE00", "Accept", new CircleButton.CircleCallback() {

			@Override
			public void onLimit() {
				callback.onAnswer();
			}

			@Override
			public void onClick() {
				callback.onAnswer();
			}
		});

		// The click mode is copied once here, so calling setClickMode after the first draw has no
		// effect.
		reject.setClickMode(clickMode);
		accept.setClickMode(clickMode);

		// initContact dereferences contact, so setContact must have been called first.
		initContact();

		if (videoMode) {
			// The video button goes near the top right, at h/6 and 4/5 of the width.
			pb = h / 6;
			pa = w - (w / 5);
			video = new CircleButton(factor, pa, pb, "#00BB00", bg, "#55" + "00BB00", "#00EE00", "Video", new CircleButton.CircleCallback() {

				@Override
				public void onLimit() {
					callback.onVideo();
				}

				@Override
				public void onClick() {
					callback.onVideo();
				}
			});
			video.setClickMode(clickMode);

		}

		initAnimation();
	}

	public void setClickMode() {
		this.clickMode = true;
	}

	public void setContact(SyncContact contact) {
		this.contact = contact;
	}

	private void initAnimation() {

		// These are coordinates, not sizes. The animation spans from the accept disc's right edge
		// to the reject disc's left edge. At factor 1 and width 1080, that runs from 337 to 743, a
		// width of 406.
		int w = accept.getCX() + accept.getInnerRadius();
		int h = accept.getCY() - accept.getInnerRadius();

		int w1 = reject.getCX() - reject.getInnerRadius();
		int h1 = reject.getCY() + reject.getInnerRadius();

		// load numbered frames until the first missing one
		Bitmap b = null;
		// Frame names carry a two-digit index, such as ani_inc_03 and ani_inc_12. Loading stops at
		// the first index that yields no bitmap.
		for (int i = 1; ; i++) {
			if (i < 10)
				b = getDrawableByName("ani_inc_0" + i);
			else
				b = getDrawableByName("ani_inc_" + i);
			if (b == null)
				break;
			animations.add(b);
		}

		// At least one frame must load, or get(0) throws.
		float ratio = (float) animations.get(0).getWidth() / (float) animations.get(0).getHeight();
		int nw = w1 - w;
		// The height keeps the first frame's aspect ratio. A 200x100 frame scaled to width 406
		// becomes 203 high.
		int nh = (int) ((float) nw / ratio);

		for (int i = 0, n = animations.size(); i < n; i++) {
			animations.set(i, Bitmap.createScaledBitmap(animations.get(i), nw, nh, false));
		}
		animationX = w;
		// Both buttons share the same cy, so this reduces to cy - nh/2. The strip is centred on
		// the buttons' line.
		animationY = h + (h1 - h - nh) / 2;

		// The frame period in milliseconds comes from a string resource, and the first tick fires
		// immediately.
		int con = Integer.parseInt(AndroidAdapter.getContext().getString(R.string.incoming_call_animation_delay));
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// This runs on the timer thread. If no handler is attached, the frame still
				// advances but nothing is redrawn.
				animationIndex = (animationIndex + 1) % animations.size();

				Handler handler = getHandler();
				if (handler != null) {
					handler.post(new TimerTask() {

						@Override
						public void run() {
							invalidate();
						}
					});
				}

			}
		}, 0, con);
	}

	/**
	 * Any failure to resolve or load the resource returns null, which ends the frame loop in
	 * initAnimation.
	 */
	private Bitmap getDrawableByName(String str) {
		Resources res = AndroidAdapter.getContext().getResources();
		int resourceId = ResourceManager.getInstance().getRDrawableValue(str);
		try {
			Bitmap bitmap = drawableToBitmap(res.getDrawable(resourceId));
			return bitmap;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Returns the drawable's own bitmap when one backs it. Otherwise it renders into a new ARGB
	 * bitmap, using 1x1 for drawables with no intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}
		Bitmap bitmap;
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	private void initContact() {

		int w = getWidth();
		int h = getHeight();
		// The photo is a square half the view's width, centred at (w/2, h/3).
		int wt = w / 2;
		cw = w / 2;
		ch = h / 3;
		Bitmap bitmap;
		// A photo array of length 0 or 1 counts as no photo.
		if ((contact.getPhoto() == null) || (contact.getPhoto().length <= 1)) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.default_contact_active_call);
		} else {
			byte[] bytes = contact.getPhoto();
			// On API 14 and above, a larger photo from ContactPhotoLoaderICS replaces the stored
			// bytes when it returns one.
			if (Build.VERSION.SDK_INT >= 14.0f) {
				byte[] photo2 = ContactPhotoLoaderICS.getLargePhoto(contact.id);
				if (photo2 != null) {
					bytes = photo2;
				}
			}
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		// The photo is forced square, so non-square photos are stretched.
		bitmap = Bitmap.createScaledBitmap(bitmap, wt, wt, false);
		if (PicoUtils.getStringBoolean(R.string.enable_round_contact_images)) {
			contactImage = GUIUtils.getCroppedBitmap(bitmap);
			// Only contactImage is kept, and the square source is recycled after cropping.
			bitmap.recycle();
		} else {
			contactImage = bitmap;
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Layout happens here because the size is known by the first draw.
		init();

		clrscr(canvas, bg);
		// Paint order sets layering: halos first, then the animation, the video button and the
		// photo, with the accept and reject discs last on top.
		accept.drawOuterCircle(canvas, paint, getContext());
		reject.drawOuterCircle(canvas, paint, getContext());

		if (animations != null)
			canvas.drawBitmap(animations.get(animationIndex), animationX, animationY, paint);

		if (video != null) {
			video.drawOuterCircle(canvas, paint, getContext());
			video.drawInnerCircle(canvas, paint, getContext());
		}

		if (contactImage != null && !contactImage.isRecycled()) {
			canvas.drawBitmap(contactImage, cw - contactImage.getWidth() / 2, ch - contactImage.getHeight() / 2, paint);
			setText(canvas, "Incoming call", cw, ch - contactImage.getHeight() / 2 - (int) (60 * factor));
			setText(canvas, contact.displayName, cw, ch + contactImage.getHeight() / 2 + (int) (130 * factor));
		}
		accept.drawInnerCircle(canvas, paint, getContext());
		reject.drawInnerCircle(canvas, paint, getContext());
	}

	private void clrscr(Canvas canvas, String color) {
		// The canvas is cleared, filled white, then filled with the background colour.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawPaint(paint);
		if (color != null) {
			paint.setColor(Color.parseColor(color));
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
	}

	private void setText(Canvas canvas, String text, int cx, int cy) {
		paint.setColor(Color.parseColor("#000000"));
		int t = (int) (67 * factor);
		paint.setTextSize(t);
		Rect bound = new Rect();
		paint.getTextBounds(text, 0, text.length(), bound);
		int x = cx - bound.width() / 2;
		canvas.drawText(text, x, cy, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored until the first draw has created the buttons.
		if (!init)
			return false;
		boolean touchAccept = accept.onTouchEvent(event, this);
		boolean touchReject = reject.onTouchEvent(event, this);
		if (video != null)
			video.onTouchEvent(event, this);
		// Holding one button greys out the other. For example, while accept is held, reject turns
		// grey. This is ignored in click mode.
		accept.disable(touchReject);
		reject.disable(touchAccept);
		invalidate();

		// Always consuming the event keeps MOVE and UP events coming to this view.
		return true;
	}

	public void onDestroy() {
		timer.cancel();
		contactImage.recycle();
		for (Bitmap bitmap : animations)
			bitmap.recycle();
	}

	public static enum SlideViewState {
		DISABLED, SLIDE, CLICK;

		/**
		 * The resource value 0 means DISABLED, 1 means SLIDE and 2 means CLICK, and any other
		 * integer falls back to DISABLED. A value that is not a number makes parseInt throw.
		 */
		public static SlideViewState getState() {
			int i = Integer.parseInt(AndroidAdapter.getContext().getString(R.string.incoming_call_mode));
			switch (i) {
			case 0:
				return DISABLED;
			case 1:
				return SLIDE;
			case 2:
				return CLICK;
			default:
				break;
			}
			return DISABLED;
		}
	}

}
