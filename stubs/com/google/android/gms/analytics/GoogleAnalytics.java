// Stand-in for Google Analytics' GoogleAnalytics: hands out trackers that only record.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        return InstanceHolder.instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    private static class InstanceHolder {
        private static GoogleAnalytics instance = new GoogleAnalytics();
    }
}
