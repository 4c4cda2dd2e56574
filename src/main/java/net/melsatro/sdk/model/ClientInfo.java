/*
 * Lazily created singleton holding the client values that DeviceInfo.buildInfoBundle sends. Its
 * Gson names match the bundle keys, so serialising it gives the same field names. Fields have
 * setters only, and each buildInfoBundle call sets all eleven of them.
 */
package net.melsatro.sdk.model;

import com.google.gson.annotations.SerializedName;

public class ClientInfo {

    private static ClientInfo instance = null;
    @SerializedName("channel")
    private String channel;
    @SerializedName("version")
    private String version;
    @SerializedName("lang")
    private String lang;
    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("app")
    private String app;
    @SerializedName("user_agent")
    private String userAgent;
    @SerializedName("ip_user")
    private String ipUser;
    @SerializedName("platform")
    private String platform;
    @SerializedName("telco")
    private String telco;
    @SerializedName("channel_cfg")
    private String channelCfg;
    /**
     * Holds getsD from DiManager's DIExt, or "empty" when no DIExt is held.
     */
    @SerializedName("sd")
    private String sdValue;

    private ClientInfo() {

    }

    /**
     * Created on the first call. Every field stays null until buildInfoBundle runs.
     */
    public static ClientInfo getInstance() {
        if (instance == null) {
            instance = new ClientInfo();
        }

        return instance;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setTelco(String telco) {
        this.telco = telco;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setIpUser(String ipUser) {
        this.ipUser = ipUser;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setChannelCfg(String channelCfg) {
        this.channelCfg = channelCfg;
    }

    public void setSdValue(String sdValue) {
        this.sdValue = sdValue;
    }
}
