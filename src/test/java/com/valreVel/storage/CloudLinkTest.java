/*
 * Drives a Robolectric SettingsActivity to link and unlink three cloud accounts, each served by a
 * local server whose address goes into a system property before the link. Until pay() saves a
 * purchase, each link click opens the store; after that, a click starts that service's sign-in
 * flow, and the test feeds the result back by hand. The test then polls the media provider until
 * the scan has written the account's tracks, and polls the preference title until the quota
 * appears. Unlinking goes through the confirmation dialog, and the test polls until those rows are
 * gone.
 */
package com.valreVel.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.Purchase;
import com.dropbox.core.android.AuthActivity;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.SettingsActivity;
import com.valreVel.cloudPlayer.StoreActivity;
import com.valreVel.providers.MediaTestSupport;
import com.valreVel.providers.NGMediaStore;

import org.junit.After;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.DropboxStandIn;
import standin.GoogleDriveStandIn;
import standin.OneDriveStandIn;
import unnamed.AppPrefs;
import unnamed.PremiumUtils;
import unnamed.SettingsUtils;

/**
 * F1: link and unlink Google Drive, OneDrive and Dropbox from the settings screen against their
 * local stand-ins, each behind the full-access gate (unpaid: the store opens); the quota shows in
 * the account's title; linking scans the account's music into the library, unlinking removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudLinkTest {
    /**
     * Started once for the whole class and shared by its tests, so files added in one test are
     * still there for later ones.
     */
    private static OneDriveStandIn oneDrive;
    private Context context;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @BeforeClass
    public static void startServer() {
        oneDrive = new OneDriveStandIn();
        // Set before any test runs, so it is already in place when a settings screen is built and
        // a OneDrive link is made.
        System.setProperty("onedrive.url", oneDrive.url());
    }

    @AfterClass
    public static void stopServer() {
        oneDrive.stop();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Registers the media provider, whose rows the scans write and cloudRows counts.
        MediaTestSupport.installProvider();
        // cloud linking asks before using mobile data: allow it
        SettingsUtils.setDownloadArtwork(context, true);
        // setup() takes the activity through create, start and resume; the idle then runs queued
        // main-thread work so the preference fragment exists before pref() looks it up.
        controller = Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup();
        settings = controller.get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // Takes the activity down in order so each test starts from a fresh screen.
        controller.pause().stop().destroy();
    }

    private Preference pref(String key) {
        // Finds the preference fragment by its tag; for an unknown key the lookup gives null, and
        // click would then throw.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
        return fragment.findPreference(key);
    }

    private void click(String key) {
        pref(key).performClick();
        // A click may post dialogs, activity starts or title changes to the main looper; idling
        // runs them so the test can check them straight away.
        ShadowLooper.idleMainLooper();
    }

    private void pay() throws Exception {
        // Saves one purchase of the default product so the full-access gate opens; the JSON holds
        // only the product id and a purchase time, and the signature is a fixed string.
        PremiumUtils.savePurchases(context, Collections.singletonList(
                new Purchase("{\"productId\":\"" + PremiumUtils.DEFAULT_SKU + "\",\"purchaseTime\":1}", "sig")));
    }

    /** Clicks the linked account and confirms the unlink dialog. */
    private void unlink(String key) {
        click(key);
        // The unlink dialog is found by its fragment tag after the click's looper idle, and
        // pressing its positive button confirms the unlink.
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("UnlinkCloudStorageDialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void await(String what, BooleanSupplier done) throws Exception {
        // Polls the condition for up to 20000 ms and fails with the label if it never holds; scans
        // and quota lookups finish later, so results can't be read right after a click.
        assertTrue("timed out waiting for " + what, MediaTestSupport.waitFor(done, 20000));
    }

    private int cloudRows(NGMediaStore.SourceType source) {
        // Counts media rows whose SourceType equals the given source's value, which is how each
        // test tells one account's tracks from another's.
        return MediaTestSupport.count(context.getContentResolver(), MediaTestSupport.uri("media"), "SourceType=" + source.value());
    }

    private static byte[] wav() {
        // A minimal PCM WAV: a 44-byte header followed by 16000 zero data bytes, little-endian as
        // the format requires.
        ByteBuffer b = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, so 44 + 16000 - 8 = 36 + 16000; the fmt chunk
        // gives format 1, one channel, 8000 samples per second, 16000 bytes per second, block
        // align 2 and 16 bits, so the 16000 data bytes last exactly one second.
        b.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(16000);
        return b.array();
    }

    @Test
    public void unpaidEachLinkOpensTheStoreThenGoogleDriveLinksScansItsMusicAndUnlinks() throws Exception {
        GoogleDriveStandIn drive = new GoogleDriveStandIn();
        // Set before any click so the link's requests go to this server, and cleared in finally so
        // later tests don't reach a stopped server.
        System.setProperty("googledrive.url", drive.apiUrl());
        try {
            drive.addFolder("fMusic", "Music", "root");
            drive.addFile("a1", "one.wav", "audio/wav", "fMusic", wav());
            drive.addFile("a2", "two.wav", "audio/wav", "fMusic", wav());
            drive.addFile("a3", "three.wav", "audio/wav", "fMusic", wav());
            drive.addFile("d1", "notes.txt", "text/plain", "fMusic", new byte[]{9});
            // Adds a Google account to the shadow account manager so the name the picker returns
            // matches an account on the device.
            Shadows.shadowOf(AccountManager.get(context)).addAccount(new Account("listener@example.com", "com.google"));
            ShadowActivity shadow = Shadows.shadowOf(settings);

            // With no purchase saved, each of the three account preferences must start
            // StoreActivity instead of a sign-in, and no account ends up linked.
            for (String key : new String[]{"googledrive_account", "onedrive_account", "dropbox_account"}) {
                click(key);
                assertEquals(key, StoreActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
            }
            assertFalse(SettingsUtils.isAnyCloudLinked(context));

            pay();
            click("googledrive_account");
            // After paying, the Drive click starts an activity for result with request code 4000;
            // the test answers it as the account picker would, passing the account name.
            ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
            assertEquals(4000, picker.requestCode);
            shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "listener@example.com"));
            // The Music folder holds four files; the test waits for exactly three GoogleDrive
            // rows, one for each WAV, so the text file is expected to be left out.
            await("three tracks from Drive", () -> cloudRows(NGMediaStore.SourceType.GoogleDrive) == 3);
            assertTrue(SettingsUtils.isGoogleDriveLinked(context));
            // RemotePath is built from folder names under root, so file a2 in Music reads
            // /Music/two.wav.
            assertEquals("/Music/two.wav", MediaTestSupport.first(context.getContentResolver(), MediaTestSupport.uri("media"), "RemotePath", "RemoteId=?", "a2"));
            // The title changes only once the quota has been fetched after linking, so it is
            // polled rather than read once.
            await("quota in the title", () -> "Stand-in User (15 GB)".equals(String.valueOf(pref("googledrive_account").getTitle())));

            unlink("googledrive_account");
            assertFalse(SettingsUtils.isGoogleDriveLinked(context));
            // The linked flag clears at once, while removing the tracks finishes later and is
            // polled.
            await("Drive tracks removed", () -> cloudRows(NGMediaStore.SourceType.GoogleDrive) == 0);
        } finally {
            System.clearProperty("googledrive.url");
            drive.stop();
        }
    }

    @Test
    public void linkOneDriveShowItsQuotaScanItsMusicAndUnlink() throws Exception {
        oneDrive.addFolder("m", "Music", "root");
        oneDrive.addAudio("o1", "one.wav", "m", wav(), null, null, null);
        oneDrive.addAudio("o2", "two.wav", "m", wav(), null, null, null);
        pay();
        click("onedrive_account");
        // The OneDrive click starts OneDriveActivity for result with request code 3000; its data
        // is the authorize URL carrying the client id.
        ShadowActivity.IntentForResult signInRequest = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        Intent signIn = signInRequest.intent;
        assertEquals(3000, signInRequest.requestCode);
        assertEquals(OneDriveActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getDataString().contains("/oauth2/v2.0/authorize?client_id="));

        ActivityController<OneDriveActivity> signInController = Robolectric.buildActivity(OneDriveActivity.class, signIn).setup();
        OneDriveActivity activity = signInController.get();
        // The sign-in activity's content view holds the WebView as its first child, and that
        // WebView must have loaded exactly the URL from the intent.
        WebView webView = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(signIn.getDataString(), Shadows.shadowOf(webView).getLastLoadedUrl());
        // the sign-in page redirects back with a code
        Shadows.shadowOf(webView).getWebViewClient().onPageFinished(webView,
                "https://login.microsoftonline.com/common/oauth2/nativeclient?code=" + oneDrive.authCode);
        // Handing onPageFinished the redirect URL that carries the server's auth code makes the
        // activity finish with RESULT_OK and mark OneDrive linked.
        await("sign-in done", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertTrue(SettingsUtils.isOneDriveLinked(context));
        // The stored refresh token must equal the one the server last handed out.
        assertEquals(oneDrive.currentRefreshToken(), AppPrefs.getString(context, "OneDriveRefreshToken", null));
        await("two tracks from OneDrive", () -> cloudRows(NGMediaStore.SourceType.OneDrive) == 2);

        // Delivers the sign-in result to the settings screen, as the system would once the sign-in
        // activity finishes, before the quota title is polled.
        Shadows.shadowOf(settings).receiveResult(signIn, Activity.RESULT_OK, null);
        await("quota in the title", () -> "Stand-in OneDrive (5 GB)".equals(String.valueOf(pref("onedrive_account").getTitle())));

        unlink("onedrive_account");
        assertFalse(SettingsUtils.isOneDriveLinked(context));
        await("OneDrive tracks removed", () -> cloudRows(NGMediaStore.SourceType.OneDrive) == 0);
    }

    /** F1: after the link's scan, a OneDrive song has the type and length OneDrive lists for it, and a tap on it on the Songs screen plays it, streamed. */
    @Test
    public void aOneDriveSongScannedOnLinkPlays() throws Exception {
        oneDrive.addFolder("m", "Music", "root");
        oneDrive.addAudio("o3", "three.wav", "m", wav(), "Album", "Artist", "three"); // listed with its tags
        try {
            pay();
            click("onedrive_account");
            Intent signIn = Shadows.shadowOf(settings).getNextStartedActivityForResult().intent;
            OneDriveActivity activity = Robolectric.buildActivity(OneDriveActivity.class, signIn).setup().get();
            WebView webView = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            Shadows.shadowOf(webView).getWebViewClient().onPageFinished(webView,
                    "https://login.microsoftonline.com/common/oauth2/nativeclient?code=" + oneDrive.authCode);
            // Waits until the scan has written exactly one row for o3, matched by its RemoteId.
            await("the OneDrive song", () -> MediaTestSupport.count(context.getContentResolver(), MediaTestSupport.uri("media"), "RemoteId='o3'") == 1);
            // Creates the player service and a media controller on its session token, so the
            // playback state can be read after the tap.
            com.valreVel.cloudPlayer.AudioPlayerService player = Robolectric.buildService(com.valreVel.cloudPlayer.AudioPlayerService.class).create().get();
            android.support.v4.media.session.MediaControllerCompat session =
                    new android.support.v4.media.session.MediaControllerCompat(context, player.getSessionToken());
            com.valreVel.cloudPlayer.SongsActivity songs = Robolectric.buildActivity(com.valreVel.cloudPlayer.SongsActivity.class,
                    new Intent(context, com.valreVel.cloudPlayer.SongsActivity.class)).setup().get();
            // Each poll idles the main looper so the Songs list can load and bind; songRow returns
            // null until a row shows the title.
            await("the row", () -> { ShadowLooper.idleMainLooper(); return songRow(songs, "three") != null; });
            songRow(songs, "three").performClick();
            await("playing", () -> { ShadowLooper.idleMainLooper(); return session.getPlaybackState() != null
                    && session.getPlaybackState().getState() == android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING; });
            // The stored duration of 1000 ms matches the one-second WAV from wav(), and the stored
            // type is audio/wav, the type this file was added with.
            assertEquals("the length OneDrive lists", "1000", MediaTestSupport.first(context.getContentResolver(), MediaTestSupport.uri("media"), "Duration", "RemoteId=?", "o3"));
            assertEquals("the type OneDrive lists", "audio/wav", MediaTestSupport.first(context.getContentResolver(), MediaTestSupport.uri("media"), "MimeType", "RemoteId=?", "o3"));
        } finally {
            // o3 is removed from the shared server even if an assertion fails, so tests that run
            // later do not scan it.
            oneDrive.remove("o3");
        }
    }

    private static View songRow(Activity screen, String title) {
        androidx.recyclerview.widget.RecyclerView list = screen.findViewById(com.valreVel.cloudPlayer.R.id.recycler_view);
        // Returns null while the screen has no list yet, which keeps the caller polling.
        if (list == null) return null;
        // Measuring the list and laying it out at 1080 by 1920 makes it create row views, which
        // getChildCount needs; only rows that fit in that area are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches when the texts collected from its views include the title.
            if (com.valreVel.cloudPlayer.PodcastScreensTest.texts(list.getChildAt(i)).contains(title)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void linkDropboxShowItsQuotaAndUnlink() throws Exception {
        // This server accepts the given token, and the sign-in result below hands the app that
        // same token as its secret.
        DropboxStandIn dropbox = new DropboxStandIn("dropbox-standin-token");
        System.setProperty("dropbox.host", dropbox.host());
        try {
            pay();
            click("dropbox_account");
            // The Dropbox click opens the Dropbox SDK's AuthActivity with a plain start, not a
            // start for result.
            assertEquals(AuthActivity.class.getName(), Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
            // the SDK's sign-in activity comes back with a token for the user
            AuthActivity.result = new Intent()
                    .putExtra("ACCESS_TOKEN", "oauth2:")
                    .putExtra("ACCESS_SECRET", "dropbox-standin-token")
                    .putExtra("UID", "4242");
            // Pausing and then resuming runs the settings screen's resume, which picks up the
            // result now set on AuthActivity.result; the account is linked after it.
            controller.pause().resume();
            assertTrue(SettingsUtils.isDropboxLinked(context));
            await("quota in the title", () -> "Stand-in Dropbox (2 GB)".equals(String.valueOf(pref("dropbox_account").getTitle())));

            unlink("dropbox_account");
            assertFalse(SettingsUtils.isDropboxLinked(context));
        } finally {
            // AuthActivity.result is static, so it is cleared to keep this result from reaching
            // another test.
            AuthActivity.result = null;
            System.clearProperty("dropbox.host");
            dropbox.stop();
        }
    }

    @Test
    public void aDropboxTokenTheServerRefusesAsksForSignInAgainAndTheRelinkScansTheMusic() throws Exception {
        DropboxStandIn dropbox = new DropboxStandIn("dropbox-standin-token");
        System.setProperty("dropbox.host", dropbox.host());
        try {
            dropbox.put("/Music/one.wav", wav());
            dropbox.put("/Music/two.wav", wav());
            // linked and scanned before; the token has since been revoked
            SettingsUtils.setDropboxCredentials(context, "4242", "revoked-token");
            // Together with the credentials above, this makes Dropbox look linked with a token the
            // server refuses.
            SettingsUtils.setDropboxUserId(context, "4242");
            // Requests a Dropbox sync; the refused token leads to a notification asking the user
            // to sign in again, which the next line waits for.
            MediaLibraryService.Companion.requestSourceSync(context, NGMediaStore.SourceType.Dropbox, 0);
            android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is looked up by its id and polled, because the sync finishes later.
            await("sign-in notification", () -> Shadows.shadowOf(nm).getNotification(67556999) != null);

            // The notification's content intent is a PendingIntent; its saved intent is the one
            // that opens DropboxActivity.
            Intent signIn = Shadows.shadowOf(Shadows.shadowOf(nm).getNotification(67556999).contentIntent).getSavedIntent();
            ActivityController<DropboxActivity> again = Robolectric.buildActivity(DropboxActivity.class, signIn).setup();
            AuthActivity.result = new Intent()
                    .putExtra("ACCESS_TOKEN", "oauth2:")
                    .putExtra("ACCESS_SECRET", "dropbox-standin-token")
                    .putExtra("UID", "4242");
            // Resuming with the accepted token set lets DropboxActivity finish, and the relink
            // then scans the two WAVs into two Dropbox rows.
            again.pause().resume();
            assertTrue(again.get().isFinishing());
            await("two tracks from Dropbox", () -> cloudRows(NGMediaStore.SourceType.Dropbox) == 2);
        } finally {
            // Unlinking in finally clears the credentials even when an assertion has failed.
            SettingsUtils.unlinkDropbox(context);
            AuthActivity.result = null;
            System.clearProperty("dropbox.host");
            dropbox.stop();
        }
    }
}
