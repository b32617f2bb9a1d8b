/*
 * Drives the main tabs through pause and resume cycles and checks the rating notice against the
 * time stored in Prefs for one customer. The stored value is positive after the first start,
 * negative after "not now" and -1 once answered "yes". The test moves that time back past each
 * interval and resumes the screen so that it decides again.
 */
package com.oblezo.android.pico.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment.TabItem;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main tabs' notice of rating the app: not before the interval the server gave, then until answered; "not now"
 * waits for the second interval, "yes" opens the app's store page and ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeDialogsTest {

    /**
     * One hour in milliseconds; the intervals set below are counted in hours.
     */
    private static final long HOUR = 60 * 60 * 1000;

    /**
     * Runs pending main-thread work, then returns the latest dialog only if it is an alert that is
     * showing with the rating title. Any other dialog counts as no notice.
     */
    private static AlertDialog shownRating(PicoStartTab tabs) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        // The title is read through the dialog's shadow and compared with the app's own rating
        // title string.
        boolean rating = latest instanceof AlertDialog && latest.isShowing()
                && tabs.getString(R.string.app_rating_popup_title).equals(shadowOf((AlertDialog) latest).getTitle().toString());
        return rating ? (AlertDialog) latest : null;
    }

    /**
     * Forgets earlier dialogs, then pauses and resumes the tabs so the screen checks the notice
     * again and any dialog found is a new one.
     */
    private static void again(ActivityController<PicoStartTab> controller) {
        ShadowDialog.reset();
        controller.pause().resume();
    }

    @Test
    public void theRatingNoticeKeepsItsIntervals() {
        Prefs.setCustomerId("c1");
        Prefs.setAppRatingInitialMessageInterval("c1", 24);
        Prefs.setAppRatingSecondaryMessageInterval("c1", 48);
        LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
        ActivityController<PicoStartTab> controller = Robolectric.buildActivity(PicoStartTab.class,
                PicoStartTab.getIntentForTabItem(TabItem.DIALPAD, null)).setup();
        PicoStartTab tabs = controller.get();
        // Right after the first start the 24-hour interval has not passed, so no notice shows, but
        // a positive start time has been stored.
        assertEquals(null, shownRating(tabs));
        assertTrue(Prefs.getShowAppRatingMessage("c1") > 0);

        // Moving the stored time back 25 hours puts it one hour past the 24-hour interval. The
        // notice shows, and "not now" must turn the stored value negative.
        Prefs.setShowAppRatingMessage("c1", System.currentTimeMillis() - 25 * HOUR);
        again(controller);
        shownRating(tabs).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Prefs.getShowAppRatingMessage("c1") < 0);
        again(controller);
        // Just after "not now" the second interval has not passed, so resuming shows nothing.
        assertEquals(null, shownRating(tabs));

        // The negative of a time 49 hours ago is one hour past the 48-hour second interval, so the
        // notice shows again.
        Prefs.setShowAppRatingMessage("c1", -(System.currentTimeMillis() - 49 * HOUR));
        again(controller);
        // "Yes" must open the store page for this package and store -1, after which resuming shows
        // nothing.
        shownRating(tabs).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(tabs).getNextStartedActivity();
        assertEquals("market://details?id=" + tabs.getPackageName(), store.getDataString());
        assertEquals(-1, Prefs.getShowAppRatingMessage("c1"));
        again(controller);
        assertEquals(null, shownRating(tabs));
    }
}
