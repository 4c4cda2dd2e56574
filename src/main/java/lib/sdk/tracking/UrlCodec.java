/*
 * URL-encodes or decodes with the one-argument URLEncoder and URLDecoder forms, returning null
 * unchanged.
 */
package lib.sdk.tracking;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class UrlCodec {
    public static String encode(String s){
        return s != null ? URLEncoder.encode(s) : s;
    }

    public static String decode(String s){
        return s != null ? URLDecoder.decode(s) : s;
    }
}
