// Stand-in for the Facebook SDK's AppLinkData: there is a deferred app link only when `deferredUrl` is set (tests
// set it); its argument bundle then carries that URL as the native link.
package com.facebook.applinks;

import android.content.Context;
import android.os.Bundle;

public class AppLinkData {
    /** The deferred app link's native URL that the next fetch hands over; null: there is none. */
    public static volatile String deferredUrl;
    private Bundle argumentBundle;

    private AppLinkData() {
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        AppLinkData data = null;
        if (deferredUrl != null) {
            data = new AppLinkData();
            data.argumentBundle = new Bundle();
            data.argumentBundle.putString("com.facebook.platform.APPLINK_NATIVE_URL", deferredUrl);
        }
        // Answers at once on the caller's thread; Facebook's fetches over the network and answers
        // later on another thread.
        completionHandler.onDeferredAppLinkDataFetched(data);
    }

    public Bundle getArgumentBundle() {
        return argumentBundle;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}
