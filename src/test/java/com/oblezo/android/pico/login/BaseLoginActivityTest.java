/*
 * Checks BaseLoginActivity.startTC in two modes. In one it shows an embedded page from the
 * url_help_connection_error setting and passes every URL the page would load to the
 * RedirectAction, whose return value decides whether the web view overrides the load. In the other
 * it shows the terms as plain text with the page hidden.
 */
package com.oblezo.android.pico.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.oblezo.android.pico.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The embedded terms page of the login screens (BaseLoginActivity.startTC): a page from a setting that
 * points at this machine, its redirect hook and buttons; or the terms as text.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseLoginActivityTest {

    @Test
    public void termsPageLoadsAndItsRedirectsGoToTheHook() {
        BaseLoginActivity activity = Robolectric.buildActivity(BaseLoginActivity.class).setup().get();
        // The page comes from a string setting, and the test requires it to point at 127.0.0.1.
        String page = activity.getString(R.string.url_help_connection_error);
        final List<String> redirects = new ArrayList<String>();
        final boolean[] accepted = {false};

        activity.startTC("Terms", page, "Accept", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accepted[0] = true;
            }
        }, null, null, null, null, null, true, new BaseLoginActivity.RedirectAction() {
            @Override
            public boolean onRedirect(String url) {
                redirects.add(url);
                // Returns true only for URLs containing "done", and that value becomes
                // shouldOverrideUrlLoading's answer.
                return url.contains("done");
            }
        }, true);

        WebView webView = (WebView) activity.findViewById(R.id.upcdialog_webView);
        assertTrue(page.startsWith("http://127.0.0.1"));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.upcdialog_message).getVisibility());
        // "?done=1" is overridden and "?next" is not. Both pass through the hook, so it has
        // recorded two URLs.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page + "?done=1"));
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page + "?next"));
        assertEquals(2, redirects.size());

        activity.findViewById(R.id.upcdialog_btn1).performClick();
        assertTrue(accepted[0]);
        // Only the first button was given text and a listener. The second and third stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.upcdialog_btn2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.upcdialog_btn3).getVisibility());
    }

    @Test
    public void termsAsTextShowNoPage() {
        BaseLoginActivity activity = Robolectric.buildActivity(BaseLoginActivity.class).setup().get();
        // The null title hides the title bar. With the page flag false, "The terms" becomes the
        // message text, "Cancel" labels the first button and "Accept" the second.
        activity.startTC(null, "The terms", "Cancel", null, "Accept", null, null, null, null, false, null, false);

        assertEquals("The terms", ((TextView) activity.findViewById(R.id.upcdialog_message)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.upcdialog_webView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayout_title).getVisibility());
        assertEquals("Accept", ((Button) activity.findViewById(R.id.upcdialog_btn2)).getText().toString());
        // With a second button shown, the separator between the buttons is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upcdialog_btn_separator).getVisibility());
    }
}
