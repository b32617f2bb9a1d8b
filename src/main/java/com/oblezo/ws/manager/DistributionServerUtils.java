package com.oblezo.ws.manager;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The client token of the distribution services: the SHA-256 digest of the server's
 * authorization token followed by the identifier the server chose (af), in Base64.
 */
public class DistributionServerUtils {

    /**
     * Returns null when either input is null.
     */
    public static String getAuthValue(String at, String identifier) {
        if (at == null || identifier == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.encodeToString(digest.digest((at + identifier).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
