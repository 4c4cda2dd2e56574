/*
 * Static wrappers over android.util.Log that share one changeable tag across the whole SDK.
 */
package net.melsatro.sdk.core.log;

import android.util.Log;

/**
 * Writes to the Android log under one tag, set once by PlayOneSDK.onCreate.
 */
public class LogWriter {
    /**
     * Used until setTag replaces it. The tag is global, so the last setTag call wins everywhere.
     */
    private static String tag = "LogWriter";

    public static void setTag(String t) {
        tag = t;
    }

    public static void debug(String message) {
        // String.valueOf turns a null message into the text "null".
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warning(String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void exception(Throwable throwable, String message) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
