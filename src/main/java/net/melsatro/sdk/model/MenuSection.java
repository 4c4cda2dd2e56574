/*
 * Gson-mapped menu group: a title and its list of ActionItem rows in JSON order. AppConfig holds
 * the current one.
 */
package net.melsatro.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MenuSection {
    @SerializedName("title")
    private String title;
    @SerializedName("data")
    private List<ActionItem> data;

    public String getTitle() {
        return title;
    }

    public List<ActionItem> getData() {
        return data;
    }
}
