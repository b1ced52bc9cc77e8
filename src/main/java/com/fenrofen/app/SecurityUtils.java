/*
 * Reversible string encoding for URLs: the bytes are XORed with a repeating key and carried as
 * Base64 without line breaks, so encryptUrl and decryptUrl undo each other. A failure in either
 * method returns null instead of throwing.
 */
package com.fenrofen.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class SecurityUtils {

    private static final byte[] FIXED_KEY = "".getBytes(StandardCharsets.UTF_8);

    /**
     * Reverses encryptUrl: Base64 text back to bytes, the same XOR again (XOR is its own inverse),
     * then UTF-8 decoding; malformed Base64 gives null.
     */
    public static String decryptUrl(String encryptedUrl) {
        try {
            byte[] encryptedBytes = Base64.decode(encryptedUrl, Base64.NO_WRAP);
            for (int i = 0; i < encryptedBytes.length; i++) {
                encryptedBytes[i] = (byte) (encryptedBytes[i] ^ FIXED_KEY[i % FIXED_KEY.length]);
            }
            return new String(encryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Byte i is XORed with key byte i modulo the key length, so the key repeats across long
     * inputs; NO_WRAP keeps the result on one line.
     */
    public static String encryptUrl(String url) {
        try {
            byte[] originalBytes = url.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < originalBytes.length; i++) {
                originalBytes[i] = (byte) (originalBytes[i] ^ FIXED_KEY[i % FIXED_KEY.length]);
            }
            return Base64.encodeToString(originalBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
