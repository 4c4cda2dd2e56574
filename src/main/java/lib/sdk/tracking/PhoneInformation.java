package lib.sdk.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Display;
import android.view.WindowManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;

public class PhoneInformation {
    private static final String TAG = "PhoneInformation";
    /**
     * All system services, settings and resources are read through this context; Tracking passes
     * the application context.
     */
    Context mContext;
    /**
     * These are the codes getConnectionType returns and getIpAddressString switches on: 1 means
     * Wi-Fi, 2 means a mobile connection, and 0 means neither is connected.
     */
    private static final int NETWORK_MOBILE = 0;
    private static final int NETWORK_WIFI = 1;
    private static final int NETWORK_OTHER = 2;
    /**
     * These are static, so each new PhoneInformation replaces the managers for every instance.
     * Tracking.getTrackId creates a new instance on each call.
     */
    private static TelephonyManager telephonyManager = null;
    private static WifiManager wifiManager = null;

    private String customId;

    public PhoneInformation(Context context) {
        mContext = context;
        telephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        wifiManager = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns true when any build property matches a known emulator marker. buildParams reports
     * the result as isVirtual "1" or "0".
     */
    private boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE
                .startsWith("generic")) || "google_sdk".equals(Build.PRODUCT)
                || "nox".equalsIgnoreCase(Build.BOOTLOADER);
    }

    public static boolean isTablet(Activity context) {
        // Compares the size bits of screenLayout against LARGE, so both large and xlarge layouts
        // count as tablets.
        return (context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Joins formatHex blocks made from the hash codes of the ANDROID_ID, the telephony device id,
     * the SIM serial and the Wi-Fi MAC, giving a string shaped like
     * aaaa-aaaa-bbbb-bbbb-cccc-cccc-dddd-dddd.
     */
    private String buildUniqueId() {
        String simId, simSerial, androidId, wifiId, deviceId;
        // A null device id becomes "NoTelephonyId". The "" that getSubscriberId returns when its
        // call throws is kept, and it hashes to 0, which gives 0000-0000.
        simId = getSubscriberId();
        if (simId == null) {
            simId = "NoTelephonyId";
        }
        // getSimSerialNumber returns "0" instead of null, so the "1111" fallback below applies
        // only to an empty serial. The string "0" hashes to 48, which formatHex turns into
        // 0000-0030.
        simSerial = getSimSerialNumber();

        androidId = "NoAndroidId";
        try {
            // get ANDROID_ID
            androidId = Settings.Secure.getString(
                    mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (androidId == null) {
                androidId = "NoAndroidId";
            }
        } catch (Exception e) {
            android.util.Log.e(TAG,
                    "getUniqueId Error: " + e.getMessage());
        }

        /* get WIFI MAC address */
        wifiId = getMacAddress();

        // When wifiId is null, hashCode throws, and the catch then returns the fixed id
        // 0000-0000-1111-1111.
        try {
            String simHex = !TextUtils.isEmpty(simSerial)
                    ? formatHex(simSerial.hashCode()) : "1111";
            deviceId = formatHex(androidId.hashCode()) + "-"
                    + formatHex(simId.hashCode()) + "-" + simHex + "-"
                    + formatHex(wifiId.hashCode());
        } catch (Exception e) {
            android.util.Log.e(TAG,
                    "getUniqueId Error: " + e.getMessage());
            deviceId = "0000-0000-1111-1111";
        }
        return deviceId;
    }

    private String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return "0.0.0.0";
    }

    /**
     * Wi-Fi is checked before mobile, so a device with both connected or connecting reports 1.
     * These codes differ from getNetworkType, which uses 1 for mobile and 2 for Wi-Fi.
     */
    private int getConnectionType() {
        int result = 0; // Returns connection type. 0: none; 1: wifi; 2: mobile data
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI), netInfoMobile = cm
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // A device without Wi-Fi or without a mobile radio has no NetworkInfo for that type.
        if (netInfoWifi != null && netInfoWifi.isConnectedOrConnecting()) {
            result = NETWORK_WIFI;
        } else if (netInfoMobile != null && netInfoMobile.isConnectedOrConnecting()) {
            result = NETWORK_OTHER;
        }
        return result;

    }

    /**
     * Always puts the shorter side first, so the value does not change with rotation. For example,
     * 1920 wide by 1080 high gives "1080x1920".
     */
    public String getScreenSize() {
        Display display = ((WindowManager) this.mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        return width < height ? width + "x" + height : height + "x" + width;
    }

    /**
     * Pads the hex of n to eight digits and inserts a dash after every four digits, counting from
     * the right. For 48, "30" becomes "00000030", and the loop prepends characters and a "-" after
     * each fourth one, giving "-0000-0030". The leading dash is then stripped, leaving
     * "0000-0030". Integer.toHexString never gives more than eight digits, even for negative n, so
     * the padding array length is never negative.
     */
    public String formatHex(int n) {
        String hexString = Integer.toHexString(n);
        char[] array = new char[8 - hexString.length()];
        Arrays.fill(array, '0');
        String pref = new String(array);
        hexString = pref + hexString;
        int cnt = 0;
        String strDeviceId = "";
        for (int i = hexString.length() - 1; i >= 0; i--) {
            cnt++;
            strDeviceId = hexString.substring(i, i + 1)
                    + strDeviceId;

            if (cnt == 4) {
                strDeviceId = "-" + strDeviceId;
                cnt = 0;
            }
        }
        if (strDeviceId.startsWith("-")) {
            strDeviceId = strDeviceId.substring(1, strDeviceId.length());
        }
        return strDeviceId;
    }


    /**
     * Uses the activity passed in, not mContext, and accepts only the CONNECTED state, so a
     * network that is still connecting gives false.
     */
    public boolean isNetworkConnected(Activity context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Tracking calls this with full true for session parameters and false for install parameters.
     * trackId, deviceId, osVersion, clientVersion, sLang, ipPrivate, telcoId and networkType are
     * always set. The full set adds user agent, platform, brand, model, SDK version, screen, RAM,
     * CPU, MAC, composed id, emulator flag and package name.
     */
    public Bundle buildParams(boolean full){
        Bundle bundle = new Bundle();
        // getTrackId may write to PrefStore, which opens its preferences through Tracking's
        // activity. Tracking.onCreate therefore sets the activity before calling this.
        bundle.putString("trackId", getTrackId());
        bundle.putString("deviceId", DeviceUtils.getDeviceId(this.mContext));
        if(full) bundle.putString("userAgent", getUserAgent());
        if(full) bundle.putString("platform", "Android");
        if(full) bundle.putString("brandName", Build.BRAND);
        if(full) bundle.putString("brandModel", Build.MODEL);
        bundle.putString("osVersion", getOsVersion());
        bundle.putString("clientVersion", DeviceUtils.getClientVersion(this.mContext));
        if(full) bundle.putString("sdkVersion", Tracking.sdkVersion);
        if(full) bundle.putString("screenSize", getScreenSize());
        if(full) {
            long ram = DeviceUtils.getTotalRam(this.mContext);
            // RAM is added only when DeviceUtils reports a positive total.
            if (ram > 0) {
                bundle.putString("ram", String.valueOf(ram));
            }
            bundle.putString("cpu", System.getProperty("os.arch")); // cpu
        }
        // Combines the default locale's language with the resource configuration's country, for
        // example "en-US". The two locales can differ.
        bundle.putString("sLang", getLocaleLanguage() + "-" + getCountry());
        bundle.putString("ipPrivate", getIpAddressString()); // ip_private
        if(full) bundle.putString("macAddress", getMacAddress()); // macAddress
        // The imei key receives the composed id from getDeviceId, not the raw telephony id.
        if(full) bundle.putString("imei", getDeviceId());
        bundle.putString("telcoId",  getCarrierName()); // telcoId
        // imsi is left out when the telephony id is null, but it is set to "" when reading the id
        // threw.
        String subscriberId = getSubscriberId();
        if (subscriberId != null) {
            bundle.putString("imsi", subscriberId);
        }
        // Uses getNetworkType's codes: 0 none, 1 mobile, 2 Wi-Fi, 3 other.
        bundle.putString("networkType", String.valueOf(getNetworkType())); // networkType
        if(full){
            if(isEmulator()) {
                bundle.putString("isVirtual", "1");
            } else {
                bundle.putString("isVirtual", "0");
            }
        }
        if(full) bundle.putString("packageName", getPackageName());

        return bundle;
    }

    /**
     * customId is only stored and returned here; buildParams does not read it.
     */
    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getIso3Language() {
        return Locale.getDefault().getISO3Language();
    }

    /**
     * Reads the country from the resource configuration locale, while getLanguage and
     * getLocaleLanguage use the default locale.
     */
    public String getCountry() {
        Locale locale =  this.mContext.getResources().getConfiguration().locale;
        return locale.getCountry();
    }

    /**
     * Returns the composed unique id of the device, or the ANDROID_ID if
     * none could be built.
     */
    public String getDeviceId() {
        String uniqueId = this.buildUniqueId();
        return uniqueId == null ? Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID) : uniqueId;
    }

    /**
     * Returns the software version number for the device, for example, the IMEI/SV for GSM phones.
     */
    public String getDeviceSoftwareVersion() {
        return telephonyManager.getDeviceSoftwareVersion();
    }

    /**
     * Returns the MAC address.
     */
    public String getMacAddress() {
        // The value stays "" when reading the connection info throws. A null MAC from the platform
        // is returned as null.
        String id = "";
        try {
            id = wifiManager.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            android.util.Log.e(TAG, "getMacAddress Error: " + e.getMessage());
        }
        return id;
    }

    public int getNetworkType(){
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // The code is based on the active network only: 0 not connected, 1 mobile, 2 Wi-Fi, 3 any
        // other connected type.
        int networkType = 0; // 0: not connected.

        if ((networkInfo != null) && (networkInfo.isConnected())) {
            networkType = 3; // 3 for other, it is not mobile or Wifi.
            // network connection type is Wifi.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                networkType = 2;
            // network connection type is mobile.
            else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                networkType = 1;
            }
        }

        return networkType;
    }

    public String getPackageName() {
        return this.mContext.getPackageName();
    }

    /**
     * Returns the telephony device ID, used as the subscriber id.
     */
    public String getSubscriberId() {
        // Returns the telephony device id: "" when the call throws, and null when the platform has
        // none.
        String id = "";
        try {
            id = telephonyManager.getDeviceId();
        } catch (Exception e) {
            android.util.Log.e(TAG, "getSubscriberId Error: "
                    + e.getMessage());
        }
        if (id == null) {
            android.util.Log.e(TAG, "device ID is unavailable");
        }
        return id;
    }

    public String getTrackId() {
        // The first call stores DeviceUtils' device id followed by "_" and the current time in
        // milliseconds. Later calls return that stored value, so it stays fixed until the
        // preference is removed.
        String trackId = PrefStore.readString(PrefStore.TRACK_ID_KEY);
        if(TextUtils.isEmpty(trackId)) {
            trackId = DeviceUtils.getDeviceId(mContext) + "_" + System.currentTimeMillis();
            PrefStore.writeString(PrefStore.TRACK_ID_KEY, trackId);
        }
        return trackId;
    }

    /**
     * Returns the phone number string for line 1, for example, the MSISDN for a GSM phone.
     */
    public String getLine1Number() {
        return telephonyManager.getLine1Number();
    }

    /**
     * Returns the telephony device ID, for example, the IMEI for a GSM phone.
     * Requires user permission "android.permission.READ_PHONE_STATE".
     */
    public String getImei() {
        return telephonyManager.getDeviceId();
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    // return the HTTP user agent
    public String getUserAgent() {
        return System.getProperty("http.agent");
    }

    /**
     * Returns the name of the network operator, as an alphanumeric name.
     * In GSM Networks, the
     * Alphanumeric Name field is derived from a lookup table of Mobile
     * Network Names (described in 3GPP TR 21.905) stored in the ME.
     */
    public String getNetworkOperatorName() {
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Returns the SIM card's serial number (if any), or "0" if the SIM card
     * or its serial number is not available.
     */
    public String getSimSerialNumber() {
        String simId = null;
        try {

            simId = telephonyManager.getSimSerialNumber();
        } catch (Exception e) {
            android.util.Log.e(TAG, "getSIMSerialNumber Error: " + e.getMessage());
            simId = "0";
        }
        if (simId == null) {
            simId = "0";
        }

        return simId;
    }

    /**
     * Returns the IP address as a String value.
     *
     * @return the IP address as a String value.
     */
    public String getIpAddress() {
        return Formatter.formatIpAddress(wifiManager.getConnectionInfo()
                .getIpAddress());
    }

    /**
     * @return whether the current device has sim serial or not
     */
    public boolean hasSimSerial() {
        String simSerial = getSimSerialNumber();
        // getSimSerialNumber gives "0" when there is no SIM serial.
        return !"0".equals(simSerial) && !TextUtils.isEmpty(simSerial);
    }

    /**
     * Returns the ANDROID_ID of the device, or "0" if it is not available.
     */
    public String getAndroidId() {
        // The "0" default also covers a thrown exception, since id is reassigned only when the
        // call succeeds.
        String id = "0";
        try {
            id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null) {
                id = "0";
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "getAndroidId Error: " + e.getMessage());
        }

        return id;
    }

    // get country code
    public String getCountryCode() {
        return mContext.getResources().getConfiguration().locale.getCountry();
    }

    // get Telco Carrier
    public String getCarrierName() {
        // Gets a fresh TelephonyManager from the application context instead of using the static
        // one, and returns "" when that throws.
        String telco = "";
        try {

            TelephonyManager manager = (TelephonyManager) mContext
                    .getApplicationContext().getSystemService(
                            Context.TELEPHONY_SERVICE);
            telco = manager.getNetworkOperatorName();
        } catch (Exception e) {
            android.util.Log.e(TAG, "getTelco Error: " + e.getMessage());
        }
        return telco;
    }

    // get Telco Code
    public String getSimOperator() {
        // Returns the SIM operator code from a fresh TelephonyManager, or "" on failure.
        String telco = "";
        try {
            TelephonyManager manager = (TelephonyManager) mContext
                    .getApplicationContext().getSystemService(
                            Context.TELEPHONY_SERVICE);
            telco = manager.getSimOperator();
        } catch (Exception e) {
            android.util.Log.e(TAG, "getTelco_id Error: " + e.getMessage());
        }

        return telco;
    }

    // get longitude
    public String getLongitude() {
        // Looks only at each enabled provider's last known fix, in the order the providers are
        // returned, and uses the first non-null one without requesting a new fix. Returns "" when
        // there is no fix or the lookup throws, for example a SecurityException when location
        // permission is missing.
        try {
            // Fetch Longitude
            LocationManager locationManager = (LocationManager) mContext
                    .getApplicationContext().getSystemService(
                            Context.LOCATION_SERVICE);
            for (String provider : locationManager.getProviders(true)) {
                Location lastLocation = locationManager
                        .getLastKnownLocation(provider);
                if (lastLocation != null) {
                    return Double.toString(lastLocation.getLongitude());
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "getLongitude Error: " + e.getMessage());
        }

        return "";
    }

    // get latitude
    public String getLatitude() {
        // Uses the same lookup as getLongitude, so both values come from the first provider with a
        // cached fix.
        try {
            // Fetch Latitude
            LocationManager locationManager = (LocationManager) mContext
                    .getApplicationContext().getSystemService(
                            Context.LOCATION_SERVICE);
            for (String provider : locationManager.getProviders(true)) {
                Location lastLocation = locationManager
                        .getLastKnownLocation(provider);
                if (lastLocation != null) {
                    return (Double.toString(lastLocation.getLatitude()));
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "getLatitude Error: " + e.getMessage());
        }

        return "";
    }

    // get language
    public String getLocaleLanguage() {
        return Locale.getDefault().getLanguage();
    }

    // get IP
    public String getIpAddressString() {
        String ip = "0.0.0.0";
        int type = getConnectionType();

        switch (type) {
            case PhoneInformation.NETWORK_WIFI:
                ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
                break;

            case PhoneInformation.NETWORK_OTHER:
                ip = getLocalIpAddress(); // Get the first non-loopback IPv4 interface address
                break;
        }
        return ip;
    }
}
