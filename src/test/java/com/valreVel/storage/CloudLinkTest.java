package com.valreVel.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.dropbox.core.android.AuthActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.OneDriveStandIn;
import unnamed.AppPrefs;
import unnamed.OneDriveClient;
import unnamed.SettingsUtils;

/**
 * F1: link OneDrive (its sign-in activity, the code exchange against the local stand-in, the quota
 * shown) and Dropbox (its sign-in activity with the SDK's result), then unlink both.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudLinkTest {
    private static OneDriveStandIn oneDrive;
    private Context context;

    @BeforeClass
    public static void startServer() {
        oneDrive = new OneDriveStandIn();
        System.setProperty("onedrive.url", oneDrive.url());
    }

    @AfterClass
    public static void stopServer() {
        oneDrive.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppPrefs.cache.clear();
    }

    @Test
    public void linkOneDriveShowItsQuotaAndUnlink() throws Exception {
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        OneDriveClient.startAuthActivity(settings, 0, 3000);
        Intent signIn = Shadows.shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(OneDriveActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getDataString().contains("/oauth2/v2.0/authorize?client_id="));

        ActivityController<OneDriveActivity> controller = Robolectric.buildActivity(OneDriveActivity.class, signIn).setup();
        OneDriveActivity activity = controller.get();
        WebView webView = findWebView(activity);
        assertEquals(signIn.getDataString(), Shadows.shadowOf(webView).getLastLoadedUrl());
        // linking asks the library service for a scan of the new source: bind it for real
        android.os.IBinder binder = Robolectric.buildService(com.valreVel.cloudPlayer.MediaLibraryService.class).create().get()
                .onBind(new Intent(context, com.valreVel.cloudPlayer.MediaLibraryService.class));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(context, com.valreVel.cloudPlayer.MediaLibraryService.class), binder);
        // the sign-in page redirects back with a code
        Shadows.shadowOf(webView).getWebViewClient().onPageFinished(webView,
                "https://login.microsoftonline.com/common/oauth2/nativeclient?code=" + oneDrive.authCode);
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertTrue(SettingsUtils.isOneDriveLinked(context));
        assertEquals(oneDrive.currentRefreshToken(), AppPrefs.getString(context, "OneDriveRefreshToken", null));

        OneDriveClient.DriveInfo quota = SettingsUtils.getOneDriveClient(context).getDriveInfo();
        assertNotNull(quota);
        assertEquals(oneDrive.quotaTotal, quota.totalSpace);

        SettingsUtils.unlinkOneDrive(context);
        assertFalse(SettingsUtils.isOneDriveLinked(context));
    }

    private static WebView findWebView(Activity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    @Test
    public void linkAndUnlinkDropbox() {
        ActivityController<DropboxActivity> controller = Robolectric.buildActivity(DropboxActivity.class).setup();
        // the SDK's sign-in activity comes back with a token for the user
        AuthActivity.result = new Intent()
                .putExtra("ACCESS_TOKEN", "oauth2:")
                .putExtra("ACCESS_SECRET", "dropbox-standin-token")
                .putExtra("UID", "4242");
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
        assertTrue(SettingsUtils.isDropboxLinked(context));
        assertNotNull(SettingsUtils.getDropboxClient(context));

        SettingsUtils.unlinkDropbox(context);
        assertFalse(SettingsUtils.isDropboxLinked(context));
        AuthActivity.result = null;
    }
}
