/*
 * Process-wide singleton holding per-session values: info and tracking strings, domain and
 * information models, a bundle and a clock offset. buildBundle adds info and tracking info to the
 * bundle stored by setBundle, so setBundle must run first. DiManager sets that bundle from
 * DeviceInfo.buildInfoBundle.
 */
package net.melsatro.sdk.info;

import android.os.Bundle;
import android.text.TextUtils;

import net.melsatro.sdk.model.DomainModel;
import net.melsatro.sdk.model.InformationModel;

public class SessionInfo {
    private String info;
    private String trackingInfo;
    private Bundle bundle;
    private DomainModel domain;
    private InformationModel information;
    /**
     * Holds -2000 until setOffsetSeconds replaces it.
     */
    private long offsetSeconds = -2000;

    private SessionInfo() {
    }

    public static SessionInfo getInstance() {
        return SessionInfoHolder.instance;
    }

    public void setOffsetSeconds(long offsetSeconds) {
        this.offsetSeconds = offsetSeconds;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setDomain(DomainModel domain) {
        this.domain = domain;
    }

    public void setInformation(InformationModel information) {
        this.information = information;
    }

    public long getOffsetSeconds() {
        return offsetSeconds;
    }

    public void setTrackingInfo(String trackingInfo) {
        this.trackingInfo = trackingInfo;
    }

    /**
     * Changes the stored bundle in place and returns that same object, so keys from earlier calls
     * stay. A blank info or tracking value is skipped, which leaves any value an earlier call put
     * there. Without setBundle, putting a non-blank value throws, and with both values blank the
     * method returns null.
     */
    public Bundle buildBundle() {
        if (!TextUtils.isEmpty(getInfo())) {
            bundle.putString("info", getInfo());
        }
        if (!TextUtils.isEmpty(getTrackingInfo())) {
            bundle.putString("tracking_info", getTrackingInfo());
        }
        return bundle;
    }

    public DomainModel getDomain() {
        return domain;
    }

    public InformationModel getInformation() {
        return information;
    }

    public String getInfo() {
        return info;
    }

    public String getTrackingInfo() {
        return trackingInfo;
    }

    /**
     * Initialised on the first getInstance call through the holder idiom.
     */
    private static class SessionInfoHolder {
        private static SessionInfo instance = new SessionInfo();
    }
}
