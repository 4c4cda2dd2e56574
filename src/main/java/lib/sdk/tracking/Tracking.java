/*
 * Singleton that runs the tracking flow. init supplies the app key, secret and pData; onCreate
 * captures the activity and builds the session, install and event parameter bundles;
 * setTrackingDomain supplies the domain. Until all of these are present, session, install and
 * event calls are queued in EventQueue. trackingInstall flushes that queue and then fetches the
 * advertising id, and the handler callback sends the session. onResume schedules an install send
 * 15 seconds later and onPause cancels it, and every send goes through SendDataTask with type 1, 2
 * or 3.
 */
package lib.sdk.tracking;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

public class Tracking {
    public static final String TAG = "Tracking";
    public static final String sdkVersion = "1.0.2.4";
    /**
     * Set by init. sApp and sSecretKey must both be non-empty for isNotReady to pass and for
     * onResume to schedule the install.
     */
    public static String sApp = "";
    public static String sSecretKey = "";
    public static String sPData = "";
    /**
     * callbackHandler adds this to the session as the encoded storeCallback parameter when it is
     * non-empty.
     */
    private String storeCallback;
    
    /**
     * Name of the GA key
     */
    private static final String GAID_KEY = "gaid";
    /**
     * Handler for the delayed install call
     */
    private static Handler delayHandler = new Handler();
    /**
     * Created lazily by instance(), without a lock.
     */
    private static Tracking sInstance = null;
    private Activity activity;
    private String trackingDomain = "";
    /**
     * All three are built once in onCreate: session from the full parameter set, install from the
     * short set, and event as a copy of session. Every send reuses and mutates them.
     */
    private Bundle sessionParams = null;
    private Bundle installParams = null;
    private Bundle eventParams = null;
    /**
     * Log.debug reads this flag. enableLog turns it on, and nothing here turns it off.
     */
    private boolean logEnabled = false;
    private String gaId;

    private Tracking() {

    }

    /**
     * Stays true until onCreate, init with non-empty app and secret, and setTrackingDomain have
     * all run. The three bundles are always built together in onCreate.
     */
    private boolean isNotReady(){
        return ( this.activity == null ||
                 this.eventParams == null ||
                 this.sessionParams == null ||
                 this.installParams == null ||
                 TextUtils.isEmpty(this.trackingDomain) ||
                 TextUtils.isEmpty(Tracking.sApp) ||
                 TextUtils.isEmpty(Tracking.sSecretKey));
    }

    /**
     * Queues the call instead of sending when not ready. Otherwise it overwrites the gaid key with
     * the stored advertising id, which is "" if no fetch has stored one, and hands the session
     * bundle to SendDataTask type 1.
     */
    private void sendSession(){
        if(isNotReady()){
            queueEvent(TrackingEvent.TYPE_SESSION, "", "");
            return;
        }

        String gaId = PrefStore.readString(PrefStore.GA_ID_KEY);
        this.sessionParams.putString(GAID_KEY, gaId);
        SendDataTask sdt = new SendDataTask(1); // 1: session
        sdt.setData(Tracking.instance().sessionParams);
        sdt.execute();
    }
    
    /**
     * Follows the same pattern as sendSession, with the short install bundle and type 2.
     */
    private void sendInstall(){
        if(isNotReady()){
            queueEvent(TrackingEvent.TYPE_INSTALL, "", "");
            return;
        }

        String gaId = PrefStore.readString(PrefStore.GA_ID_KEY);
        this.installParams.putString(GAID_KEY, gaId);
        SendDataTask sdt = new SendDataTask(2); // 2: install
        sdt.setData(Tracking.instance().installParams);
        sdt.execute();
    }
    
    /**
     * Has no readiness check of its own; trackingInAppEvent calls it only when ready. pData is
     * removed when empty so that a value from an earlier init does not stay in the reused bundle.
     */
    private void sendEvent(){
        String gaId = PrefStore.readString(PrefStore.GA_ID_KEY);
        this.eventParams.putString(GAID_KEY, gaId);
        if(!TextUtils.isEmpty(Tracking.sPData))
            this.eventParams.putString("pData", UrlCodec.encode(Tracking.sPData));
        else
            this.eventParams.remove("pData");
        SendDataTask sdt = new SendDataTask(3); // 3: event
        sdt.setData(Tracking.instance().eventParams);
        sdt.execute();
    }

    /**
     * The fetch runs on a worker thread. On success the id is stored and callbackHandler sends the
     * session. When the id can't be had, the session is sent without it.
     */
    private void fetchAdvertisingId(){
        // The application context is taken on the calling thread before the worker starts.
        final Context context = this.activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdFetcher.AdvertisingIdInfo playerAdvertisingIdInfo = AdvertisingIdFetcher.fetch(context);
                    // gaId is written on this worker thread and read by callbackHandler after the
                    // message arrives.
                    gaId = playerAdvertisingIdInfo.getId();
                    PrefStore.writeString(PrefStore.GA_ID_KEY, gaId);

                    Message msg = new Message();
                    msg.what = 0;
                    callbackHandler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure still sends message 0, so the session goes out without a freshly
                    // fetched id.
                    callbackHandler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * Flush the pending events if any.
     */
    private void flushPendingEvents() {
        // Each pass handles the element at i and removes it, and i-- brings i back to 0, so the
        // list drains from the front. For [session, event], the session is sent and removed, the
        // event moves to index 0, is sent and removed, and the loop ends. trackingInstall calls
        // this only when ready, so the replayed calls send instead of queueing again.
        if(EventQueue.getInstance().getEvents() != null && EventQueue.getInstance().getEvents().size() > 0) {
            for (int i = 0; i < EventQueue.getInstance().getEvents().size(); i++) {
                switch (EventQueue.getInstance().getEvents().get(i).getId()) {
                    case TrackingEvent.TYPE_INSTALL: {
                        sendInstall();
                        break;
                    }
                    case TrackingEvent.TYPE_SESSION: {
                        sendSession();
                        break;
                    }
                    case TrackingEvent.TYPE_EVENT: {
                        trackingInAppEvent(EventQueue.getInstance().getEvents().get(i).getKey(),
                                EventQueue.getInstance().getEvents().get(i).getValue());
                        break;
                    }

                }
                EventQueue.getInstance().getEvents().remove(i); // remove the event having been flushed.
                i--;
            }
        }
    }

    /**
     * Store the event into an internal queue.
     */
    private void queueEvent(int id, String key, String value){
        // key and value are "" for session and install entries; only event entries use them.
        Log.debug("saveInBackground");
        TrackingEvent e = new TrackingEvent();
        e.setId(id);
        e.setKey(key);
        e.setValue(value);
        // store the event into the pending event list
        EventQueue.getInstance().getEvents().add(e);
    }

    /**
     * Message 0 follows the advertising id fetch, stored or failed. Message 1 comes from
     * setReferrer, with arg1 set to 1. Both end in sendSession, so each message sends one session.
     */
    static Handler callbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: { // retrieved GA_ID
                    Tracking.instance().sessionParams.putString(GAID_KEY, Tracking.instance().gaId);
                    // storeCallback is URL-encoded before it is added to the session parameters.
                    if(!TextUtils.isEmpty(Tracking.instance().storeCallback))
                        Tracking.instance().sessionParams.putString("storeCallback", UrlCodec.encode(Tracking.instance().storeCallback));
                    Tracking.instance().sendSession();
                    break;
                }
                case 1: { // referrer
                    if(msg.arg1 == 1){
                        String referrer = (String)msg.obj;
                        if(!TextUtils.isEmpty(referrer))
                            Tracking.instance().sessionParams.putString("storeCallback", UrlCodec.encode(referrer));
                        Tracking.instance().sendSession();
                    }
                    break;
                }
            }
            // Messages with any other what value match no case and are only passed to the default
            // handling.
            super.handleMessage(msg);
        }
    };

    /**
     * Lazy singleton; Log, PrefStore and callbackHandler reach the shared state through it.
     */
    public static Tracking instance()
    {
        if (sInstance == null){
            sInstance = new Tracking();
        }
        return sInstance;
    }

    /**
     * Wraps the pair in a Param and appends it to ParamStore's shared list.
     */
    public void addParam(String key, String value){
        Param p = new Param(key, value);
        ParamStore.getInstance().getParams().add(p);
    }
    
    public void enableLog(){
        logEnabled = true;
    }

    public Activity getActivity(){
        return activity;
    }
    
    /**
     * Returns "" until ready, and DeviceUtils' id for the application context after that.
     */
    public String getDeviceId(){
        return (isNotReady() ? "" : DeviceUtils.getDeviceId(activity.getApplicationContext()));
    }

    public String getTrackId(){
        // Each call builds a new PhoneInformation, which also replaces its static managers. The
        // first call stores a new track id.
        return (isNotReady() ? "" : new PhoneInformation(activity.getApplicationContext()).getTrackId());
    }

    public String getTrackingDomain(){
        return this.trackingDomain;
    }
    
    /**
     * Stores the values in static fields, so they take effect whether they are set before or after
     * onCreate.
     */
    public void init(String app, String secretKey, String pData){
        Tracking.sApp = app;
        Tracking.sSecretKey = secretKey;
        Tracking.sPData = pData;
    }
    
    public boolean isEnableLog(){
        return logEnabled;
    }

    /**
     * The activity is replaced on every call, but the bundles are built only on the first, because
     * sessionParams then stays non-null. The activity must be set before buildParams, since
     * getTrackId opens PrefStore through it.
     */
    public void onCreate(Activity activity){
        Log.debug("onCreate");
        this.activity = activity;
        
        // build session parameters
        if(this.sessionParams == null) {
            PhoneInformation phoneInfo = new PhoneInformation(this.activity.getApplicationContext());
            this.sessionParams = phoneInfo.buildParams(true);
            this.installParams = phoneInfo.buildParams(false);
            
            this.eventParams = new Bundle();
            // eventParams starts with every full session key, then gains eventKey, other, pData
            // and gaid as events are sent.
            this.eventParams.putAll(this.sessionParams);
        }
    }

    public void onDestroy(){
        Log.debug("onDestroy");
    }

    public void onPause(){
        Log.debug("onPause");
        // Drops the pending delayed install, so pausing within 15 seconds of resuming means that
        // install is not sent.
        delayHandler.removeCallbacksAndMessages(null);
    }

    public void onResume(){
        Log.debug("onResume");
        // Only the app key and secret are checked here. sendInstall checks full readiness when the
        // delay ends and queues the install if the tracker is still not ready.
        if(TextUtils.isEmpty(Tracking.sApp) || TextUtils.isEmpty(Tracking.sSecretKey))
            return;

        // Each resume schedules one install send, so every resume that lasts 15 seconds sends
        // another install.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.debug("delay 15s");
                sendInstall();
            }
        }, 15000); // delay 15s
    }

    public void onStart(){
        Log.debug("onStart");
    }

    public void onStop(){
        Log.debug("onStop");
    }

    public void setReferrer(String referrer){
        // A referrer that arrives before the tracker is ready is dropped, not queued.
        if(isNotReady())
            return;

        Log.debug("FBReferrer=" + referrer);
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = 1;
        msg.obj = referrer;
        // Handled as message 1, which adds the encoded referrer as storeCallback and sends a
        // session.
        callbackHandler.sendMessage(msg);
    }
    
    public void setTrackingDomain(String domain){
        this.trackingDomain = domain;
    }

    public void trackingInAppEvent(String eventKey, String value){
        // Before the tracker is ready, the event is queued even with an empty key; the empty-key
        // check below applies only when sending.
        if (isNotReady()) {
            queueEvent(TrackingEvent.TYPE_EVENT, eventKey, value);
        }else{
            if (TextUtils.isEmpty(eventKey)) {
                System.out.println("eventKey empty !!!");
                Log.debug("eventKey empty !!!");
                // When ready, an empty key throws an unchecked exception to the caller.
                throw new RuntimeException();
            }

            // other is removed when value is empty, so the previous event's value does not carry
            // over in the shared bundle.
            if(!TextUtils.isEmpty(value))
                this.eventParams.putString("other", UrlCodec.encode(value));
            else
                this.eventParams.remove("other");

            this.eventParams.putString("eventKey", eventKey);

            this.sendEvent();
        }
    }

    public void trackingInstall(){
        // A call made before the tracker is ready does nothing, and nothing is queued for later.
        if(isNotReady())
            return;

        // Queued install, session and event calls go out before the advertising id fetch triggers
        // the new session.
        flushPendingEvents();
        
        this.fetchAdvertisingId();
    }

}
