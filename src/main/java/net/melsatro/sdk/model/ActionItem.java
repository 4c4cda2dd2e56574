/*
 * One menu row from server JSON: title, right-hand title, icon, an action name, and an options
 * value whose shape depends on the action. Gson leaves options as generic parsed data. getOptions
 * converts it through ApiResponse.convertObject into the model that matches the action, and does
 * so on every call.
 */
package net.melsatro.sdk.model;

import com.google.gson.annotations.SerializedName;

import net.melsatro.sdk.core.ApiResponse;

public class ActionItem {
    @SerializedName("title")
    private String title;
    @SerializedName("right_title")
    private String rightTitle;
    @SerializedName("icon")
    private String icon;
    /**
     * Declared as Object so Gson stores whatever JSON shape arrives. The typed conversion waits
     * until the action is known.
     */
    @SerializedName("options")
    private Object options;
    @SerializedName("action")
    private String action;

    public String getTitle() {
        return title;
    }

    public String getRightTitle() {
        return rightTitle;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Converts options according to action: "pay_inapp" gives InAppItem, "pay_wap" gives
     * BrowserLink, and any other action, or none, returns the parsed value unchanged.
     */
    public Object getOptions() {
        Object mOptions = null;
        // A null action is mapped to "" so the switch on a String does not throw; it falls through
        // to default.
        switch (action == null ? "" : action) {
            case "pay_inapp":
                mOptions = ApiResponse.convertObject(options, InAppItem.class);
                break;
            case "pay_wap":
                mOptions = ApiResponse.convertObject(options, BrowserLink.class);
                break;
            default:
                mOptions = options;
                break;
        }
        return mOptions;
    }

    public String getAction() {
        return action;
    }
}
