/*
 * Runs every REST CMS operation through one object that is both the HttpManager transport and the
 * CmsRestIntegrationInterfaceV7 client. Public operations set up client state such as credentials
 * or the access token and build a URL with url(). They hand it to call, which uses send for each
 * HTTP exchange, checks the failure reason and maps the JSON reply onto the result type with Gson.
 * init must run first, since it fixes the path version, end point and base URL. lastErrorFromCMS
 * is cleared on each success and replaced on each failure.
 */
package com.rest.android.cmsclient.api.V7;

import android.content.Context;

import com.google.gson.Gson;
import com.ixlator.android.cmmsclient.http.UrlBuilder;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.CallInfoRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ValidateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.hostlynx.services.integration.client.v2.NumberManipulationResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.rest.android.cmsclient.data.HttpManager;
import com.rest.android.cmsclient.data.JsonManagerException;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The CMS operations over REST/JSON, run through a REST client (version 5 or 7). Paths are
 * base/{version}/client/...; signed calls carry the device parameters (with the client token) as
 * the body. A reply with AUTHORIZATION_REQUIRED and a new token is signed again and sent once
 * more. A call that fails returns null and leaves a BCmsError: the reply's failure reason, or one
 * mapped from the HTTP status.
 */
public class CmsRestOperations {

    private static final String TAG = "CmsRestOperations";
    private static final String END_POINT = "client";
    private static final String HEADER_FAILURE_REASON = "failureReason";
    private static final String HEADER_LANGUAGE_CODE = "languageCode";
    private static final String HEADER_LANGUAGE_VERSION = "languageVersion";
    private static final String HEADER_ACCESS_TOKEN = "accessToken";
    /**
     * Used as the timeout of every request, resource downloads included.
     */
    private static final int TIMEOUT = 15000;

    private final HttpManager http;
    private final CmsRestIntegrationInterfaceV7 client;
    private String cmsUrl;
    private String tokenUrl;
    private String accessToken;
    /**
     * Holds a placeholder error with message "?" and no reason until the first call finishes.
     */
    private BCmsError lastErrorFromCMS = new BCmsError("?", null);

    /**
     * The intersection bound forces one object to fill both roles, so the transport and client
     * fields always point at the same instance.
     */
    public <T extends HttpManager & CmsRestIntegrationInterfaceV7> CmsRestOperations(T client) {
        this.http = client;
        this.client = client;
    }

    public CmsRestIntegrationInterfaceV7 getClient() {
        return client;
    }

    /**
     * Version and end point go on the transport before client.init, which sets the base URL and
     * builds the device parameters.
     */
    public void init(String cmsUrl, String tokenUrl, Context context, String version, String versionBuild, List<String> sslCertificateIssuersFilterList, boolean useNativeTrustManager) {
        this.cmsUrl = cmsUrl;
        this.tokenUrl = tokenUrl;
        http.setVersion(version);
        http.setEndPoint(END_POINT);
        client.init(cmsUrl, context, versionBuild, sslCertificateIssuersFilterList, useNativeTrustManager);
    }

    public BCmsError getLastErrorFromCMS() {
        return lastErrorFromCMS;
    }

    /**
     * Starts from the transport's current URL builder, so it reflects the base URL set at that
     * moment. It then appends each field in order.
     */
    private UrlBuilder url(String... fields) {
        UrlBuilder url = http.getUrl();
        for (String field : fields) {
            url.field(field);
        }
        return url;
    }

    /**
     * Sends one request and reads its JSON reply. Signed requests are retried once when the
     * reply asks for authorization with a new token.
     */
    private <T> T call(HttpManager.Method method, UrlBuilder url, Object body, boolean signed, Class<T> type) {
        // Declared outside the try so the catch blocks can keep the reason of a reply that was
        // already read.
        OperationFailureReasons reason = null;
        String urlString = url.make();
        try {
            // The first attempt signs with the token already held in the device parameters.
            JSONObject reply = send(method, urlString, body, signed, client.getParams().getAt());
            reason = failureReason(reply);
            // Only one retry, signed with the fresh token from the reply's "at". If the second
            // reply fails again, verifyFailureReason decides.
            if (signed && reason == OperationFailureReasons.AUTHORIZATION_REQUIRED && reply.has("at")) {
                reply = send(method, urlString, body, true, reply.getString("at"));
                reason = failureReason(reply);
            }
            // A reason the client rejects throws WsException, which the generic catch records
            // together with that reason.
            client.verifyFailureReason(reason);
            lastErrorFromCMS = null;
            // Re-serialising the reply lets Gson map it onto any result type. An empty reply
            // yields an object whose fields are unset.
            return new Gson().fromJson(reply.toString(), type);
        } catch (JsonManagerException e) {
            Log.e(TAG, "REST error " + urlString, e);
            // A reason from the reply wins. Otherwise reasonOfStatus maps the HTTP status of the
            // failed exchange.
            lastErrorFromCMS = new BCmsError(e.getMessage(), reason != null ? reason : reasonOfStatus(http.getResponseCode(), e));
        } catch (Exception e) {
            Log.e(TAG, "Error " + urlString, e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), reason);
        }
        return null;
    }

    private JSONObject send(HttpManager.Method method, String url, Object body, boolean signed, String at) throws Exception {
        // Signing runs before the body is set, so an explicit body replaces whatever handleParams
        // put there.
        if (signed) {
            client.handleParams(at);
        }
        if (body != null) {
            http.setBody(body instanceof String ? (String) body : new Gson().toJson(body));
        }
        // Once validateUser has stored an access token, every later request carries it.
        if (accessToken != null) {
            http.addHeader(HEADER_ACCESS_TOKEN, accessToken);
        }
        // The target is rebuilt from the finished URL string, so the retry in call goes to the
        // same address.
        UrlBuilder target = new UrlBuilder();
        target.setBaseUrl(url);
        target.newBaseUrl();
        switch (method) {
            case GET:
                http.requestGet(TIMEOUT, target);
                break;
            case PUT:
                http.requestPut(TIMEOUT, target);
                break;
            case DELETE:
                http.requestDelete(TIMEOUT, target);
                break;
            // POST and any other method fall through here.
            default:
                http.requestPost(TIMEOUT, target);
        }
        JSONObject reply = http.getLastJsonObject();
        // A missing JSON reply becomes an empty object, which has no failure reason, so call
        // passes null to verifyFailureReason.
        return reply != null ? reply : new JSONObject();
    }

    private static OperationFailureReasons failureReason(JSONObject reply) {
        // The short key "fr" is tried first, then "failureReason". A name that is not an
        // OperationFailureReasons constant makes valueOf throw, and call records that as a failed
        // call.
        String name = reply.optString("fr", reply.optString("failureReason", null));
        return name == null ? null : OperationFailureReasons.valueOf(name);
    }

    private static OperationFailureReasons reasonOfStatus(int status, JsonManagerException e) {
        // An exception with a cause is reported as TEMPORARILY_NOT_AVAILABLE whatever the status.
        // Without one, 403 gives ACCESS_DENIED, for example, and an unlisted 500 gives
        // INTERNAL_SERVER_ERROR.
        if (e.getCause() != null) {
            return OperationFailureReasons.TEMPORARILY_NOT_AVAILABLE;
        }
        switch (status) {
            case 401:
                return OperationFailureReasons.AUTHORIZATION_REQUIRED;
            case 403:
                return OperationFailureReasons.ACCESS_DENIED;
            case 404:
                return OperationFailureReasons.USER_DOES_NOT_EXIST;
            case 501:
                return OperationFailureReasons.NOT_IMPLEMENTED;
            default:
                return OperationFailureReasons.INTERNAL_SERVER_ERROR;
        }
    }

    public BTokenResultWrapper getToken() {
        // The base URL points at the token service only while this URL is built. It is then
        // restored so later operations address the CMS.
        http.setBaseUrl(tokenUrl);
        UrlBuilder url = url("token");
        http.setBaseUrl(cmsUrl);
        // Unsigned, since there is no token to sign with yet.
        BTokenResultWrapper token = call(HttpManager.Method.GET, url, null, false, BTokenResultWrapper.class);
        try {
            if (token != null) {
                // adoptToken can throw. The error then carries the token reply's own failure
                // reason, and the method returns null.
                client.adoptToken(token);
            }
            return token;
        } catch (Exception e) {
            lastErrorFromCMS = new BCmsError(e.getMessage(), token.getFr());
            return null;
        }
    }

    public BAuthenticateResultWrapper firstAuthenticate(String userName, String password, String domain) {
        // The user and password are set before the signed request so the credentials go with it.
        client.authenticate(userName, password);
        return call(HttpManager.Method.POST, url("authenticate").value("domain", domain), null, true, BAuthenticateResultWrapper.class);
    }

    public BAuthenticateResultWrapper secondAuthenticate(String userName, String domain) {
        // A null password tells the client to sign with the key it has stored.
        client.authenticate(userName, null);
        return call(HttpManager.Method.POST, url("authenticate").value("domain", domain), null, true, BAuthenticateResultWrapper.class);
    }

    public BActivateResultWrapperV2 activateV2(String userName, String password, String domain, String customerId) {
        client.authenticate(userName, password);
        BActivateResultWrapperV2 result = call(HttpManager.Method.POST,
                url("activate").value("domain", domain).value("customerId", customerId), null, true, BActivateResultWrapperV2.class);
        // Only a non-null identifier from the reply replaces the one the client holds.
        if (result != null && result.getUniqueUserIdentifier() != null) {
            client.setUniqueUserIdentifier(result.getUniqueUserIdentifier());
        }
        return result;
    }

    /**
     * Activates the phone number a validated access token gave.
     */
    public BActivateResultWrapperV3 activate(String phoneNumber) {
        // Unsigned: the device parameters go as the body, and any access token stored by
        // validateUser is sent as a header.
        BActivateResultWrapperV3 result = call(HttpManager.Method.POST, url("activate").value("phone", phoneNumber),
                client.getParams(), false, BActivateResultWrapperV3.class);
        if (result != null && result.getUniqueUserIdentifier() != null) {
            client.setUniqueUserIdentifier(result.getUniqueUserIdentifier());
        }
        return result;
    }

    public ValidateUserResultWrapper validateUser(String accessToken) {
        // Stored before the call so this request and all later ones carry the accessToken header.
        this.accessToken = accessToken;
        return call(HttpManager.Method.POST, url("validate"), client.getParams(), false, ValidateUserResultWrapper.class);
    }

    public BCombinedLoginResultWrapper combinedLogin() {
        BCombinedLoginResultWrapper clrw = call(HttpManager.Method.POST, url("login"), null, true, BCombinedLoginResultWrapper.class);
        if (clrw != null) {
            // The server's interval is kept only when eka is set; kasi 300, for example, gives
            // 300. Otherwise -1 marks keep-alive as off.
            client.setKeepAliveSecondsInterval(clrw.isEka() ? clrw.getKasi() : -1);
        }
        return clrw;
    }

    public BKeepAliveResultWrapper keepAlive() {
        return call(HttpManager.Method.POST, url("keepalive"), null, true, BKeepAliveResultWrapper.class);
    }

    public ReactivateServiceResultWrapper resetService(String customerId) {
        // The customer id goes in as a path field, not a query value.
        return call(HttpManager.Method.POST, url("reset", customerId), null, true, ReactivateServiceResultWrapper.class);
    }

    public BApplicationUsersQueryResultWrapper queryApplicationUsers(String countryCallingCode, List<BNativeAddressBookEntry> users, boolean emailCodeSending) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("countryCallingCode", countryCallingCode);
        body.put("entries", users);
        body.put("emailCodeSending", emailCodeSending);
        // Signing refreshes the device parameters, which go with the address book.
        body.put("mdrp", client.getParams());
        // Signed, so handleParams runs before the map is serialised. The whole map, not the device
        // parameters alone, is the body that goes out.
        return call(HttpManager.Method.POST, url("users", "query"), body, true, BApplicationUsersQueryResultWrapper.class);
    }

    public ClientLanguageResourceResultWrapper getClientLanguageResource(String domain, String language, String product, String version, String filePath) {
        ClientLanguageResourceResultWrapper result = new ClientLanguageResourceResultWrapper();
        // The download fills the prepared result. Null means it failed, and lastErrorFromCMS says
        // why.
        return resource(result, url("resources", "language").value("domain", domain).value("lang", language)
                .value("product", product).value("version", version), filePath) ? result : null;
    }

    public NumberManipulationResourceResultWrapper getNumberManipulationResource(String domain, String version, String filePath) {
        NumberManipulationResourceResultWrapper result = new NumberManipulationResourceResultWrapper();
        return resource(result, url("resources", "numbermanipulation").value("domain", domain).value("version", version), filePath) ? result : null;
    }

    /**
     * Downloads a resource file; its reason, language and version come as response headers.
     */
    private boolean resource(ClientLanguageResourceResultWrapper result, UrlBuilder url, String filePath) {
        // The response headers to capture are registered before the GET and always cleared in
        // finally, so the next request does not capture them.
        try {
            http.addResponseHeader(HEADER_FAILURE_REASON);
            http.addResponseHeader(HEADER_LANGUAGE_CODE);
            http.addResponseHeader(HEADER_LANGUAGE_VERSION);
            http.setFilePath(filePath);
            http.requestGet(TIMEOUT, url);
            // A reply that arrives counts as an operation result even when the failure reason
            // header is set.
            result.setOperationResult(true);
            String failureReason = http.getResponseHeaderValue(HEADER_FAILURE_REASON);
            if (failureReason != null && !failureReason.isEmpty()) {
                // An empty header means no failure reason. An unknown name throws, and the
                // download is reported as failed.
                result.setFailureReason(LanguageResourceFailureReason.valueOf(failureReason));
            }
            result.setLanguageCode(http.getResponseHeaderValue(HEADER_LANGUAGE_CODE));
            result.setLanguageVerion(http.getResponseHeaderValue(HEADER_LANGUAGE_VERSION));
            lastErrorFromCMS = null;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "resource " + url.make(), e);
            lastErrorFromCMS = new BCmsError(e.getMessage());
            return false;
        } finally {
            http.clearResponseHeaders();
        }
    }

    /**
     * Needs no login: the device parameters and the user name are those the client kept.
     */
    public CallInfoResultWrapper getCallInfo(String pushToken, String userName) {
        // When no user name is given, the one the transport last stored is used. The call is
        // unsigned.
        CallInfoRequestParams body = new CallInfoRequestParams(client.getParams(), userName != null ? userName : http.getUsername());
        return call(HttpManager.Method.POST, url("callinfo", pushToken), body, false, CallInfoResultWrapper.class);
    }
}
