/*
 * Drives CmsWrapper and the version 4 and 5 managers end to end against an in-process
 * CmsHessianServer. The server is started on a new port before every test with users alice and
 * bob, and stopped afterwards. Most tests pick a version and user through start, fetch a token,
 * and then make the call under test. They check its result, the server's request count and account
 * state, and CmsWrapper.getLastErrorFromCMS. Other tests build managers directly to cover signup
 * and forced HTTPS, or switch the server to TLS to test issuer filtering.
 */
package com.oblezo.ws.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.ShadowSettingsResources;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.sip.peer.StreamPeer;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientMessage;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.manager.CmsWrapper.CMSVersion;
import com.oblezo.ws.manager.v4.WsManager;
import com.oblezo.ws.standin.CmsHessianServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The CMS over Hessian (versions 5 and 4) through CmsWrapper and the managers, against the
 * stand-in distribution and token services on 127.0.0.1.
 */
@RunWith(HessianTestRunner.class)
public class CmsWrapperHessianTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server and accounts.
     */
    private final CmsHessianServer server = new CmsHessianServer();
    private String url;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The port that start returns makes the base URL for both the CMS and the token service.
        url = "http://127.0.0.1:" + server.start();
        context = RuntimeEnvironment.getApplication();
        server.addUser("alice", "+15550001");
        server.addUser("bob", "+15550002");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * CmsWrapper is used through static calls, so each test sets version, URLs and user again. The
     * version is set before init and the user after it.
     */
    private void start(CMSVersion version, String uid) {
        CmsWrapper.setCMSVersion(version);
        CmsWrapper.init(url, url, context, "1", new ArrayList<String>(), false);
        CmsWrapper.setUniqueUserIdentifier(uid);
    }

    @Test
    public void startsTheClientOfTheConfiguredVersion() {
        // Both versions run in one test, and start re-initializes the wrapper between them.
        for (CMSVersion version : new CMSVersion[]{CMSVersion.version4, CMSVersion.version5}) {
            start(version, "alice");
            assertTrue(CmsWrapper.isInitialized());
            assertNotNull(version + " reaches its token service", CmsWrapper.getToken());
        }
    }

    @Test
    public void tokenSignsTheNextRequest() {
        start(CMSVersion.version5, "alice");
        BTokenResultWrapper token = CmsWrapper.getToken();
        assertEquals(0, token.getAf());
        assertNotNull(CmsWrapper.combinedLogin());
        // Only one request is counted after the token and the combined login, so a rejected token
        // would have made it 2, as in wrongTokenIsRetriedOnce.
        assertEquals("accepted at the first try", 1, server.requests);
    }

    @Test
    public void combinedLoginReturnsTheClientConfiguration() {
        start(CMSVersion.version5, "alice");
        CmsWrapper.getToken();
        BCombinedLoginResultWrapper clrw = CmsWrapper.combinedLogin();
        assertEquals(server.keepAliveSeconds, clrw.getKasi());
        assertEquals("+15550001", clrw.getAcc().getSc().getUn());
        assertEquals(server.accounts.get("alice").sipPassword, clrw.getAcc().getSc().getAp());
        assertEquals("PCMA/8000", clrw.getCc().getCp().get(0).getCdc());
        assertEquals("en", clrw.getAttribute("language"));
        // A call that succeeds leaves no error behind.
        assertNull(CmsWrapper.getLastErrorFromCMS());
    }

    @Test
    public void keepAliveHandsOverServerCommands() {
        start(CMSVersion.version4, "alice");
        CmsWrapper.getToken();
        // With nothing queued, getMsg is null; the message queued next arrives on the following
        // keep-alive.
        assertNull(CmsWrapper.keepAlive().getMsg());
        server.accounts.get("alice").pendingMessages.add(new BClientMessage(BClientMessage.ClientMessageTypes.RELOAD_CONFIGURATION));
        BKeepAliveResultWrapper result = CmsWrapper.keepAlive();
        assertEquals(BClientMessage.ClientMessageTypes.RELOAD_CONFIGURATION, result.getMsg().get(0).getMessageType());
    }

    @Test
    public void queryApplicationUsersMarksContactsWithTheApp() {
        start(CMSVersion.version5, "alice");
        CmsWrapper.getToken();
        // +15559999 belongs to no user, so only bob's number should come back.
        List<BNativeAddressBookEntry> book = Arrays.asList(entry("+15550002"), entry("+15559999"));
        BApplicationUsersQueryResultWrapper result = CmsWrapper.queryApplicationUsers("IL", book, false);
        assertEquals(200, result.getFailureReason().getCode());
        assertEquals(1, result.getApplicationUsers().size());
        assertEquals("+15550002", result.getApplicationUsers().get(0).getPhoneNumber());
        assertTrue(result.getApplicationUsers().get(0).isHasApp());
    }

    private static BNativeAddressBookEntry entry(String phone) {
        BNativeAddressBookEntry e = new BNativeAddressBookEntry();
        e.setUid(phone);
        e.setPhoneNumber(phone);
        return e;
    }

    @Test
    public void smsCallbackSignupAndClientInfo() {
        // An empty anonymous subclass of CmsManagerBase serves as the version 5 manager here, used
        // without CmsWrapper.
        ManagerInterface v5 = new CmsManagerBase() {
        };
        v5.init(url, url, context, "1");
        v5.getToken();
        assertNotNull(v5.signup(null));
        // signup(null) creates a third account. The server names it u3, and the later lists read
        // under "u3" show the manager switched to that uid.
        assertEquals("the server's uid is adopted", 3, server.accounts.size());
        assertNotNull(v5.getToken());
        assertNotNull(v5.sendSms("+15550002", "hi"));
        assertNotNull(v5.triggerCallback("+15550002"));
        assertEquals(Arrays.asList("+15550002:hi"), server.accounts.get("u3").sentSms);
        assertEquals(Arrays.asList("+15550002"), server.accounts.get("u3").callbacks);

        // The version 4 manager is a singleton; its user is set before getToken.
        WsManager v4 = (WsManager) WsManager.getInstance();
        v4.init(url, url, context, "1");
        v4.setUniqueUserIdentifier("bob");
        v4.getToken();
        assertNotNull(v4.getInfo());
    }

    /**
     * The login over HTTPS, the stand-in's certificate (made by keytool now) among the device's
     * trusted ones: the token comes only from a server whose issuer ssl_certificate_issuer_filter_list names.
     */
    @Test
    @Config(shadows = ShadowSettingsResources.class)
    public void theLoginChecksTheIssuerOverHttps() throws Exception {
        // The plain HTTP server is stopped, and startTls gives the port for the HTTPS URL.
        server.stop();
        String https = "https://127.0.0.1:" + server.startTls();
        // These are JVM-wide system properties, so they stay set for any test that runs later in
        // the same JVM.
        System.setProperty("javax.net.ssl.trustStore", StreamPeer.keyStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", StreamPeer.STORE_PASS);
        ShadowSettingsResources.set(R.string.cmms_enable, "0");
        ShadowSettingsResources.set(R.string.cms, https);
        ShadowSettingsResources.set(R.string.token_service, https);
        ShadowSettingsResources.set(R.array.ssl_certificate_issuer_filter_list, new String[]{"127.0.0.1"});
        assertTrue(LoginManager.performGetToken());
        ShadowSettingsResources.set(R.array.ssl_certificate_issuer_filter_list, new String[]{"Other CA"});
        assertFalse(LoginManager.performGetToken());
    }

    @Test
    public void forcedHttpsRefusesAnHttpServer() {
        ManagerInterface v5 = new CmsManagerBase() {
        };
        // With the last argument true, the http URL is refused and no token is returned; init
        // again with false, and the same URL works.
        v5.init(url, url, context, "1", null, true);
        assertNull(v5.getToken());
        v5.init(url, url, context, "1", null, false);
        assertNotNull(v5.getToken());
    }

    @Test
    public void wrongTokenIsRetriedOnce() {
        start(CMSVersion.version5, "alice");
        CmsWrapper.getToken();
        // After the stored token expires, combinedLogin is rejected once and succeeds on one
        // retry, so two requests are counted.
        server.expireToken();
        assertNotNull(CmsWrapper.combinedLogin());
        assertEquals(2, server.requests);
    }

    @Test
    public void failureReasonsReachTheCaller() {
        // mallory is not among the users added in setUp.
        start(CMSVersion.version5, "mallory");
        CmsWrapper.getToken();
        assertNull(CmsWrapper.combinedLogin());
        assertEquals(OperationFailureReasons.USER_DOES_NOT_EXIST, CmsWrapper.getLastErrorFromCMS().getFailureReason());
        assertEquals("ws.login.failure.userDoesNotExist", CmsWrapper.getLastErrorFromCMS().getMessage());

        assertNull(CmsWrapper.resetService("mallory"));
        assertEquals(OperationFailureReasons.NOT_IMPLEMENTED, CmsWrapper.getLastErrorFromCMS().getFailureReason());
    }

    @Test
    public void serverDownGivesNullAndAnError() {
        start(CMSVersion.version5, "alice");
        CmsWrapper.getToken();
        // Once the server is down, calls return null and the last error still carries a message.
        server.stop();
        assertNull(CmsWrapper.getToken());
        assertNull(CmsWrapper.keepAlive());
        assertNotNull(CmsWrapper.getLastErrorFromCMS().getMessage());
    }
}
