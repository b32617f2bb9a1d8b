/*
 * Sends one JSON HTTP request at a time and keeps its outcome for the caller to read back. A
 * caller first stages one-shot state (extra headers, a body, an output file, cookie labels, a
 * cookie jar), then calls a requestX method with a UrlBuilder, usually one from getUrl, getBaseUrl
 * or getExtendedUrl. request opens the connection, applies headers, cookies, credentials and TLS
 * options, writes the body, and passes the reply to handleResponse. The reply text, status,
 * registered response headers and captured cookies stay readable through the getters, while clear
 * wipes the staged request state after every attempt, success or failure.
 */
package com.ixlator.android.cmmsclient.http;

import android.text.TextUtils;
import android.util.Log;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.rest.android.cmsclient.data.Jsonable;
import com.rest.android.cmsclient.data.SpecialType;
import com.rest.android.cmsclient.util.V6.Base64Utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpManager {

    private static final String TAG = "HttpManager";
    private static final String VALIDATION_REQUEST_COOKIE_NAME = "validationRequest";

    /**
     * Extra request headers for the next request only; clear empties them after each attempt.
     */
    private HashMap<String, String> headers = new HashMap<String, String>();
    /**
     * Keys are header names registered by the caller; unlike the request state, they survive clear
     * and are refilled after each successful response until clearResponseHeaders runs.
     */
    private HashMap<String, String> responseHeaders = new HashMap<String, String>();
    /**
     * Names of response headers whose values are parsed into lastCookie; one-shot like headers.
     */
    private List<String> coockieLables = new ArrayList<String>();
    private UrlBuilder url = new UrlBuilder();
    private CookieManager lastCookie;
    /**
     * Cookie jar to send with the next request; setCoockies drops it after one use.
     */
    private CookieManager currentCookie;
    /**
     * Holds the reply body, including the body of a 400+ reply, and is not reset by clear, so it
     * can still be read after an error.
     */
    private String lastResponse;
    private int responseCode;
    private String body;
    private String filePath;

    private String password;
    private String username;
    private String userAgent;

    /**
     * Set only by trustAllKeys and never reset, so once set it applies to every later HTTPS
     * request.
     */
    private boolean trustAllKeys;

    public HttpManager() {
    }

    public void setBaseUrl(String baseUrl) {
        url.setBaseUrl(baseUrl);
    }

    public String requestGet(int timeOut, UrlBuilder urlBuilder) throws JsonManagerException {
        return request(Method.GET, urlBuilder, timeOut);
    }

    public String requestPost(int timeOut, UrlBuilder urlBuilder) throws JsonManagerException {
        return request(Method.POST, urlBuilder, timeOut);
    }

    public String requestPut(int timeOut, UrlBuilder urlBuilder) throws JsonManagerException {
        return request(Method.PUT, urlBuilder, timeOut);
    }

    public String requestDelete(int timeOut, UrlBuilder urlBuilder) throws JsonManagerException {
        return request(Method.DELETE, urlBuilder, timeOut);
    }


    /**
     * The order is fixed: request properties must all be set before setBody, because opening the
     * output stream connects and later properties would be rejected. Every failure path ends in a
     * JsonManagerException; a timeout carries SpecialType.CONNECTION_TIMEOUT.
     */
    private String request(Method method, UrlBuilder urlBuilder, int timeOut) throws JsonManagerException {

        lastResponse = "";
        HttpURLConnection urlConnection = null;
        try {

            urlConnection = getConnection(urlBuilder, method, timeOut);
            setheaders(urlConnection);
            setCoockies(urlConnection);
            setSecurity(urlConnection);

            try {
                // Writing a body opens the connection, so a refused connection can surface here.
                setBody(urlConnection);
                urlConnection.connect();
            } catch (SocketTimeoutException ex) {
                // The timeout is rethrown untouched so the outer catch can map it to
                // CONNECTION_TIMEOUT instead of wrapping it as a generic error.
                CmmsApi.incUrls();
                throw ex;
            } catch (Throwable ex) {
                clear();
                Log.d(TAG, "urlConnection error: " + ex);
                CmmsApi.incUrls();
                throw new JsonManagerException("HTTP PUT Oops", ex);
            }

            // Any JsonManagerException from here, such as an error status, passes through the
            // first outer catch unchanged.
            handleResponse(urlConnection);

        } catch (JsonManagerException ex) {
            clear();
            throw ex;
        } catch (java.net.SocketTimeoutException ex) {
            clear();
            throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (Throwable ex) {
            clear();
            throw new JsonManagerException("HTTP PUT Oops", ex);
        } finally {
            // Runs on success and failure alike, so staged headers, body, file path and cookie
            // labels never leak into the next request.
            clear();
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        clear();
        return lastResponse;
    }

    private void clear() {
        body = null;

        filePath = null;
        headers.clear();
        coockieLables.clear();
    }


    private HttpURLConnection getConnection(UrlBuilder urlBuilder, Method method, int timeOut) throws IOException {

        String urlStr = urlBuilder.make();
        Log.d(TAG, "url: " + urlStr);
        URL url = new URL(urlStr);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod(method.toString());
        urlConnection.setConnectTimeout(timeOut);
        urlConnection.setReadTimeout(timeOut);

        return urlConnection;
    }

    /**
     * Credentials are sent only when both username and password are set. For username u, domain d
     * and password p, the header value is Basic plus the Base64 of u@d:p; with an empty or null
     * domain it encodes u:p. Because this runs after setheaders, it replaces any Authorization
     * header added with addHeader.
     */
    private void setSecurity(HttpURLConnection urlConnection) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {
        if (username != null && password != null) {

            String userName = username;
            String domain = getDomain();
            if (domain != null && !domain.equals("")) {
                userName = username + "@" + domain;
            }
            String creds = userName + ":" + password;
            urlConnection.setRequestProperty("Authorization", "Basic " + Base64Utility.encode(creds));
        }
        // Only HTTPS connections get the custom socket factory and a hostname verifier that
        // returns true; plain HTTP connections ignore the flag.
        if (trustAllKeys) {
            if (urlConnection instanceof HttpsURLConnection) {

                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, new TrustManager[]{new AcceptAllTrustManager()}, null);

                HttpsURLConnection httpsConnection = (HttpsURLConnection) urlConnection;
                httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
                httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            }
        }

    }

    /**
     * Caller headers go first, so the fixed Content-Type and Accept values below replace any
     * caller header with the same name.
     */
    private void setheaders(HttpURLConnection urlConnection) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Accept", "application/json");

        urlConnection.setRequestProperty("charset", "utf-8");

        if (userAgent != null) {
            urlConnection.setRequestProperty("User-Agent", userAgent);
        }
    }

    private void setBody(HttpURLConnection urlConnection) throws IOException {
        if (body != null) {
            // Content-length counts UTF-8 bytes, not characters: a body of the single character é
            // gives 2.
            urlConnection.setRequestProperty("Content-length", String.valueOf(body.getBytes("UTF-8").length));

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);

            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(body.getBytes("UTF-8"));
            outputStream.close();
        }
    }

    /**
     * Rebuilt on every successful reply, so lastCookie is an empty jar when no labels were
     * registered or none matched. Header names are compared case-insensitively; if several match,
     * the last one seen wins.
     */
    private void handleCoockies(HttpURLConnection urlConnection) {
        lastCookie = new CookieManager();

        Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
        for (String lable : coockieLables) {
            List<String> headerValues = null;
            // Header names are case-insensitive in HTTP.
            for (Map.Entry<String, List<String>> field : headerFields.entrySet()) {
                if (lable.equalsIgnoreCase(field.getKey())) {
                    headerValues = field.getValue();
                }
            }
            if (headerValues != null) {
                for (String cookie : headerValues) {
                    List<HttpCookie> cookies = HttpCookie.parse(cookie);
                    // Only the first cookie parsed from each header value is kept.
                    lastCookie.getCookieStore().add(null, cookies.get(0));
                }
            }
        }
    }

    /**
     * Cookies are joined with ";" using each HttpCookie's string form. The jar is dropped after
     * this request, so setCookie must be called again before each request that needs cookies.
     */
    private void setCoockies(HttpURLConnection urlConnection) {
        if (currentCookie != null) {
            if (currentCookie.getCookieStore().getCookies().size() > 0) {
                urlConnection.setRequestProperty("Cookie", TextUtils.join(";", currentCookie.getCookieStore().getCookies()));
            }
            currentCookie = null;
        }

    }


    /**
     * getInputStream throws for error statuses, so the error stream is read instead; the body is
     * read before the status check so it is available to the exception and to getLastResponse.
     */
    private void handleResponse(HttpURLConnection urlConnection) throws IOException, JsonManagerException, JSONException {
        responseCode = urlConnection.getResponseCode();
        Log.d(TAG, "responseCode: " + responseCode);
        Log.d(TAG, "responseMessage: " + urlConnection.getResponseMessage());

        InputStream is;
        try {
            is = urlConnection.getInputStream();
        } catch (IOException e) {
            is = urlConnection.getErrorStream();
        }

        // An error reply without a body has no error stream either; its status still counts.
        lastResponse = is == null ? "" : readStream(is);

        if (responseCode >= 400) {
            printLongMsg("response: " + lastResponse);

            // getLastJsonObject yields null when the body does not start with "{" and throws its
            // own JsonManagerException when such a body is malformed. Cookies, the file and
            // response headers are skipped on this path.
            throw new JsonManagerException(responseCode, getLastJsonObject(), urlConnection.getResponseMessage());
        }

        handleCoockies(urlConnection);

        Log.d(TAG, "filePath: " + filePath);
        // With a file path set, the body is written to that file instead of being logged; write
        // errors are only logged, so the request still succeeds.
        if (filePath != null) {
            stringToFile(lastResponse);
        } else {
            printLongMsg("response: " + lastResponse);
        }

        // Each registered key gets the header's current value, or null when the reply lacks that
        // header.
        for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
            String key = entry.getKey();
            responseHeaders.put(key, urlConnection.getHeaderField(key));
        }
    }

    /**
     * Registers a header name like addResponseHeader, but its placeholder before a reply is ""
     * rather than null.
     */
    public void setResponseHeaderTAG(String headerTag) {
        responseHeaders.put(headerTag, "");
    }

    public int getResponseCode() {
        return responseCode;
    }

    public CookieManager getLastCookie() {
        return lastCookie;
    }

    public void setCookie(CookieManager lastCookie) {
        currentCookie = lastCookie;
    }

    public String getLastResponse() {
        return lastResponse;
    }

    /**
     * Returns null unless the reply starts with "{"; a malformed object throws, unlike
     * getLastJsonArray.
     */
    public JSONObject getLastJsonObject() throws JsonManagerException {
        JSONObject ret = null;
        if (lastResponse != null && lastResponse.startsWith("{")) {
            try {
                ret = new JSONObject(lastResponse);
            } catch (JSONException e) {
                throw new JsonManagerException("HTTP PUT Oops", e);
            }
        }
        return ret;
    }

    /**
     * Returns null when the reply does not start with "[" and also when parsing fails.
     */
    public JSONArray getLastJsonArray() {
        JSONArray ret = null;
        try {
            if (lastResponse != null && lastResponse.startsWith("[")) {
                ret = new JSONArray(lastResponse);
            }
        } catch (JSONException ignore) {
        }
        return ret;
    }

    /**
     * Returns the one shared builder, reset, so getUrl, getBaseUrl and getExtendedUrl all hand out
     * the same object and each call resets what an earlier caller built.
     */
    public UrlBuilder getUrl() {
        return url.newUrl();
    }

    public UrlBuilder getBaseUrl() {
        return url.newBaseUrl();
    }

    /**
     * With base B, version v1, endpoint items, user u1 and device d1 this yields B/v1/items/u1/d1.
     */
    public UrlBuilder getExtendedUrl() {
        return url.newUrl().addUserName().addDeviceId();
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void addResponseHeader(String key) {
        responseHeaders.put(key, null);
    }

    public String getResponseHeaderValue(String name) {
        return responseHeaders.get(name);
    }


    public void clearResponseHeaders() {
        responseHeaders.clear();
    }

    public void addValidationCookie() {
        addCookieLable(VALIDATION_REQUEST_COOKIE_NAME);
    }

    public void addCookieLable(String lable) {
        coockieLables.add(lable);
    }

    /**
     * Also stores the user name in the URL builder for addUserName.
     */
    public void setCradentials(String username, String password) {
        this.username = username;
        this.password = password;
        url.setUserName(username);
    }

    /**
     * A body that cannot be serialized becomes an unchecked IllegalArgumentException.
     */
    public void setBody(Jsonable body) {
        try {
            setBody(body.toJsonString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Body cannot be converted to JSON", e);
        }
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }


    public void setEndPoint(String endPoint) {
        url.setEndPoint(endPoint);
    }

    public void setDeviceId(String deviceId) {
        url.setDeviceId(deviceId);
    }

    public String getDeviceId() {
        return url.getDeviceId();
    }

    public void setVersion(String version) {
        url.setVersion(version);
    }

    public void setDomainName(String domain) {
        url.setDomainName(domain);
    }

    /**
     * Logs in 4000-character slices by recursion: a 9000-character message gives slices of 4000,
     * 4000 and 1000.
     */
    public void printLongMsg(String msg) {
        if (msg.length() > 4000) {

            com.ixlator.android.cmmsclient.util.Log.d(TAG, "" + msg.substring(0, 4000));
            printLongMsg(msg.substring(4000));
        } else {
            com.ixlator.android.cmmsclient.util.Log.d(TAG, "" + msg);
        }
    }

    public String getDomain() {
        return url.getDomain();
    }

    public enum Method {
        GET, POST, PUT, DELETE
    }

    /**
     * Reads in 1024-character chunks with the platform default charset; closing the reader also
     * closes the stream, and a failed close is ignored.
     */
    private String readStream(InputStream inputStream) throws IOException {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            char[] chunk = new char[1024];
            int count;
            while ((count = reader.read(chunk)) != -1) {
                buffer.append(chunk, 0, count);
            }

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {

                }
            }

        }

        return buffer.toString();
    }

    private void saveInputStream(InputStream is) {
        Log.d(TAG, "saveInputStream");
        try {
            File sd = new File(filePath);
            // mkdirs creates the whole path, including a directory with the file's own name;
            // deleting that last empty directory leaves only the parent directories for the file.
            if (sd.exists() == false) {
                sd.mkdirs();
                sd.delete();
            }
            OutputStream output = new FileOutputStream(new File(filePath));
            byte[] buffer = new byte[1024];
            int size;
            while ((size = is.read(buffer)) != -1)
                output.write(buffer, 0, size);

            is.close();
            output.flush();
            output.close();
            Log.d(TAG, "file saved successfully");
        } catch (IOException e) {
            Log.e(TAG, "saveInputStream ERROR", e);
        }
    }

    private void stringToFile(String data) {
        BufferedWriter writer = null;
        try {
            // FileWriter replaces any existing content of the file.
            writer = new BufferedWriter(new FileWriter(filePath));
            writer.write(data);
            Log.d(TAG, "file saved successfully");
        } catch (IOException e) {
            Log.e(TAG, "stringToFile ERROR", e);
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * There is no way to switch this off again for this instance.
     */
    public void trustAllKeys() {
        trustAllKeys = true;
    }
}
