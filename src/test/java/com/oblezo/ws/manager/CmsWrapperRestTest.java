/*
 * Runs CmsWrapper over the REST versions (5 JSON and 6 to 8) against an in-process CmsRestServer,
 * started for each test with alice, who has the access token gvt-token, and bob in domain dom. The
 * tests follow onboarding in order: resource download, token, first authentication, activation and
 * combined login. They also cover access-token validation, reset with a second authentication,
 * keep-alive commands, contact queries and missed-call info. Further tests check that each token
 * scheme is signed right at the first try, that a rejected token is retried once, and how errors
 * map to OperationFailureReasons.
 */
package com.oblezo.ws.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientMessage;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoDetails;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.manager.CmsWrapper.CMSVersion;
import com.oblezo.ws.standin.CmsRestServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The CMS over REST (versions 5 JSON, 6 to 8) through CmsWrapper, against the stand-in CMS REST
 * service on 127.0.0.1.
 */
@RunWith(HessianTestRunner.class)
public class CmsWrapperRestTest {

    private final CmsRestServer server = new CmsRestServer();
    private String url;
    private Context context;

    @Before
    public void setUp() throws Exception {
        url = "http://127.0.0.1:" + server.start();
        context = RuntimeEnvironment.getApplication();
        // addUser returns the account, so its access token can be set in the same statement;
        // validateUser later checks against it.
        server.addUser("alice", "secret", "dom", "+15550001").accessToken = "gvt-token";
        server.addUser("bob", "pw", "dom", "+15550002");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start(CMSVersion version) {
        CmsWrapper.setCMSVersion(version);
        CmsWrapper.init(url, url, context, "1", new ArrayList<String>(), false);
        // Every test uses plain headers, not Base64 ones.
        CmsWrapper.setUseBase64Headers(false);
    }

    @Test
    public void onboardingActivatesAndLogsIn() throws Exception {
        start(CMSVersion.version8);
        File strings = new File(context.getFilesDir(), "strings.xml");
        assertEquals(LanguageResourceFailureReason.NONE,
                CmsWrapper.getClientLanguageResource("dom", "en", "Android", "1", strings.getPath()).getFailureReason());
        assertEquals(server.languageFile, new String(Files.readAllBytes(strings.toPath()), StandardCharsets.UTF_8));

        assertNotNull(CmsWrapper.getToken());
        assertTrue(CmsWrapper.firstAuthenticate("alice", "secret", "dom").isOperationResult());
        // The uid returned by activation is the one the combined login then reports as the "uid"
        // attribute.
        assertEquals("uid-alice", CmsWrapper.activateV2("alice", "secret", "dom", "-1").getUniqueUserIdentifier());
        BCombinedLoginResultWrapper clrw = CmsWrapper.combinedLogin();
        assertEquals("uid-alice", clrw.getAttribute("uid"));
        // The password given when authenticating and activating comes back in the account's getAp.
        assertEquals("secret", clrw.getAcc().getSc().getAp());
        assertEquals(server.keepAliveSeconds, clrw.getKasi());
    }

    @Test
    public void gvtOnboardingValidatesTheAccessToken() {
        start(CMSVersion.version7);
        // The access token set in setUp finds alice's number, and activating by that number gives
        // her uid.
        assertEquals(Collections.singletonList("+15550001"), CmsWrapper.validateUser("gvt-token").getMobileNumbers());
        assertEquals("uid-alice", CmsWrapper.activate("+15550001").getUniqueUserIdentifier());
        // getLanguageVerion is the getter's name as it stands.
        assertEquals("2", CmsWrapper.getNumberManipulationResource("dom", "1",
                new File(context.getFilesDir(), "nm.xml").getPath()).getLanguageVerion());
    }

    @Test
    public void resetAndLoginAgainWithTheStoredKey() {
        start(CMSVersion.version7);
        CmsWrapper.getToken();
        CmsWrapper.firstAuthenticate("alice", "secret", "dom");
        CmsWrapper.activateV2("alice", "secret", "dom", "-1");

        // start re-initializes the wrapper. secondAuthenticate then works without a password,
        // because of what the earlier activation stored, as errorsMapToFailureReasons shows from
        // the failing side.
        start(CMSVersion.version7);
        CmsWrapper.getToken();
        assertTrue(CmsWrapper.secondAuthenticate("alice", "dom").isOperationResult());
        assertEquals(OperationFailureReasons.NONE, CmsWrapper.resetService("alice@dom").getFailureReason());
        assertEquals(1, server.accounts.get("alice").resets);
        assertNotNull(CmsWrapper.combinedLogin());
    }

    @Test
    public void keepAliveAndContactQuery() {
        start(CMSVersion.version6);
        CmsWrapper.getToken();
        CmsWrapper.firstAuthenticate("alice", "secret", "dom");
        server.accounts.get("alice").pendingMessages.add("SIGN_OFF");
        assertEquals(BClientMessage.ClientMessageTypes.SIGN_OFF, CmsWrapper.keepAlive().getMsg().get(0).getMessageType());

        BNativeAddressBookEntry bob = new BNativeAddressBookEntry();
        bob.setPhoneNumber("+15550002");
        BNativeAddressBookEntry stranger = new BNativeAddressBookEntry();
        stranger.setPhoneNumber("+15559999");
        // Only bob's number belongs to a user, so one match comes back.
        assertEquals(1, CmsWrapper.queryApplicationUsers("IL", Arrays.asList(bob, stranger), false).getApplicationUsers().size());
    }

    @Test
    public void missedCallInfoWithoutALogin() throws Exception {
        start(CMSVersion.version7);
        CmsWrapper.getToken();
        CmsWrapper.firstAuthenticate("alice", "secret", "dom");
        // The missed call is stored under the push id "push-1" with gmtTime 5.
        server.accounts.get("alice").missedCalls.put("push-1", new JSONObject().put("caller", "+15550002").put("callId", "c1").put("gmtTime", 5L));

        // The wrapper is initialized again and getCallInfo is called without a token or
        // authentication.
        start(CMSVersion.version7);
        CallInfoResultWrapper info = CmsWrapper.getCallInfo(context, "push-1", "alice");
        CallInfoDetails call = info.getCallInfo().get(0);
        assertEquals("+15550002", call.getCaller());
        assertEquals(5L, call.getGmtTime());
    }

    @Test
    public void clientTokensOfEachSchemeAreAccepted() {
        // Each version starts with uid-bob and a new token. The request count rises by exactly one
        // per firstAuthenticate, so the signature was accepted without a retry.
        for (CMSVersion version : new CMSVersion[]{CMSVersion.version5JSON, CMSVersion.version7}) {
            start(version);
            CmsWrapper.setUniqueUserIdentifier("uid-bob");
            CmsWrapper.getToken();
            int before = server.requests;
            assertTrue(version + "", CmsWrapper.firstAuthenticate("bob", "pw", "dom").isOperationResult());
            assertEquals(version + " signed right at the first try", before + 1, server.requests);
        }
    }

    @Test
    public void wrongTokenIsRetriedOnce() {
        start(CMSVersion.version7);
        CmsWrapper.getToken();
        CmsWrapper.firstAuthenticate("alice", "secret", "dom");
        server.expireToken();
        int before = server.requests;
        assertNotNull(CmsWrapper.combinedLogin());
        // Two requests are counted: the rejected one and its retry with a new token.
        assertEquals(before + 2, server.requests);
    }

    @Test
    public void errorsMapToFailureReasons() throws Exception {
        start(CMSVersion.version7);
        CmsWrapper.getToken();
        // no password and no key stored yet: the request goes out unsigned
        assertNull(CmsWrapper.secondAuthenticate("alice", "dom"));
        // The unsigned request is refused with AUTHORIZATION_REQUIRED.
        assertEquals(OperationFailureReasons.AUTHORIZATION_REQUIRED, CmsWrapper.getLastErrorFromCMS().getFailureReason());
        assertNull(CmsWrapper.firstAuthenticate("mallory", "x", "dom"));
        assertEquals(OperationFailureReasons.USER_DOES_NOT_EXIST, CmsWrapper.getLastErrorFromCMS().getFailureReason());

        // The right credentials in a wrong domain give ACCESS_DENIED, not USER_DOES_NOT_EXIST.
        assertNull(CmsWrapper.firstAuthenticate("alice", "secret", "elsewhere"));
        assertEquals(OperationFailureReasons.ACCESS_DENIED, CmsWrapper.getLastErrorFromCMS().getFailureReason());

        // An access token that no account has is refused with ACCESS_DENIED.
        assertNull(CmsWrapper.validateUser("forged"));
        assertEquals(OperationFailureReasons.ACCESS_DENIED, CmsWrapper.getLastErrorFromCMS().getFailureReason());

        server.stop();
        assertNull(CmsWrapper.getToken());
        // A server that is unreachable maps to TEMPORARILY_NOT_AVAILABLE.
        assertEquals(OperationFailureReasons.TEMPORARILY_NOT_AVAILABLE, CmsWrapper.getLastErrorFromCMS().getFailureReason());
        // The server is started again before tearDown stops it; the port it returns is not used.
        server.start();
    }
}
