/*
 * Connects a host Activity's lifecycle callbacks to sign-in, payment, push, attribution and
 * analytics services. The Activity passed to onCreate is stored in the shared activity field,
 * which many other methods read, so onCreate has to run before them. Once permissions are in
 * place, each startup step starts the next from inside an asynchronous callback. When a step
 * fails, it puts a retry dialog in currentDialog that re-runs only that step. Login keys are kept
 * in AppConfig, and session-wide data such as domains, links, tracking info and game info is kept
 * in SessionInfo.
 */
package net.melsatro.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.onesignal.OneSignal;

import java.util.Locale;
import java.util.Map;

import lib.sdk.tracking.Tracking;

import net.melsatro.sdk.api.DomainGetter;
import net.melsatro.sdk.api.FacebookLogin;
import net.melsatro.sdk.api.GoogleLogin;
import net.melsatro.sdk.api.NtpSync;
import net.melsatro.sdk.api.PaymentApi;
import net.melsatro.sdk.api.UserApi;
import net.melsatro.sdk.application.PlayOneSDKApplication;
import net.melsatro.sdk.core.ActionDialog2;
import net.melsatro.sdk.core.AlertDialog;
import net.melsatro.sdk.core.ApiResponse;
import net.melsatro.sdk.core.DebugLog;
import net.melsatro.sdk.core.LanguageSettings;
import net.melsatro.sdk.core.PrefUtils;
import net.melsatro.sdk.core.SubmitDialog;
import net.melsatro.sdk.core.WebUtils;
import net.melsatro.sdk.core.callback.ApiCallback;
import net.melsatro.sdk.core.log.LogWriter;
import net.melsatro.sdk.dialog.LoginPhoneDialog;
import net.melsatro.sdk.dialog.PaymentDialog;
import net.melsatro.sdk.floating.FloatingMenuController;
import net.melsatro.sdk.info.AdvertisingIdHelper;
import net.melsatro.sdk.info.AppConfig;
import net.melsatro.sdk.info.DeviceInfo;
import net.melsatro.sdk.info.SessionInfo;
import net.melsatro.sdk.model.AccountModel;
import net.melsatro.sdk.model.ClientInfo;
import net.melsatro.sdk.model.DomainModel;
import net.melsatro.sdk.model.InformationModel;
import net.melsatro.sdk.model.MenuSection;

import org.json.JSONObject;

import vn.sdk.lib.SecurityUtils;

/**
 * Singleton entry point that a host Activity drives through its lifecycle callbacks. Startup runs
 * as a chain: initializeSDK, then permissions, then tracking and network check, then the
 * advertising id, then time sync, then the information links, then token check, then login.
 */
public class PlayOneSDK {
    /**
     * Request code for the app-details settings screen. When that screen returns, onActivityResult
     * checks the permissions again and either asks again or continues with initializeSDK.
     */
    public static int PERMISSION_SETTING_REQUEST = 999;
    /**
     * Request code for the overlay-permission settings screen. onActivityResult matches on it to
     * check canDrawOverlays again.
     */
    public static int PERMISSIONS_ALERT_WINDOW_REQUEST = 111;
    /**
     * Static flag that only setupTrackingSdk sets. While it is false, the lifecycle methods,
     * reportTrackingInfo and the deferred app link handler skip the Tracking calls, as they do
     * before setupTrackingSdk has run.
     */
    private static boolean trackingEnabled = false;
    /**
     * A private final int with a constant initializer is a compile-time constant, which lets
     * onRequestPermissionsResult use it as a switch case label.
     */
    private final int permissionRequestCode = 123;
    /**
     * Assigned in reportAdConversion from the application's default tracker. It may stay null if
     * the application returns none.
     */
    private Tracker tracker;
    /**
     * Host Activity set in onCreate. Methods that read resources, show dialogs or start intents
     * dereference it, so they need onCreate to have run first.
     */
    private Activity activity;
    /**
     * Rebuilt and connected on a background thread each time onStart runs, and disconnected in
     * onStop when connected. getGoogleApiClient returns null until the first StartupTask has run.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Created in onCreate. Payment, login and logout hide it, and a successful session or token
     * check shows it when enabled.
     */
    private FloatingMenuController floatingButtonManager;
    /**
     * Whenever any entry is missing, the whole array is requested again, including entries that
     * are already granted.
     */
    private String[] requiredPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.SYSTEM_ALERT_WINDOW
    };
    /**
     * Rebuilt in onRequestPermissionsResult as denied names each followed by ", ". The retry
     * dialog's click handler inspects it to choose which settings screen to open.
     */
    private String deniedPermissions = "";
    /**
     * Loaded in onCreate from the int preference "9", and flipped and persisted by
     * toggleCheckPolicy.
     */
    private boolean checkPolicy;
    /**
     * Set by callers through setCurDlg. login and logout dismiss it when present, and otherwise
     * hide the floating button instead.
     */
    private DialogFragment curDlg;
    /**
     * Last non-empty value passed to sendGameInfo. Empty input leaves it unchanged.
     */
    private String gameInfo = "";
    /**
     * Single slot for notice and retry dialogs. The startup steps dismiss the previous dialog
     * before replacing it, so repeated failures do not stack dialogs.
     */
    private Dialog currentDialog;
    /**
     * Separate slot for the update prompts from loadInformation. An update prompt and a retry
     * dialog are therefore tracked independently, and replacing one does not dismiss the other.
     */
    private Dialog updateDialog;
    /**
     * Read from R.bool.debug in onCreate and exposed through isDebuggable. It stays false before
     * onCreate.
     */
    private boolean debuggable = false;

    /**
     * Private, so the holder's static field is the only instance.
     */
    private PlayOneSDK() {
    }

    /**
     * InstanceHolder is initialized once, on first access, so every caller gets the same object
     * without explicit locking.
     */
    public static PlayOneSDK getInstance() {
        return PlayOneSDK.InstanceHolder.instance;
    }

    /**
     * Started from onStart on the thread-pool executor. The AppsFlyer and Tracking start-up calls
     * and the Google client setup run off the main thread.
     */
    private class StartupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // The AppsFlyer key is kept encrypted in resources. Any exception in this block is
            // logged, and the Tracking and Google client steps below still run.
            try {
                // AppsFlyer
                String encryptKey = activity.getResources().getString(R.string.appsflyer_id);
                String decryptKey = SecurityUtils.decrypt(encryptKey);
                // A null or empty decryption result skips AppsFlyer for this start and only logs.
                if (decryptKey != null && !"".equals(decryptKey)) {
                    AppsFlyerLib.setAppsFlyerKey(decryptKey);
                    AppsFlyerLib.sendTracking(activity);
                } else {
                    Log.i("PlayOneSDK", ">>>Appsflyer decryptKey is null");
                }
            } catch (Exception e) {
                DebugLog.logException(e, "onStart Error: " + e.toString());
            }
            // Tracking
            if (trackingEnabled) {
                // The flag is checked here instead of once at startup, because setupTrackingSdk
                // may not have run yet on the first onStart, and then this call is skipped.
                Tracking.instance().onStart();
            }
            //Init Google Api Client
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            googleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
            googleApiClient.connect();
            return null;
        }

    }

    /**
     * Holder idiom: the JVM runs this class's static initializer once, on first use, which creates
     * the shared instance lazily.
     */
    private static class InstanceHolder {
        private static PlayOneSDK instance = new PlayOneSDK();
    }

    /**
     * Index 0 maps to "vi" and any other value maps to "en", so 1 gives "en" and 7 also gives
     * "en". It updates the base context's resources, so later getString calls use that language,
     * then stores the index in LanguageSettings.
     */
    private void setLanguage(int langIndex) {
        String lang = "en";
        if (langIndex == 0) {
            lang = "vi";
        }

        Configuration config = new Configuration();
        config.locale = new Locale(lang);
        activity.getBaseContext().getResources().updateConfiguration(config,
                activity.getResources().getDisplayMetrics());
        LanguageSettings.setLanguageIndex(langIndex);
    }

    /**
     * Builds a JSON object with the AppsFlyer user id, the upper-cased advertising id and, when
     * tracking is enabled, a nested pixel object holding the device and track ids. It stores the
     * JSON as a string in SessionInfo.
     */
    private void reportTrackingInfo(String adId) {
        JSONObject trackingInfo = new JSONObject();
        JSONObject pixel = new JSONObject();
        try {
            trackingInfo.put("appsflyer_id", AppsFlyerLib.getAppUserId());
            // The advertising id is upper-cased with the default locale before it is stored.
            trackingInfo.put("google_aid", adId.toUpperCase(Locale.getDefault()));

            if (trackingEnabled) {
                pixel.put("device_id", Tracking.instance().getDeviceId());
                pixel.put("track_id", Tracking.instance().getTrackId());
                trackingInfo.put("pixel", pixel);
            }

            SessionInfo.getInstance().setTrackingInfo(trackingInfo.toString());
        } catch (Exception e) {
            DebugLog.logException(e, "Put data to json error");
        }
        // syncTime runs after the try/catch, so a JSON error is logged and the startup chain still
        // advances to time sync.
        syncTime();
    }

    /**
     * The floating button is hidden before the dialog opens, and the section is placed in
     * AppConfig before PaymentDialog is created and shown.
     */
    private void showPayment(MenuSection data) {
        floatingButtonManager.hide();
        AppConfig.getInstance().setMenuSection(data);
        PaymentDialog paymentDialog = PaymentDialog.newInstance();
        paymentDialog.show(activity.getFragmentManager(), "PaymentDlg");
    }

    /**
     * Returns false at the first missing entry and true for an empty array. SYSTEM_ALERT_WINDOW
     * counts as granted below Android M, because the overlay check runs only on M and later.
     */
    @TargetApi(23)
    private boolean hasPermissions(String[] permissions) {
        for (int i = 0; i < permissions.length; ++i) {
            if (permissions[i].equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
                    return false;
                }
            } else {
                if (ActivityCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Asks the server for a single-sign-on session. On success it saves the returned keys and
     * shows the floating button, otherwise it opens the phone login dialog. A transport failure
     * gets a retry dialog that calls this method again.
     */
    private void checkSession() {
        // try login by sso
        UserApi.getInstance().loginSso(new ApiCallback() {
            @Override
            public void onResult(String s, Exception e, int callbackType) {
                switch (callbackType) {
                    case 1:
                        ApiResponse loginResponse = ApiResponse.gson.fromJson(s, ApiResponse.class);
                        // Only code 500051 with non-null account data counts as a session. Any
                        // other code, or that code with no data, falls through to the phone login
                        // dialog.
                        switch (loginResponse.getCode()) {
                            case 500051:
                                AccountModel accountModel = loginResponse.getData(AccountModel.class);
                                if (accountModel != null) {
                                    Log.i("PlayOneSDK", accountModel.getType() + "------------------");
                                    AppConfig.getInstance().setAccountKey(accountModel.getAccountId());
                                    AppConfig.getInstance().setSessionKey(accountModel.getAccessToken());
                                    AppConfig.getInstance().setServerKey(accountModel.getType());
                                    // saveKeys runs after the three setters, so the account id,
                                    // access token and type are persisted together. onCreate's
                                    // loadKeys reads them back.
                                    AppConfig.getInstance().saveKeys();

                                    PlayOneSDK.getInstance().getFloatingButtonManager().showIfEnabled();
                                    WebUtils.notifyLogin();
                                } else {
                                    LoginPhoneDialog loginPhoneDialog = LoginPhoneDialog.newInstance();
                                    loginPhoneDialog.show(activity.getFragmentManager(), "LoginPhoneDlg");
                                }
                                break;
                            default:
                                LoginPhoneDialog loginPhoneDialog = LoginPhoneDialog.newInstance();
                                loginPhoneDialog.show(activity.getFragmentManager(), "LoginPhoneDlg");
                                break;
                        }
                        break;
                    // Callback type 2 is a transport failure. The message comes from the
                    // exception, and Retry runs the whole SSO request again. Other callback types
                    // are ignored.
                    case 2:
                        if (currentDialog != null) {
                            currentDialog.dismiss();
                        }
                        currentDialog = new AlertDialog.AlertDialogBuilder(activity)
                                .setTitle(activity.getString(R.string.dlg_notice))
                                .setMessage(e.getMessage())
                                .setOkText(activity.getString(R.string.dlg_retry))
                                .setOkListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        checkSession();
                                    }
                                }).build();
                        currentDialog.show();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Two independent try blocks: a failing ad conversion report does not prevent the analytics
     * screen-view hit, and the reverse is also true.
     */
    private void reportAdConversion() {
        try {
            String conversionId = activity.getResources().getString(R.string.ads_converstionId);
            String label = activity.getResources().getString(R.string.ads_label);
            String value = activity.getResources().getString(R.string.ads_value);

            // Conversion id, label and value come from string resources. The final false is passed
            // as the repeatable flag.
            AdWordsConversionReporter.reportWithConversionId(activity, conversionId, label, value, false);
        } catch (Exception e) {
            DebugLog.logException(e, "AdWordsConversionReporter Error");
        }

        /** Push event */
        try {
            // The cast requires the host Application to be a PlayOneSDKApplication. Any other type
            // throws ClassCastException, which the catch below turns into a log line.
            PlayOneSDKApplication application = (PlayOneSDKApplication) activity.getApplication();
            if (application != null) {
                tracker = application.getDefaultTracker();
                if (tracker != null) {
                    tracker.send(new HitBuilders.ScreenViewBuilder().build());
                } else {
                    Log.i("PlayOneSDK", ">>>GA:mTracker NULL");
                }
            } else {
                Log.i("PlayOneSDK", ">>>GA NULL");
            }
        } catch (Exception e) {
            Log.i("PlayOneSDK", ">>>error GA: " + e.getMessage());
        }
    }

    /**
     * Stores the language in the session bundle first, then requests the domain. setupTrackingSdk
     * runs for any callback type, so tracking setup does not depend on the domain request
     * succeeding.
     */
    private void initTracking() {
        applyLanguage();
        DomainGetter.getInstance().requestDomain(new ApiCallback() {
            @Override
            public void onResult(String s, Exception e, int callbackType) {
                setupTrackingSdk();
            }
        });
    }

    /**
     * Enables pixel tracking only when both the app id and key resources are non-empty, and
     * otherwise clears trackingEnabled. The tracking domain is whatever SessionInfo holds when
     * this runs.
     */
    private void setupTrackingSdk() {
        // trackingAppId
        String trackingAppId = activity.getResources().getString(R.string.pixel_app);
        // trackingKey
        String trackingKey = activity.getResources().getString(R.string.pixel_key);

        if (!TextUtils.isEmpty(trackingAppId) && !TextUtils.isEmpty(trackingKey)) {
            // channel Id
            String channelId = "channel=" + SdkConfig.getInstance().getChannel();
            // The flag is set before the asynchronous deferred-link fetch, so its handler sees
            // tracking as enabled when it checks.
            trackingEnabled = true;
            Tracking.instance().onCreate(activity);
            // tracking domain
            String trackingDomain = SessionInfo.getInstance().getDomain().getTrackingUrl();
            Tracking.instance().setTrackingDomain(trackingDomain);

            Tracking.instance().init(trackingAppId, trackingKey, channelId);

            // Fetching ad data
            AppLinkData.fetchDeferredAppLinkData(activity,
                    new AppLinkData.CompletionHandler() {
                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                            if (appLinkData != null && trackingEnabled) {
                                Bundle args = appLinkData.getArgumentBundle();
                                String url = args.getString("com.facebook.platform.APPLINK_NATIVE_URL");
                                if (url != null && !"".equals(url)) {
                                    Tracking.instance().setReferrer(url);
                                } else {
                                    Log.i("PlayOneSDK", ">>> AppLinkData.fetchDeferredAppLinkData empty");
                                }
                            }
                        }
                    }
            );

            // Reported straight after starting the fetch. It does not wait for the deferred link,
            // so the referrer may be set after the install report.
            Tracking.instance().trackingInstall();
        } else {
            trackingEnabled = false;
        }
    }

    /**
     * With a network, it continues to the advertising id step. Without one, it shows a dialog
     * whose Retry runs this check again, and it does not retry on its own.
     */
    private void checkServer() {
        if (WebUtils.isNetworkAvailable()) {
            ensureAdvertisingId();
        } else {
            // The old dialog is dismissed only if it is showing, which keeps a single offline
            // notice on screen after repeated retries.
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            currentDialog = new AlertDialog.AlertDialogBuilder(activity)
                    .setTitle(activity.getResources().getString(R.string.dlg_notice))
                    .setMessage(activity.getResources().getString(R.string.dlg_server_disconnect))
                    .setOkText(activity.getResources().getString(R.string.dlg_retry))
                    .setOkListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkServer();
                        }
                    })
                    .build();
            currentDialog.show();
        }
    }

    /**
     * Uses the advertising id cached under preference "11" when present, and otherwise fetches the
     * id, caches it and then reports it.
     */
    private void ensureAdvertisingId() {
        if (!TextUtils.isEmpty(PrefUtils.getDecryptedString("11"))) {
            reportTrackingInfo(PrefUtils.getDecryptedString("11"));
        } else {
            AdvertisingIdHelper.fetchAdId(activity, new AdvertisingIdHelper.AdIdCallback() {
                @Override
                public void onResult(String info) {
                    // An empty fetch result is neither cached nor reported, so the chain does not
                    // move on to syncTime.
                    if (!TextUtils.isEmpty(info)) {
                        PrefUtils.putEncryptedString("11", info);
                        reportTrackingInfo(info);
                    }
                }
            });
        }
    }

    /**
     * Callback type 1 continues to loadInformation. Every other type, not only 2, shows a retry
     * dialog built from e's message.
     */
    private void syncTime() {
        NtpSync.getInstance().sync(new ApiCallback() {
            @Override
            public void onResult(String s, Exception e, int callbackType) {
                switch (callbackType) {
                    case 1:
                        loadInformation();
                        break;
                    default:
                        // Dismissed without an isShowing check before the replacement dialog is
                        // built.
                        if (currentDialog != null) {
                            currentDialog.dismiss();
                        }
                        currentDialog = new AlertDialog.AlertDialogBuilder(activity)
                                .setTitle(activity.getResources().getString(R.string.dlg_notice))
                                .setMessage(e.getMessage())
                                .setOkText(activity.getResources().getString(R.string.dlg_retry))
                                .setOkListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        syncTime();
                                    }
                                }).build();
                        currentDialog.show();
                        break;
                }
            }
        });
    }

    /**
     * Fetches the event, password-reset, policy and support links plus any update notice. Only a
     * complete set under code 400000 moves the chain on to verifyAccessToken. Every other outcome
     * leaves the user on a dialog.
     */
    private void loadInformation() {
        UserApi.getInstance().requestInformation(new ApiCallback() {
            @Override
            public void onResult(String s, Exception e, int callbackType) {
                switch (callbackType) {
                    case 1:
                        ApiResponse apiResponse = ApiResponse.gson.fromJson(s, ApiResponse.class);
                        switch (apiResponse.getCode()) {
                            case 400000:
                                InformationModel information = apiResponse.getData(InformationModel.class);
                                // All four links must be non-empty. For example, an empty support
                                // link shows the link-failure retry dialog even with code 400000.
                                if (information != null && !TextUtils.isEmpty(information.getEventLink())
                                        && !TextUtils.isEmpty(information.getForgetPassLink())
                                        && !TextUtils.isEmpty(information.getPolicyLink())
                                        && !TextUtils.isEmpty(information.getSupportLink())) {
                                    SessionInfo.getInstance().setInformation(information);
                                    verifyAccessToken();
                                    // Both the if and the else branch end in break, so control
                                    // never falls through into case 400001.
                                    break;
                                } else {
                                    if (currentDialog != null && currentDialog.isShowing()) {
                                        currentDialog.dismiss();
                                    }
                                    currentDialog = new AlertDialog.AlertDialogBuilder(activity)
                                            .setTitle(activity.getString(R.string.dlg_notice))
                                            .setMessage(activity.getString(R.string.dlg_link_fail))
                                            .setOkText(activity.getString(R.string.dlg_retry))
                                            .setOkListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    loadInformation();
                                                }
                                            }).build();
                                    currentDialog.show();
                                    break;
                                }
                            // Code 400001 shows an update prompt with only an Update button. This
                            // branch does not call verifyAccessToken.
                            case 400001:
                                final InformationModel model = apiResponse.getData(InformationModel.class);
                                if (model != null && !TextUtils.isEmpty(model.getMessage()) && !TextUtils.isEmpty(model.getLink())) {
                                    if (updateDialog != null && updateDialog.isShowing()) {
                                        updateDialog.dismiss();
                                    }
                                    // Copied into a final local so the anonymous click listener
                                    // can capture it. The tap opens the link with ACTION_VIEW and
                                    // does not dismiss the dialog.
                                    final String url = model.getLink();
                                    updateDialog = new SubmitDialog.SubmitDialogBuilder(activity)
                                            .setTitle(activity.getString(R.string.dlg_notice))
                                            .setMessage(model.getMessage())
                                            .setOkText(activity.getString(R.string.dlg_update))
                                            .setOkListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                                }
                                            })
                                            .build();
                                    updateDialog.show();
                                    break;
                                } else {
                                    if (currentDialog != null && currentDialog.isShowing()) {
                                        currentDialog.dismiss();
                                    }
                                    currentDialog = new AlertDialog.AlertDialogBuilder(activity)
                                            .setTitle(activity.getString(R.string.dlg_notice))
                                            .setMessage(activity.getString(R.string.dlg_link_fail))
                                            .setOkText(activity.getString(R.string.dlg_retry))
                                            .setOkListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    loadInformation();
                                                }
                                            }).build();
                                    currentDialog.show();
                                    break;
                                }
                            // Code 400002 differs from 400001 in using ActionDialog2 with a Close
                            // button. It also does not call verifyAccessToken.
                            case 400002:
                                final InformationModel model1 = apiResponse.getData(InformationModel.class);
                                if (model1 != null && !TextUtils.isEmpty(model1.getMessage()) && !TextUtils.isEmpty(model1.getLink())) {
                                    if (updateDialog != null && updateDialog.isShowing()) {
                                        updateDialog.dismiss();
                                    }
                                    final String url = model1.getLink();
                                    updateDialog = new ActionDialog2.Builder(activity)
                                            .setTitle(activity.getString(R.string.dlg_notice))
                                            .setMessage(model1.getMessage())
                                            .setCancelText(activity.getString(R.string.dlg_close))
                                            .setOkText(activity.getString(R.string.dlg_update))
                                            .setOkListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                                }
                                            })
                                            .build();
                                    updateDialog.show();
                                    break;
                                } else {
                                    if (currentDialog != null && currentDialog.isShowing()) {
                                        currentDialog.dismiss();
                                    }
                                    currentDialog = new AlertDialog.AlertDialogBuilder(activity)
                                            .setTitle(activity.getString(R.string.dlg_notice))
                                            .setMessage(activity.getString(R.string.dlg_link_fail))
                                            .setOkText(activity.getString(R.string.dlg_retry))
                                            .setOkListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    loadInformation();
                                                }
                                            }).build();
                                    currentDialog.show();
                                    break;
                                }
                            // Any other server code shows the server's own message, with a Retry
                            // that requests the information again.
                            default:
                                if (currentDialog != null && currentDialog.isShowing()) {
                                    currentDialog.dismiss();
                                }
                                currentDialog = new AlertDialog.AlertDialogBuilder(activity)
                                        .setTitle(activity.getString(R.string.dlg_notice))
                                        .setMessage(apiResponse.getMessage())
                                        .setOkText(activity.getString(R.string.dlg_retry))
                                        .setOkListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                loadInformation();
                                            }
                                        }).build();
                                currentDialog.show();
                                break;
                        }
                        break;
                    // Transport failure: the exception's message is shown, and Retry reloads the
                    // information.
                    case 2:
                        if (currentDialog != null) {
                            currentDialog.dismiss();
                        }
                        currentDialog = new AlertDialog.AlertDialogBuilder(activity)
                                .setTitle(activity.getString(R.string.dlg_notice))
                                .setMessage(e.getMessage())
                                .setOkText(activity.getString(R.string.dlg_retry))
                                .setOkListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadInformation();
                                    }
                                }).build();
                        currentDialog.show();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * With no stored session key it falls back to SSO through checkSession. Otherwise it verifies
     * the stored token. Code 500010 restores the logged-in state, and any other code or a
     * transport failure opens the phone login dialog.
     */
    private void verifyAccessToken() {
        String accessToken = AppConfig.getInstance().getSessionKey();
        if (TextUtils.isEmpty(accessToken)) {
            checkSession();
        } else {
            UserApi.getInstance().verifyAccessToken(
                    accessToken,
                    new ApiCallback() {
                        @Override
                        public void onResult(String s, Exception e, int callbackType) {
                            switch (callbackType) {
                                case 1:
                                    ApiResponse apiResponse = ApiResponse.gson.fromJson(s, ApiResponse.class);
                                    switch (apiResponse.getCode()) {
                                        case 500010:
                                            PlayOneSDK.getInstance().getFloatingButtonManager().showIfEnabled();
                                            WebUtils.notifyLogin();
                                            break;
                                        default:
                                            LoginPhoneDialog loginPhoneDialog = LoginPhoneDialog.newInstance();
                                            loginPhoneDialog.show(activity.getFragmentManager(), "LoginPhoneDlg");
                                            break;
                                    }
                                    break;
                                case 2:
                                    // The failure is logged, and the user is sent to the phone
                                    // login dialog rather than a retry dialog.
                                    DebugLog.logException(e, "verify access token fail");
                                    LoginPhoneDialog loginDlg = LoginPhoneDialog.newInstance();
                                    loginDlg.show(activity.getFragmentManager(), "LoginPhoneDlg");
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
            );
        }
    }

    /**
     * Requests the payment menu with the current session key. Only code 500040 with non-null data
     * opens the payment dialog. Other codes and callback types do nothing visible, and null data
     * only writes a debug log.
     */
    private void loadPaymentList() {
        PaymentApi.getInstance().getPaymentList(
                AppConfig.getInstance().getSessionKey(),
                new ApiCallback() {
                    @Override
                    public void onResult(String jsonString, Exception e, int callbackType) {
                        switch (callbackType) {
                            case 1:
                                ApiResponse apiResponse = ApiResponse.gson.fromJson(jsonString, ApiResponse.class);
                                // The raw response body is written to the debug log.
                                Log.d("PlayOneSDK", "result=" + jsonString);
                                switch (apiResponse.getCode()) {
                                    case 500040:
                                        MenuSection menuSection = apiResponse.getData(MenuSection.class);
                                        if (menuSection != null) {
                                            showPayment(menuSection);
                                        } else {
                                            DebugLog.logDebug("getPaymentList error");
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
        );
    }

    /**
     * Resolves the language index the same way onCreate does: -1 means unset and falls back to
     * R.string.sdk_lang ("vi" gives 0, anything else gives 1). The resulting code goes into a
     * fresh device bundle and into ClientInfo. It does not change the resources' locale.
     */
    private void applyLanguage() {
        int langIndex = LanguageSettings.getLanguageIndex();
        if (langIndex == -1) {
            if ("vi".equals(activity.getString(R.string.sdk_lang))) {
                langIndex = 0;
            } else {
                langIndex = 1;
            }
        }

        String lang = "en";
        if (langIndex == 0) {
            lang = "vi";
        }

        // buildInfoBundle returns a bundle that gets the "lang" entry added before it replaces
        // SessionInfo's bundle.
        Bundle bundle = DeviceInfo.getInstance().buildInfoBundle();
        bundle.putString("lang", lang);
        SessionInfo.getInstance().setBundle(bundle);
        ClientInfo.getInstance().setLang(lang);
    }

    /**
     * Builds the four service URLs from string resources and replaces the DomainModel that
     * SessionInfo holds. Called from onCreate before anything reads the tracking domain.
     */
    private void configureEndpoints() {
        DomainModel domainModel = new DomainModel();
        domainModel.setGraphUrl(activity.getString(R.string.playone_graph_url));
        domainModel.setPaymentUrl(activity.getString(R.string.playone_payment_url));
        domainModel.setTrackingUrl(activity.getString(R.string.playone_tracking_url));
        domainModel.setCkUrl(activity.getString(R.string.playone_ck_url));
        SessionInfo.getInstance().setDomain(domainModel);
    }

    public Activity getActivity() {
        return activity;
    }

    public DialogFragment getCurDlg() {
        return curDlg;
    }

    public FloatingMenuController getFloatingButtonManager() {
        return floatingButtonManager;
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    /**
     * Needs floatingButtonManager, so it must run after onCreate.
     */
    public void hideFloatingButton() {
        Log.i("PlayOneSDK", ">>> hideFloatingButton");
        floatingButtonManager.hide();
    }

    /**
     * When a permission is missing, it only requests permissions. onRequestPermissionsResult calls
     * this method again after a grant, which then passes the check. With every permission present,
     * it stores the language, requests the domain and checks the network.
     */
    public void initializeSDK() {
        if (!hasPermissions(requiredPermissions)) {
            ActivityCompat.requestPermissions(activity, requiredPermissions, permissionRequestCode);
        } else {
            initTracking();
            Log.i("PlayOneSDK", ">>> initializeSDK");
            // A fresh bundle is built only to log its device_id.
            Log.d("PlayOneSDK", "device_id >>> " + DeviceInfo.getInstance().buildInfoBundle().getString("device_id"));
            checkServer();
        }
    }

    public boolean isCheckPolicy() {
        return checkPolicy;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    /**
     * Clears and persists empty keys before showing the login dialog, so an interrupted login
     * leaves no old token behind. An open curDlg is dismissed, and otherwise the floating button
     * is hidden.
     */
    public void login() {
        Log.i("PlayOneSDK", ">>> login");

        AppConfig.getInstance().clearKeys();
        AppConfig.getInstance().saveKeys();
        if (curDlg != null) {
            curDlg.dismiss();
        } else {
            floatingButtonManager.hide();
        }

        LoginPhoneDialog loginPhoneDialog = LoginPhoneDialog.newInstance();
        loginPhoneDialog.show(activity.getFragmentManager(), "LoginPhoneDlg");
    }

    /**
     * The local cleanup runs in the callback for any callback type, so the keys and game info are
     * cleared even when the server request fails.
     */
    public void logout() {
        Log.i("PlayOneSDK", ">>> logout");

        UserApi.getInstance(getActivity()).logout(AppConfig.getInstance().getSessionKey(), new ApiCallback() {
            @Override
            public void onResult(String responseData, Exception e, int callbackType) {
                AppConfig.getInstance().clearKeys();
                AppConfig.getInstance().saveKeys();
                SessionInfo.getInstance().setInfo("");

                if (curDlg != null) {
                    curDlg.dismiss();
                } else {
                    floatingButtonManager.hide();
                }

                // When R.bool.logout_without_login_form is true, no login dialog is shown after
                // logout.
                if (!activity.getResources().getBoolean(R.bool.logout_without_login_form)) {
                    LoginPhoneDialog loginPhoneDialog = LoginPhoneDialog.newInstance();
                    loginPhoneDialog.show(activity.getFragmentManager(), "LoginPhoneDlg");
                }

                // The host Activity has to implement ISDKListener. Otherwise this cast throws
                // ClassCastException inside the callback.
                ISDKListener listener = (ISDKListener) PlayOneSDK.getInstance().getActivity();
                listener.onLogout();
            }
        });
    }

    /**
     * The host must forward its activity results here. After the two permission request codes are
     * handled, every result is also passed on to the Facebook and Google login handlers.
     */
    @TargetApi(23)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("PlayOneSDK", ">>> onActivityResult");
        if (requestCode == PERMISSION_SETTING_REQUEST) {
            if (!hasPermissions(requiredPermissions)) {
                ActivityCompat.requestPermissions(activity, requiredPermissions, permissionRequestCode);
            } else {
                // sdk handle permission
                initializeSDK();
            }
        }

        if (requestCode == PERMISSIONS_ALERT_WINDOW_REQUEST) {
            // If the overlay permission is still denied, the dialog reopens the overlay settings
            // with the same request code, so this branch repeats until the user grants it.
            if (!Settings.canDrawOverlays(activity)) {
                currentDialog = new AlertDialog.AlertDialogBuilder(activity)
                        .setTitle(activity.getResources().getString(R.string.dlg_notice))
                        .setMessage("Quý khách vui lòng cấp quyền: android.permission.SYSTEM_ALERT_WINDOW, chọn đồng ý để mở trình quản lý ứng dụng.")
                        .setOkText("Đồng ý")
                        .setOkListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                activity.startActivityForResult(intent, PERMISSIONS_ALERT_WINDOW_REQUEST);
                            }
                        })
                        .build();
                currentDialog.show();
            } else {
                // With the overlay permission now granted, any remaining runtime permissions are
                // requested, and if none is missing the startup resumes.
                if (!hasPermissions(requiredPermissions)) {
                    ActivityCompat.requestPermissions(activity, requiredPermissions, permissionRequestCode);
                } else {
                    // sdk handle permission
                    initializeSDK();
                }
            }
        }

        FacebookLogin.onActivityResult(requestCode, resultCode, data);
        GoogleLogin.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the SDK locale to the base context's resources again on each configuration change,
     * resolving the index as onCreate does but without saving it.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        int langIndex = LanguageSettings.getLanguageIndex();
        if (langIndex == -1) {
            if ("vi".equals(activity.getString(R.string.sdk_lang))) {
                langIndex = 0;
            } else {
                langIndex = 1;
            }
        }
        String lang = "en";
        if (langIndex == 0) {
            lang = "vi";
        }

        Configuration config = new Configuration();
        config.locale = new Locale(lang);
        activity.getBaseContext().getResources().updateConfiguration(config,
                activity.getResources().getDisplayMetrics());
    }

    /**
     * The order matters: activity must be assigned before the preference, language and resource
     * reads below, and AppConfig keys are loaded before anything uses the session key. OneSignal
     * starts with the parameter before that assignment, and its failures are only printed.
     */
    public void onCreate(Activity activity) {
        Log.i("PlayOneSDK", ">>> onCreate");
        //onesignal
        try{
            OneSignal.startInit(activity).init();
        }catch (Exception e){
            e.printStackTrace();
        }

        this.activity = activity;
        this.debuggable = this.activity.getResources().getBoolean(R.bool.debug);
        LogWriter.setTag("PlayOneSDK");
        // check policy
        int checkPolicyInt = PrefUtils.getInt("9");
        switch (checkPolicyInt) {
            case -1:
                this.checkPolicy = false;
                break;
            default:
                this.checkPolicy = checkPolicyInt == 1;
                break;
        }

        // set lang
        int langIndex = LanguageSettings.getLanguageIndex();
        if (langIndex == -1) {
            if ("vi".equals(this.activity.getString(R.string.sdk_lang))) {
                langIndex = 0;
            } else {
                langIndex = 1;
            }
        }

        // setLanguage also stores the resolved index, so later calls to getLanguageIndex return it
        // instead of -1.
        setLanguage(langIndex);
        // init Facebook
        FacebookSdk.sdkInitialize(activity);
        // reload keys
        AppConfig.getInstance().loadKeys();
        // configure endpoints
        configureEndpoints();
        // report the advertising traffics
        reportAdConversion();

        // The floating menu is created last, after the keys and endpoints are set, and its button
        // is created right away.
        floatingButtonManager = new FloatingMenuController(this.activity);
        floatingButtonManager.createButton();
    }

    /**
     * Only notifies the tracker, and only when tracking was enabled.
     */
    public void onDestroy() {
        Log.i("PlayOneSDK", ">>> onDestroy");
        // Tracking
        if (trackingEnabled) {
            Tracking.instance().onDestroy();
        }
    }

    /**
     * Reports app deactivation to Facebook with the app id from resources. A failure is logged and
     * does not stop the tracker pause below.
     */
    public void onPause() {
        Log.i("PlayOneSDK", ">>> onPause");
        // report the deactivated app event to Facebook
        try {
            String facebookAppId = activity.getResources().getString(R.string.app_id);
            AppEventsLogger.deactivateApp(activity, facebookAppId);
        } catch (Exception e) {
            DebugLog.logException(e, "Facebook deactivateApp tracking Error");
        }
        // Tracking
        if (trackingEnabled) {
            Tracking.instance().onPause();
        }
    }

    /**
     * The host must forward permission results here. Only permissionRequestCode is handled. An
     * empty result, which Android gives when a request is interrupted, passes the first loop, and
     * initializeSDK then asks again.
     */
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Both loops judge SYSTEM_ALERT_WINDOW by canDrawOverlays: Android always reports it
            // denied here, being no runtime permission.
            case permissionRequestCode:
                boolean isPermission = true;
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.SYSTEM_ALERT_WINDOW) ? !Settings.canDrawOverlays(activity)
                            : grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isPermission = false;
                        break;
                    }
                }

                // On success it re-enters initializeSDK, which checks again through hasPermissions
                // before continuing.
                if (isPermission) {
                    // sdk handle permission
                    initializeSDK();
                } else {
                    // sdk show dialog notice permission
                    Log.i("PlayOneSDK", "check show again: ");
                    // Reset before the loop so names from an earlier denial do not accumulate.
                    deniedPermissions = "";
                    boolean check = false;
                    // The second loop judges SYSTEM_ALERT_WINDOW by canDrawOverlays, not by
                    // grantResults.
                    for (int i = 0; i < permissions.length; i++) {
                        Log.i("PlayOneSDK", permissions[i]);
                        if (permissions[i].equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                            if (!Settings.canDrawOverlays(activity)) {
                                deniedPermissions += permissions[i] + ", ";
                                check = true;
                            }
                        } else {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                Log.i("PlayOneSDK", "check show again: " + permissions[i]);
                                deniedPermissions += permissions[i] + ", ";
                                check = true;
                            }
                        }
                    }

                    if (check) {
                        currentDialog = new AlertDialog.AlertDialogBuilder(activity)
                                .setTitle(activity.getResources().getString(R.string.dlg_notice))
                                .setMessage("Quý khách vui lòng cấp quyền: " + deniedPermissions + " chọn đồng ý để mở trình quản lý ứng dụng.")
                                .setOkText("Đồng ý")
                                .setOkListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Trace: if only the overlay is missing, the list is
                                        // "android.permission.SYSTEM_ALERT_WINDOW, ". Removing the
                                        // commas and trimming leaves exactly that name, so the
                                        // overlay screen opens. Any other denied permission in the
                                        // list selects the app-details screen instead.
                                        if (deniedPermissions.replace(",", "").trim().equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                            activity.startActivityForResult(intent, PERMISSIONS_ALERT_WINDOW_REQUEST);
                                        } else {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                            activity.startActivityForResult(intent, PERMISSION_SETTING_REQUEST);
                                        }
                                    }
                                })
                                .build();
                        currentDialog.show();
                    }
                }
                break;
            // Other request codes are ignored.
            default:
        }
    }

    /**
     * Reports app activation to Facebook. A failure is logged and does not stop the tracker resume
     * below.
     */
    public void onResume() {
        Log.i("PlayOneSDK", ">>> onResume");
        // report the activated app event to Facebook
        try {
            String facebookAppId = activity.getResources().getString(R.string.app_id);
            AppEventsLogger.activateApp(activity, facebookAppId);
        } catch (Exception e) {
            DebugLog.logException(e, "Facebook tracking Error");
        }

        // Tracking
        if (trackingEnabled) {
            Tracking.instance().onResume();
        }
    }

    /**
     * Needs activity from onCreate for the version string. The startup task runs on the
     * thread-pool executor instead of AsyncTask's default serial executor, so it does not wait
     * behind other queued tasks.
     */
    public void onStart() {
        Log.i("PlayOneSDK", ">>> onStart");
        Log.i("PlayOneSDK", ">>> version : " + activity.getString(R.string.sdk_ver));
        Log.i("PlayOneSDK", ">>> channel : " + SdkConfig.getInstance().getChannel());

        new StartupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The tracker is stopped only when enabled. The Google client is disconnected only when it
     * exists and is connected.
     */
    public void onStop() {
        Log.i("PlayOneSDK", ">>> onStop");
        if (trackingEnabled) {
            Tracking.instance().onStop();
        }

        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * The payment dialog appears only after the server returns code 500040 with menu data.
     */
    public void openPayment() {
        loadPaymentList();
    }

    /**
     * Null or empty input only logs and leaves the previous info in place. logout clears the
     * SessionInfo copy but not this field.
     */
    public void sendGameInfo(String info) {
        Log.i("PlayOneSDK", ">>> sendGameInfo : " + info);
        if (!TextUtils.isEmpty(info)) {
            gameInfo = info;
            SessionInfo.getInstance().setInfo(gameInfo);
        }
    }

    public void setCurDlg(DialogFragment dialogFragment) {
        curDlg = dialogFragment;
    }

    public void showFloatingButton() {
        Log.i("PlayOneSDK", ">>> showFloatingButton");
        floatingButtonManager.showIfEnabled();
    }

    /**
     * Persists 1 for true and 0 for false, which onCreate reads back as true and false.
     */
    public void toggleCheckPolicy() {
        checkPolicy = !checkPolicy;
        PrefUtils.putInt("9", !checkPolicy ? 0 : 1);
    }

    /**
     * Needs a non-null activity. The same event goes to AppsFlyer with the map and to the pixel
     * tracker with the map's toString text.
     */
    public void trackEvent(String event, Map<String, Object> map) {
        if (activity != null) {
            AppsFlyerLib.trackEvent(activity, event, map);
            Tracking.instance().trackingInAppEvent(event, map.toString());
        } else {
            LogWriter.warning("Activity null!");
        }
    }

    /**
     * Updates the channel locally in ClientInfo and SdkConfig and rebuilds the session bundle.
     * Only with a stored session key does it also report the channel and version to the server.
     */
    public void updateChannel(String channel, String version) {
        ClientInfo.getInstance().setChannel(channel);
        SdkConfig.getInstance().setChannel(channel);

        Bundle bundle = DeviceInfo.getInstance().buildInfoBundle();
        SessionInfo.getInstance().setBundle(bundle);

        // update channel
        String accessToken = AppConfig.getInstance().getSessionKey();
        if (!TextUtils.isEmpty(accessToken)) {
            UserApi.getInstance().updateChannel(
                    channel,
                    version,
                    accessToken,
                    new ApiCallback() {
                        @Override
                        public void onResult(String s, Exception e, int callbackType) {
                            switch (callbackType) {
                                case 1:
                                    ApiResponse resp = ApiResponse.gson.fromJson(s, ApiResponse.class);
                                    switch (resp.getCode()) {
                                        // Code 500027 removes preferences "4" and "2". Every other
                                        // code and callback type leaves preferences unchanged.
                                        case 500027:
                                            PrefUtils.remove("4");
                                            PrefUtils.remove("2");
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
            );
        }
    }
}
