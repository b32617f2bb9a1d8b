/*
 * setUp starts the OAuth portal on its first run only, points the GVT settings at it and points
 * the CMS settings at a new CmsRestServer. followPortal fetches the URL the web view loaded last,
 * without following redirects, and passes the Location header to the page's client. Calling it
 * twice covers the authorize step and then the code-for-token swap. portalFromTheLauncher goes
 * from the splash screen through the tutorial's computer page to GVTLoginActivity, and next() then
 * reaches the portal page. The tests check a successful login, a token the CMS refuses, and the
 * loading dialog closing once the page finishes.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import static com.oblezo.android.pico.LoginScreens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.ixlator.android.media.ShadowAudioEngineAC;
import com.ixlator.android.media.ShadowAudioIF;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.ShadowSettingsResources;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.ws.standin.CmsRestServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The GVT branding from the launcher: tutorial, the operator's portal (OAuth: a small provider on 127.0.0.1
 * here, whose redirects the test hands to the page's client as the browser would), then the CMS REST stand-in
 * validates the access token, activates the phone number and logs in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixlator.android.media",
        shadows = {ShadowAudioEngineAC.class, ShadowAudioIF.class, ShadowSettingsResources.class})
public class GVTLoginTest {
    // A new CMS server per test, stopped in tearDown. The portal, in contrast, lives for the whole
    // class.
    private final CmsRestServer cms = new CmsRestServer();
    /** The portal's addresses are read once per process (GVTPortalActivity's constants): one portal for the class. */
    private static HttpServer portal;
    // Written by the test thread and read by the portal's HttpServer handler thread, hence
    // volatile.
    private static volatile String portalAccessToken;

    /** The portal: authorize gives a code to the app's redirect address, access swaps the code for the token. */
    private static void startPortal() throws Exception {
        // Filled on authorize and emptied on access. For example, a first authorize while the
        // token is "gvt-token" stores c0→gvt-token and redirects to redirect_uri?code=c0.
        // access?code=c0 then redirects to redirect_uri?access_token=gvt-token and removes c0.
        final Map<String, String> codes = new HashMap<String, String>();
        portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/OauthProvider/", exchange -> {
            Map<String, String> q = new HashMap<String, String>();
            // Splits the query on '&' and each pair at its first '='. Values are stored as sent,
            // without URL decoding.
            for (String p : exchange.getRequestURI().getQuery().split("&")) {
                q.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
            }
            String location;
            if (exchange.getRequestURI().getPath().endsWith("/authorize")) {
                String code = "c" + codes.size();
                codes.put(code, portalAccessToken);
                location = q.get("redirect_uri") + "?code=" + code;
            } else {
                // Removing the code makes it usable once; an unknown code yields access_token=null
                // in the redirect.
                location = q.get("redirect_uri") + "?access_token=" + codes.remove(q.get("code"));
            }
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        portal.start();
    }

    @Before
    public void setUp() throws Exception {
        // Resets the static app and login state so each test starts like a new process.
        PhApp.appInit = false;
        LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
        // a fresh process: no login method of the earlier test
        LoginManager.loginMethod = LoginClassification.LoginMethod.PICO_LOGIN;
        if (portal == null) {
            startPortal();
        }
        String base = "http://127.0.0.1:" + portal.getAddress().getPort();
        // The redirect addresses share the portal's host but fall outside its /OauthProvider/
        // context. The test never fetches them; followPortal passes them to the page's client
        // instead.
        ShadowSettingsResources.set(R.string.gvt_portal_url, base + "/OauthProvider");
        ShadowSettingsResources.set(R.string.gvt_redirect_authorize_url, base + "/OauthClient/authorize");
        ShadowSettingsResources.set(R.string.gvt_redirect_access_url, base + "/OauthClient/access");
        String url = "http://127.0.0.1:" + cms.start();
        ShadowSettingsResources.set(R.string.login_branding_type, "GVT");
        ShadowSettingsResources.set(R.string.cmms_enable, "0");
        ShadowSettingsResources.set(R.string.cms, url);
        ShadowSettingsResources.set(R.string.token_service, url);
        ShadowSettingsResources.set(R.string.cms_version, "9");
    }

    @After
    public void tearDown() {
        cms.stop();
    }

    /** The page's client is handed the portal's redirect of the page the web view loaded last, as a browser would. */
    private static void followPortal(WebView webView) throws Exception {
        ShadowWebView page = shadowOf(webView);
        // Opens the web view's last loaded URL directly over HTTP, because the shadow web view
        // does not fetch pages itself.
        HttpURLConnection c = (HttpURLConnection) new URL(page.getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        // The Location header carries the code or the token; the page's client receives it the way
        // a browser would hand it over.
        page.getWebViewClient().shouldOverrideUrlLoading(webView, c.getHeaderField("Location"));
    }

    /** From the launcher through the tutorial to the login screen, which opens the portal. */
    private static Activity portalFromTheLauncher() throws Exception {
        Activity tutorial = next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        ((ViewPager) tutorial.findViewById(R.id.pager)).setCurrentItem(GVTTutorialActivity.COMPUTER_PAGE_NUMBER);
        shadowOf(Looper.getMainLooper()).idle();
        tutorial.findViewById(R.id.gvt_tutorial_computer_next_btn).performClick();
        Activity login = next(tutorial);
        assertTrue(login instanceof GVTLoginActivity);
        return login;
    }

    @Test
    public void portalLoginActivatesTheNumberAndOpensTheMainTabs() throws Exception {
        // The user's access token is the same one the portal will issue, so the CMS accepts it.
        cms.addUser("alice", "secret", "dom", "+5541999990001").accessToken = "gvt-token";
        portalAccessToken = "gvt-token";

        Activity login = portalFromTheLauncher();
        Activity portalPage = next(login);
        WebView webView = portalPage.findViewById(R.id.gvt_portal_webview);
        followPortal(webView);
        // The second call follows the page the client loaded after the first redirect, which must
        // answer with a 302 for the assertion in followPortal to pass.
        followPortal(webView);
        // Once the token has been handed over, the portal page closes itself.
        assertTrue(portalPage.isFinishing());

        assertEquals("com.oblezo.android.pico.login.PicoStartTab", next(login).getClass().getName());
        // The activated phone number must end up as the logged-in account's user name.
        assertEquals("+5541999990001", LoginManager.getClrw().getAcc().getSc().getUn());
        assertEquals("uid-alice", cms.accounts.get("alice").uid);
    }

    @Test
    public void tokenTheCmsDoesNotKnowIsRefusedAndThePortalOpensAgain() throws Exception {
        // No CMS user has this token, so validation fails.
        portalAccessToken = "unknown-token";

        Activity login = portalFromTheLauncher();
        Activity portalPage = next(login);
        WebView webView = portalPage.findViewById(R.id.gvt_portal_webview);
        followPortal(webView);
        followPortal(webView);

        assertEquals(login.getString(R.string.gvt_error_fail_to_validate_msg), errorMessageOk());
        // After the error dialog is closed, the login screen opens the portal page again.
        assertTrue(next(login) instanceof GVTPortalActivity);
    }

    /** The portal's page, once loaded, closes the loading dialog and shows the web view for the user to log in. */
    @Test
    public void portalPageLoadedClosesTheLoadingDialogAndShowsThePage() throws Exception {
        Activity portalPage = next(portalFromTheLauncher());
        WebView webView = portalPage.findViewById(R.id.gvt_portal_webview);
        shadowOf(Looper.getMainLooper()).idle();
        // Before the page finishes loading, the latest dialog (the loading one) is showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ShadowWebView page = shadowOf(webView);
        // Calls onPageFinished by hand, because the shadow web view never finishes a load on its
        // own.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the loading dialog still shows", ShadowDialog.getLatestDialog().isShowing());
        assertTrue(webView.isShown());
    }

    /** The message of the error dialog, closed with its button. */
    private static String errorMessageOk() throws Exception {
        // Tries up to 150 times with 100 ms sleeps, about 15 s. It skips ProgressDialog, which is
        // also an AlertDialog, and closes the error dialog with its negative button so the screen
        // can go on.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog)) {
                String message = shadowOf(dialog).getMessage().toString();
                dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
                return message;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no error dialog");
    }
}
