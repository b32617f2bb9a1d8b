/*
 * start() puts four HessianSkeletons, all backed by this one object, behind a single HTTP handler
 * that picks the skeleton by the last segment of the request path and answers 404 when none
 * matches. getToken hands out currentAt. signup compares the client's raw token with it, while
 * every other service call goes through check(), which wants that token signed with the user's id.
 * A failed check replaces currentAt, and since each reply reads currentAt after the check, the
 * reply carries the new token the client must use. expireToken gives the same effect without a
 * request. requests counts checked calls and signups but not getToken. accounts is filled by
 * addUser and by signup, and the service calls read the per-account lists and fill them.
 */
package com.oblezo.ws.standin;

import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.AutoStartupMode;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAccountConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientMessage;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ClientInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.DistributionHessianClientTokenService;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SignupResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.TriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;
import com.oblezo.ws.manager.DistributionServerUtils;
import com.oblezo.ws.manager.v5.SRW;
import com.oblezo.sip.peer.StreamPeer;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the CMS distribution and token services (Hessian, versions 4 and 5), for tests:
 * HessianSkeleton on the JDK's HTTP (or HTTPS) server at 127.0.0.1. It keeps its accounts and the current
 * authorization token; a request is served when its client token is the one the token signs with
 * the user's id (af 0), else it answers AUTHORIZATION_REQUIRED with a fresh token. Unknown users
 * are refused.
 */
public class CmsHessianServer implements com.oblezo.ws.hostlynx.services.distribution.client.v5.DistributionHessianClientService,
        com.oblezo.ws.hostlynx.services.distribution.client.v4.DistributionHessianClientService, DistributionHessianClientTokenService {

    /** One user: phone number, SIP password, language asked at the last login, what it sent. */
    public static class Account {
        public final String phoneNumber;
        public final String sipPassword = UUID.randomUUID().toString();
        public String language;
        public final List<BClientMessage> pendingMessages = new ArrayList<BClientMessage>();
        public final List<String> sentSms = new ArrayList<String>();
        public final List<String> callbacks = new ArrayList<String>();

        Account(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
    }

    public final Map<String, Account> accounts = Collections.synchronizedMap(new HashMap<String, Account>());
    public int keepAliveSeconds = 120;
    public int requests;
    private String currentAt = newToken();
    private HttpServer server;

    /**
     * Serves the four services on a free port; a base URL with a path in front of the service
     * names works too.
     */
    public int start() throws IOException {
        return start(0);
    }

    /** The same on the given port of 127.0.0.1 (0: a free one), where the app's own settings point. */
    public int start(int port) throws IOException {
        return start(port, null);
    }

    /**
     * The same over HTTPS, with the self-signed certificate for 127.0.0.1 that keytool makes at
     * the test's start (StreamPeer.keyStore, issuer CN=127.0.0.1).
     */
    public int startTls() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(StreamPeer.keyStore())) {
            ks.load(in, StreamPeer.STORE_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, StreamPeer.STORE_PASS.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return start(0, tls);
    }

    private int start(int port, SSLContext tls) throws IOException {
        final Map<String, HessianSkeleton> services = new HashMap<String, HessianSkeleton>();
        services.put("DistributionHessianClientServiceV5", new HessianSkeleton(this, com.oblezo.ws.hostlynx.services.distribution.client.v5.DistributionHessianClientService.class));
        services.put("DistributionHessianClientServiceV4", new HessianSkeleton(this, com.oblezo.ws.hostlynx.services.distribution.client.v4.DistributionHessianClientService.class));
        services.put("DistributionHessianClientTokenServiceV5", new HessianSkeleton(this, DistributionHessianClientTokenService.class));
        services.put("DistributionHessianClientTokenServiceV4", new HessianSkeleton(this, DistributionHessianClientTokenService.class));
        final SerializerFactory factory = new SerializerFactory(getClass().getClassLoader());
        if (tls == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } else {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            HessianSkeleton skeleton = services.get(path.substring(path.lastIndexOf('/') + 1));
            try {
                if (skeleton == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "x-application/hessian");
                exchange.sendResponseHeaders(200, 0);
                skeleton.invoke(exchange.getRequestBody(), exchange.getResponseBody(), factory);
            } catch (Exception e) {
                throw new IOException(e);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public Account addUser(String uid, String phoneNumber) {
        Account account = new Account(phoneNumber);
        accounts.put(uid, account);
        return account;
    }

    /** Ends the current token, as when it expires on the server. */
    public void expireToken() {
        currentAt = newToken();
    }

    private static String newToken() {
        return UUID.randomUUID().toString();
    }

    /** NONE when the request is signed with the current token and comes from a known user. */
    private synchronized OperationFailureReasons check(MobileDeviceRequestParams p) {
        requests++;
        if (!Objects.equals(p.getCt(), DistributionServerUtils.getAuthValue(currentAt, p.getUid())) || p.getCt() == null) {
            currentAt = newToken();
            return OperationFailureReasons.AUTHORIZATION_REQUIRED;
        }
        return accounts.containsKey(p.getUid()) ? OperationFailureReasons.NONE : OperationFailureReasons.USER_DOES_NOT_EXIST;
    }

    @Override
    public synchronized BTokenResultWrapper getToken() {
        BTokenResultWrapper r = new BTokenResultWrapper();
        r.setAt(currentAt);
        r.setAf(0);
        r.setFr(OperationFailureReasons.NONE);
        return r;
    }

    @Override
    public synchronized SignupResultWrapper signup(String uniqueIdentifier, MobileDeviceRequestParams p) {
        requests++;
        SignupResultWrapper r = new SignupResultWrapper();
        r.setAt(currentAt);
        if (!currentAt.equals(p.getAt())) {
            r.setFr(OperationFailureReasons.AUTHORIZATION_REQUIRED);
            return r;
        }
        String uid = uniqueIdentifier == null || uniqueIdentifier.isEmpty() ? "u" + (accounts.size() + 1) : uniqueIdentifier;
        if (!accounts.containsKey(uid)) {
            addUser(uid, p.getMdi().getMsisdn());
        }
        r.setFr(OperationFailureReasons.NONE);
        r.setAttribute(SRW.CMS_UNIQUE_ID, uid);
        return r;
    }

    @Override
    public CombinedLoginResultWrapper combinedLogin(MobileDeviceRequestParams p) {
        return login(p, null);
    }

    @Override
    public CombinedLoginResultWrapper combinedLoginWithUiInfo(MobileDeviceRequestParamsWithUiInfo p) {
        return login(p.getMdrp(), p.getUi().getL());
    }

    private CombinedLoginResultWrapper login(MobileDeviceRequestParams p, String language) {
        CombinedLoginResultWrapper r = new CombinedLoginResultWrapper();
        r.setFr(check(p));
        r.setAt(currentAt);
        if (r.getFr() != OperationFailureReasons.NONE) {
            return r;
        }
        Account account = accounts.get(p.getUid());
        account.language = language;
        r.setEka(true);
        r.setKasi(keepAliveSeconds);
        BCodec codec = new BCodec();
        codec.setCdc("PCMA/8000");
        codec.setPt(8);
        codec.setPtm(20);
        BSimplifiedBasicClientConfiguration cc = new BSimplifiedBasicClientConfiguration();
        cc.setAsm(AutoStartupMode.ENABLED);
        cc.setCp(new ArrayList<BCodec>(Collections.singletonList(codec)));
        r.setCc(cc);
        BSipConfiguration sc = new BSipConfiguration();
        sc.setSsa("127.0.0.1");
        sc.setSsp(5060);
        sc.setUn(account.phoneNumber);
        sc.setAn(p.getUid());
        sc.setAp(account.sipPassword);
        sc.setDn("127.0.0.1");
        sc.setSst(TransportType.UDP);
        BConfigurationVisibility fv = new BConfigurationVisibility();
        fv.setUv(FieldVisibilityStatus.READ_ONLY);
        BAccountConfiguration acc = new BAccountConfiguration();
        acc.setSc(sc);
        acc.setFv(fv);
        r.setAcc(acc);
        Set<BClientAttribute> da = new HashSet<BClientAttribute>();
        da.add(new BClientAttribute("language", language));
        r.setDa(da);
        return r;
    }

    @Override
    public KeepAliveResultWrapper keepAlive(MobileDeviceRequestParams p) {
        KeepAliveResultWrapper r = new KeepAliveResultWrapper();
        r.setFr(check(p));
        r.setAt(currentAt);
        if (r.getFr() == OperationFailureReasons.NONE) {
            Account account = accounts.get(p.getUid());
            if (!account.pendingMessages.isEmpty()) {
                r.setMsg(new ArrayList<BClientMessage>(account.pendingMessages));
                account.pendingMessages.clear();
            }
        }
        return r;
    }

    @Override
    public SmsResultWrapper sendSms(MobileDeviceRequestParams p, String target, String msg) {
        SmsResultWrapper r = new SmsResultWrapper();
        r.setFr(check(p));
        r.setAt(currentAt);
        if (r.getFr() == OperationFailureReasons.NONE) {
            accounts.get(p.getUid()).sentSms.add(target + ":" + msg);
        }
        return r;
    }

    @Override
    public TriggerCallbackResultWrapper triggerCallback(MobileDeviceRequestParams p, String target) {
        TriggerCallbackResultWrapper r = new TriggerCallbackResultWrapper();
        r.setFr(check(p));
        r.setAt(currentAt);
        if (r.getFr() == OperationFailureReasons.NONE) {
            accounts.get(p.getUid()).callbacks.add(target);
        }
        return r;
    }

    @Override
    public ApplicationUsersQueryResultWrapper queryApplicationUsers(MobileDeviceRequestParams p, ApplicationUsersQueryRequest request, boolean emailCodeSending) {
        ApplicationUsersQueryResultWrapper r = new ApplicationUsersQueryResultWrapper();
        r.setFailureReason(check(p));
        r.setAuthorizationToken(currentAt);
        if (r.getFailureReason() == OperationFailureReasons.NONE) {
            Set<String> phones = new HashSet<String>();
            synchronized (accounts) {
                for (Account a : accounts.values()) {
                    phones.add(a.phoneNumber);
                }
            }
            List<BNativeAddressBookEntry> users = new ArrayList<BNativeAddressBookEntry>();
            for (BNativeAddressBookEntry e : request.getEntries()) {
                if (phones.contains(e.getPhoneNumber())) {
                    e.setHasApp(true);
                    users.add(e);
                }
            }
            r.setApplicationUsers(users);
        }
        return r;
    }

    @Override
    public ClientInfoResultWrapper getInfo(MobileDeviceRequestParams p) {
        ClientInfoResultWrapper r = new ClientInfoResultWrapper();
        r.setFr(check(p));
        r.setAt(currentAt);
        return r;
    }
}
