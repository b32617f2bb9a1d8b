package com.oblezo.mvutil.base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the key and IV that the log is given; cipher text is written as one line of Base64
 * (the format of the encrypted log lines).
 */
public class AESUtil {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static SecretKeySpec key;
	private static IvParameterSpec iv;

	/** @param ivBytesString the IV as text; its first 16 bytes are used (zero padded when shorter, none when null) */
	public static synchronized void setKey(byte[] keyBytes, String ivBytesString) {
		if (keyBytes == null) {
			key = null;
			iv = null;
			return;
		}
		key = new SecretKeySpec(keyBytes, "AES");
		byte[] ivBytes = new byte[16];
		if (ivBytesString != null) {
			byte[] given = ivBytesString.getBytes(StandardCharsets.UTF_8);
			System.arraycopy(given, 0, ivBytes, 0, Math.min(given.length, ivBytes.length));
		}
		iv = new IvParameterSpec(ivBytes);
	}

	public static String encrypt(String plain) throws GeneralSecurityException, IOException {
		byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(out);
	}

	public static String decrypt(String b64) throws Exception {
		byte[] in = Base64.getDecoder().decode(b64.trim());
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(in), StandardCharsets.UTF_8);
	}

	private static synchronized Cipher cipher(int mode) throws GeneralSecurityException {
		if (key == null) {
			throw new InvalidKeyException("no AES key set");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key, iv);
		return cipher;
	}
}
