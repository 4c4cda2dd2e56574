/*
 * Checked exception that carries only a message about a reply that failed to parse.
 */
package net.melsatro.sdk.core.network;

/**
 * A reply that could not be parsed as an ApiResponse.
 */
public class ResponseFormatException extends Exception {
    public ResponseFormatException(String message) {
        super(message);
    }
}
