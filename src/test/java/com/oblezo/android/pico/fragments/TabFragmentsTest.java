/*
 * Covers two main-screen tabs, each added alone to a bare FragmentActivity. The web tab loads a
 * page built from a string resource and the stored customer id. The SMS tab lists SmsTable's
 * messages and updates when one is removed. Its compose button starts SmsComposeActivity.
 */
package com.oblezo.android.pico.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SmsComposeActivity;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.preferences.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The web tab and the SMS tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TabFragmentsTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own activity.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    private View show(Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    @Test
    public void theWebTabOpensTheOperatorsPageForTheCustomer() {
        Prefs.setCustomerId("dana@example.org");
        View tab = show(new WebViewFragment());
        WebView page = (WebView) tab.findViewById(R.id.webView_intab);
        // The loaded URL is the tab link resource with the customer id appended as it is.
        assertEquals(activity.getString(R.string.bezeq_tab_link) + "dana@example.org", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theSmsTabListsTheMessagesAndFollowsTheirChanges() {
        SmsTable.getInstance().addSms(new SmsEntry("0521234567", 1000, false, false, "hi there"));
        View tab = show(new SmsFragment());
        ListView list = (ListView) tab.findViewById(R.id.sms_lv);
        assertEquals(1, list.getAdapter().getCount());
        // The empty-list image is hidden while there is at least one message.
        assertEquals(View.GONE, tab.findViewById(R.id.iv_no_list).getVisibility());

        SmsTable.getInstance().removeSms((SmsEntry) list.getAdapter().getItem(0));
        // The removal reaches the tab through the main looper. It only shows once the looper has
        // been idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.iv_no_list).getVisibility());

        tab.findViewById(R.id.sms_compose_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SmsComposeActivity.class.getName(), next.getComponent().getClassName());
    }
}
