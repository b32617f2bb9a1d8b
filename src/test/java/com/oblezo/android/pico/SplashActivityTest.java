/*
 * Checks where the launcher screen sends the user. With no saved state it starts the branding's
 * login screen and finishes itself. With a saved login it forwards to the main tabs and passes on
 * the requested first tab. Each test builds the splash through Robolectric and reads the intent it
 * started from its shadow.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.PicoStartTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts from its manifest (PhApp, then the launcher) and routes by the saved state. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstStartOpensTheBrandingsLoginScreen() {
        // setup() runs create, start and resume, so the splash has already chosen its route and
        // recorded the started intent when get() returns.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        // The branding is asserted next to the class name; the expected login class lives in the
        // package of that branding.
        assertEquals(LoginClassification.LoginBrandingType.PALTEL, LoginClassification.getLoginBrandingType());
        assertEquals("com.oblezo.android.pico.paltel.CMMSLoginActivity", next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void savedLoginOpensTheMainTabsWithTheRequestedTab() {
        // Seeds the stored state that a previous login leaves, so the splash takes the logged-in
        // branch.
        LoginScreens.savedLoginOnThisDevice();
        Intent start = new Intent().putExtra("first_activity_to_display", "SETTINGS");

        // The start intent goes to the builder, so the splash's getIntent() carries the requested
        // tab.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.oblezo.android.pico.login.PicoStartTab", next.getComponent().getClassName());
        assertEquals("SETTINGS", next.getStringExtra("first_activity_to_display"));
        // the main tabs take the start for the app's own, not for a pushed call of a closed app
        Activity tabs = Robolectric.buildActivity(PicoStartTab.class, next).setup().get();
        // The tabs are built from the forwarded intent and must neither close nor start another
        // screen.
        assertFalse(tabs.isFinishing());
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }
}
