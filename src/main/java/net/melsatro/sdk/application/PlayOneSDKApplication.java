/*
 * Application subclass that lazily creates one Google Analytics tracker from the global_tracker
 * XML configuration and hands that same instance to every later caller.
 */
package net.melsatro.sdk.application;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import net.melsatro.sdk.R;

public class PlayOneSDKApplication extends Application {
    private static final String TAG = "PlayOneSDKApplication";

    private Tracker mTracker;

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            try{
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                mTracker = analytics.newTracker(R.xml.global_tracker);
            } catch (Exception e){
                // On failure the tracker stays null, so this call returns null and the next call
                // tries again.
                e.printStackTrace();
            }
        }
        return mTracker;
    }
}
