/*
 * Single-method callback that ApiRequestTask calls from onPostExecute with either a body or an
 * exception.
 */
package net.melsatro.sdk.core.callback;

/**
 * Result of an API call. type is 1 for a reply, 2 for a failure and 3 when the user closed the
 * connection error dialog.
 */
public interface ApiCallback {
    void onResult(String response, Exception e, int type);
}
