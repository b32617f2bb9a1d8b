/*
 * Converts bytes to lower-case hex, two characters per byte, and parses hex back to bytes.
 */
package com.oblezo.sip.stack.message.auth;

/**
 * Bytes to lower-case hex (RFC 2617 LHEX) and back.
 */
public class HexString {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift drops sign extension: byte 0xA5 is -91, shifts to -6, and
            // masks to 10, giving 'a'; the low nibble 5 then gives '5'.
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = DIGITS[bytes[i] & 0xF];
        }
        return new String(out);
    }

    /**
     * @throws IllegalArgumentException on an odd length or a character that is not hex
     */
    public static byte[] toBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd length of hex string: " + hex);
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit accepts both cases and returns -1 for anything else; "A5" gives 10
            // and 5, which combine to 0xA5.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
