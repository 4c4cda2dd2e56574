// Stand-in for vn.sdk.lib's Message: a server answer's code (as text) and message.
package vn.sdk.lib;

import com.google.gson.Gson;

public class Message {
    private String code;
    private String msg;

    /**
     * null when the text is not JSON of that shape.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return new Gson().fromJson(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
