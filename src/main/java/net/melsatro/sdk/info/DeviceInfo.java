/*
 * Collects identifiers and network state for the SDK's requests. buildInfoBundle is the main entry
 * point. It reads SdkConfig, this class's own getters and DiManager, puts "empty" in place of each
 * blank value, and writes each value into a Bundle and into the ClientInfo singleton, so the two
 * hold the same values. The device ID is built once by hashing hardware and SIM identifiers, then
 * cached in encrypted preferences under slot "10" so later calls reuse it. getInstance needs
 * PlayOneSDK to already hold an activity.
 */
package net.melsatro.sdk.info;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import net.melsatro.sdk.PlayOneSDK;
import net.melsatro.sdk.R;
import net.melsatro.sdk.SdkConfig;
import net.melsatro.sdk.core.DebugLog;
import net.melsatro.sdk.core.HashUtil;
import net.melsatro.sdk.core.PrefUtils;
import net.melsatro.sdk.model.ClientInfo;
import net.melsatro.sdk.model.DiManager;

/**
 * Lazily created singleton that gathers device, network and SDK config values into a bundle and
 * into ClientInfo. It keeps the application context of the activity PlayOneSDK held when
 * getInstance first ran, so that no finished activity is kept.
 */
public class DeviceInfo {

    private static DeviceInfo instance = null;
    /**
     * Both system services are fetched once in the constructor and reused by every getter.
     */
    private TelephonyManager telephony = null;
    private WifiManager wifi = null;
    private Context context;

    private DeviceInfo(Activity activity) {
        this.context = activity.getApplicationContext();
        telephony = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        wifi = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public static DeviceInfo getInstance() {
        if (instance == null) {
            // PlayOneSDK must hold an activity at this point. A null activity makes the
            // constructor throw on getApplicationContext.
            instance = new DeviceInfo(PlayOneSDK.getInstance().getActivity());
        }
        return instance;
    }

    private String getLocalIp() {
        String ip = "0.0.0.0";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // ip_user is an IPv4 address, as on Wi-Fi.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        ip = inetAddress.getHostAddress();
                        return ip;
                    }
                }
            }
        } catch (SocketException ex) {

        }
        return ip;
    }

    private int getConnectionType() {
        int result = 0; // Returns connection type. 0: none; 1: wifi; 2: mobile data
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A device without Wi-Fi or without a mobile radio has no NetworkInfo for that type.
        if (wifiInfo != null && wifiInfo.isConnectedOrConnecting()) {
            result = 1;
        } else if (mobileInfo != null && mobileInfo.isConnectedOrConnecting()) {
            result = 2;
        }
        return result;
    }

    /**
     * Joins IMEI, Android ID, MAC, SIM serial and Build.SERIAL with hyphens and hashes the result.
     * A blank part becomes "0", so the input keeps five fields. For example, with no SIM and IMEI
     * "0", the input starts with "0-", then the Android ID, and the SIM field is "0".
     */
    private String buildDeviceId() {
        String sim = telephony.getSimSerialNumber();
        String simSerial = TextUtils.isEmpty(sim) ? "0" : sim;
        String imei = this.getDeviceId();
        String serial = Build.SERIAL;
        String mac = this.getMacAddress();
        // isEmpty covers both a null MAC from getMacAddress and an empty one.
        String macAddress = TextUtils.isEmpty(mac) ? "0" : mac;

        return HashUtil.hash(imei + "-" + this.getAndroidId() + "-" + macAddress + "-" + simSerial + "-" + serial);
    }

    public String getUserAgent() {
        // This is a JVM system property and may be null. buildInfoBundle turns a null or empty
        // value into "empty".
        return System.getProperty("http.agent");
    }

    public String getOperatorName() {
        return telephony.getNetworkOperatorName();
    }


    public String getIpAddress() {
        int connectionType = this.getConnectionType();
        String ip = "0.0.0.0";
        if (connectionType == 1) { // Wifi
            ip = Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
        } else if (connectionType == 2) {
            ip = this.getLocalIp();
        }
        return ip;
    }

    public String getAndroidId() {
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Only null becomes "0". An empty string passes through unchanged, unlike getDeviceId,
        // which maps both null and empty to "0".
        return androidID == null ? "0" : androidID;
    }


    public String getDeviceId() {
        String deviceId = telephony.getDeviceId();
        return TextUtils.isEmpty(deviceId) ? "0" : deviceId;
    }

    /**
     * Starts at "0", so a thrown exception returns "0". A null from WifiInfo is returned as null,
     * and buildDeviceId maps that to "0".
     */
    public String getMacAddress() {
        String mac = "0";
        try {
            WifiInfo info = wifi.getConnectionInfo();
            mac = info.getMacAddress();
        } catch (Exception e) {
            DebugLog.logException(e, "getMacAddress Error");
        }
        return mac;
    }


    /**
     * Built once and stored encrypted under slot "10". Later calls return the stored value, so the
     * ID stays fixed even if the hardware values change. A stored empty string counts as missing
     * and causes a rebuild and a new write.
     */
    public String getCachedDeviceId() {
        String deviceId = "";
        if (TextUtils.isEmpty(PrefUtils.getDecryptedString("10"))) {
            deviceId = this.buildDeviceId();
            PrefUtils.putEncryptedString("10", deviceId);
        } else {
            deviceId = PrefUtils.getDecryptedString("10");
        }
        return deviceId;
    }

    /**
     * Each value is first tested with TextUtils.isEmpty, and on a blank result "empty" is used.
     * Otherwise the getter is called a second time to fetch the value. So each non-blank source is
     * read twice.
     */
    public Bundle buildInfoBundle() {
        Bundle bundle = new Bundle();

        String deviceId;
        String channel;
        String version;
        String language;
        String app;
        String telco;
        String userAgent;
        String ipUser;
        String channelCfg;

        // On a first run this call builds and stores the ID, so the second call reads it back from
        // preferences.
        if (TextUtils.isEmpty(getCachedDeviceId())) {
            deviceId = "empty";
        } else {
            deviceId = getCachedDeviceId();
        }
        if (TextUtils.isEmpty(SdkConfig.getInstance().getApiKey())) {
            channel = "empty";
        } else {
            channel = SdkConfig.getInstance().getApiKey();
        }
        if (TextUtils.isEmpty(SdkConfig.getInstance().getVersionName())) {
            version = "empty";
        } else {
            version = SdkConfig.getInstance().getVersionName();
        }
        if (TextUtils.isEmpty(SdkConfig.getInstance().getLanguage())) {
            language = "empty";
        } else {
            language = SdkConfig.getInstance().getLanguage();
        }

        if (TextUtils.isEmpty(SdkConfig.getInstance().getAppName())) {
            app = "empty";
        } else {
            app = SdkConfig.getInstance().getAppName();
        }

        // Goes through the singleton rather than this. Both are the same object, because the
        // private constructor is reached only through getInstance.
        if (TextUtils.isEmpty(DeviceInfo.getInstance().getOperatorName())) {
            telco = "empty";
        } else {
            telco = DeviceInfo.getInstance().getOperatorName();
        }


        if (TextUtils.isEmpty(DeviceInfo.getInstance().getUserAgent())) {
            userAgent = "empty";
        } else {
            userAgent = DeviceInfo.getInstance().getUserAgent();
        }


        if (TextUtils.isEmpty(DeviceInfo.getInstance().getIpAddress())) {
            ipUser = "empty";
        } else {
            ipUser = DeviceInfo.getInstance().getIpAddress();
        }

        if (TextUtils.isEmpty(SdkConfig.getInstance().getChannel())) {
            channelCfg = "empty";
        } else {
            channelCfg = SdkConfig.getInstance().getChannel();
        }

        String packageName = context.getPackageName();

        // Each value goes into the bundle and is copied into ClientInfo. package_name,
        // sdk_version, brand, model and manufacturer go into the bundle only.
        bundle.putString("channel", channel);
        ClientInfo.getInstance().setChannel(channel);

        bundle.putString("version", version);
        ClientInfo.getInstance().setVersion(version);
        bundle.putString("lang", language);
        ClientInfo.getInstance().setLang(language);
        bundle.putString("device_id", deviceId);
        ClientInfo.getInstance().setDeviceId(deviceId);
        bundle.putString("app", app);
        ClientInfo.getInstance().setApp(app);
        bundle.putString("telco", telco);
        ClientInfo.getInstance().setTelco(telco);
        bundle.putString("user_agent", userAgent);
        ClientInfo.getInstance().setUserAgent(userAgent);
        bundle.putString("platform", "android");
        ClientInfo.getInstance().setPlatform("android");
        bundle.putString("ip_user", ipUser);
        ClientInfo.getInstance().setIpUser(ipUser);
        bundle.putString("package_name", packageName);
        bundle.putString("sdk_version", context.getResources().getString(R.string.sdk_ver));
        bundle.putString("brand", Build.BRAND);
        bundle.putString("model", Build.MODEL);
        bundle.putString("manufacturer", Build.MANUFACTURER);
        bundle.putString("channel_cfg", channelCfg);
        ClientInfo.getInstance().setChannelCfg(channelCfg);
        // Until DiManager holds a result, "sd" is sent as "empty". DiManager.fetchDi calls this
        // method again after storing a result, so the real getsD value replaces it.
        if (DiManager.getInstance().getDi() != null) {
            bundle.putString("sd", DiManager.getInstance().getDi().getsD());
            ClientInfo.getInstance().setSdValue(DiManager.getInstance().getDi().getsD());


        } else {
            bundle.putString("sd", "empty");
            ClientInfo.getInstance().setSdValue("empty");
        }


        return bundle;
    }
}
