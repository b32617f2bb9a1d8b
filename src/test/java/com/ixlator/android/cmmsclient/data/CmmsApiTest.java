/*
 * Drives CmmsApi end to end against a CmmsServer started on two local ports before each test and
 * stopped after it. It checks request lines, headers and stored user data on the server side, and
 * parsed responses and error codes on the client side. Each test begins from CmmsApi.init with
 * both server URLs. signUp runs the validation step and then the PIN step, using the PIN the
 * server issued. The assertions expect the server to name users user1, user2 in the order they
 * sign up.
 */
package com.ixlator.android.cmmsclient.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Build;

import com.ixlator.android.cmmsclient.api.CmmsApiAddressBookSyncResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiBlackListManipulationInstruction;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiPhoneValidationResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiRawAddressBookEntry;
import com.ixlator.android.cmmsclient.api.CmmsApiSignupResponse;
import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoDetails;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * The CMMS client (CmmsApi over CmmsManager) against the stand-in CMMS on two ports of 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CmmsApiTest {

    private final CmmsServer server = new CmmsServer();
    private String[] urls;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Two URLs are needed so that the failover test has a second server to fall back on.
        urls = server.start(2);
        app = RuntimeEnvironment.getApplication();
        start();
    }

    @After
    public void tearDown() {
        server.stopAll();
    }

    private void start() {
        // Called again inside a test to act as a restart, which lets the signup test check what
        // init reloads.
        CmmsApi.init(app, urls, "client", "en_US", 1, 1, 34, "vendor", "model", "udid", true, "1", true, "dev");
    }

    private CmmsApiSignupResponse signUp(String phone) throws Exception {
        CmmsApi.validateMobileNumber(phone, "a@example.org", "US", "en", false, "Android", "dev", "model", "en");
        return CmmsApi.signup(server.pinFor(phone));
    }

    @Test
    public void startsOnOneServerAndFailsOverToTheNext() throws Exception {
        CmmsApi.validateMobileNumber("+15550001", "a@example.org", "US", "en", false, "Android", "dev", "model", "en");
        // The user agent joins the app version name and the Android release into one string.
        assertEquals("Android-MV-" + DeviceUtils.getVersionName(app) + "-AndroidOS-" + Build.VERSION.RELEASE, server.lastUserAgent);
        assertEquals("POST /1/client/validation", server.requestLines.get(0));
        // Before any signup the client sends Basic credentials made from "-:-".
        assertEquals("Basic " + Base64.getEncoder().encodeToString("-:-".getBytes(StandardCharsets.UTF_8)), server.lastAuthorization);

        // urlPosition is the index of the server in use. Stopping it makes the next request fail
        // with 27, the code ErrorResponse also gives a reply without a JSON body.
        int first = CmmsApi.urlPosition;
        server.stop(first);
        try {
            CmmsApi.validateMobileNumber("+15550001", null, "US", "en", false, "Android", "dev", "model", "en");
            fail("the stopped server answered");
        } catch (JsonManagerException e) {
            assertEquals(27, e.getErrorCode());
        }
        // After the failure the client has moved to the other server, so the retry gets a normal
        // answer.
        assertNotEquals(first, CmmsApi.urlPosition);
        assertEquals("SMS", CmmsApi.validateMobileNumber("+15550001", null, "US", "en", false, "Android", "dev", "model", "en")
                .getAttributes().get("com.ixlator.cmms.application.validation.type"));
    }

    @Test
    public void signupKeepsTheCredentialsForTheNextStart() throws Exception {
        CmmsApiPhoneValidationResponse validation = CmmsApi.validateMobileNumber("+15550001", null, "US", "en", false, "Android", "dev", "model", "en");
        assertFalse(validation.isAlreadyInstalled());
        CmmsApiSignupResponse response = CmmsApi.signup(server.pinFor("+15550001"));
        assertEquals("+15550001", response.getPhoneNumber());

        // After the second init the user name and the password issued by the server must still be
        // present, and the same number now reports as already installed.
        start();
        assertTrue(CmmsApi.isInitialized());
        assertEquals("user1", CmmsApi.getUserName());
        assertEquals(server.users.get("user1").password, CmmsApi.getPassword());
        assertTrue(CmmsApi.validateMobileNumber("+15550001", null, "US", "en", false, "Android", "dev", "model", "en").isAlreadyInstalled());
    }

    /** The domain list fetched between the validation and the PIN leaves the validation's request for the sign-up. */
    @Test
    public void signupAfterTheDomainListStillUsesTheValidationRequest() throws Exception {
        CmmsApi.validateMobileNumber("+15550001", null, "US", "en", false, "Android", "dev", "model", "en");
        // The domain list call comes between validation and PIN. The test expects the sign-up to
        // go through anyway, with the phone number from the validation.
        CmmsApi.getDomainList();
        assertEquals("+15550001", CmmsApi.signup(server.pinFor("+15550001")).getPhoneNumber());
    }

    @Test
    public void loginReturnsTheClientConfiguration() throws Exception {
        signUp("+15550001");
        CmmsApiLoginResponse login = CmmsApi.login();
        assertEquals("127.0.0.1", login.getResources().get(0).getIp());
        assertEquals(server.users.get("user1").password, login.getResources().get(0).getAttributes().get("password"));
        assertEquals("+15550001", login.getAttributes().get("phoneNumber"));
        assertEquals("1", CmmsApi.getClientConfigurationVersion());
        // Parsing the stored login JSON again must give the same resource data, here the port
        // 5060.
        assertEquals(5060, CmmsApi.getLoginResponseByJson(CmmsApi.getLoginJsonObject()).getResources().get(0).getPort());
    }

    @Test
    public void keepAliveTellsOfANewConfiguration() throws Exception {
        signUp("+15550001");
        CmmsApi.login();
        assertFalse(CmmsApi.checkKeepAlive().isVersionUpdateAvailable());
        // Raising the server's configuration version makes the next keep-alive report an update
        // with a non-empty download link.
        server.configurationVersion = 2;
        KeepAliveResponse response = CmmsApi.checkKeepAlive();
        assertTrue(response.isVersionUpdateAvailable());
        assertFalse(response.getDownloadLink().isEmpty());
    }

    @Test
    public void pushTokenStatusCallInfoAndLanguageFile() throws Exception {
        signUp("+15550001");
        CmmsApi.updatePushToken("token-1");
        assertEquals("token-1", server.users.get("user1").pushToken);

        CmmsApi.updateClientStatus("user1", 2);
        assertEquals(2, CmmsApi.getClientStatus("user1"));

        // The missed call is added on the server side; getCallInfo must find it by its callId.
        server.users.get("user1").missedCalls.add(new JSONObject().put("callId", "push-7").put("caller", "+15550002").put("gmtTime", 1000L));
        List<?> calls = CmmsApi.getCallInfo("push-7", "user1").getCallInfo();
        assertEquals("+15550002", ((CallInfoDetails) calls.get(0)).getCaller());

        File file = new File(app.getFilesDir(), "lang.xml");
        ClientLanguageResourceResultWrapper language = CmmsApi.getClientLanguageResource("dom", "en", "Android", "1", file.getPath(), true);
        assertEquals(LanguageResourceFailureReason.NONE, language.getFailureReason());
        assertEquals("en", language.getLanguageCode());
        // The file written on the device must match the server's language file byte for byte.
        assertEquals(server.languageFile, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The same request naming version 3 must report NOT_MODIFIED instead of a new file.
        assertEquals(LanguageResourceFailureReason.NOT_MODIFIED,
                CmmsApi.getClientLanguageResource("dom", "en", "Android", "3", file.getPath(), true).getFailureReason());
    }

    @Test
    public void addressBookBlacklistSmsBalanceAndDeactivation() throws Exception {
        signUp("+15550001");
        signUp("+15550002");
        // Of the entry's two numbers only +15550001 is registered, so the sync must return exactly
        // one user entry, for user1.
        List<CmmsApiRawAddressBookEntry> phones = Collections.singletonList(new CmmsApiRawAddressBookEntry(
                "7", "Al", "Ice", null, null, Arrays.asList("+15550001", "+15559999")));
        CmmsApiAddressBookSyncResponse book = CmmsApi.checkAddressBookRecords(true, phones, null, null);
        assertEquals("user1", book.getApplicationUserEntries().get(0).getUserId());
        assertEquals(1, book.getApplicationUserEntries().size());

        CmmsApi.performBlackListManipulation(Collections.singletonList(new CmmsApiBlackListManipulationInstruction(
                "user1", "+15550001", true, false, "USER", null, null, null)));
        assertEquals("user1", CmmsApi.getBlackListStatus().get(0).getUserId());
        // Once user1 is blacklisted, the next sync marks that entry as call-blocked.
        assertTrue(CmmsApi.checkAddressBookRecords(false, phones, null, null).getApplicationUserEntries().get(0).isBlockCall());

        // The client is now signed in as user2, the last sign-up. The server records each sent SMS
        // under the sender as "recipient:text".
        assertTrue(CmmsApi.sendSms("+15550002", "+15550001", "hi"));
        assertEquals(Arrays.asList("+15550001:hi"), server.users.get("user2").sentSms);
        assertEquals(10.0, CmmsApi.getBalance().getBalance(), 0);

        CmmsApi.deactivateService();
        // Deactivation removes the signed-in user on the server and leaves the client
        // uninitialized.
        assertFalse(server.users.containsKey("user2"));
        assertFalse(CmmsApi.isInitialized());
    }

    @Test
    public void httpErrorsMapToTheClientsErrorCodes() throws Exception {
        CmmsApi.validateMobileNumber("+15550001", null, "US", "en", false, "Android", "dev", "model", "en");
        String pin = server.pinFor("+15550001");
        try {
            // Picks a PIN that differs from the issued one in every case: 1001 if the real PIN is
            // 1000, else 1000.
            CmmsApi.signup(pin.equals("1000") ? "1001" : "1000");
            fail("a wrong PIN signed up");
        } catch (JsonManagerException e) {
            assertEquals(400, e.getHttpCode());
            // HTTP 400 for a wrong PIN maps to error code 6.
            assertEquals(6, e.getErrorCode());
        }
        CmmsApi.signup(pin);

        // Changing the password on the server makes the stored credentials stale, so the
        // keep-alive gets 401.
        server.users.get("user1").password = "changed";
        try {
            CmmsApi.checkKeepAlive();
            fail("an old password was accepted");
        } catch (JsonManagerException e) {
            assertEquals("a bare Basic challenge", 401, e.getHttpCode());
        }

        // With no users left, the login is answered with error code 13.
        server.users.clear();
        try {
            CmmsApi.login();
            fail("an unknown user logged in");
        } catch (JsonManagerException e) {
            assertEquals(13, e.getErrorCode());
        }
    }

    @Test
    public void noServerLeftGivesAConnectionError() throws Exception {
        server.stopAll();
        try {
            CmmsApi.validateMobileNumber("+15550001", null, "US", "en", false, "Android", "dev", "model", "en");
            fail("no server should answer");
        } catch (JsonManagerException e) {
            assertEquals(27, e.getErrorCode());
            // An HTTP code of -1 marks that no HTTP reply came at all, while the error code is
            // still the generic 27.
            assertEquals(-1, e.getHttpCode());
        }
        // The language resource call returns null when no server answers, where the other calls
        // throw.
        assertNull(CmmsApi.getClientLanguageResource("dom", "en", "Android", "1", new File(app.getFilesDir(), "l.xml").getPath(), false));
    }
}
