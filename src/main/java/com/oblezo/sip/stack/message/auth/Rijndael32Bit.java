package com.oblezo.sip.stack.message.auth;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Rijndael with 128-bit key and block (AES-128), the kernel function of Milenage (3GPP TS 35.206),
 * on the platform's cipher.
 */
public class Rijndael32Bit {
    private Cipher cipher;

    public void init(byte[] key) throws InvalidKeyException {
        if (key.length != 16) {
            throw new InvalidKeyException("key must be 16 bytes, not " + key.length);
        }
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("no AES cipher", e);
        }
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    }

    /**
     * Encrypts one 16-byte block.
     */
    public byte[] encrypt(byte[] block) throws InvalidKeyException {
        try {
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("block encryption failed", e);
        }
    }
}
