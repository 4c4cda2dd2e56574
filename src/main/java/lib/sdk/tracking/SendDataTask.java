/*
 * Builds, signs and fires one tracking GET per instance. The URL is put together before the
 * background step, the request runs on a worker thread, and the HTTP status is logged back on the
 * main thread. The caller gives the type to the constructor, sets a bundle, then calls execute
 * once.
 */
package lib.sdk.tracking;

import android.os.AsyncTask;
import android.os.Bundle;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sends one tracking request: GET <trackingDomain><path>?<query>&sign=<hex>. path is "session"
 * (type 1), "install" (2) or "event" (3). query holds the bundle, the ParamStore params and "app",
 * sorted by name, each value URL-encoded (values Tracking already encoded are encoded once more);
 * sign is the hex HMAC-SHA256 of query with Tracking.sSecretKey. The reply is only logged.
 * execute() runs the sends one after another, in the order they were made.
 */
public class SendDataTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Indexed by type, so 1 to 3 pick a route. 0 gives no route, and any other value throws
     * ArrayIndexOutOfBoundsException when the URL is built.
     */
    private static final String[] PATHS = {"", "session", "install", "event"};
    private final int type;
    private Bundle data;
    private String url;

    public SendDataTask(int type) {
        this.type = type;
    }

    /**
     * Must be called before execute, because onPreExecute reads data.keySet and would throw on
     * null.
     */
    public void setData(Bundle data) {
        this.data = data;
    }

    /**
     * Builds the URL on the calling (main) thread: Tracking reuses its bundles for the next send.
     */
    @Override
    protected void onPreExecute() {
        // The TreeMap keeps keys sorted, so the same fields always give the same signed string. A
        // later put wins: a ParamStore entry replaces a bundle key of the same name, and "app"
        // replaces both. Example: bundle {b=2, a=1} gives "a=1&app=...&b=2".
        TreeMap<String, String> fields = new TreeMap<>();
        for (String key : data.keySet()) {
            // getString returns null for a value that isn't a String, and that value is then sent
            // empty.
            fields.put(key, data.getString(key));
        }
        for (Param p : ParamStore.getInstance().getParams()) {
            fields.put(p.getKey(), p.getValue());
        }
        fields.put("app", Tracking.sApp);

        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // The ampersand goes only between fields, never before the first one.
            if (query.length() > 0) query.append('&');
            // A missing value goes as an empty one.
            query.append(UrlCodec.encode(field.getKey())).append('=')
                    .append(field.getValue() == null ? "" : UrlCodec.encode(field.getValue()));
        }
        url = Tracking.instance().getTrackingDomain() + PATHS[type] + "?" + query
                + "&sign=" + sign(query.toString(), Tracking.sSecretKey);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        HttpURLConnection conn = null;
        try {
            Log.debug("send " + url);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Reading the status code sends the request. The reply body is never read.
            return conn.getResponseCode();
        } catch (Exception e) {
            Log.error("send error: " + e.getMessage());
            // -1 stands for any failure, and it is what onPostExecute logs as the HTTP code.
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Integer code) {
        Log.debug(PATHS[type] + " sent, HTTP " + code);
    }

    /**
     * Lowercase hex HMAC-SHA256 of data, keyed with the UTF-8 bytes of key.
     */
    private static String sign(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            // %02x writes each signed byte as two unsigned hex digits, for example -1 as "ff" and
            // 10 as "0a", so the 32-byte digest becomes 64 characters.
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, a null key included, is rethrown unchecked out of onPreExecute on the
            // calling thread.
            throw new RuntimeException(e);
        }
    }
}
