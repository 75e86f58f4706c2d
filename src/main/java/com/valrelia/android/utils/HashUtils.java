/*
 * Hashes a string with MD5 and returns the result as hex text.
 */
package com.valrelia.android.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    /**
     * MD5 of data followed by key, as lower-case hex.
     */
    public static String digest(String data, String key) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest((data + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // %02x pads each byte to two digits and prints a negative byte as unsigned, so the
                // result is always 32 characters; for example, 0x0A gives "0a" and -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
