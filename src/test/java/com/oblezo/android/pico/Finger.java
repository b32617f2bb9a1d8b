package com.oblezo.android.pico;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/**
 * Test helper: a finger's tap on a view where its laid-out window shows it, a touch down and up at the centre of
 * its visible part, dispatched to the window; whatever is there gets the touch.
 */
public class Finger {

    /** The screen of the tests that tap: 720x1280 pixels. */
    public static final String SCREEN = "w360dp-h640dp-xhdpi";

    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        Rect shown = new Rect();
        if (!view.isShown() || !view.getGlobalVisibleRect(shown)) {
            throw new AssertionError("not on the screen: " + view);
        }
        View window = view.getRootView();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent touch = MotionEvent.obtain(now, now, action, shown.exactCenterX(), shown.exactCenterY(), 0);
            window.dispatchTouchEvent(touch);
            touch.recycle();
        }
        // a second of the screen, drawn frame by frame as the display draws it: scrolls (a pager's) run in the draws
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(new Canvas(frame));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
