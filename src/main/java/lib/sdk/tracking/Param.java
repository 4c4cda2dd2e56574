/*
 * Key/value holder with getters only, so a pair can't be changed once built. SendDataTask puts it
 * into the signed query under its key.
 */
package lib.sdk.tracking;

/**
 * One extra name/value pair added by Tracking.addParam and sent with every request.
 */
public class Param {
    private String key;
    private String value;

    public Param(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
