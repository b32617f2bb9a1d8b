/*
 * A round on-screen button that a host view draws and drives by passing in its touch events. It
 * has two modes. In slide mode, a press inside the touch radius starts a 20 ms timer that grows
 * the outer ring up to MAX_RADIUS. Dragging sets the drawn inner ring to the finger's distance
 * from the centre, and dragging beyond MAX_RADIUS fires onLimit once. In click mode, a press and a
 * release both inside the touch radius fire onClick. The timer thread and the touch thread share
 * outerRadius and timer under the object's lock.
 */
package com.oblezo.android.pico.slide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.oblezo.android.pico.R;

import java.util.Timer;
import java.util.TimerTask;

public class CircleButton {

	/**
	 * Sizes are for a 1080-pixel-wide screen and are scaled in the constructor. Compound
	 * assignment casts the float product back to int, so factor 0.75 turns 25 into 18.
	 */
	private int MIN_RADIUS = 100;
	private int MAX_RADIUS = 400;
	private int RATIO_RADIUS = 25;
	private int TOUCH_RADIUS = 200;

	// parameters
	private int cx;
	private int cy;
	private String fixedColor;
	private String inColor;
	private String outColor;
	private String clickColor;
	private String text;

	private CircleCallback callback;

	/**
	 * At rest, innerRadius is 0, so drawOuterCircle asks for radius -20. Canvas draws nothing for
	 * a radius at or below zero.
	 */
	private int innerRadius = 0;
	private int outerRadius = MIN_RADIUS;
	private boolean onTouch;

	private Timer timer;
	private boolean disable;

	private float factor;

	private boolean clickMode;

	public interface CircleCallback {
		void onLimit();

		void onClick();
	}

	public CircleButton(float factor, int cx, int cy, String fixedColor, String inColor, String outColor, String clickColor, String text, CircleCallback callback) {
		this.cx = cx;
		this.cy = cy;
		this.fixedColor = fixedColor;
		this.inColor = inColor;
		this.outColor = outColor;
		this.text = text;
		this.callback = callback;

		this.MIN_RADIUS *= factor;
		this.MAX_RADIUS *= factor;
		this.RATIO_RADIUS *= factor;
		this.TOUCH_RADIUS *= factor;
		this.outerRadius = MIN_RADIUS;
		this.factor = factor;
		this.clickColor = clickColor;
	}

	public void setClickMode(boolean clickMode) {
		this.clickMode = clickMode;
	}

	protected void drawInnerCircle(Canvas canvas, Paint pt, Context context) {
		String color = disable ? "#AAAAAA" : fixedColor;
		if (onTouch && clickMode)
			color = clickColor;

		pt.setColor(Color.parseColor(color));
		// The solid disc always uses MIN_RADIUS, whatever the drag distance.
		canvas.drawCircle(getMiddleX(), getMiddleY(), MIN_RADIUS, pt);

		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.phone);
		canvas.drawBitmap(bitmap, getMiddleX() - bitmap.getWidth() / 2, getMiddleY() - bitmap.getHeight() / 2, pt);

		setText(canvas, pt, cx, cy + MIN_RADIUS + (int) (factor * 80));
	}

	protected void drawOuterCircle(Canvas canvas, Paint pt, Context context) {
		pt.setColor(Color.parseColor(outColor));
		canvas.drawCircle(getMiddleX(), getMiddleY(), outerRadius, pt);
		pt.setColor(Color.parseColor(inColor));
		// The 20 subtracted here cancels the 20 added in onTouchEvent. For example, with
		// MIN_RADIUS 100 and the finger 150 away, innerRadius is 170 and the circle is drawn at
		// 150.
		canvas.drawCircle(getMiddleX(), getMiddleY(), innerRadius - 20, pt);

	}

	private int getMiddleX() {
		return cx;
	}

	private int getMiddleY() {
		return cy;
	}

	public boolean onTouchEvent(MotionEvent event, final View view) {
		if (view == null)
			return false;

		int action = event.getAction();
		// These locals are the touch position and shadow the centre fields, which are read through
		// getMiddleX and getMiddleY.
		final float cx = event.getX();
		final float cy = event.getY();

		final int midX = getMiddleX();
		final int midY = getMiddleY();

		final float dx = cx - midX;
		final float dy = cy - midY;
		double d = Math.sqrt((dx * dx) + (dy * dy));
		// Only a DOWN event inside TOUCH_RADIUS captures the gesture. Later MOVE events keep it
		// even once the finger leaves that radius.
		if (action == MotionEvent.ACTION_DOWN && d < TOUCH_RADIUS) {
			onTouch = true;
		}
		if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && onTouch && !clickMode) {

			synchronized (this) {
			if (timer == null) {
				final Timer current = new Timer();
				timer = current;
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						synchronized (CircleButton.this) {
							// A tick already running when closeTimer cancels the timer would
							// otherwise keep growing the ring after ACTION_UP reset it.
							if (timer != current)
								return;
							outerRadius += RATIO_RADIUS;
							// With MIN 100, step 25 and MAX 400, the ring reaches 400 on the 12th
							// tick. It stops on the 13th.
							if (outerRadius > MAX_RADIUS) {
								outerRadius = MAX_RADIUS;
								closeTimer();
							}
						}
						if (view != null) {
							view.getHandler().post(new Runnable() {
								@Override
								public void run() {
									if (view != null)
										view.invalidate();
								}
							});
						}
					}

				}, 0, 20);

			}
			}

			if (d > MAX_RADIUS) {
				d = MAX_RADIUS;
				if (callback != null)
					callback.onLimit();
				// Clearing the callback makes onLimit fire at most once for this button's
				// lifetime, even across later gestures.
				callback = null;
			}

			if (d > MIN_RADIUS)
				innerRadius = (int) d;
			else
				innerRadius = MIN_RADIUS;
			innerRadius += 20;

		} else if (action == MotionEvent.ACTION_UP) {
			// Every ACTION_UP resets both rings and stops growth, whether or not this button owned
			// the gesture.
			synchronized (this) {
				innerRadius = 0;
				outerRadius = MIN_RADIUS;
				closeTimer();
			}
			if (clickMode && onTouch && d < TOUCH_RADIUS) {
				callback.onClick();
			}
			onTouch = false;
		}
		return onTouch;
	}

	private synchronized void closeTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	private void setText(Canvas canvas, Paint pt, int cx, int cy) {
		pt.setColor(Color.parseColor("#000000"));
		pt.setTextSize((int) (50 * factor));
		Rect bound = new Rect();
		pt.getTextBounds(text, 0, text.length(), bound);
		int x = cx - bound.width() / 2;

		canvas.drawText(text, x, cy, pt);
	}

	public void disable(boolean b) {
		// In click mode, requests to disable are ignored, so the button never greys out.
		if (!clickMode)
			disable = b;
	}

	public int getCX() {
		return cx;
	}

	public int getCY() {
		return cy;
	}

	/**
	 * Returns the fixed disc radius, not the current drag radius.
	 */
	public int getInnerRadius() {
		return MIN_RADIUS;
	}
}
