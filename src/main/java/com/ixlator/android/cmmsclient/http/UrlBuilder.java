/*
 * Builds request URLs as a mutable string. newUrl or newBaseUrl restarts from the base URL, field
 * appends path segments, value appends encoded query parameters, and make returns the current
 * text. The configured parts persist across builds, while the URL text and the first-parameter
 * flag are reset by each new build.
 */
package com.ixlator.android.cmmsclient.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlBuilder {

    private String baseUrl;
    private String endPoint;
    private String version;
    private String url;
    private String userName;
    private String deviceId;
    private String domainName;
    private boolean firstValue;

    /**
     * Version and endpoint are appended even when unset, as the text null, since field uses string
     * concatenation.
     */
    public UrlBuilder newUrl() {
        firstValue = true;
        url = baseUrl;
        field(version).field(endPoint);
        return this;
    }

    public UrlBuilder newBaseUrl() {
        firstValue = true;
        url = baseUrl;
        return this;
    }

    public UrlBuilder addDomain() {
        return value("domainName", domainName);
    }

    public UrlBuilder addDeviceId() {
        return field(deviceId);
    }

    public UrlBuilder addDeviceIdValue() {
        return value("deviceId", deviceId);
    }

    public UrlBuilder addUserName() {
        return field(userName);
    }

    /**
     * Appends the value as it stands, without encoding.
     */
    public UrlBuilder field(Object val) {
        url += "/" + val;
        return this;
    }

    /**
     * Null values are skipped entirely. The first added parameter gets "?" and every later one
     * "&", until newUrl or newBaseUrl resets the flag.
     */
    public UrlBuilder value(String param, Object val) {
        if (val != null) {
            String eq;
            if (firstValue) {
                eq = "?";
                firstValue = false;
            } else {
                eq = "&";
            }
            url += eq + param + "=" + encode(val);
        }
        return this;

    }

    /**
     * Returns null before the first newUrl or newBaseUrl call, and does not reset anything.
     */
    public String make() {
        return url;
    }

    private static String encode(Object val) {
        try {
            // URLEncoder turns spaces into "+" and a literal plus into "%2B", so replacing "+"
            // only affects spaces: "a b+c" becomes "a%20b%2Bc".
            return URLEncoder.encode(String.valueOf(val), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }


    public void setUserName(String username) {
        this.userName = username;

    }

    public String getDomain() {
        return domainName;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
