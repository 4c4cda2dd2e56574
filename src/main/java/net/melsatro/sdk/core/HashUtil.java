/*
 * Static helper that turns text into a hex digest.
 */
package net.melsatro.sdk.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class HashUtil {
    /**
     * Lowercase hex MD5 of the UTF-8 text; an empty string if the digest is not available.
     */
    public static String hash(String text) {
        try {
            // MD5 gives 16 bytes, so a successful result is 32 lowercase hex characters. A null
            // text throws inside the try and also yields "".
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
