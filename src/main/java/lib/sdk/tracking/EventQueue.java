/*
 * Holds one shared list of TrackingEvent objects that Tracking appends to while it is not ready
 * and drains in flushPendingEvents. getInstance creates the instance lazily without a lock.
 */
package lib.sdk.tracking;

import java.util.ArrayList;

public class EventQueue {
    private static EventQueue sInstance = null;
    private ArrayList<TrackingEvent> events = new ArrayList<>();

    public static EventQueue getInstance()
    {
        if (sInstance == null){
            sInstance = new EventQueue();
        }
        return sInstance;
    }

    public ArrayList<TrackingEvent> getEvents() {
        return events;
    }

    public void setEvents(ArrayList<TrackingEvent> events) {
        this.events = events;
    }

}
