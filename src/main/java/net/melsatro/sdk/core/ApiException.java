/*
 * Checked exception that carries only a message, with no cause attached.
 */
package net.melsatro.sdk.core;

/**
 * A failed API call, with a message that can be shown to the user.
 */
public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
