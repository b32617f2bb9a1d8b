package com.rest.android.cmsclient.util.V6;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of a string's UTF-8 bytes on one line, as a Basic authorization header needs it.
 */
public class Base64Utility {

    public static String encode(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
