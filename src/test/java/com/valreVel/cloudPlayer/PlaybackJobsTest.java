/*
 * Drives AudioPlayerService under Robolectric through its media session, start intents, alarms,
 * widget views, broadcasts and audio-focus listener, then checks the playback state the session
 * reports. Each test starts from three 90-second WAV tracks and a freshly created service made in
 * setUp, and tearDown destroys the service. Time moves only when the main looper is idled. waitFor
 * polls a condition while moving that clock in 20 ms steps, with short real sleeps so work off the
 * main looper keeps pace. state() reads the session through a controller, and callback() and
 * deliver() reach the service's session callback and onStartCommand directly.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;


import unnamed.BaseWidgetProvider;
import unnamed.SettingsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Playback jobs D3 (sleep timer), D4 (widgets, headset and Bluetooth autoplay, audio focus) through
 * AudioPlayerService as the app joins it, on short WAV files made here (see AudioPlayerServicePlaybackTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    private Context context;
    private ServiceController<AudioPlayerService> controller;
    private AudioPlayerService service;
    /**
     * Controller bound to the service's session token; state() reads what the session publishes
     * through it.
     */
    private MediaControllerCompat session;
    /**
     * File URI strings of the generated tracks, in the order track0, track1, track2; the widget
     * test relies on track0 being first.
     */
    private final List<String> files = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each track is 90 seconds, longer than the one-minute sleep timer, so the first track is
        // still playing when the alarm is due.
        for (int i = 0; i < 3; i++) {
            files.add(Uri.fromFile(wav("track" + i, 90)).toString());
        }
        // create() only runs onCreate; nothing plays until a test sets a queue.
        controller = Robolectric.buildService(AudioPlayerService.class).create();
        service = controller.get();
        session = new MediaControllerCompat(context, service.getSessionToken());
    }

    @After
    public void tearDown() {
        // Lets posted main-looper work run for 100 ms while the service still exists, before
        // onDestroy runs.
        idleFor(100);
        controller.destroy();
    }

    /** D3: the sleep timer's alarm, set from the session command, pauses playback when it expires. */
    @Test
    public void sleepTimerPausesWhenItExpires() throws Exception {
        // true starts playback along with the queue, which the wait below confirms.
        service.setPlayQueue(ArrayPlayQueue.fromCollection(files, FileMediaDomain.class), true);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        Bundle minutes = new Bundle();
        minutes.putInt("Minutes", 1);
        // The command goes straight to the service's callback, as a session would deliver it, with
        // a bundle asking for 1 minute.
        callback().onCommand("SetSleepTimer", minutes, null);

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A null result here would mean the command scheduled no alarm for the player.
        ShadowAlarmManager.ScheduledAlarm alarm = playerAlarm(alarms);
        assertNotNull(alarm);
        // the app may not set exact alarms (a phone throws at setExact then): an inexact one, as with set
        assertEquals(-1, alarm.getWindowLengthMs());
        // the test clock runs a second at a time, so the player keeps up with it (after a jump of
        // 30 s it could find itself stuck buffering and stop with an error)
        for (int second = 0; second < 60; second++) {
            idleFor(1000);
            Thread.sleep(5);
            // Halfway through the minute the timer must not have fired early.
            if (second == 29) assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        }
        // After 60 one-second steps the clock has passed the trigger time, but the shadow does not
        // fire the alarm itself, hence the delivery below.
        assertTrue(SystemClock.elapsedRealtime() >= alarm.getTriggerAtMs());
        // the alarm goes off: its PendingIntent starts the service with the expiry action
        deliver(shadowOf(alarm.operation).getSavedIntent());
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        // Expiry also removes the player's alarm, so none is left scheduled.
        assertEquals(null, playerAlarm(alarms));
    }

    /** The player's alarm among those scheduled (the app schedules its podcast update too). */
    private static ShadowAlarmManager.ScheduledAlarm playerAlarm(AlarmManager alarms) {
        // Matches by the component of each alarm's saved intent and returns the first one aimed at
        // AudioPlayerService, or null if there is none.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            if (AudioPlayerService.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        }
        return null;
    }

    /** D4: APPWIDGET_UPDATE builds each widget's views with the title playing; its play button reaches the service. */
    @Test
    public void widgetsShowTheTitleAndTheirButtonsReachTheService() throws Exception {
        service.setPlayQueue(ArrayPlayQueue.fromCollection(files, FileMediaDomain.class), true);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // The arrays are index-aligned: provider i goes with layout i and gets widget id ids[i].
        Class<?>[] providers = {SmallWidgetProvider.class, SmallDarkWidgetProvider.class, LargeWidgetProvider.class};
        int[] layouts = {R.layout.widget_small_light, R.layout.widget_small_dark, R.layout.widget_large_default};
        int[] ids = new int[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = shadowOf(widgets).createWidget((Class<? extends AppWidgetProvider>) providers[i], layouts[i]);
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(new ComponentName(context, providers[i]))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{ids[i]});
            ((AppWidgetProvider) providers[i].newInstance()).onReceive(context, update);
        }
        for (int i = 0; i < 3; i++) {
            final int id = ids[i];
            // The views are filled asynchronously, so each widget's title is polled until it
            // begins with the first track's name.
            waitFor(() -> {
                TextView title = shadowOf(widgets).getViewFor(id).findViewById(R.id.title);
                return title.getText().toString().startsWith("track0");
            });
        }
        callback().onPause();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        // paused: the play button of the large widget now carries the play action
        final Intent[] started = new Intent[1];
        // A click made before the widget is redrawn for the paused state would start the old
        // action, so the click repeats until the started intent carries the play action. Clearing
        // first makes getNextStartedService return this click's intent.
        waitFor(() -> {
            shadowOf((Application) context).clearStartedServices();
            shadowOf(widgets).getViewFor(ids[2]).findViewById(R.id.play_pause).performClick();
            started[0] = shadowOf((Application) context).getNextStartedService();
            return started[0] != null && "com.valreVel.player.play".equals(started[0].getAction());
        });
        // The shadow only records started services, so the recorded intent is handed to
        // onStartCommand here.
        deliver(started[0]);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
    }

    /** A track with an artist and no title (a podcast episode may lack one) still shows in the widget. */
    @Test
    public void widgetShowsATrackWithoutATitle() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        int id = shadowOf(widgets).createWidget(SmallWidgetProvider.class, R.layout.widget_small_light);
        // State and metadata are built by hand, with no service involved; the metadata has an
        // artist but no title.
        PlaybackStateCompat playing = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0, 1f).build();
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Band").build();
        waitFor(() -> {
            // updateWidgets is called on every poll until the view shows " - Band": an empty
            // title, the separator, then the artist.
            BaseWidgetProvider.updateWidgets(context, new BaseWidgetProvider.WidgetState(playing, metadata, null, null));
            return " - Band".equals(((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.title)).getText().toString());
        });
    }

    /** D4: Bluetooth autoplay: an A2DP device connecting (setting on) plays through the app's session connection. */
    @Test
    public void bluetoothAutoplay() throws Exception {
        // false loads the queue without playing, so any later play must come from the broadcast;
        // the idle lets loading settle.
        service.setPlayQueue(ArrayPlayQueue.fromCollection(files, FileMediaDomain.class), false);
        idleFor(500);
        SettingsUtils.setBluetoothAutoplay(context, true);

        // Sent through the context so it reaches the receiver the app registers, with only the
        // connected state as extra.
        context.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
    }

    /** D4: headset autoplay (setting on, wired headset plugged). */
    @Test
    public void headsetAutoplay() throws Exception {
        service.setPlayQueue(ArrayPlayQueue.fromCollection(files, FileMediaDomain.class), false);
        idleFor(500);
        // Guards against a false pass: the player must not already be playing before the plug
        // event.
        assertTrue(state() != PlaybackStateCompat.STATE_PLAYING);
        SettingsUtils.setHeadsetAutoplay(context, true);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setWiredHeadsetOn(true); // a wired headset is in
        // state 1 in ACTION_HEADSET_PLUG means a headset was plugged in.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);

    }

    /** D4: a transient focus loss pauses and the gain resumes; a permanent loss pauses for good. */
    @Test
    public void audioFocusLossPauses() throws Exception {
        service.setPlayQueue(ArrayPlayQueue.fromCollection(files, FileMediaDomain.class), true);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service passed with its latest focus request; the test calls it in
        // place of the system.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        assertNotNull(listener);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A full second of looper time with no change shows that a gain after a permanent loss
        // does not resume.
        idleFor(1000);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
    }

    // ---- helpers ----

    private void deliver(Intent intent) {
        // Passes flags 0 and start id 3 to onStartCommand along with the intent.
        controller.withIntent(intent).startCommand(0, 3);
    }

    private MediaSessionCompat.Callback callback() {
        // Reads the private field by name, so renaming it in the service breaks these tests at run
        // time.
        return ReflectionHelpers.getField(service, "sessionCallback");
    }

    private int state() {
        PlaybackStateCompat state = session.getPlaybackState();
        // STATE_NONE is returned before the session has published any state, so comparisons don't
        // hit null.
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 3000 rounds of 20 ms, which is 60 s of looper time; the 2 ms real sleep gives
        // threads outside the main looper wall-clock time to advance.
        for (int i = 0; i < 3000; i++) {
            if (condition.call()) {
                return;
            }
            idleFor(20);
            Thread.sleep(2);
        }
        // Thrown as an AssertionError so that a timeout fails the test like any assertion.
        throw new AssertionError("condition not reached");
    }

    private static void idleFor(long ms) {
        // Runs the tasks due within the window and moves the shadow clock, which
        // SystemClock.elapsedRealtime reads in the sleep-timer test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private File wav(String name, int seconds) throws IOException {
        int rate = 8000;
        int frames = rate * seconds;
        // 16-bit mono PCM takes a 44-byte header plus 2 bytes per frame; 90 s at 8000 Hz is 720000
        // frames, so 1440044 bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data
        // bytes.
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVE".getBytes());
        // A 16-byte fmt chunk: PCM format 1, one channel, the sample rate, byte rate rate*2, block
        // align 2 and 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
                .putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            // A 440 Hz sine at amplitude 8000, well inside the 16-bit range.
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        // Written in the app's files directory, which the player reads through the file URI.
        File file = new File(context.getFilesDir(), name + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }
}
