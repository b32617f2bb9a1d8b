package com.ixlator.android.cmmsclient.standin;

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the CMMS servers, for tests: JSON over HTTP on 127.0.0.1, on as many ports as
 * asked, all sharing one state. It validates phone numbers with a PIN (readable through pinFor,
 * as the SMS would carry it), signs users up, and keeps each user's password, devices, push token,
 * status, preferences, blacklist, balance, SMS and locations; it tells a number's social contacts.
 * Calls under /{version}/{clientId}/{user}/{device}/ need the user's Basic credentials. Errors come as
 * {"errorCode": n} with an HTTP status (404/13 unknown user, 400/6 wrong PIN, 400/7 unknown
 * validation); bad credentials get a bare 401 Basic challenge.
 */
public class CmmsServer {

    /** A signed-up user. */
    public static class User {
        public final String phoneNumber;
        public String password = UUID.randomUUID().toString();
        public String pushToken;
        public final List<String> devices = new ArrayList<String>();
        public final Map<String, String> stored = new HashMap<String, String>();
        public final Map<String, JSONObject> blacklist = new LinkedHashMap<String, JSONObject>();
        public final List<String> sentSms = new ArrayList<String>();
        public final List<JSONObject> missedCalls = new ArrayList<JSONObject>();
        public double balance = 10.0;
        /** The IMEI of the phone the operator gave the user, which finds the user's credentials. */
        public String imei;
        /** Settings the operator pushes to the client in the login answer's attributes. */
        public final Map<String, String> attributes = new HashMap<String, String>();

        User(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<String, User>();
    public final Map<String, Integer> clientStatus = new HashMap<String, Integer>();
    /** The social networks' contacts of a phone number (known to the network before its user signs up). */
    public final Map<String, JSONArray> socialContacts = new HashMap<String, JSONArray>();
    public final List<String> requestLines = new ArrayList<String>();
    public String lastUserAgent;
    public String lastAuthorization;
    public int configurationVersion = 1;
    /** the registrar port the login result names */
    public int sipPort = 5060;
    public int languageVersion = 3;
    public String languageFile = "<strings><string name=\"hello\">Hello</string></strings>";
    /** The domain's languages, code to the name shown */
    public final Map<String, String> domainLanguages = new LinkedHashMap<String, String>();
    private final Map<String, String[]> validations = new HashMap<String, String[]>();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final Random random = new Random();

    /** Listens on n ports of 127.0.0.1 and returns their base URLs. */
    public String[] start(int n) throws IOException {
        String[] urls = new String[n];
        for (int i = 0; i < n; i++) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this::handle);
            server.start();
            servers.add(server);
            urls[i] = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return urls;
    }

    /** Listens on the given port of 127.0.0.1 too (where the app's own settings point), returns its base URL. */
    public String listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + port;
    }

    public void stop(int i) {
        servers.get(i).stop(0);
    }

    public void stopAll() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    public synchronized String pinFor(String mobileNumber) {
        for (String[] v : validations.values()) {
            if (v[0].equals(mobileNumber)) {
                return v[1];
            }
        }
        return null;
    }

    /** A user the operator set up with the phone of the given IMEI, as without a signup. */
    public synchronized User addUser(String phoneNumber, String imei) {
        User user = new User(phoneNumber);
        user.imei = imei;
        users.put("user" + (users.size() + 1), user);
        return user;
    }

    public synchronized User userByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phoneNumber.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    private static class Reply extends Exception {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Reply error(int status, int errorCode) throws JSONException {
        return new Reply(status, new JSONObject().put("errorCode", errorCode));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            body = route(ex);
        } catch (Reply r) {
            status = r.status;
            body = r.body;
        } catch (Exception e) {
            status = 500;
            body = "{\"errorCode\":2}";
        }
        // No kept-alive connections, so a stopped port refuses the next request at once.
        ex.getResponseHeaders().set("Connection", "close");
        if (status == 401) {
            // A Basic challenge without a body.
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cmms\"");
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        byte[] bytes = String.valueOf(body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Object route(HttpExchange ex) throws Exception {
        lastUserAgent = ex.getRequestHeaders().getFirst("User-Agent");
        lastAuthorization = ex.getRequestHeaders().getFirst("Authorization");
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        requestLines.add(method + " " + path);
        Map<String, String> query = query(ex.getRequestURI().getQuery());
        String text = read(ex.getRequestBody());
        JSONObject json = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        String[] seg = path.substring(1).split("/");
        // seg[0] version, seg[1] client id
        String cmd = seg.length > 2 ? seg[2] : "";
        switch (cmd) {
            case "validation":
                return validate(ex, json);
            case "signup":
                return signup(ex, query, json);
            case "status":
                if (method.equals("PUT")) {
                    clientStatus.put(seg[3], json.getInt("status"));
                    return null;
                }
                Integer s = clientStatus.get(seg[3]);
                return new JSONObject().put("status", s == null ? -1 : s);
            case "credentials":
                return credentials(method, seg, query, json);
            case "resources":
                int asked = Integer.parseInt(query.get("version"));
                ex.getResponseHeaders().set("failureReason", asked < languageVersion ? "NONE" : "NOT_MODIFIED");
                ex.getResponseHeaders().set("languageCode", query.get("lang"));
                ex.getResponseHeaders().set("languageVersion", String.valueOf(languageVersion));
                return languageFile;
            case "domains":
                JSONArray codes = new JSONArray();
                JSONArray entities = new JSONArray();
                for (Map.Entry<String, String> language : domainLanguages.entrySet()) {
                    codes.put(language.getKey());
                    entities.put(new JSONObject().put("languageCode", language.getKey()).put("languageDisplayName", language.getValue()));
                }
                return new JSONObject().put("domainLanguages", codes).put("domainLanguageEntities", entities);
            default:
                return userCall(ex, method, seg, query, json, text);
        }
    }

    private Object validate(HttpExchange ex, JSONObject json) throws Exception {
        String requestId = UUID.randomUUID().toString();
        String pin = String.valueOf(1000 + random.nextInt(9000));
        String mobileNumber = json.getString("mobileNumber");
        validations.put(requestId, new String[]{mobileNumber, pin});
        ex.getResponseHeaders().set("validationRequest", "vr=" + requestId);
        JSONObject attributes = new JSONObject()
                .put("com.ixlator.cmms.application.validation.type", "SMS")
                .put("com.ixlator.cmms.application.already.installed", String.valueOf(userByPhone(mobileNumber) != null));
        return new JSONObject().put("requestId", requestId).put("attributes", attributes);
    }

    private Object signup(HttpExchange ex, Map<String, String> query, JSONObject mdp) throws Exception {
        String requestId = query.get("requestId");
        String[] validation = validations.get(requestId);
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (validation == null || cookie == null || !cookie.contains("vr=" + requestId)) {
            throw error(400, 7);
        }
        if (!validation[1].equals(query.get("code"))) {
            throw error(400, 6);
        }
        validations.remove(requestId);
        String userName = "user" + (users.size() + 1);
        User user = new User(validation[0]);
        user.devices.add(mdp.optString("deviceId"));
        users.put(userName, user);
        return new JSONObject().put("username", userName).put("password", user.password)
                .put("phoneNumber", user.phoneNumber).put("signupLoginNotification", "Welcome")
                .put("attributes", new JSONObject())
                .put("knownAdditionalIdentities", new JSONArray()).put("knownSocialIdentities", new JSONArray())
                .put("loginResponse", loginResponse(userName, user));
    }

    /** The credentials of the user whose IMEI is the code (GET), or whose phone number and password are given. */
    private Object credentials(String method, String[] seg, Map<String, String> query, JSONObject json) throws Exception {
        for (Map.Entry<String, User> u : users.entrySet()) {
            User user = u.getValue();
            boolean match = method.equals("GET") ? query.get("code").equals(user.imei)
                    : user.phoneNumber.equals(json.optString("email")) && user.password.equals(json.optString("password"));
            if (match) {
                return new JSONObject().put("username", u.getKey()).put("password", user.password).put("domain", "127.0.0.1");
            }
        }
        throw error(404, 13);
    }

    private JSONObject loginResponse(String userName, User user) throws JSONException {
        JSONObject sip = new JSONObject().put("resourceType", "SIP").put("ip", "127.0.0.1").put("port", sipPort)
                .put("allocationExpiration", 3600).put("protocol", "UDP")
                .put("attributes", new JSONObject().put("username", userName).put("password", user.password));
        return new JSONObject().put("resources", new JSONArray().put(sip)).put("services", new JSONArray())
                .put("nmr", "").put("attributes", new JSONObject(user.attributes).put("phoneNumber", user.phoneNumber))
                .put("clientConfigurationVersion", String.valueOf(configurationVersion));
    }

    private Object userCall(HttpExchange ex, String method, String[] seg, Map<String, String> query, JSONObject json, String text) throws Exception {
        if (seg.length < 4) {
            throw error(404, 27);
        }
        String userName = seg[2].contains("@") ? seg[2].substring(0, seg[2].indexOf('@')) : seg[2];
        User user = users.get(userName);
        if (user == null) {
            throw error(404, 13);
        }
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        String credentials = authorization == null ? ""
                : new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), StandardCharsets.UTF_8);
        String name = credentials.contains(":") ? credentials.substring(0, credentials.indexOf(':')).split("@")[0] : "";
        if (!name.equals(userName) || !credentials.endsWith(":" + user.password)) {
            throw error(401, 5);
        }
        String device = seg[3];
        String cmd = seg.length > 4 ? seg[4] : "";
        switch (method + " " + cmd) {
            case "PUT ":
                user.devices.clear();
                user.devices.add(device);
                return null;
            case "DELETE ":
                user.devices.remove(device);
                return null;
            case "DELETE service":
                users.remove(userName);
                return null;
            case "POST login":
                if (!user.devices.contains(device)) {
                    throw error(403, 12);
                }
                return loginResponse(userName, user);
            case "POST keepalive":
                boolean update = !String.valueOf(configurationVersion).equals(query.get("clientConfigurationVersion"));
                return new JSONObject().put("requestId", UUID.randomUUID().toString()).put("criticalUpdate", false)
                        .put("versionUpdateAvailable", update).put("downloadLink", update ? "http://127.0.0.1/update" : "");
            case "PUT pushtoken":
                user.pushToken = json.getString("pushToken");
                return null;
            case "POST callinfo":
                JSONArray calls = new JSONArray();
                for (JSONObject call : user.missedCalls) {
                    // by the call's id, or all of them for the device's push token
                    if ((call.getString("callId").equals(seg[5]) || seg[5].equals(user.pushToken))
                            && userName.equals(query.get("calledId"))) {
                        calls.put(call);
                    }
                }
                return new JSONObject().put("callInfo", calls);
            case "POST addressbook":
                JSONArray matches = new JSONArray();
                JSONArray phones = json.getJSONArray("phones");
                for (int i = 0; i < phones.length(); i++) {
                    JSONObject entry = phones.getJSONObject(i);
                    JSONArray numbers = entry.getJSONArray("phoneNumbers");
                    for (int j = 0; j < numbers.length(); j++) {
                        for (Map.Entry<String, User> u : users.entrySet()) {
                            if (u.getValue().phoneNumber.equals(numbers.getString(j))) {
                                matches.put(new JSONObject().put("nativeEntryId", entry.getString("nativeEntryId"))
                                        .put("nativePhoneNumber", numbers.getString(j)).put("e164PhoneNumber", numbers.getString(j))
                                        .put("primaryNumber", true).put("primaryPhoneNumber", numbers.getString(j))
                                        .put("userId", u.getKey()).put("blockCall", user.blacklist.containsKey(u.getKey()))
                                        .put("blockChat", false));
                            }
                        }
                    }
                }
                return new JSONObject().put("applicationUserEntries", matches);
            case "POST blacklist":
                JSONArray instructions = json.getJSONArray("instructions");
                for (int i = 0; i < instructions.length(); i++) {
                    JSONObject in = instructions.getJSONObject(i);
                    if (in.optBoolean("blockCall") || in.optBoolean("blockChat")) {
                        user.blacklist.put(in.getString("userId"), in);
                    } else {
                        user.blacklist.remove(in.getString("userId"));
                    }
                }
                return null;
            case "GET blacklist":
                return new JSONObject().put("instructions", new JSONArray(user.blacklist.values()));
            case "GET social":
                JSONArray contacts = socialContacts.get(user.phoneNumber);
                return new JSONObject().put("contacts", contacts == null ? new JSONArray() : contacts);
            case "GET balance":
                return new JSONObject().put("id", userName).put("balance", user.balance).put("currency", "USD");
            case "POST sms":
                user.sentSms.add(json.getString("to") + ":" + json.getString("body"));
                return null;
            case "POST location":
                user.stored.put("location", text);
                return new JSONObject().put("locationId", "loc" + user.stored.size());
            default:
                if (method.equals("PUT")) {
                    user.stored.put(cmd, text);
                    return null;
                }
                if (method.equals("GET") && user.stored.containsKey(cmd)) {
                    return user.stored.get(cmd);
                }
                throw error(404, 27);
        }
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
