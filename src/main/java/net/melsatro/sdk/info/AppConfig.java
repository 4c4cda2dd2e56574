/*
 * Process-wide singleton holding session key strings and the current menu section. Callers fill
 * fields through setters. saveKeys writes four of them (account, device, session and server keys)
 * to encrypted preferences under fixed slot names, and loadKeys reads the same four slots back, so
 * the names in both methods must match. clearKeys blanks keys in memory only, and stored
 * preferences keep their values until the next saveKeys. The holder class creates the instance on
 * the first getInstance call.
 */
package net.melsatro.sdk.info;

import net.melsatro.sdk.core.PrefUtils;
import net.melsatro.sdk.model.MenuSection;

public class AppConfig {
    public static String defaultType = "default";
    public static String deviceType = "device";
    private boolean initialized = false;
    private MenuSection menuSection;
    private String dataKey;
    private String accountKey;
    private String deviceKey;
    private String telcoKey;
    private String sessionKey;
    private String serverKey;
    private String ipKey;
    private String appKey;
    private String channelKey;
    private String userAgentKey;

    private AppConfig() {

    }

    public static AppConfig getInstance() {
        return AppConfigHolder.instance;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    public void setMenuSection(MenuSection menuSection) {
        this.menuSection = menuSection;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public MenuSection getMenuSection() {
        return menuSection;
    }

    public void setTelcoKey(String telcoKey) {
        this.telcoKey = telcoKey;
    }

    public String getServerKey() {
        return serverKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * Only these four keys persist. Telco, ip, app, channel, user agent and data keys live in
     * memory only.
     */
    public void saveKeys() {
        PrefUtils.putEncryptedString("5", accountKey);
        PrefUtils.putEncryptedString("7", deviceKey);
        PrefUtils.putEncryptedString("6", sessionKey);
        PrefUtils.putEncryptedString("12", serverKey);
    }

    public void setChannelKey(String channelKey) {
        this.channelKey = channelKey;
    }

    /**
     * Replaces the in-memory values with the stored ones. Each slot must match saveKeys; for
     * example, the session key is written and read as "6".
     */
    public void loadKeys() {
        accountKey = PrefUtils.getDecryptedString("5");
        deviceKey = PrefUtils.getDecryptedString("7");
        sessionKey = PrefUtils.getDecryptedString("6");
        serverKey = PrefUtils.getDecryptedString("12");
    }

    public void setUserAgentKey(String userAgentKey) {
        this.userAgentKey = userAgentKey;
    }

    /**
     * Sets keys to "" rather than null, so getters return "" afterwards. menuSection, appKey,
     * channelKey, dataKey and userAgentKey keep their values.
     */
    public void clearKeys() {
        accountKey = "";
        deviceKey = "";
        telcoKey = "";
        sessionKey = "";
        ipKey = "";
        serverKey = "";
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public void setServerKey(String serverKey) {
        this.serverKey = serverKey;
    }

    /**
     * The JVM initialises this holder only when getInstance first touches it, so the single
     * AppConfig is built lazily without explicit locking.
     */
    private static class AppConfigHolder {
        private static final AppConfig instance = new AppConfig();
    }
}
