// Stand-in for vn.sdk.lib's TOTPUtils: RFC 6238 one-time codes (HMAC-SHA1, 30-s step) and HMAC-SHA256 request tokens.
package vn.sdk.lib;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TOTPUtils {

    /**
     * 6-digit code for the 30-s step holding the given time (seconds), zero-padded.
     */
    public static String getCode(String key, long seconds) {
        byte[] hash = hmac("HmacSHA1", key, ByteBuffer.allocate(8).putLong(seconds / 30).array());
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.format("%06d", binary % 1000000);
    }

    /**
     * Lowercase hex HMAC-SHA256 of data.
     */
    public static String getToken(String key, String data) {
        return SecurityUtils.hex(hmac("HmacSHA256", key, data.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] hmac(String algorithm, String key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
