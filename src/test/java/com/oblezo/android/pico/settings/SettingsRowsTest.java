package com.oblezo.android.pico.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.oblezo.android.pico.Finger;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.fragments.PicoStartTabFragment.TabItem;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings tab's update and reset rows, on the main tabs: the update asks the (stand-in) CMMS server and offers
 * the new version's link, or tells that there is no connection; a reset the CMS can't do tells so and offers help.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Finger.SCREEN)
public class SettingsRowsTest {

    private final CmmsServer server = new CmmsServer();
    private PicoStartTab tabs;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        String[] urls = server.start(1);
        CmmsApi.init(RuntimeEnvironment.getApplication(), urls, "client", "en_US", 1, 1, 34, "vendor", "model", "udid", true,
                "1", true, "dev");
        CmmsApi.validateMobileNumber("+15550001", "a@example.org", "US", "en", false, "Android", "dev", "model", "en");
        CmmsApi.signup(server.pinFor("+15550001"));
        LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
        tabs = Robolectric.buildActivity(PicoStartTab.class, PicoStartTab.getIntentForTabItem(TabItem.SETTINGS, null)).setup().get();
        // Lets the tab fragments attach, so getCurrentFragment has a view when the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView) tabs.getTabsFragment().getCurrentFragment().getView().findViewById(R.id.settings_list);
    }

    @After
    public void tearDown() {
        server.stopAll();
    }

    /**
     * The main tabs, the settings tab tapped, the row titled so tapped on its title: the screen it starts (null: no
     * such row, or one that opens nothing).
     */
    public static Intent openFromTheSettingsTab(int titleRes) {
        // Sets the screen qualifiers itself, since a caller may not carry this class's Config.
        RuntimeEnvironment.setQualifiers(Finger.SCREEN);
        LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
        PicoStartTab main = Robolectric.buildActivity(PicoStartTab.class).setup().get();
        // Finds the settings tab by its index in the tab items and taps its view.
        Finger.tap(((TabLayout) main.findViewById(R.id.tabs)).getTabAt(PicoStartTabFragment.getTabItems().indexOf(TabItem.SETTINGS)).view);
        ListView rows = (ListView) main.getTabsFragment().getCurrentFragment().getView().findViewById(R.id.settings_list);
        tapRow(rows, main.getString(titleRes));
        // Null when the tapped row starts nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    /** A tap on the title of the settings row so titled, the list scrolled to it; false: no such row. */
    public static boolean tapRow(ListView rows, String title) {
        // ListView holds only visible children, so each position is scrolled to and the looper
        // idled for layout. The child index is the position minus the first visible position:
        // position 12 with 8 first visible is child 4.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            rows.setSelection(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View row = rows.getChildAt(i - rows.getFirstVisiblePosition());
            // Different row layouts use different title ids; a row has at most one of them, hence
            // the null check.
            for (int id : new int[]{R.id.settings_title, R.id.switch_settings_title, R.id.settings_popup_title}) {
                TextView text = (TextView) row.findViewById(id);
                if (text != null && title.equals(text.getText().toString())) {
                    Finger.tap(text);
                    return true;
                }
            }
        }
        return false;
    }

    private void click(int titleRes) {
        // Fails with the row's title, so a missing row is not mistaken for a row that did nothing.
        if (!tapRow(list, tabs.getString(titleRes))) {
            throw new AssertionError("no row " + tabs.getString(titleRes));
        }
    }

    /**
     * Polls up to 500 times, 20 ms apart, for a showing AlertDialog whose title matches. The title
     * is compared because an earlier dialog may still be the latest one.
     */
    private AlertDialog awaitDialog(int titleRes) throws Exception {
        String title = tabs.getString(titleRes);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest instanceof AlertDialog && latest.isShowing() && title.equals(shadowOf((AlertDialog) latest).getTitle().toString())) {
                return (AlertDialog) latest;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog " + title);
    }

    @Test
    public void theUpdateRowOffersTheNewVersionOrTellsOfNoConnection() throws Exception {
        click(R.string.settings_update);
        awaitDialog(R.string.popup_update_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browse = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://127.0.0.1/update", browse.getDataString());

        // With the server stopped, the same row must now end in the connection-error dialog.
        server.stopAll();
        click(R.string.settings_update);
        awaitDialog(R.string.connection_error_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void aResetTheServerCantDoOffersHelp() throws Exception {
        click(R.string.settings_reset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDialog(R.string.reset_error_popup_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reset-error dialog's negative button is the one that opens help.
        Intent help = shadowOf(tabs).getNextStartedActivity();
        assertEquals(UPCEmbeddedBrowserActivity.class.getName(), help.getComponent().getClassName());
        // The help screen's kind travels in the "Embedded-Type" extra as the enum's string form.
        assertEquals(UPCEmbeddedBrowserActivity.EmbeddedType.HELP_RESET_ERROR.toString(), help.getStringExtra("Embedded-Type"));
    }
}
