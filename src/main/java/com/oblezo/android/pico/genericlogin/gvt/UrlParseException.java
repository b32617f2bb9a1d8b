package com.oblezo.android.pico.genericlogin.gvt;

/**
 * A portal address that GVTPortalActivity cannot take apart.
 */
public class UrlParseException extends Exception {
    public UrlParseException() {
    }
}
