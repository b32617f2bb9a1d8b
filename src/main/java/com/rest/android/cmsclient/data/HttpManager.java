/*
 * Sends JSON requests over HttpURLConnection and keeps the outcome for later reads. Callers stage
 * per-request state (extra headers, body, file path, cookie labels, an outgoing cookie) through
 * setters, then call one of the request methods. request opens the connection, applies headers,
 * cookies, auth/TLS and body in that order, reads the response, and wipes the staged state in
 * finally. Results stay in fields (lastResponse, responseCode, lastCookie and the tracked response
 * headers) and are read back through getters. A successful request is also saved so repeatRequest
 * can replay it.
 */
package com.rest.android.cmsclient.data;

import android.text.TextUtils;

import com.ixlator.android.cmmsclient.http.UrlBuilder;
import com.oblezo.android.pico.trustmanager.TlsTrustManager;
import com.oblezo.mvutil.Log;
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
     * Saved copy of the last successful request, written by saveRequest and replayed by
     * repeatRequest; oldHeaders is a separate map, so clearing headers after each request leaves
     * it intact.
     */
    private Method oldMethod;
    private UrlBuilder oldUrl;
    private String oldBody;
    private HashMap<String, String> oldHeaders;
    private int oldTimeout;


    public enum Method {GET, POST, PUT, DELETE}

    private String body;
    private String lastResponse;
    private String userAgent;


    /**
     * Handed to TlsTrustManager when the native trust manager is off; null until
     * setCertificateList is called.
     */
    private List<String> certificateList = null;

    /**
     * Extra request headers for the next request only, emptied by clear() after every request;
     * responseHeaders holds names registered with null values, filled from the reply after each
     * successful request.
     */
    private HashMap<String, String> headers;
    private HashMap<String, String> responseHeaders;
    /**
     * lastCookie is rebuilt from each successful response; currentCookie is sent once with the
     * next request and then dropped.
     */
    private CookieManager lastCookie;
    private CookieManager currentCookie;

    /**
     * Response header names whose values are parsed into lastCookie; cleared after each request,
     * so they must be added again before every call that needs them.
     */
    private List<String> coockieLables;

    /**
     * When non-null, a successful response body is written to this path instead of being logged;
     * reset after each request.
     */
    private String filePath;

    private String username;
    private String password;

    /**
     * false (the default) installs TlsTrustManager on HTTPS connections; true keeps the platform's
     * default SSL setup.
     */
    private boolean useNativeTrustManager;

    /**
     * Status of the last response read; keeps its old value if a request fails before a status
     * arrives.
     */
    private int responseCode;

    /**
     * Shared builder holding base URL, endpoint, domain, version, device id and user name, from
     * which the get*Url methods derive request URLs.
     */
    private UrlBuilder url;

    //constructor
    public HttpManager() {
        url = new UrlBuilder();
        headers = new HashMap<>();
        oldHeaders = new HashMap<>();
        responseHeaders = new HashMap<>();
        coockieLables = new ArrayList<>();//for cookies
    }



    // requests
    public String requestGet(int timeout, UrlBuilder url) throws JsonManagerException {
        // The four request methods only pick the verb; timeout is in milliseconds and the result
        // is the response body text.
        return request(Method.GET, url, timeout);
    }

    public String requestPost(int timeout, UrlBuilder url) throws JsonManagerException {
        return request(Method.POST, url, timeout);
    }

    public String requestPut(int timeout, UrlBuilder url) throws JsonManagerException {
        return request(Method.PUT, url, timeout);
    }

    public String requestDelete(int timeout, UrlBuilder url) throws JsonManagerException {
        return request(Method.DELETE, url, timeout);
    }



    /**
     * Resets lastResponse to empty first, so a request that fails before reading leaves "" rather
     * than the previous body.
     */
    private String request(Method method, UrlBuilder url, int timeout) throws JsonManagerException {
        lastResponse = "";
        HttpURLConnection connection = null;

        try {
            //get connection
            connection = getConnection(url, method, timeout);
            //set properties
            setheaders(connection);
            setCoockies(connection);
            setSecurity(connection);
            // Must be the last setup step: getOutputStream connects the request, after which
            // request properties can no longer be set.
            setBody(connection);

            //send
            connection.connect();
            //get response
            handleResponse(connection);

            //save
            saveRequest(method, url, timeout);
        } catch (JsonManagerException e) {
            // Errors from handleResponse (status 400 or higher) pass through unchanged; on that
            // path lastResponse already holds the error body.
            clear();
            throw e;
        } catch (SocketTimeoutException e) {
            // Connect and read timeouts both arrive as SocketTimeoutException and are mapped to
            // error code 29.
            clear();
            throw new JsonManagerException("SocketTimeoutException", SpecialType.CONNECTION_TIMEOUT);
        } catch (Throwable th) {
            // Anything else, including the RuntimeException from stringToFile and JSON parse
            // errors, is wrapped with the generic code 27.
            clear();
            throw new JsonManagerException("HTTP PUT Oops", th);
        } finally {
            // Runs on every path, so a staged body, file path, headers and cookie labels never
            // carry into the next request; saveRequest has already copied what a replay needs.
            clear();
            if (connection != null) {
                connection.disconnect();
            }
        }
        clear();
        return lastResponse;
    }

    /**
     * Called only after handleResponse returns normally, so a failed request never replaces the
     * saved one; headers are copied entry by entry because clear() empties the live map right
     * after.
     */
    private void saveRequest(Method method, UrlBuilder url, int timeout) {
        oldMethod = method;
        oldUrl = url;
        oldTimeout = timeout;
        oldHeaders.clear();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            oldHeaders.put(entry.getKey(), entry.getValue());
        }
        oldBody = body;
    }

    /**
     * The result of the replay is read through getLastResponse and getResponseCode, since
     * request's return value is dropped; with nothing saved, the null url fails inside request's
     * try and surfaces as a JsonManagerException with code 27.
     */
    public void repeatRequest() throws JsonManagerException {
        headers.clear();
        for (Map.Entry<String, String> entry : oldHeaders.entrySet()) {
            headers.put(entry.getKey(), entry.getValue());
        }

        // setBody resets oldBody to null, so a body staged after the last save is kept instead of
        // being overwritten.
        if (oldBody != null)
            body = oldBody;

        request(oldMethod, oldUrl, oldTimeout);
    }

    private void clear() {
        body = null;
        filePath = null;
        headers.clear();
        coockieLables.clear();
    }

    /**
     * One timeout value is used for connecting and for each read; 0 means no limit for
     * HttpURLConnection.
     */
    private HttpURLConnection getConnection(UrlBuilder url, Method method, int timeout) throws IOException {
        String urlStr = url.make();

        Log.d(TAG, "url: " + urlStr);

        URL u = new URL(urlStr);

        HttpURLConnection connection = (HttpURLConnection) u.openConnection();
        // The enum constant names match the HTTP verbs, so toString gives the method string
        // directly.
        connection.setRequestMethod(method.toString());

        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);

        return connection;
    }

    private void setSecurity(HttpURLConnection connection) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException {
        // Basic auth is sent only when both username and password are set; the value is Base64 of
        // "username:password".
        if (username != null && password != null) {
            connection.setRequestProperty("Authorization", "Basic " + Base64Utility.encode(username + ":" + password));
        }

        // Plain HTTP connections skip this; for HTTPS a new TLS context built on certificateList
        // is created on every request.
        if (!useNativeTrustManager && connection instanceof HttpsURLConnection) {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{new TlsTrustManager(certificateList)}, new java.security.SecureRandom());
            HttpsURLConnection connection2 = (HttpsURLConnection)connection;
            connection2.setSSLSocketFactory(sc.getSocketFactory());
            connection2.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String urlHostName, SSLSession session) {
                    // Hostname checking is left to the platform default verifier; only certificate
                    // trust is customised.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
                }
            });
        }
    }

    /**
     * Caller headers go first, so the fixed Content-Type, Accept and charset values below replace
     * any caller header with the same name.
     */
    private void setheaders(HttpURLConnection connection) {
        //headers

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("charset", "utf-8");
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
    }

    private void setBody(HttpURLConnection connection) throws IOException {
        // body
        if (body != null) {
            connection.setRequestProperty("Content-length", "" + body.getBytes().length);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // The body is written as UTF-8 and the stream is closed right away; nothing is sent
            // when body is null.
            OutputStream outStream = connection.getOutputStream();
            outStream.write(body.getBytes("UTF-8"));
            outStream.close();
        }
    }

    /**
     * Starts a new store each time, so cookies from earlier responses are dropped; labels with no
     * matching response header add nothing.
     */
    private void handleCoockies(HttpURLConnection connection) {
        lastCookie = new java.net.CookieManager();
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        for (String lable : coockieLables) {
            List<String> temp = headerFields.get(lable);
            if (temp != null) {
                for (String temp1 : temp) {
                    List<HttpCookie> cookie_tmp = HttpCookie.parse(temp1);
                    // only the first cookie of each header value is kept
                    lastCookie.getCookieStore().add(null, cookie_tmp.get(0));
                }

            }
        }
    }

    /**
     * currentCookie is single-use: its cookies are joined with ";" into one Cookie header and the
     * reference is then cleared, even when the store is empty, so setCookie must be called before
     * each request that needs it.
     */
    private void setCoockies(HttpURLConnection connection) {
        // coookies
        if (currentCookie != null) {
            if (currentCookie.getCookieStore().getCookies().size() > 0) {
                connection.setRequestProperty("Cookie", TextUtils.join(";", currentCookie.getCookieStore().getCookies()));
            }
            currentCookie = null;
        }
    }

    private void handleResponse(HttpURLConnection connection) throws IOException, JsonManagerException, org.json.JSONException {
        //response
        responseCode = connection.getResponseCode();
        Log.d(TAG, "responseCode: " + responseCode);
        Log.d(TAG, "responseMessage: " + connection.getResponseMessage());
        InputStream is = null;
        // For replies of 400 and above the body is read from the error stream.
        if (responseCode >= 400) {
            // error bodies are only readable through the error stream
            is = connection.getErrorStream();
        }
        // Covers success codes and error replies that have no error stream.
        if (is == null) {
            is = connection.getInputStream();
        }

        lastResponse = readStream(is);
        // The error body is read into lastResponse before throwing so callers can inspect it;
        // getLastJsonObject returns null unless the body starts with "{".
        if (responseCode >= 400) {
            ErrorResponse error = new ErrorResponse(getLastJsonObject());
            throw new JsonManagerException(responseCode, error);
        }

        //coockies
        handleCoockies(connection);

        //file or body
        Log.d(TAG, "filePath: " + filePath);
        // Cookies, file output and response headers are handled only on success, since the error
        // path has already thrown.
        if (filePath != null) {
            stringToFile(lastResponse);
        } else {
            printLongMsg("response: " + lastResponse);
        }
        // Only values of keys already present are replaced, which is not a structural change to
        // the HashMap, so updating it while iterating its entrySet does not throw; keys missing
        // from the reply get null.
        for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
            String key = entry.getKey();
            responseHeaders.put(key, connection.getHeaderField(key));
        }

    }

    //getters
    public int getResponseCode() {
        return responseCode;
    }

    public CookieManager getLastCookie() {
        return lastCookie;
    }

    public void setCookie(CookieManager cookieManager) {
        currentCookie = cookieManager;
    }

    public String getLastResponse() {
        return lastResponse;
    }

    /**
     * Returns null for a null body or one not starting with "{" (e.g. "[1,2]"); a body starting
     * with "{" that fails to parse throws with code 27.
     */
    public JSONObject getLastJsonObject() throws JsonManagerException {

        JSONObject jobj = null;
        if (lastResponse != null && lastResponse.startsWith("{")) {
            try {
                jobj = new JSONObject(lastResponse);
            } catch (JSONException e) {
                throw new JsonManagerException("HTTP PUT Oops", e);
            }
        }

        return jobj;
    }

    /**
     * Returns null unless the body starts with "["; parse errors are swallowed and also give null.
     */
    public JSONArray getLastJsonArray() {

        JSONArray jarr = null;
        try {
            if (lastResponse != null && lastResponse.startsWith("[")) {
                jarr = new JSONArray(lastResponse);
            }
        } catch (JSONException e) {
        }

        return jarr;
    }

    /**
     * Each call asks the shared builder for a new UrlBuilder; getExtendedUrl adds the user name
     * and device id on top of newUrl.
     */
    public UrlBuilder getUrl() {
        return url.newUrl();
    }

    public UrlBuilder getBaseUrl() {
        return url.newBaseUrl();
    }

    public UrlBuilder getExtendedUrl() {
        return url.newUrl().addUserName().addDeviceId();
    }

    // setters

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    /**
     * The value stays null until a successful response is handled.
     */
    public void addResponseHeader(String key) {
        responseHeaders.put(key, null);
    }

    public String getResponseHeaderValue(String key) {
        return responseHeaders.get(key);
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
     * Unlike setUsername, this also pushes the user name into the URL builder.
     */
    public void setCradentials(String username, String password) {
        this.username = username;
        this.password = password;
        this.url.setUserName(username);
    }

    public void setBody(Jsonable content) {
        try {
            setBody(content.toJsonString());
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Applies to the next request only; clear() drops it once that request ends.
     */
    public void setBody(String content) {
        oldBody = null;
        body = content;
    }

    public void setFilePath(String path) {
        this.filePath = path;
    }

    public void setBaseUrl(String baseUrl) {
        url.setBaseUrl(baseUrl);
    }

    public void setEndPoint(String endPoint) {
        url.setEndPoint(endPoint);
    }


    public void setDeviceId(String deviceId) {
        url.setDeviceId(deviceId);
    }

    public void setVersion(String version) {
        url.setVersion(version);
    }

    public void setDomainName(String domainName) {
        url.setDomainName(domainName);
    }

    ////// miscellaneous

    public void printLongMsg(String msg) {
        // Splits by recursion into 4000-character pieces: a 9000-character message logs 4000,
        // 4000, then 1000 characters.
        if (msg.length() > 4000) {
            Log.d(TAG, "" + msg.substring(0, 4000));
            printLongMsg(msg.substring(4000));
        } else
            Log.d(TAG, "" + msg);
    }

    public String getDomain() {
        return url.getDomain();
    }


    ////////////////////////////

    private String readStream(InputStream is) throws IOException {

        // Reads 1024-character chunks in the platform default charset until end of stream; errors
        // while closing are ignored.
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            char[] chars = new char[1024];
            int count;
            while ((count = reader.read(chars)) != -1) {
                buffer.append(chars, 0, count);
            }
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                //error
            }
        }
        return buffer.toString();
    }

    /**
     * Copies the stream to filePath in 1024-byte chunks; IO errors are logged, not thrown.
     */
    private void saveInputStream(InputStream is)

    {
        Log.d(TAG, "saveInputStream");

        try {


            File f = new File(filePath);
            // mkdirs creates the whole path as directories, then delete removes the last one,
            // leaving the parent directories for the file.
            if (!f.exists()) {
                f.mkdirs();
                f.delete();
            }

            OutputStream out = new FileOutputStream(new File(this.filePath));

            byte buf[] = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1)
                out.write(buf, 0, len);
            is.close();
            out.flush();
            out.close();

            Log.d(TAG, "file saved successfully");


        } catch (IOException e) {
            Log.e(TAG, "saveInputStream ERROR", e);

        }
    }

    /**
     * Any IO error becomes a RuntimeException, which request wraps into a JsonManagerException
     * after clearing state.
     */
    private void stringToFile(String content) {

        BufferedWriter bw = null;
        try {

            bw = new BufferedWriter(new FileWriter(filePath));
            bw.write(content);

            Log.d(TAG, "file saved successfully");

        } catch (IOException e) {
            Log.e(TAG, "stringToFile ERROR", e);
            throw new RuntimeException(e);

        } finally {
            try {
                if (bw != null)
                    bw.close();
            } catch (IOException e) {

            }
        }

    }

    // getter
    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    // setter
    public void setUsername(String mUsername) {
        this.username = mUsername;
    }

    /**
     * true keeps the platform's default trust handling in setSecurity; false uses TlsTrustManager
     * with the certificate list.
     */
    public void setUseNativeTrustManager(boolean hasTrustedSSL) {
        this.useNativeTrustManager = hasTrustedSSL;
    }

    public void setCertificateList(List<String> certificateList) {
        this.certificateList = certificateList;
    }
}
