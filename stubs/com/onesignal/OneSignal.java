// Stand-in for the OneSignal SDK's OneSignal: push set-up does nothing.
package com.onesignal;

import android.content.Context;

public class OneSignal {

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {

        private Builder() {
        }

        /**
         * Empty here, unlike OneSignal, whose init() starts the SDK.
         */
        public void init() {
        }
    }
}
