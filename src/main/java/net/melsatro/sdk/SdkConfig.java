/*
 * Holds the SDK's app-level settings in one process-wide object: the API key from decrypted prefs,
 * the channel from a bundled properties file, the package version, a language code from the stored
 * language index, and the app name from resources. Everything is read once in the private
 * constructor. Later changes reach it only through setApiKey and setChannel.
 */
package net.melsatro.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.util.Properties;

import net.melsatro.sdk.core.LanguageSettings;
import net.melsatro.sdk.core.PrefUtils;

/**
 * A lazily created singleton. It reads the API key, channel, version, language and app name once,
 * on first use.
 */
public class SdkConfig {
    private final Properties properties = new Properties();

    private static SdkConfig instance;

    /**
     * The activity passed in on first creation, held for the life of the singleton.
     */
    private Context context;
    private String apiKey;
    private String versionName;
    private String language;
    private String channel;
    private String appName;

    private SdkConfig(Context context) {
        this.context = context;
        loadSettings();
    }

    /**
     * The first call needs PlayOneSDK's activity to be set already. That activity becomes the
     * context used for package lookups.
     */
    public static SdkConfig getInstance() {
        // Settings are read only on this first call. Later changes to the prefs or the language
        // index are not seen.
        if (instance == null) {
            instance = new SdkConfig(PlayOneSDK.getInstance().getActivity());
        }

        return instance;
    }

    private void loadSettings () {
        // This is loaded from the decrypted preference under "1". setApiKey later changes only
        // this in-memory copy.
        apiKey = PrefUtils.getDecryptedString("1");
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("META-INF/config.properties")) {
            // A missing resource throws inside load and lands in the catch, so channel becomes
            // "empty". A file present without the key gives "".
            properties.load(inputStream);
            channel = properties.getProperty("channel", "");
        } catch (Exception ex) {
            channel = "empty";
        }

        // A failed lookup leaves versionName as "" instead of throwing.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            System.out.println("Get package info Error: " + e.getMessage());
            versionName = "";
        }

        // Index 0 maps to "vi". Any other stored index maps to "en".
        language = LanguageSettings.getLanguageIndex() == 0 ? "vi" : "en";

        // Uses PlayOneSDK's activity again instead of the context field. On the first call both
        // are the same object.
        appName = PlayOneSDK.getInstance().getActivity().getResources().getString(R.string.sdk_app);
    }

    public void setApiKey (String apiKey) {
        this.apiKey = apiKey;
    }

    public String getAppName () {
        return appName;
    }

    public String getApiKey () {
        return apiKey;
    }

    public String getVersionName () {
        return versionName;
    }

    public String getLanguage() {
        return language;
    }

    public String getChannel () {return channel;}

    /**
     * GameCallsTest shows PlayOneSDK.updateChannel storing its first argument here, after which
     * getChannel returns it.
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }
}
