/*
 * Gson-mapped set of server URLs under short JSON keys: graph, payment, tracking and a "ck" URL.
 * Unlike the other models here it has setters, so a URL can be replaced after parsing. toString
 * prints all four. SessionInfo holds the current instance.
 */
package net.melsatro.sdk.model;

import com.google.gson.annotations.SerializedName;

public class DomainModel {
    @SerializedName("graph")
    private String graphUrl;
    /**
     * The JSON key "plist" maps to the payment URL.
     */
    @SerializedName("plist")
    private String paymentUrl;
    @SerializedName("tk")
    private String trackingUrl;
    @SerializedName("ck")
    private String ckUrl;

    public String getGraphUrl() {
        return graphUrl;
    }

    public void setGraphUrl(String graphUrl) {
        this.graphUrl = graphUrl;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public void setPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    public void setTrackingUrl(String trackingUrl) {
        this.trackingUrl = trackingUrl;
    }

    public String getCkUrl() {
        return ckUrl;
    }

    public void setCkUrl(String ckUrl) {
        this.ckUrl = ckUrl;
    }

    @Override
    public String toString() {
        return "DomainModel{" +
                "graphUrl='" + graphUrl + '\'' +
                ", paymentUrl='" + paymentUrl + '\'' +
                ", trackingUrl='" + trackingUrl + '\'' +
                ", ckUrl='" + ckUrl + '\'' +
                '}';
    }
}
