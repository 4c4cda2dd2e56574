package net.melsatro.sdk;

import android.app.Dialog;

import net.melsatro.sdk.application.PlayOneSDKApplication;
import net.melsatro.sdk.info.SessionInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartupTest extends SdkTestBase {

    @Test
    public void startRunsOnCreateAsTheAppJoinsIt() {
        launch();
        assertTrue(activity.getApplication() instanceof PlayOneSDKApplication);
        assertEquals(activity.getString(R.string.playone_graph_url), SessionInfo.getInstance().getDomain().getGraphUrl());
        assertEquals(activity.getString(R.string.playone_ck_url), SessionInfo.getInstance().getDomain().getCkUrl());
        assertEquals("vi", activity.getString(R.string.sdk_lang));
        assertEquals(0, net.melsatro.sdk.core.LanguageSettings.getLanguageIndex());
        assertNotNull(net.melsatro.sdk.floating.FloatingButton.container);
    }

    @Test
    public void newDeviceReachesTheLoginDialog() {
        Dialog login = launchToLogin();
        assertTrue(login.isShowing());
        assertTrue(server.requests().stream().anyMatch(r -> r.route.equals("user/sso/")));
    }
}
