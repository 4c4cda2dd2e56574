package net.melsatro.sdk.model;

/**
 * Plain holder of a payment row's four strings, with no JSON mapping. All start null, and nothing
 * here validates them.
 */
public class ExtraValues {
    private String action;
    private String title;
    private String icon;
    private String rightTitle;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRightTitle() {
        return rightTitle;
    }

    public void setRightTitle(String rightTitle) {
        this.rightTitle = rightTitle;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
