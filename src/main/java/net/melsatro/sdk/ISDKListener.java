/*
 * Contract the host activity implements to receive login, logout and permission-request results.
 */
package net.melsatro.sdk;

import android.support.v4.app.ActivityCompat;

public interface ISDKListener extends ActivityCompat.OnRequestPermissionsResultCallback {
    void onLogin(String sessionToken);

    void onLogout();
}
