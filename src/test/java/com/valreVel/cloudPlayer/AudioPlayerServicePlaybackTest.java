package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;

import com.valreVel.providers.NGPodcastStore;

import com.android.billingclient.api.Purchase;

import unnamed.AppPrefs;
import unnamed.PremiumUtils;
import unnamed.SettingsUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Playback jobs through AudioPlayerService as the app joins it: a queue of short WAV files made here,
 * played through the demuxer stand-in (shadow of DTMediaExtractor), ExoPlayer and Robolectric's
 * AudioTrack (paced by ShadowPacedAudioTrack); driven by the service's actions, media buttons and its
 * media session callback (Robolectric's framework MediaController does not deliver transport controls).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServicePlaybackTest {
    private Context context;
    private ServiceController<AudioPlayerService> controller;
    private AudioPlayerService service;
    private MediaControllerCompat session;
    private final List<String> files = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 3; i++) {
            files.add(Uri.fromFile(wav("track" + i, 60, false)).toString()); // 60 s each
        }
        controller = Robolectric.buildService(AudioPlayerService.class).create();
        service = controller.get();
        session = new MediaControllerCompat(context, service.getSessionToken());
    }

    @After
    public void tearDown() {
        idleFor(100);
        controller.destroy();
    }

    /** D1: play, pause, next, previous, seek through the service actions and the media session. */
    @Test
    public void playPauseNextPreviousAndSeek() throws Exception {
        service.setPlayQueue(ArrayPlayQueue.fromCollection(files, FileMediaDomain.class), false);
        action("com.valreVel.player.play");
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        long start = position();
        waitFor(() -> position() >= start + 1000); // the position advances while playing

        action("com.valreVel.player.pause");
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        long paused = position();
        idleFor(2000);
        assertEquals(paused, position(), 100);

        action("com.valreVel.player.next");
        waitFor(() -> ((ArrayPlayQueue) service.getPlayQueue()).getPosition() == 1);
        callback().onSkipToPrevious();
        waitFor(() -> ((ArrayPlayQueue) service.getPlayQueue()).getPosition() == 0);

        callback().onPlay();
        callback().onSeekTo(30000);
        waitFor(() -> position() >= 30000 && position() < 40000);
    }

    /** D1: pause pressed while the next song loads keeps it paused (the pending play of the skip is dropped). */
    @Test
    public void pauseRightAfterNextStaysPaused() throws Exception {
        service.setPlayQueue(ArrayPlayQueue.fromCollection(files, FileMediaDomain.class), true);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        action("com.valreVel.player.next");
        shadowOf(Looper.getMainLooper()).idle(); // the queue has moved; the next song is yet to load
        action("com.valreVel.player.pause");
        // loaded, the song waits (STOPPED: ready, not started) instead of playing
        waitFor(() -> "track1".equals(session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                && (state() == PlaybackStateCompat.STATE_STOPPED || state() == PlaybackStateCompat.STATE_PLAYING));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    /** D2: queue edits, shuffle and repeat from the session, kept across a restart of the service. */
    @Test
    public void queueShuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        service.setPlayQueue(ArrayPlayQueue.fromCollection(files, FileMediaDomain.class), false);
        callback().onSetRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
        callback().onSetShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        waitFor(() -> service.getPlayQueue().isShuffleEnabled() && service.getPlayQueue().getRepeatMode() == 2);
        ((ArrayPlayQueue) service.getPlayQueue()).remove(2);
        // the service saves its queue a moment after the last change
        waitFor(() -> {
            PlayQueue saved = PlayQueue.restoreFromFile(context);
            return saved != null && ((ArrayPlayQueue) saved).size() == 2 && saved.isShuffleEnabled();
        });

        idleFor(100);
        controller.destroy();
        controller = Robolectric.buildService(AudioPlayerService.class).create();
        service = controller.get();
        waitFor(() -> service.getPlayQueue() != null);
        PlayQueue restored = service.getPlayQueue();
        assertEquals(2, ((ArrayPlayQueue) restored).size());
        assertTrue(restored.isShuffleEnabled());
        assertEquals(2, restored.getRepeatMode());
    }

    /** D3: speed, replay and forward (fast-forward and Forward30 +30 s, rewind and Replay10 -10 s). */
    @Test
    public void speedForwardAndReplay() throws Exception {
        service.setPlayQueue(ArrayPlayQueue.fromCollection(files, FileMediaDomain.class), true);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        session.getTransportControls().fastForward(); // a controller's, as the system's session passes them
        waitFor(() -> position() >= 30000);
        long forward = position();
        session.getTransportControls().rewind();
        waitFor(() -> position() < forward - 5000);
        long replayed = position();
        callback().onCommand("Forward30", new Bundle(), null);
        waitFor(() -> position() >= replayed + 30000);
        callback().onCommand("Replay10", new Bundle(), null);
        waitFor(() -> position() < replayed + 25000);

        Bundle speed = new Bundle();
        speed.putFloat("Speed", 1.5f);
        callback().onCommand("SetSpeed", speed, null);
        waitFor(() -> session.getPlaybackState().getPlaybackSpeed() == 1.5f);
        long before = position();
        idleFor(2000);
        assertEquals(before + 3000, position(), 400); // 2 s at 1.5x
    }

    /** D3: with gapless play (full access), the next song, preloaded, plays at its own speed, not the last one's. */
    @Test
    public void preloadedNextSongPlaysAtItsOwnSpeed() throws Exception {
        PremiumUtils.savePurchases(context, Arrays.asList(new Purchase(
                "{\"productId\":\"" + PremiumUtils.DEFAULT_SKU + "\",\"purchaseTime\":1}", "sig")));
        List<String> songs = Arrays.asList(Uri.fromFile(wav("a", 6, false)).toString(), Uri.fromFile(wav("b", 6, false)).toString());
        service.setPlayQueue(ArrayPlayQueue.fromCollection(songs, FileMediaDomain.class), true);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        Bundle speed = new Bundle();
        speed.putFloat("Speed", 1.5f);
        callback().onCommand("SetSpeed", speed, null);
        waitFor(() -> ReflectionHelpers.getField(service, "nextItem") != null); // preloaded
        waitFor(() -> ((ArrayPlayQueue) service.getPlayQueue()).getPosition() == 1);
        waitFor(() -> session.getPlaybackState().getPlaybackSpeed() == 1.0f);
    }

    /** D1: Next to a preloaded song (gapless, full access): paused a while later, it tells where it is (it told 0). */
    @Test
    public void nextToThePreloadedSongTellsItsPosition() throws Exception {
        PremiumUtils.savePurchases(context, Arrays.asList(new Purchase(
                "{\"productId\":\"" + PremiumUtils.DEFAULT_SKU + "\",\"purchaseTime\":1}", "sig")));
        service.setPlayQueue(ArrayPlayQueue.fromCollection(files, FileMediaDomain.class), true);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        waitFor(() -> ReflectionHelpers.getField(service, "nextItem") != null); // under a minute left: preloaded
        action("com.valreVel.player.next");
        waitFor(() -> "track1".equals(session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
        for (int i = 0; i < 20; i++) { // 2 s of the song's sound
            idleFor(100);
            Thread.sleep(100);
        }
        callback().onPause();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertTrue(String.valueOf(position()), position() > 1000);
    }

    /** D3: skip silence, turned on from the session, skips the pauses of a podcast episode. */
    @Test
    public void skipSilenceSkipsThePausesOfAnEpisode() throws Exception {
        service.setPlayQueue(ArrayPlayQueue.fromCollection(files, FileMediaDomain.class), true);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        callback().onCommand("ToggleSkipSilence", new Bundle(), null);
        assertFalse(session.getPlaybackState().getExtras().getBoolean("SkipSilence")); // songs: never

        ContentValues podcast = new ContentValues();
        podcast.put("FeedUrl", "http://feeds.invalid/show.xml");
        podcast.put("Title", "Show");
        ContentValues episode = new ContentValues();
        episode.put("PodcastId", Long.parseLong(context.getContentResolver()
                .insert(NGPodcastStore.Podcasts.getPodcastsUri(), podcast).getLastPathSegment()));
        episode.put("SourceUri", "http://feeds.invalid/talk.wav");
        episode.put("Title", "Talk");
        episode.put("Location", wav("talk", 60, true).getPath());
        long id = Long.parseLong(context.getContentResolver()
                .insert(NGPodcastStore.Episodes.getContentUri(), episode).getLastPathSegment());
        service.setPlayQueue(new ArrayPlayQueue(Arrays.asList(id), 0, NGPodcastStore.Domain.class), true);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING
                && session.getPlaybackState().getExtras().getBoolean("SkipSilence"));
        for (int i = 0; i < 40; i++) { // 2 s of tone with its pauses skipped is past 5 s of the episode
            idleFor(50);
            Thread.sleep(50);
        }
        callback().onPause();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertTrue(String.valueOf(position()), position() > 5000);
    }

    /** D11: play any file: a VIEW intent for an audio file opens the app, which plays it as a one-item queue. */
    @Test
    public void viewIntentPlaysTheFile() throws Exception {
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(files.get(2)), "audio/wav")).setup();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("track2", service.getPlayQueue().getCurrentItem().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(1, ((ArrayPlayQueue) service.getPlayQueue()).size());
    }

    /** D11: a file handed over as a document URI, in a folder whose name holds a #, plays. */
    @Test
    public void viewDocumentUriOfAFileInAFolderWithAHashPlays() throws Exception {
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        File song = new File(context.getFilesDir(), "Hits #1/song.wav");
        song.getParentFile().mkdirs();
        assertTrue(new File(Uri.parse(files.get(1)).getPath()).renameTo(song));
        Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("content://com.example.files/file" + Uri.encode(song.getPath(), "/")), "audio/wav")).setup();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("song", service.getPlayQueue().getCurrentItem().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    /** D11 with a default screen set: the launcher hands the VIEW on to that screen, which plays the file. */
    @Test
    public void viewIntentHandedOnToTheDefaultScreenPlaysTheFile() throws Exception {
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        SettingsUtils.setDefaultScreen(context, "songs");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(files.get(2)), "audio/wav")).create().get();
        Intent songs;
        do songs = shadowOf(home).getNextStartedActivity(); // after the storage permission request
        while (!SongsActivity.class.getName().equals(songs.getComponent().getClassName()));
        Robolectric.buildActivity(SongsActivity.class, songs).setup();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("track2", service.getPlayQueue().getCurrentItem().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    /** D4: the playback notification on its channel, a noisy output (headphones out) pauses, media buttons. */
    @Test
    public void notificationNoisyPauseAndMediaButtons() throws Exception {
        service.setPlayQueue(ArrayPlayQueue.fromCollection(files, FileMediaDomain.class), true);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() > 0);
        assertEquals("playback", shadowOf(notifications).getAllNotifications().get(0).getChannelId());

        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);

        // the headset button (its broadcast reaches the session through the app's receiver): one press
        // plays again, a second press within 500 ms skips to the next item
        headsetButton();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        Thread.sleep(600); // the next press is a new one (the double-press window is 500 ms of wall time)
        headsetButton();
        headsetButton();
        waitFor(() -> ((ArrayPlayQueue) service.getPlayQueue()).getPosition() == 1);
    }

    /** D5: the browse root answers the app itself (and cars through the allowed list), and refuses strangers. */
    @Test
    public void browseRootForAllowedCallersOnly() {
        MediaBrowserServiceCompat.BrowserRoot root = service.onGetRoot(context.getPackageName(), Process.myUid(), null);
        assertNotNull(root);
        assertTrue(root.getExtras().getBoolean("android.media.browse.SEARCH_SUPPORTED"));
        assertNull(service.onGetRoot("com.example.stranger", 99999, null));
    }

    /**
     * D7: the lock-screen player stays behind its gate (full access) when the screen goes off; opened,
     * it shows over the lock screen with its clock.
     */
    @Test
    public void lockPlayerNeedsFullAccessAndShowsOverTheLockScreen() throws Exception {
        SettingsUtils.setLockPlayer(context, true);
        service.setPlayQueue(ArrayPlayQueue.fromCollection(files, FileMediaDomain.class), true);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        shadowOf((Application) context).clearNextStartedActivities();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleFor(500);
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertTrue(started == null || !LockPlayerActivity.class.getName().equals(started.getComponent().getClassName()));

        LockPlayerActivity lock = Robolectric.buildActivity(LockPlayerActivity.class,
                new Intent(context, LockPlayerActivity.class).setAction("com.valreVel.cloudPlayer.PUI")).setup().get();
        assertTrue((lock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        String clock = ((TextView) lock.findViewById(R.id.time)).getText().toString();
        assertTrue(clock, clock.matches("\\d{1,2}:\\d{2}")); // the time of day, without AM/PM
    }

    /** D10: a scrobbler that is installed gets metachanged, then play state changes with their flag. */
    @Test
    public void scrobbleBroadcasts() throws Exception {
        PackageInfo scrobbler = new PackageInfo();
        scrobbler.packageName = "com.adam.aslfms";
        shadowOf(context.getPackageManager()).installPackage(scrobbler);
        SettingsUtils.setLastFmScrobble(context, true);

        service.setPlayQueue(ArrayPlayQueue.fromCollection(files, FileMediaDomain.class), true);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        callback().onPause();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        idleFor(500);

        List<String> sent = new ArrayList<String>();
        Intent last = null;
        for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
            if (intent.getComponent() != null && "com.adam.aslfms".equals(intent.getComponent().getPackageName())) {
                sent.add(intent.getAction());
                last = intent;
            }
        }
        assertEquals("com.android.music.metachanged", sent.get(0));
        assertTrue(sent.contains("com.android.music.playstatechanged"));
        assertEquals("com.android.music.playstatechanged", last.getAction());
        assertFalse(last.getBooleanExtra("playing", true));
    }

    /** D9: the local HTTP media server serves the current item (whole and by range, a range past its end up to the end) and its artwork. */
    @Test
    public void mediaServerServesTheCurrentItem() throws Exception {
        AudioFile tagged = AudioFileIO.read(new File(Uri.parse(files.get(0)).getPath())); // a picture in its tags
        Artwork picture = ArtworkFactory.getNew();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        picture.setBinaryData(jpeg.toByteArray());
        picture.setMimeType("image/jpeg");
        tagged.getTagOrCreateAndSetDefault().setField(picture);
        tagged.commit();
        service.setPlayQueue(ArrayPlayQueue.fromCollection(files, FileMediaDomain.class), true);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        AudioPlayerService.MediaServer server = service.new MediaServer(0);
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getListeningPort() + "/";
            // first: NanoHTTPD 2.1.1 keeps a connection's request headers (a Range) for its next requests
            HttpURLConnection artwork = (HttpURLConnection) new URL(base + "artwork/" + UUID.randomUUID()).openConnection();
            assertEquals(200, artwork.getResponseCode());
            assertEquals("image/jpeg", artwork.getContentType());
            assertTrue(readAll(artwork.getInputStream()).length > 0);

            HttpURLConnection whole = (HttpURLConnection) new URL(base + "media/" + UUID.randomUUID()).openConnection();
            assertEquals(200, whole.getResponseCode());
            assertEquals(new File(Uri.parse(files.get(0)).getPath()).length(), readAll(whole.getInputStream()).length);

            HttpURLConnection part = (HttpURLConnection) new URL(base + "media/" + UUID.randomUUID()).openConnection();
            part.setRequestProperty("Range", "bytes=0-3");
            assertEquals(206, part.getResponseCode());
            assertEquals("RIFF", new String(readAll(part.getInputStream()), "US-ASCII"));

            // a renderer asking for more than the file holds gets the file up to its end, not a stall
            long size = new File(Uri.parse(files.get(0)).getPath()).length();
            HttpURLConnection rest = (HttpURLConnection) new URL(base + "media/" + UUID.randomUUID()).openConnection();
            rest.setRequestProperty("Range", "bytes=4-99999999");
            rest.setReadTimeout(5000);
            assertEquals("bytes 4-" + (size - 1) + "/" + size, rest.getHeaderField("Content-Range"));
            assertEquals(size - 4, readAll(rest.getInputStream()).length);
        } finally {
            server.stop();
        }
    }

    // ---- helpers ----

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private void action(String action) {
        controller.withIntent(new Intent(action).setClass(context, AudioPlayerService.class)).startCommand(0, 1);
    }

    private void headsetButton() {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(context, MediaButtonReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
    }

    private MediaSessionCompat.Callback callback() {
        return ReflectionHelpers.getField(service, "sessionCallback");
    }

    private int state() {
        PlaybackStateCompat state = session.getPlaybackState();
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    private long position() {
        PlaybackStateCompat state = session.getPlaybackState();
        if (state == null) {
            return 0;
        }
        long elapsed = SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime();
        return state.getState() == PlaybackStateCompat.STATE_PLAYING
                ? state.getPosition() + (long) (elapsed * state.getPlaybackSpeed()) : state.getPosition();
    }

    /** Lets the main looper's clock run in steps (the player's thread runs for real) until done. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            if (condition.call()) {
                return;
            }
            idleFor(20);
            Thread.sleep(2);
        }
        throw new AssertionError("condition not reached");
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A mono 16-bit 8 kHz WAV with a 440 Hz tone; with pauses, 4 s of each 5 s are silent. */
    private File wav(String name, int seconds, boolean pauses) throws IOException {
        int rate = 8000;
        int frames = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
                .putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            b.putShort((short) (pauses && i / rate % 5 != 0 ? 0 : 8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        File file = new File(context.getFilesDir(), name + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }
}
