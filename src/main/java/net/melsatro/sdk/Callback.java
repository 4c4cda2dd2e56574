/*
 * Delivers one result of type T back to the caller through onResult.
 */
package net.melsatro.sdk;

public interface Callback<T> {
    void onResult(T response);
}
