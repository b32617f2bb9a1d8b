/*
 * Every request runs through the synchronized handle, so the accounts map and the token are
 * changed by one request at a time. route takes the version from the first path segment and the
 * command from the third. It serves token, resources, validate, callinfo and activate-by-phone
 * without a client token and hands the rest to signed. A Reply exception becomes its HTTP status,
 * with errorCode 13 for 404 and 5 otherwise. Any other exception becomes 500 with errorCode 2, and
 * every response asks the client to close the connection. Outside version 5, the expected client
 * token is the HMAC-SHA256 keyed by SHA-256(user + password) over that key followed by
 * SHA-256(token + user), all in Base64. A mismatch replaces the token.
 */
package com.oblezo.ws.standin;

import com.oblezo.ws.manager.DistributionServerUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the CMS REST service, for tests: JSON over HTTP on 127.0.0.1, paths
 * /{version}/client/... It keeps its accounts (user, password, domain, phone, access token, the
 * id given at activation, queued server commands) and the current authorization token. Signed
 * calls must carry the client token of their version: version 5 signs the token with the user's
 * id, versions 6 to 8 with the HMAC of the user's key SHA-256(user + password). A wrong token gets
 * AUTHORIZATION_REQUIRED with a fresh one; an unknown user gets HTTP 404.
 */
public class CmsRestServer {

    /** One user of the service. */
    public static class Account {
        public final String password;
        public final String domain;
        public final String phoneNumber;
        public String accessToken;
        public String uid;
        public int resets;
        public final List<String> pendingMessages = new ArrayList<String>();
        public final Map<String, JSONObject> missedCalls = new HashMap<String, JSONObject>();

        Account(String password, String domain, String phoneNumber) {
            this.password = password;
            this.domain = domain;
            this.phoneNumber = phoneNumber;
        }
    }

    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    public int requests;
    public int keepAliveSeconds = 90;
    /** the registrar port the login result names */
    public int sipPort = 5060;
    public int languageVersion = 2;
    public String languageFile = "<strings><string name=\"ok\">OK</string></strings>";
    private String currentAt = UUID.randomUUID().toString();
    private HttpServer server;

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public Account addUser(String userName, String password, String domain, String phoneNumber) {
        Account account = new Account(password, domain, phoneNumber);
        accounts.put(userName, account);
        return account;
    }

    public void expireToken() {
        currentAt = UUID.randomUUID().toString();
    }

    private static class Reply extends Exception {
        final int status;

        Reply(int status) {
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            body = route(ex);
        } catch (Reply r) {
            status = r.status;
            body = "{\"errorCode\":" + (status == 404 ? 13 : 5) + "}";
        } catch (Exception e) {
            status = 500;
            body = "{\"errorCode\":2}";
        }
        byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Object route(HttpExchange ex) throws Exception {
        requests++;
        String[] seg = ex.getRequestURI().getRawPath().substring(1).split("/");
        String version = seg[0];
        String cmd = seg.length > 2 ? seg[2] : "";
        Map<String, String> query = query(ex.getRequestURI().getQuery());
        String text = read(ex.getRequestBody());
        JSONObject body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        String accessToken = ex.getRequestHeaders().getFirst("accessToken");
        switch (cmd) {
            case "token":
                return new JSONObject().put("at", currentAt).put("af", 0).put("fr", "NONE");
            case "resources":
                boolean language = seg[3].equals("language");
                int asked = Integer.parseInt(query.get("version"));
                ex.getResponseHeaders().set("failureReason", asked < languageVersion ? "NONE" : "NOT_MODIFIED");
                ex.getResponseHeaders().set("languageCode", language ? query.get("lang") : "");
                ex.getResponseHeaders().set("languageVersion", String.valueOf(languageVersion));
                return languageFile;
            case "validate":
                for (Account a : accounts.values()) {
                    if (a.accessToken != null && a.accessToken.equals(accessToken)) {
                        return new JSONObject().put("operationResult", true).put("failureReason", "NONE").put("gec", 0)
                                .put("mobileNumbers", new JSONArray().put(a.phoneNumber));
                    }
                }
                return new JSONObject().put("operationResult", false).put("failureReason", "ACCESS_DENIED").put("gec", 1);
            case "callinfo":
                Account called = accounts.get(body.optString("userName"));
                JSONArray calls = new JSONArray();
                if (called != null && called.missedCalls.containsKey(seg[3])) {
                    calls.put(called.missedCalls.remove(seg[3]));
                }
                return new JSONObject().put("callInfo", calls);
            case "activate":
                if (query.containsKey("phone")) {
                    for (Map.Entry<String, Account> e : accounts.entrySet()) {
                        Account a = e.getValue();
                        if (a.phoneNumber.equals(query.get("phone")) && a.accessToken != null && a.accessToken.equals(accessToken)) {
                            a.uid = "uid-" + e.getKey();
                            return new JSONObject().put("operationResult", true).put("uniqueUserIdentifier", a.uid);
                        }
                    }
                    return new JSONObject().put("operationResult", false).put("failureReason", "ACCESS_DENIED");
                }
                break;
            default:
                break;
        }
        return signed(ex, version, cmd, seg, query, body);
    }

    /** The calls that need the user and a valid client token. */
    private Object signed(HttpExchange ex, String version, String cmd, String[] seg, Map<String, String> query, JSONObject body) throws Exception {
        JSONObject mdrp = body.has("mdrp") ? body.getJSONObject("mdrp") : body;
        String userName = user(ex);
        // a user activated through the portal (no user name) is known by the id activation gave
        for (Map.Entry<String, Account> e : accounts.entrySet()) {
            if (userName == null && e.getValue().uid != null && e.getValue().uid.equals(mdrp.optString("uid"))) {
                userName = e.getKey();
            }
        }
        Account account = accounts.get(userName);
        if (account == null) {
            throw new Reply(404);
        }
        String expected = version.equals("5")
                ? DistributionServerUtils.getAuthValue(currentAt, mdrp.optString("uid"))
                : hmac(key(userName, account.password), key(userName, account.password) + sha(currentAt + userName));
        if (!expected.equals(mdrp.optString("ct"))) {
            currentAt = UUID.randomUUID().toString();
            return new JSONObject().put("fr", "AUTHORIZATION_REQUIRED").put("failureReason", "AUTHORIZATION_REQUIRED").put("at", currentAt);
        }
        switch (cmd) {
            case "authenticate":
                boolean ok = account.domain.equals(query.get("domain"));
                return new JSONObject().put("operationResult", ok).put("failureReason", ok ? "NONE" : "ACCESS_DENIED");
            case "activate":
                account.uid = "uid-" + userName;
                return new JSONObject().put("operationResult", true).put("uniqueUserIdentifier", account.uid);
            case "login":
                JSONObject sc = new JSONObject().put("ssa", "127.0.0.1").put("ssp", sipPort).put("un", account.phoneNumber)
                        .put("an", userName).put("ap", account.password).put("dn", account.domain).put("sst", "UDP");
                return new JSONObject().put("at", currentAt).put("fr", "NONE").put("eka", true).put("kasi", keepAliveSeconds)
                        .put("acc", new JSONObject().put("sc", sc).put("fv", new JSONObject().put("uv", "READ_ONLY")))
                        .put("da", new JSONArray().put(new JSONObject().put("type", "uid").put("value", account.uid)));
            case "keepalive":
                JSONArray msg = new JSONArray();
                for (String type : account.pendingMessages) {
                    msg.put(new JSONObject().put("messageType", type));
                }
                account.pendingMessages.clear();
                return new JSONObject().put("at", currentAt).put("fr", "NONE").put("msg", msg);
            case "reset":
                if (!seg[3].equals(userName + "@" + account.domain)) {
                    return new JSONObject().put("failureReason", "USER_DOES_NOT_EXIST");
                }
                account.resets++;
                account.uid = null;
                account.pendingMessages.clear();
                return new JSONObject().put("failureReason", "NONE");
            case "users":
                JSONArray found = new JSONArray();
                JSONArray entries = body.getJSONArray("entries");
                for (int i = 0; i < entries.length(); i++) {
                    for (Account a : accounts.values()) {
                        if (a.phoneNumber.equals(entries.getJSONObject(i).optString("phoneNumber"))) {
                            found.put(entries.getJSONObject(i).put("hasApp", true));
                        }
                    }
                }
                return new JSONObject().put("failureReason", "NONE").put("authorizationToken", currentAt).put("applicationUsers", found);
            default:
                throw new Reply(404);
        }
    }

    /** The user of a request: the Basic header, or the base64 userName header. */
    private static String user(HttpExchange ex) {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), StandardCharsets.UTF_8);
            return credentials.substring(0, credentials.indexOf(':'));
        }
        String encoded = ex.getRequestHeaders().getFirst("userName");
        return encoded == null ? null : new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }

    private static String key(String userName, String password) throws Exception {
        return sha(userName + password);
    }

    private static String sha(String s) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hmac(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** The query's parameters, percent-decoded as RFC 3986 reads them ('+' stays '+'). */
    private static Map<String, String> query(String decoded) {
        Map<String, String> map = new HashMap<String, String>();
        if (decoded != null) {
            for (String pair : decoded.split("&")) {
                int i = pair.indexOf('=');
                map.put(pair.substring(0, i), pair.substring(i + 1));
            }
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
