/*
 * A queued tracking call. id holds one of the TYPE_ codes, which selects the send that
 * flushPendingEvents replays, and key and value carry the in-app event name and payload, both ""
 * for install and session.
 */
package lib.sdk.tracking;

public class TrackingEvent {
    public static final int TYPE_INSTALL = 1;
    public static final int TYPE_SESSION = 2;
    public static final int TYPE_EVENT = 3;

    private String key;
    private String value;
    private int id;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public int getId() {
        return id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setId(int id) {
        this.id = id;
    }
}
