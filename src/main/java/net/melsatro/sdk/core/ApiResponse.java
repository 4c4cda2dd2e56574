/*
 * Models the server's JSON envelope (code, data and three message fields) and offers Gson helpers
 * that turn loose objects or JSON text into typed models. Every helper returns null instead of
 * throwing when Gson reports a syntax error, logging it through DebugLog.
 */
package net.melsatro.sdk.core;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

/**
 * The wrapper data for API responses
 */
public class ApiResponse {
    /**
     * Shared Gson instance whose Double serializer writes whole numbers as longs, so 3.0 becomes 3
     * while 3.5 stays 3.5; this matters because Gson reads numbers inside the untyped data field
     * as Double.
     */
    public static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Double.class, new JsonSerializer<Double>() {
                public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
                    if(src == src.longValue()) return new JsonPrimitive(src.longValue());
                    return new JsonPrimitive(src);
                }            }).create();

    @SerializedName("code")
    private int code;

    @SerializedName("data")
    private Object data;

    @SerializedName("desc")
    private String desc;

    @SerializedName("msg")
    private String msg;

    @SerializedName("message")
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {

        return message;
    }

    @Override
    public String toString() {
        return "Message{" +
                "code='" + code + '\'' +
                ", data=" + data +
                ", desc='" + desc + '\'' +
                ", msg='" + msg + '\'' +
                ", message='" + message + '\'' +
                '}';
    }

    /**
     * Serializes the loosely parsed data back to a JSON tree and reads that tree as clazz; returns
     * null when data is null or Gson raises a syntax error.
     */
    public <T> T getData(Class<T> clazz) {
        Object result = null;
        if (this.data != null) {
            try {
                result = gson.fromJson(gson.toJsonTree(this.data), clazz);
            } catch (JsonSyntaxException e) {
                DebugLog.logException(e, "Parse Json Error");
            }
        }

        return (T) result;
    }

    /**
     * Same round trip as getData, applied to any object.
     */
    public static <T> T convertObject(Object source, Class<T> clazz) {
        Object result = null;
        if (source != null) {
            try {
                result = gson.fromJson(gson.toJsonTree(source), clazz);
            } catch (JsonSyntaxException e) {
                DebugLog.logException(e, "Parse Json Error");
            }
        }

        return (T) result;
    }

    public static <T> T parseJson(String source, Class<T> clazz) {
        Object result = null;

        // The text is parsed twice, once by isValidJson and once here; invalid text returns null.
        if (!TextUtils.isEmpty(source) && isValidJson(source)) {
            try {
                result = gson.fromJson(source, clazz);
            } catch (JsonSyntaxException e) {
                DebugLog.logException(e, "Parse Json Error");
            }
        }

        return (T) result;
    }

    /**
     * True unless Gson raises a syntax error parsing the text into a generic Object; that error is
     * also logged.
     */
    public static boolean isValidJson(String source) {
        boolean valid = true;
        try {
            gson.fromJson(source, Object.class);
        } catch (JsonSyntaxException e) {
            DebugLog.logException(e, "Parse Json Error");
            valid = false;
        }
        return valid;
    }
}
