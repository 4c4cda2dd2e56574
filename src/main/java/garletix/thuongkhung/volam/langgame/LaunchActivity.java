/*
 * Start screen of the game that passes every lifecycle, result, permission and configuration
 * callback to the PlayOneSDK singleton and gets login and logout notices back from it through
 * ISDKListener. The start-side callbacks call super first and then the SDK. Pause, stop and
 * destroy call the SDK first and super last, so the SDK sees the activity while it is still fully
 * set up.
 */
package garletix.thuongkhung.volam.langgame;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import net.melsatro.sdk.ISDKListener;
import net.melsatro.sdk.PlayOneSDK;

/**
 * The game's start screen: it hands its lifecycle to PlayOneSDK and hears about logins.
 */
public class LaunchActivity extends Activity implements ISDKListener {
    private static final String TAG = "LaunchActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        // The activity is handed to the SDK before initializeSDK runs. SdkConfig.getInstance
        // builds itself from PlayOneSDK's activity on first use.
        PlayOneSDK.getInstance().onCreate(this);
        PlayOneSDK.getInstance().initializeSDK();
    }

    @Override
    protected void onStart() {
        super.onStart();
        PlayOneSDK.getInstance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlayOneSDK.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        PlayOneSDK.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        PlayOneSDK.getInstance().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        PlayOneSDK.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PlayOneSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PlayOneSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PlayOneSDK.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onLogin(String sessionToken) {
        // AfterLoginTest looks for exactly "onLogin " plus the token under this tag, so changing
        // the text or the tag breaks it.
        Log.i(TAG, "onLogin " + sessionToken);
    }

    @Override
    public void onLogout() {
        // The tests also wait for this exact "onLogout" message.
        Log.i(TAG, "onLogout");
    }
}
