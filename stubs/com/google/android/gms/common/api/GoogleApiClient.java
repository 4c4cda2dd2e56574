// Stand-in for Play services' GoogleApiClient: connects at once, to nothing.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    // Built and connected on a pool thread, read on the main thread.
    private volatile boolean connected;

    private GoogleApiClient() {
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            // No check that an API was added; Play services' build() throws
            // IllegalArgumentException when none was.
            return new GoogleApiClient();
        }
    }
}
