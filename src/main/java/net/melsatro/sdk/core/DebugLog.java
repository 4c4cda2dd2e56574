/*
 * Forwards debug, error, warning, info and exception messages to LogWriter, but only while the SDK
 * instance reports itself debuggable; otherwise each call does nothing.
 */
package net.melsatro.sdk.core;

import net.melsatro.sdk.PlayOneSDK;
import net.melsatro.sdk.core.log.LogWriter;

/**
 * Prints log messages when the SDK is debuggable
 */
public class DebugLog {

    /**
     * The flag is checked on every call, so changing it affects the very next message.
     */
    public static void logDebug(String message) {
        if (PlayOneSDK.getInstance().isDebuggable()) {
            LogWriter.debug(message);
        }
    }

    public static void logException(Throwable throwable, String message) {
        if (PlayOneSDK.getInstance().isDebuggable()) {
            LogWriter.exception(throwable, message);
        }
    }

    public static void logError(String message) {
        if (PlayOneSDK.getInstance().isDebuggable()) {
            LogWriter.error(message);
        }
    }

    public static void logWarning(String message) {
        if (PlayOneSDK.getInstance().isDebuggable()) {
            LogWriter.warning(message);
        }
    }

    public static void logInfo(String message) {
        if (PlayOneSDK.getInstance().isDebuggable()) {
            LogWriter.info(message);
        }
    }
}
