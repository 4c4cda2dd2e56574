/*
 * Looks up the Google advertising ID off the main thread and hands it to a callback. fetchAdId
 * starts an AdIdTask with the given context. doInBackground queries AdvertisingIdClient, and
 * onPostExecute delivers the result on the main thread, with "0" in place of a missing ID.
 */
package net.melsatro.sdk.info;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingIdHelper {

    public static void fetchAdId(Context context, AdIdCallback callback) {
        AdIdTask adIdTask = new AdIdTask(callback);
        // The thread pool executor lets this lookup run alongside other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        adIdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    public interface AdIdCallback {
        public void onResult(String adId);
    }

    private static class AdIdTask extends AsyncTask<Context, Void, String> {
        AdIdCallback callback = null;

        public AdIdTask(AdIdCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Context... contexts) {
            String adId = null;
            try {
                // getAdvertisingIdInfo blocks, so it must stay on the background thread. Any
                // exception is caught and printed, which leaves adId null.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(contexts[0]);
                adId = adInfo.getId();
            } catch (Exception e) {
                System.out.println("getAdId Error: " + e.getMessage());
            }
            return adId;
        }

        @Override
        protected void onPostExecute(String id) {
            if (callback != null) {
                // A failed lookup reaches the callback as "0", so callers never receive null. With
                // no callback the result is dropped.
                callback.onResult(id == null ? "0" : id);
            }
            super.onPostExecute(id);
        }
    }
}
