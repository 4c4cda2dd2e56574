/*
 * Runs one HTTP request off the main thread, optionally covered by a waiting dialog, and hands the
 * UTF-8 body or the caught exception to the callback on the main thread. Create a new instance for
 * each call, since an AsyncTask runs only once.
 */
package net.melsatro.sdk.core.request;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.melsatro.sdk.PlayOneSDK;
import net.melsatro.sdk.core.WaitingDialog;
import net.melsatro.sdk.core.callback.ApiCallback;

/**
 * One HTTP call: execute(url, method, name1, value1, ...). The name/value pairs travel as request
 * headers. The body of a 200 reply reaches the callback as type 1, any failure as type 2.
 */
public class ApiRequestTask extends AsyncTask<String, Void, String> {
    private Activity activity;
    private boolean showDialog;
    private ApiCallback callback;
    /**
     * Written on the worker thread and read in onPostExecute. AsyncTask makes that write visible.
     */
    private Exception error;

    public ApiRequestTask(Activity activity, boolean showDialog, ApiCallback callback) {
        this.activity = activity;
        this.showDialog = showDialog;
        this.callback = callback;
    }

    public ApiRequestTask(boolean showDialog, ApiCallback callback) {
        // Takes whichever activity PlayOneSDK holds when the task is constructed.
        this(PlayOneSDK.getInstance().getActivity(), showDialog, callback);
    }

    @Override
    protected void onPreExecute() {
        // Without an activity no dialog is shown, even when one was asked for.
        if (showDialog && activity != null) {
            WaitingDialog.show(activity);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod(params[1]);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Pairs start at index 2, and an odd trailing name is ignored. Example: url, "GET",
            // "A", "1", "B" sets only A=1, because at i=4 the test 5 < 5 fails.
            for (int i = 2; i + 1 < params.length; i += 2) {
                connection.setRequestProperty(params[i], params[i + 1]);
            }
            int status = connection.getResponseCode();
            // Only 200 counts as success. Any other status, 204 included, reaches the callback as
            // type 2.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The bytes are collected first and decoded once, so multi-byte characters split
            // across buffer reads stay intact.
            return out.toString("UTF-8");
        } catch (Exception e) {
            error = e;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (showDialog) {
            WaitingDialog.dismiss();
        }
        if (error == null) {
            callback.onResult(result, null, 1);
        } else {
            callback.onResult(null, error, 2);
        }
    }
}
