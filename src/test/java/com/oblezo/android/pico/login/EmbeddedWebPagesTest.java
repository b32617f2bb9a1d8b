package com.oblezo.android.pico.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.oblezo.android.pico.PhoneScreensTest;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.ShadowSettingsResources;
import com.oblezo.android.pico.WebPageActivity;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.settings.SettingsRowsTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The embedded web pages for a user logged in at the stand-in CMMS on 127.0.0.1. The top-up
 * page, opened from the settings tab where one is configured (a small HTTP server here), is for the phone number the
 * server pushes in the login answer (CmsAttributeWrapper), else for the SIP user;
 * the payment page asks the balance server (a small HTTP server here) for a key and opens the page signed with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSettingsResources.class)
public class EmbeddedWebPagesTest {
    private static final String IMEI = "356938035643809";
    private final CmmsServer server = new CmmsServer();
    private CmmsServer.User user;
    /**
     * Plays either the top-up page's server or the balance server, depending on the test. tearDown
     * stops it only if it is still set.
     */
    private HttpServer balance;
    private final List<String> keyRequests = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, IMEI);
        ShadowSettingsResources.set(R.array.cmms_urls, server.start(1));
        // the app reads the stored login result (stand-alone mode)
        ShadowSettingsResources.set(R.string.stand_alone_enable, "1");
        user = server.addUser("+15550001", IMEI);
        // Gives the user a device named by the desktop_name string.
        user.devices.add(RuntimeEnvironment.getApplication().getString(R.string.desktop_name));
        BaseCmmsLoginActivity.initCMMS();
        // Fetches the user's credentials for this device id before any login.
        CmmsApi.getUserCredentials(IMEI);
    }

    @After
    public void tearDown() {
        server.stopAll();
        if (balance != null) {
            balance.stop(0);
        }
    }

    /**
     * Clears the login result LoginManager holds, then parses and stores the server's current
     * login answer. Server attribute changes made before a call therefore take effect.
     */
    private void logIn() throws Exception {
        LoginManager.setClrw(null);
        new OfflineMode(null).saveClrw(CMMSClrwParser.parse(CmmsApi.login()));
    }

    /**
     * Returns the last URL the web view loaded, or null before any load.
     */
    private static String loadedUrl(Activity activity, int webView) {
        return shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl();
    }

    @Test
    public void topUpPageIsForThePhoneNumberTheServerPushes() throws Exception {
        user.attributes.put(CmsCmmsAttribute.CMS_SIP_PHONE_NUMBER.getKey(), "+15550009");
        logIn();
        List<String> asked = new ArrayList<String>();
        // Port 0 lets the system pick a free port, which is read back when the page URL is built.
        balance = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // here the top-up page's server
        balance.createContext("/topup", exchange -> {
            asked.add(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        balance.start();
        // The URL ends in "number=", so the app appends the number directly. The pushed +15550009
        // gives "...number=+15550009".
        String page = "http://127.0.0.1:" + balance.getAddress().getPort() + "/topup?number=";
        ShadowSettingsResources.set(R.string.top_up_subscriber_page_url, page);

        // Returns the intent the top-up row starts, or null when the settings tab shows no such
        // row.
        Intent open = SettingsRowsTest.openFromTheSettingsTab(R.string.settings_top_up);
        assertEquals(WebPageActivity.class.getName(), open.getComponent().getClassName());
        Activity topUp = Robolectric.buildActivity(WebPageActivity.class, open).setup().get();
        String loaded = loadedUrl(topUp, R.id.webpage_wv);
        assertEquals(page + "+15550009", loaded);
        // Actually fetches the loaded URL. The server records the raw query "number=+15550009", so
        // the number arrives unencoded.
        assertEquals(200, ((HttpURLConnection) new URL(loaded).openConnection()).getResponseCode());
        assertEquals("[number=+15550009]", asked.toString());

        // With the pushed number gone, the next login answer leaves only the SIP user, and the
        // page ends in "user1".
        user.attributes.clear();
        logIn();
        // Built without an intent, the top-up activity still loads the page for the stored login.
        topUp = Robolectric.buildActivity(WebPageActivity.class).setup().get();
        assertEquals(page + "user1", loadedUrl(topUp, R.id.webpage_wv));

        // no page configured: no row
        ShadowSettingsResources.set(R.string.top_up_subscriber_page_url, "");
        assertNull(SettingsRowsTest.openFromTheSettingsTab(R.string.settings_top_up));
    }

    @Test
    public void paymentPageIsSignedWithTheKeyOfTheBalanceServer() throws Exception {
        logIn();
        balance = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records each key request as its method and query, then answers with the JSON string
        // "k-1" followed by a newline.
        balance.createContext("/authkey", exchange -> {
            keyRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery());
            byte[] key = "\"k-1\"\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, key.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(key);
            }
        });
        balance.start();
        String base = "http://127.0.0.1:" + balance.getAddress().getPort();
        ShadowSettingsResources.set(R.string.novocom_authKey_url, base + "/authkey");
        ShadowSettingsResources.set(R.string.novocom_blance_url, base + "/balance");
        // The page type goes in as the enum's name, as a string extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UPCEmbeddedBrowserActivity.class)
                .putExtra(UPCEmbeddedBrowserActivity.EMBEDDED_TYPE, UPCEmbeddedBrowserActivity.EmbeddedType.PAYMENT_SETTINGS.name());

        Activity payment = Robolectric.buildActivity(UPCEmbeddedBrowserActivity.class, intent).setup().get();

        // The token is Base64 of "user1", the user's password and "k1". Base64.DEFAULT ends the
        // text with a newline, which the expected URL carries URL-encoded.
        String token = Base64.encodeToString(("user1" + user.password + "k1").getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        // The balance page loads only after the key request completes, so the test polls until a
        // URL appears.
        PhoneScreensTest.waitFor(() -> loadedUrl(payment, R.id.webView1) != null);
        assertEquals(base + "/balance?userid=user1&token=" + URLEncoder.encode(token, "UTF-8"), loadedUrl(payment, R.id.webView1));
        // The key is requested by POST, with the user id and device type in the query string.
        assertEquals("POST userid=user1&devicetype=" + payment.getString(R.string.novocom_device_type), keyRequests.get(0));

        // balance server down: no page is signed
        balance.stop(0);
        balance = null;
        Activity unsigned = Robolectric.buildActivity(UPCEmbeddedBrowserActivity.class, intent).setup().get();
        PhoneScreensTest.waitFor(() -> loadedUrl(unsigned, R.id.webView1) != null);
        assertEquals("", loadedUrl(unsigned, R.id.webView1));
    }
}
