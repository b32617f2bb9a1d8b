package com.oblezo.mvutil.base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 (RFC 4648 alphabet, padded, no line breaks) of whole byte arrays.
 */
public class Base64Utility {

	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	/** Ignores whitespace; throws IOException on text that is not Base64. */
	public static byte[] decode(byte[] data) throws IOException {
		try {
			return Base64.getDecoder().decode(new String(data, StandardCharsets.US_ASCII).replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new IOException("bad base64: " + e.getMessage(), e);
		}
	}
}
