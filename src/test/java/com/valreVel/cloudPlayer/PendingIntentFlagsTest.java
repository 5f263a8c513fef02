package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.valreVel.providers.NGPodcastStore;
import com.valreVel.sync.SyncService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;
import java.util.List;

import standin.PodcastFeedStandIn;

/**
 * The manifest targets SDK 34, where a phone refuses a PendingIntent made with neither
 * FLAG_IMMUTABLE nor FLAG_MUTABLE; Robolectric takes it. The jobs that post notifications and
 * alarms run here with every PendingIntent noted that is not immutable, but for the media button's,
 * noted unless mutable (the system fills the key into it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PendingIntentFlagsTest.PhonePendingIntent.class)
public class PendingIntentFlagsTest {
    static final List<String> unflagged = java.util.Collections.synchronizedList(new ArrayList<String>());
    static PendingIntent mediaButton;

    /** Notes each PendingIntent flagged otherwise, then makes it as Robolectric does (keeping the media button's). */
    @Implements(PendingIntent.class)
    public static class PhonePendingIntent extends ShadowPendingIntent {
        private static void check(Intent intent, int flags) {
            boolean key = Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction());
            if ((flags & (key ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE)) == 0) unflagged.add(intent.toString());
        }

        @Implementation
        protected static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
            check(intent, flags);
            return ShadowPendingIntent.getActivity(context, requestCode, intent, flags);
        }

        @Implementation
        protected static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
            check(intent, flags);
            return ShadowPendingIntent.getService(context, requestCode, intent, flags);
        }

        @Implementation
        protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
            check(intent, flags);
            PendingIntent made = ShadowPendingIntent.getBroadcast(context, requestCode, intent, flags);
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) mediaButton = made;
            return made;
        }
    }

    private ServiceController<SyncService> sync;

    @After
    public void tearDown() throws Exception {
        unflagged.clear();
        for (DownloadService.DownloadItem item : DownloadService.getAllItems()) DownloadService.removeItem(item);
        if (sync == null) return;
        sync.destroy();
        DownloadServiceTest.await("sync server stopped", () -> {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", 9968)) {
                return false;
            } catch (Exception closed) {
                return true;
            }
        });
    }

    /** Issue 27: the player's media session, made as the launcher's screen binds the player, gets a mutable media-button PendingIntent. */
    @Test
    public void playerSessionFromTheLauncherMakesOnlyFlaggedPendingIntents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        unnamed.AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        AppStartTest.start("session");
        unnamed.MediaSessionConnection player = unnamed.MediaSessionConnection.Companion.obtain(context);
        DownloadServiceTest.await("the player's session", () -> player.getService() != null);
        assertEquals("PendingIntents not immutable (the media button's: not mutable)", new ArrayList<String>(), unflagged);
    }

    /** Issue 31: with the player stopped after playing, a headset's play key, which the system fills into the session's media-button PendingIntent, plays again. */
    @Test
    public void mediaKeyThroughTheSessionsPendingIntentPlaysAfterThePlayerStopped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        java.io.File song = new java.io.File(context.getFilesDir(), "song.wav");
        MediaLibraryScanTest.writeWav(song, 8000, 60);
        ServiceController<AudioPlayerService> player = Robolectric.buildService(AudioPlayerService.class).create();
        player.get().setPlayQueue(ArrayPlayQueue.fromCollection(java.util.Collections.singletonList(android.net.Uri.fromFile(song).toString()), FileMediaDomain.class), true);
        MediaControllerCompat session = new MediaControllerCompat(context, player.get().getSessionToken());
        waitFor("playing", () -> plays(session));
        waitFor("the queue saved", () -> PlayQueue.restoreFromFile(context) != null);
        player.destroy();
        // play/pause, which the app's callback takes itself (the session stand-in keeps no state for the framework's handling of PLAY)
        mediaButton.send(context, 0, new Intent().putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        unnamed.MediaSessionConnection connection = unnamed.MediaSessionConnection.Companion.obtain(context);
        waitFor("playing again", () -> connection.getService() != player.get() && plays(connection.getController()));
        connection.getService().onDestroy();
    }

    /** Waits as DownloadServiceTest.await does, with the clock that the player's threads keep running on. */
    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        DownloadServiceTest.await(what, () -> {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    private static boolean plays(MediaControllerCompat session) {
        return session != null && session.getPlaybackState() != null && session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    /**
     * At target 34 a phone also refuses a receiver for broadcasts not the system's registered without saying whether
     * other apps may send them (Robolectric takes it): the Play Store's purchases (each screen from the launcher), the
     * media scanner's (the library provider) and the sync server's wake-up say exported.
     */
    @Test
    public void receiversOfBroadcastsNotTheSystemsSayTheyAreExported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        unnamed.AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        AppStartTest.start("receivers");
        com.valreVel.providers.MediaTestSupport.installProvider();
        SyncService.startSyncService(context);
        Intent start;
        do start = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!SyncService.class.getName().equals(start.getComponent().getClassName()));
        sync = Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
        for (String action : new String[] {"com.android.vending.billing.PURCHASES_UPDATED", Intent.ACTION_MEDIA_SCANNER_FINISHED, "com.valreVel.intent.action.SYNC_WAKEUP"}) {
            int flags = 0;
            for (ShadowApplication.Wrapper r : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                if (r.intentFilter.hasAction(action)) flags = r.flags;
            }
            assertEquals(action, Context.RECEIVER_EXPORTED, flags & Context.RECEIVER_EXPORTED);
        }
    }

    @Test
    public void episodeDownloadAndSyncServerMakeOnlyFlaggedPendingIntents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // an episode download: the service's notification and the progress notification
        PodcastFeedStandIn server = new PodcastFeedStandIn();
        try {
            ContentValues values = new ContentValues();
            values.put("FeedUrl", server.url("/feed.xml"));
            long podcastId = Long.parseLong(context.getContentResolver().insert(NGPodcastStore.Podcasts.getPodcastsUri(), values).getLastPathSegment());
            values = new ContentValues();
            values.put("PodcastId", podcastId);
            values.put("SourceUri", server.putFile("/media/ep.mp3", "audio/mpeg", "episode".getBytes()));
            values.put("Title", "ep.mp3");
            values.put("Type", "audio/mpeg");
            final long episode = Long.parseLong(context.getContentResolver().insert(NGPodcastStore.Episodes.getContentUri(), values).getLastPathSegment());
            DownloadService.downloadEpisode(context, episode, true);
            Intent start = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            ServiceController<DownloadService> download = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
            DownloadServiceTest.await("episode downloaded", () -> !DownloadService.getAllItems().isEmpty() && DownloadService.getAllItems().get(0).isDone());
            download.destroy();
        } finally {
            server.stop();
        }

        // the Wi-Fi sync server: its notification, the "Disable server" action and the wake-up alarm
        android.net.wifi.WifiInfo wifi = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        Shadows.shadowOf(wifi).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        Shadows.shadowOf((android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        SyncService.startSyncService(context);
        sync = Robolectric.buildService(SyncService.class, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        final android.app.AlarmManager alarms = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        DownloadServiceTest.await("wake-up alarm set", () -> {
            for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarms).getScheduledAlarms()) {
                if (alarm.operation != null && "com.valreVel.intent.action.SYNC_WAKEUP".equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getAction())) return true;
            }
            return false;
        });
        assertEquals(1, Shadows.shadowOf(sync.get()).getLastForegroundNotification().actions.length);

        assertEquals("PendingIntents not immutable (the media button's: not mutable)", new ArrayList<String>(), unflagged);
    }
}
