package com.oblezo.android.pico;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblezo.android.pico.preferences.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric from its manifest (PhApp, then the launcher activity) and follows the screens it
 * opens, printing each activity and the texts on its screen. Not a test of its own (surefire does not pick it up);
 * run it with: mvn -B -o -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * (add -Dstart.loggedIn=true to start as after a saved login).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        if (Boolean.getBoolean("start.loggedIn")) {
            Prefs.setAppOpen(true);
        }
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int screens = 0; screens < 10; screens++) {
            StringBuilder texts = new StringBuilder();
            collectTexts(activity.getWindow().getDecorView(), texts);
            System.out.println("activity: " + activity.getClass().getName());
            System.out.println("texts:" + texts);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                return;
            }
            String name = next.getComponent().getClassName();
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("next screen, not in the build yet: " + name + " " + next.getExtras());
                return;
            }
            activity = Robolectric.buildActivity(cls, next).setup().get();
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
