/*
 * Gson-mapped target of a "pay_wap" action, holding a link and a browser value; both are read-only
 * after parsing.
 */
package net.melsatro.sdk.model;

import com.google.gson.annotations.SerializedName;

public class BrowserLink {
    @SerializedName("browser")
    private String browser;
    @SerializedName("link")
    private String link;

    public String getBrowser() {
        return browser;
    }

    public String getLink() {
        return link;
    }
}
