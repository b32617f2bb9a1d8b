/*
 * Client for the CMMS HTTP API, built on HttpManager. Each public method may first set a body,
 * then issues one GET, POST, PUT or DELETE with the short or long timeout, and then reads the last
 * reply. reply() decodes replies with Gson into the data classes, while login and a few single
 * values are read through getLastJsonObject(). The instance keeps state between calls: the cookie
 * saved by a validate call is sent back by signup, so validation must come before signup on the
 * same instance.
 */
package com.ixlator.android.cmmsclient.data;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.ixlator.android.cmmsclient.http.HttpManager;
import com.ixlator.android.cmmsclient.http.UrlBuilder;
import com.ixlator.android.cmmsclient.util.Log;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieManager;
import java.util.HashMap;
import java.util.Map;

/**
 * The CMMS protocol: JSON over HTTP. Paths start at P = base/version/clientId; calls for the
 * signed-up user go under U = P/userName/deviceId and carry Basic authorization. Every reply is
 * JSON whose keys are the field names of the data classes.
 */
public class CmmsManager extends HttpManager {

    /**
     * Log tag used when getClientLanguageResource catches an exception.
     */
    private static final String TAG = "CmmsManager";

    // Response headers of a resource file download.
    private static final String HEADER_FAILURE_REASON = "failureReason";
    private static final String HEADER_LANGUAGE_CODE = "languageCode";
    private static final String HEADER_LANGUAGE_VERSION = "languageVersion";

    private String clientConfigurationVersion;
    /**
     * Timeout for quick calls such as lookups, status, preferences, social, blacklist and popup.
     * The default is 10000, in whatever unit HttpManager's request methods take.
     */
    private int shortTimeout = 10000;
    /**
     * Timeout for the slower calls: validation, signup, the language resource download, login,
     * address book sync and social contacts. The default is 30000.
     */
    private int longTimeout = 30000;
    /**
     * Cookies from the last validateMobileNumber or validateMobileNumberSBB reply; null until one
     * of them has run. signup sends them back.
     */
    private CookieManager validationCookie;

    public void setClientConfigurationVersion(String clientConfigurationVersion) {
        this.clientConfigurationVersion = clientConfigurationVersion;
    }

    public int getShortTimeout() {
        return shortTimeout;
    }

    /**
     * The value is passed with each request, so a change applies from the next call on.
     */
    public void setShortTimeout(int shortTimeout) {
        this.shortTimeout = shortTimeout;
    }

    public int getLongTimeout() {
        return longTimeout;
    }

    public void setLongTimeout(int longTimeout) {
        this.longTimeout = longTimeout;
    }

    /**
     * Decodes the last reply into the given type with a fresh Gson, matching JSON keys to field
     * names. A Gson parse failure is wrapped in JsonManagerException, so callers handle one
     * checked type. Gson returns null rather than throwing for null or empty input, so callers can
     * receive null.
     */
    private <T> T reply(Class<T> type) throws JsonManagerException {
        try {
            return new Gson().fromJson(getLastResponse(), type);
        } catch (JsonParseException e) {
            throw new JsonManagerException("Unreadable reply", e);
        }
    }

    /**
     * Builds a flat JSON object from alternating keys and values. For example, ("email", "a",
     * "passive", true) gives {"email":"a","passive":true}; key order is not kept, because a
     * HashMap is used. Arguments must come in pairs with String keys. An odd count throws
     * ArrayIndexOutOfBoundsException, and with Gson's defaults a null value drops its key.
     */
    private void setJsonBody(Object... keysAndValues) {
        Map<String, Object> body = new HashMap<String, Object>();
        // Steps by two: i is the key and i + 1 is its value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        setBody(new Gson().toJson(body));
    }

    // Onboarding

    public DomainListResponse getDomains() throws JsonManagerException {
        requestGet(shortTimeout, getUrl().field("domains"));
        return reply(DomainListResponse.class);
    }

    public DomainByMDNResponse getDomainByMDN(String mdn) throws JsonManagerException {
        // mdn goes as a query value of P/domain.
        requestGet(shortTimeout, getUrl().field("domain").value("mdn", mdn));
        return reply(DomainByMDNResponse.class);
    }

    public DomainLanguagesResponse getDomainLanguages(String domainName, String locale) throws JsonManagerException {
        // domainName becomes a path segment and locale a query value.
        requestGet(shortTimeout, getUrl().field("domains").field(domainName).field("languages").value("locale", locale));
        return reply(DomainLanguagesResponse.class);
    }

    /**
     * The reply's validation cookie goes back with the signup that completes this validation.
     */
    public PhoneValidationResponse validateMobileNumber(String mobileNumber, String email, String mobileNumberCountry,
                                                        String username, boolean passive, String mobileOS, String deviceID,
                                                        String deviceModel, String userLang) throws JsonManagerException {
        // passive is a boolean, so it goes as JSON true or false rather than as a string.
        setJsonBody("mobileNumber", mobileNumber, "email", email, "mobileNumberCountry", mobileNumberCountry,
                "username", username, "passive", passive, "mobileOS", mobileOS, "deviceID", deviceID,
                "deviceModel", deviceModel, "userLang", userLang);
        // Sends the cookies kept from an earlier validation, if any, before they are replaced
        // below.
        addValidationCookie();
        requestPost(longTimeout, getUrl().field("validation"));
        // Keeps this reply's cookies for signup; a later validation overwrites them.
        validationCookie = getLastCookie();
        return reply(PhoneValidationResponse.class);
    }

    /**
     * The same cookie handling as validateMobileNumber, posted to P/validation/sbb, with uuid and
     * messageBrand in place of the device fields.
     */
    public PhoneValidationResponse validateMobileNumberSBB(String mobileNumber, String email, String country, String username,
                                                           boolean passive, String uuid, String messageBrand) throws JsonManagerException {
        setJsonBody("mobileNumber", mobileNumber, "email", email, "mobileNumberCountry", country, "username", username,
                "passive", passive, "uuid", uuid, "messageBrand", messageBrand);
        addValidationCookie();
        requestPost(longTimeout, getUrl().field("validation").field("sbb"));
        validationCookie = getLastCookie();
        return reply(PhoneValidationResponse.class);
    }

    /**
     * requestId is the id from the validation reply, and it goes with pinCode as query values; the
     * device parameters go in the body.
     */
    public SignupResponse signup(String requestId, String pinCode, MobileDeviceParams mdp) throws JsonManagerException {
        setBody(mdp);
        // Uses the cookies of the preceding validation on this instance; if no validation has run,
        // the field is still null.
        setCookie(validationCookie);
        requestPost(longTimeout, getUrl().field("signup").value("requestId", requestId).value("code", pinCode));
        return reply(SignupResponse.class);
    }

    public UserCredentialsResponse getUserCredentials(String code) throws JsonManagerException {
        requestGet(shortTimeout, getUrl().field("credentials").value("code", code));
        return reply(UserCredentialsResponse.class);
    }

    /**
     * Posts email and password to P/credentials/login; the overload below posts an access token to
     * P/credentials/token.
     */
    public UserCredentialsResponse getUserByLogin(String email, String password) throws JsonManagerException {
        setJsonBody("email", email, "password", password);
        requestPost(shortTimeout, getUrl().field("credentials").field("login"));
        return reply(UserCredentialsResponse.class);
    }

    public UserCredentialsResponse getUserByLogin(String accessToken) throws JsonManagerException {
        setJsonBody("accessToken", accessToken);
        requestPost(shortTimeout, getUrl().field("credentials").field("token"));
        return reply(UserCredentialsResponse.class);
    }

    /**
     * Downloads a language resource to filePath and reports the outcome from three response
     * headers. Any Exception in the try is logged and gives null instead of being thrown. That
     * includes a failureReason that names no LanguageResourceFailureReason constant.
     */
    public ClientLanguageResourceResultWrapper getClientLanguageResource(String domain, String language, String product,
                                                                         String version, String filePath) {
        try {
            addResponseHeader(HEADER_FAILURE_REASON);
            addResponseHeader(HEADER_LANGUAGE_CODE);
            addResponseHeader(HEADER_LANGUAGE_VERSION);
            setFilePath(filePath);
            requestGet(longTimeout, getUrl().field("resources").field("language").value("domain", domain)
                    .value("lang", language).value("product", product).value("version", version));
            ClientLanguageResourceResultWrapper result = new ClientLanguageResourceResultWrapper();
            // Set as soon as the request returns, even when a failureReason header is also
            // present, so callers should check both.
            result.setOperationResult(true);
            String failureReason = getResponseHeaderValue(HEADER_FAILURE_REASON);
            // An absent or empty header leaves failureReason unset. Otherwise the text must match
            // a constant name exactly, because Enum.valueOf is case-sensitive.
            if (failureReason != null && !failureReason.isEmpty()) {
                result.setFailureReason(LanguageResourceFailureReason.valueOf(failureReason));
            }
            result.setLanguageCode(getResponseHeaderValue(HEADER_LANGUAGE_CODE));
            result.setLanguageVerion(getResponseHeaderValue(HEADER_LANGUAGE_VERSION));
            return result;
        } catch (Exception e) {
            Log.e(TAG, "getClientLanguageResource", e);
            return null;
        } finally {
            // Runs on success and on failure, so the three registered headers do not carry over to
            // the next request.
            clearResponseHeaders();
        }
    }

    // The signed-up user

    public void reassignDevice(MobileDeviceParams mdp, String deviceId) throws JsonManagerException {
        setBody(mdp);
        // Builds P/userName/deviceId from the deviceId argument instead of using getExtendedUrl.
        requestPut(shortTimeout, getUrl().addUserName().field(deviceId));
    }

    /**
     * Unlike the Gson-based calls, parses the reply with org.json into LoginResponse and turns a
     * JSONException into JsonManagerException.
     */
    public LoginResponse login(MobileDeviceParams mdp) throws JsonManagerException {
        setBody(mdp);
        requestPost(longTimeout, getExtendedUrl().field("login"));
        try {
            return new LoginResponse(getLastJsonObject());
        } catch (JSONException e) {
            throw new JsonManagerException("Unreadable login reply", e);
        }
    }

    public KeepAliveResponse checkKeepAlive(MobileDeviceParams mdp, String clientConfigurationVersion) throws JsonManagerException {
        setBody(mdp);
        // The version comes from the argument and goes as a query value; the device parameters go
        // in the body.
        requestPost(shortTimeout, getExtendedUrl().field("keepalive").value("clientConfigurationVersion", clientConfigurationVersion));
        return reply(KeepAliveResponse.class);
    }

    public void updatePushToken(String pushToken) throws JsonManagerException {
        setJsonBody("pushToken", pushToken);
        requestPut(shortTimeout, getExtendedUrl().field("pushtoken"));
    }

    /**
     * Returns true whenever requestPut returns without throwing; the reply is not read. The path
     * is P/status/clientId, outside the user path.
     */
    public boolean updateClientStatus(String clientId, int status) throws JsonManagerException {
        setJsonBody("status", status);
        requestPut(shortTimeout, getUrl().field("status").field(clientId));
        return true;
    }

    public int getClientStatus(String userId) throws JsonManagerException {
        requestGet(shortTimeout, getUrl().field("status").field(userId));
        // Gives -1 when the reply has no status key or a value that cannot be read as a number.
        return getLastJsonObject().optInt("status", -1);
    }

    public CallInfoResultWrapper getCallInfo(MobileDeviceParams mdp, String calledId, String callId) throws JsonManagerException {
        setBody(mdp);
        // callId becomes a path segment and calledId a query value.
        requestPost(shortTimeout, getExtendedUrl().field("callinfo").field(callId).value("calledId", calledId));
        return reply(CallInfoResultWrapper.class);
    }

    public AddressBookSyncResponse checkAddressBookRecords(boolean synchAll, AddressBookSyncRequest request) throws JsonManagerException {
        setBody(request);
        // synchAll goes as the query value all; the entry lists go in the body.
        requestPost(longTimeout, getExtendedUrl().field("addressbook").value("all", synchAll));
        return reply(AddressBookSyncResponse.class);
    }

    public void savePreferences(SavePreferencesRequest request) throws JsonManagerException {
        setBody(request);
        requestPut(shortTimeout, getExtendedUrl().field("preferences"));
    }

    public BalanceInformation getBalance() throws JsonManagerException {
        requestGet(shortTimeout, getExtendedUrl().field("balance"));
        return reply(BalanceInformation.class);
    }

    /**
     * Returns the balance as read from the redeem reply.
     */
    public BalanceInformation redeem(String accessToken, String transactionId) throws JsonManagerException {
        setJsonBody("accessToken", accessToken, "transactionId", transactionId);
        requestPost(shortTimeout, getExtendedUrl().field("balance").field("redeem"));
        return reply(BalanceInformation.class);
    }

    public void connectSocialNetwork(String type, String json) throws JsonManagerException {
        // The json text is sent as the body exactly as the caller built it.
        setBody(json);
        requestPut(shortTimeout, getExtendedUrl().field("social").field(type));
    }

    public void disconnectSocialNetwork(String type) throws JsonManagerException {
        requestDelete(shortTimeout, getExtendedUrl().field("social").field(type));
    }

    public SocialIdentity getSocialIdentity(String type) throws JsonManagerException {
        requestGet(shortTimeout, getExtendedUrl().field("social").field(type));
        return reply(SocialIdentity.class);
    }

    public SocialContactsResponse getSocialContacts(String accessToken, String type) throws JsonManagerException {
        requestGet(longTimeout, socialContactsUrl(accessToken, type));
        return reply(SocialContactsResponse.class);
    }

    public SocialContactsResponse getSocialContactsPaging(String accessToken, String type, int start, int count) throws JsonManagerException {
        // Appends start and count after the shared accessToken query value.
        requestGet(longTimeout, socialContactsUrl(accessToken, type).value("start", start).value("count", count));
        return reply(SocialContactsResponse.class);
    }

    /**
     * Shared by both contact calls: U/social/type/contacts with accessToken as a query value.
     */
    private UrlBuilder socialContactsUrl(String accessToken, String type) {
        return getExtendedUrl().field("social").field(type).field("contacts").value("accessToken", accessToken);
    }

    public void saveSocialPrivacySettings(String type, SocialPrivacySettings settings) throws JsonManagerException {
        setBody(settings);
        requestPut(shortTimeout, getExtendedUrl().field("social").field(type).field("privacy"));
    }

    public void requestPrivacyApproval(String type, String toMDN) throws JsonManagerException {
        setJsonBody("to", toMDN);
        requestPost(shortTimeout, getExtendedUrl().field("social").field(type).field("privacy").field("request"));
    }

    public void respondPrivacyRequest(String type, String fromMDN, String status) throws JsonManagerException {
        setJsonBody("from", fromMDN, "status", status);
        requestPost(shortTimeout, getExtendedUrl().field("social").field(type).field("privacy").field("response"));
    }

    public AdditionalIdentity assignAdditionalIdentity(String requestId, String pinCode) throws JsonManagerException {
        // Sends no body; requestId and pinCode go as query values, as in signup, but no validation
        // cookie is set.
        requestPost(shortTimeout, getExtendedUrl().field("identities").value("requestId", requestId).value("code", pinCode));
        return reply(AdditionalIdentity.class);
    }

    public void unassignAdditionalIdentity(String id) throws JsonManagerException {
        requestDelete(shortTimeout, getExtendedUrl().field("identities").field(id));
    }

    public void unassignDevice() throws JsonManagerException {
        // DELETE on U itself, with no further path segment.
        requestDelete(shortTimeout, getExtendedUrl());
    }

    public void deactivateService() throws JsonManagerException {
        requestDelete(shortTimeout, getExtendedUrl().field("service"));
    }

    /**
     * maxRank goes as a query value and no body is set.
     */
    public ContactsRankingResponse updateRanking(int maxRank) throws JsonManagerException {
        requestPost(shortTimeout, getExtendedUrl().field("ranking").value("maxRank", maxRank));
        return reply(ContactsRankingResponse.class);
    }

    public void performBlackListManipulation(BlackListManipulationList list) throws JsonManagerException {
        setBody(list);
        requestPost(shortTimeout, getExtendedUrl().field("blacklist"));
    }

    public BlackListManipulationList getBlackListStatus() throws JsonManagerException {
        // Reads the blacklist into the same BlackListManipulationList type that
        // performBlackListManipulation sends.
        requestGet(shortTimeout, getExtendedUrl().field("blacklist"));
        return reply(BlackListManipulationList.class);
    }

    public void socialStatusUpdate(String status, String longitude, String latitude, String locationTime) throws JsonManagerException {
        // longitude, latitude and locationTime are Strings here, so they go as JSON strings,
        // unlike the numbers in sendLocation.
        setJsonBody("status", status, "longitude", longitude, "latitude", latitude, "locationTime", locationTime);
        requestPut(shortTimeout, getExtendedUrl().field("socialstatus"));
    }

    public String sendLocation(double latitude, double longitude, long dateMillis) throws JsonManagerException {
        // latitude, longitude and time go as JSON numbers; the result is the reply's locationId,
        // or null when it is absent.
        setJsonBody("latitude", latitude, "longitude", longitude, "time", dateMillis);
        requestPost(shortTimeout, getExtendedUrl().field("location"));
        return getLastJsonObject().optString("locationId", null);
    }

    public void sendAttribute(CmmsAttributes attributes) throws JsonManagerException {
        setBody(attributes);
        requestPut(shortTimeout, getExtendedUrl().field("attributes"));
    }

    /**
     * Like updateClientStatus, returns true whenever the request returns; the reply is not read.
     */
    public boolean sendSms(String from, String to, String body) throws JsonManagerException {
        setJsonBody("from", from, "to", to, "body", body);
        requestPost(shortTimeout, getExtendedUrl().field("sms"));
        return true;
    }

    public CmmsApiGetPopupResponse getPopup(String clientId) throws JsonManagerException {
        // clientId goes as a query value on U/popup; Gson fills CmmsApiGetPopupResponse from the
        // reply.
        requestGet(shortTimeout, getExtendedUrl().field("popup").value("clientId", clientId));
        return reply(CmmsApiGetPopupResponse.class);
    }

    /**
     * popupId, as read from getPopup's reply, becomes a path segment. The method returns true
     * whenever the request returns.
     */
    public boolean signPopup(String popupId) throws JsonManagerException {
        requestPost(shortTimeout, getExtendedUrl().field("popup").field(popupId).field("sign"));
        return true;
    }
}
