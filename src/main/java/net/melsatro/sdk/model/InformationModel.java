/*
 * Gson-mapped set of links and a message from the server: the main link plus forgot-password,
 * event, support and privacy-policy links. floatButton is public and has no getter, so it is
 * reached as a field. SessionInfo holds the current instance.
 */
package net.melsatro.sdk.model;

import com.google.gson.annotations.SerializedName;

public class InformationModel {
    @SerializedName("link")
    private String link;
    @SerializedName("message")
    private String message;
    @SerializedName("forgot")
    private String forgetPassLink;
    @SerializedName("event")
    private String eventLink;
    @SerializedName("support")
    private String supportLink;
    @SerializedName("privacypolicy")
    private String policyLink;
    /**
     * Stays false when the key is absent, because the implicit no-arg constructor runs field
     * initialisers. A JSON null sets it to null, since the type is the Boolean wrapper.
     */
    @SerializedName("float_button")
    public Boolean floatButton = false;

    public String getForgetPassLink() {
        return forgetPassLink;
    }

    public String getEventLink() {
        return eventLink;
    }

    public String getSupportLink() {
        return supportLink;
    }

    public String getLink() {
        return link;
    }

    public String getMessage() {
        return message;
    }

    public String getPolicyLink() {
        return policyLink;
    }

    @Override
    public String toString() {
        return "InformationModel{" +
                "link='" + link + '\'' +
                ", message='" + message + '\'' +
                ", forgetPassLink='" + forgetPassLink + '\'' +
                ", eventLink='" + eventLink + '\'' +
                ", supportLink='" + supportLink + '\'' +
                ", policyLink='" + policyLink + '\'' +
                ", floatButton=" + floatButton +
                '}';
    }
}
