/*
 * Drives the app under Robolectric as a user would: it writes WAV files, starts the launcher
 * through AppStartTest, and checks widgets, album art after a scan, the player's menu, the
 * playback notification, the speed dialog, the mini player's button and the player bar. Most tests
 * begin with playFromSongs, which puts two songs in the public Music folder, waits for the scan,
 * opens Songs from the drawer and taps the first row to start playback. Background work is awaited
 * with MediaTestSupport.waitFor, which polls a condition up to a limit. Conditions that wait on
 * playback call idleFor, which advances the main looper's clock so posted work and timers run.
 * LibraryScreensTest.settle follows each tap before the next check.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.valreVel.providers.MediaTestSupport;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import unnamed.AppPrefs;
import unnamed.ArtworkCache;
import unnamed.MediaSessionConnection;
import unnamed.PremiumUtils;

/** Audit of artwork (C5) and playback (B13, D2, D3, D4, D6) as a user reaches them: widgets, a scan's artwork, the player's menu and controls. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackAuditTest {
    /**
     * The application context, shared by the services, screens and content resolver used below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** D4: each widget, at its smallest size, shows every button with its icon, and each button sends its action. */
    @Test
    public void widgetsShowEveryButtonWithinTheirSizeAndEachActs() throws Exception {
        // Three tracks go into the app's own files folder, so no storage permission is needed; the
        // queue holds their file URIs.
        List<String> files = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File file = new File(context.getFilesDir(), "track" + i + ".wav");
            MediaLibraryScanTest.writeWav(file, 8000, 60);
            files.add(Uri.fromFile(file).toString());
        }
        // The service is created directly and no screen is involved; the session controller is
        // built from its token to watch its state.
        ServiceController<AudioPlayerService> controller = Robolectric.buildService(AudioPlayerService.class).create();
        MediaControllerCompat session = new MediaControllerCompat(context, controller.get().getSessionToken());
        controller.get().setPlayQueue(ArrayPlayQueue.fromCollection(files, FileMediaDomain.class), true);
        // Each poll idles the looper 20 ms so the player's posted work advances toward
        // STATE_PLAYING.
        assertTrue(MediaTestSupport.waitFor(() -> { idleFor(20);
            return session.getPlaybackState() != null && session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING; }, 20000));

        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // These arrays run in parallel: index i gives a provider, its layout and its height, and
        // index b gives a button id and the action suffix it must send.
        Class<?>[] providers = {SmallWidgetProvider.class, SmallDarkWidgetProvider.class, LargeWidgetProvider.class};
        int[] layouts = {R.layout.widget_small_light, R.layout.widget_small_dark, R.layout.widget_large_default};
        int[] heights = {40, 40, 110}; // their appwidget-provider sizes: 250 dp wide
        int[] buttons = {R.id.repeat, R.id.previous, R.id.play_pause, R.id.next, R.id.shuffle};
        // Because the player is playing, the play/pause button is expected to send pause, not
        // play.
        String[] actions = {"toggle_repeat", "previous", "pause", "next", "toggle_shuffle"};
        // Sizes below are in dp; multiplying by density gives pixels, e.g. 110 dp at density 2.0
        // is 220 px.
        float dp = context.getResources().getDisplayMetrics().density;
        for (int i = 0; i < 3; i++) {
            // Inflates the provider's layout as a hosted widget and returns its id; onReceive then
            // delivers an update for just that id.
            int id = shadowOf(widgets).createWidget((Class<? extends AppWidgetProvider>) providers[i], layouts[i]);
            ((AppWidgetProvider) providers[i].newInstance()).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(new ComponentName(context, providers[i])).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
            // The title starting with track0, the first file queued, shows the player's state has
            // been pushed into this widget.
            assertTrue(MediaTestSupport.waitFor(() -> { idleFor(20); // the player's state has reached the widget
                return ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.title)).getText().toString().startsWith("track0"); }, 20000));
            View widget = shadowOf(widgets).getViewFor(id);
            // Measures and lays out the widget at exactly its smallest size, so a button that
            // overflows shows up as falling outside the root.
            widget.measure(View.MeasureSpec.makeMeasureSpec((int) (250 * dp), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec((int) (heights[i] * dp), View.MeasureSpec.EXACTLY));
            widget.layout(0, 0, (int) (250 * dp), (int) (heights[i] * dp));
            for (int b = 0; b < buttons.length; b++) {
                ImageView button = widget.findViewById(buttons[b]);
                String name = providers[i].getSimpleName() + " " + actions[b];
                assertNotNull(name + " icon", button.getDrawable());
                int[] at = new int[2];
                // A button fits only if it has a positive size and its bottom and right edges,
                // from its window position, stay within the root view.
                button.getLocationInWindow(at);
                View root = widget.getRootView();
                assertTrue(name + " inside", button.getHeight() > 0 && button.getWidth() > 0
                        && at[1] + button.getHeight() <= root.getHeight() && at[0] + button.getWidth() <= root.getWidth());
                // Clearing first makes getNextStartedService return the service started by this
                // click and no earlier one.
                shadowOf((Application) context).clearStartedServices();
                button.performClick();
                assertEquals(name, "com.valreVel.player." + actions[b], shadowOf((Application) context).getNextStartedService().getAction());
            }
        }
        // Destroys the player so it does not keep running into later tests.
        controller.destroy();
    }

    /** C5: after the launcher's scan, Albums shows a song's embedded picture and a folder's cover.jpg as their albums' art, with no other tap. */
    @Test
    public void afterTheLaunchersScanAlbumsShowEmbeddedAndFolderArt() throws Exception {
        // One album gets its art only from the folder's cover.jpg: Two.wav is tagged with no
        // picture.
        File folder = new File(musicFolder(), "Covered");
        folder.mkdirs();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", new File(folder, "cover.jpg"));
        tagAlbum(new File(folder, "Two.wav"), "Covered", null);
        // A PNG embedded in One.wav's tag is the other album's only art source; One.wav sits in
        // the Music root, away from cover.jpg.
        Artwork picture = ArtworkFactory.getNew();
        picture.setBinaryData(MediaLibraryScanTest.pngBytes());
        picture.setMimeType("image/png");
        picture.setPictureType(3);
        tagAlbum(new File(musicFolder(), "One.wav"), "Pictured", picture);

        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        Activity home = AppStartTest.start("audit-artwork");
        for (String album : new String[] {"Pictured", "Covered"}) {
            // Waits for the album's row to appear in Albums and for its image to be an
            // ArtworkCache.ArtworkDrawable, all from the launcher's own scan with no further tap.
            assertTrue(album, MediaTestSupport.waitFor(() -> LibraryScreensTest.texts(LibraryScreensTest.list(home)).contains(album)
                    && ((ImageView) LibraryScreensTest.row(LibraryScreensTest.list(home), album).findViewById(R.id.image)).getDrawable() instanceof ArtworkCache.ArtworkDrawable, 30000));
        }
        // the scan and the artwork pass end within this test
        assertTrue(MediaTestSupport.waitFor(() -> { idleFor(50);
            // The scan service must have stopped and ArtworkService's static instance, read by
            // reflection, must be null, so no scan work runs on into another test.
            return !MediaLibraryService.isServiceRunning() && ReflectionHelpers.getStaticField(ArtworkService.class, "instance") == null; }, 30000));
    }

    /**
     * Writes the WAV, then uses jaudiotagger to create a tag if none exists, set the album and an
     * optional picture, and commit the tag back into the file.
     */
    private static void tagAlbum(File song, String album, Artwork picture) throws Exception {
        MediaLibraryScanTest.writeWav(song, 8000, 20);
        AudioFile audio = AudioFileIO.read(song);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.ALBUM, album);
        if (picture != null) tag.setField(picture);
        audio.commit();
    }

    /** D3, D6 from the player's menu (a tap on the player's artwork): the sleep timer asks unpaid users to upgrade, sets the alarm for paid ones; Equalizer opens its screen. D4: the notification. */
    @Test
    public void playersMenuSleepTimerAndEqualizerThenTheNotification() throws Exception {
        FragmentActivity songs = playFromSongs("audit-menu");
        MediaSessionConnection player = MediaSessionConnection.Companion.obtain(context);

        // Without a purchase the dialog's positive button reads Upgrade, and confirming it starts
        // StoreActivity.
        assertEquals("Upgrade", sleepTimer(songs));
        assertEquals(StoreActivity.class.getName(), shadowOf(songs).getNextStartedActivity().getComponent().getClassName());
        // A saved purchase of DEFAULT_SKU counts as paid, so the same menu path then reads Set and
        // schedules the expiry alarm.
        PremiumUtils.savePurchases(context, Collections.singletonList(
                new Purchase("{\"productId\":\"" + PremiumUtils.DEFAULT_SKU + "\",\"purchaseTime\":1}", "sig")));
        assertEquals("Set", sleepTimer(songs));
        boolean set = false;
        // Any scheduled alarm whose PendingIntent carries the sleep timer expiry action counts.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            set |= "com.valreVel.player.sleep_timer_expired".equals(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertTrue(set);

        LibraryScreensTest.row(playerMenu(songs), "Equalizer").performClick();
        LibraryScreensTest.settle();
        assertEquals(EqualizerActivity.class.getName(), shadowOf(songs).getNextStartedActivity().getComponent().getClassName());

        // D4: the notification's Favorite rates the song; a tap on the notification opens the player on the last screen
        Notification playing = null;
        // Picks the notification on the playback channel; if several match, the last one wins.
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("playback".equals(n.getChannelId())) playing = n;
        }
        String song = player.getMetadata().getValue().getDescription().getTitle().toString();
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : playing.actions) {
            titles.add(action.title.toString());
            // The shadow keeps the Favorite action's Intent, so it is handed straight to the
            // service's onStartCommand instead of sending the PendingIntent.
            if ("Favorite".equals(action.title.toString())) player.getService().onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 1);
        }
        // Titles are collected in order, so this also fixes the action order.
        assertEquals(Arrays.asList("Previous", "Pause", "Next", "Favorite"), titles);
        // Favorite must show up as UserRating 5 on the current song's media row, matched by title.
        assertTrue(MediaTestSupport.waitFor(() -> { idleFor(50); return "5".equals(MediaTestSupport.first(context.getContentResolver(), MediaTestSupport.uri("media"), "UserRating", "Title=?", song)); }, 5000));
        // The content intent goes to the service too; the service then starts an activity, read
        // back from the application's started activities.
        player.getService().onStartCommand(shadowOf(playing.contentIntent).getSavedIntent(), 0, 2);
        Intent open = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(SongsActivity.class.getName(), open.getComponent().getClassName());
        // Building that intent into a real SongsActivity checks that the reopened screen shows the
        // player controls.
        Activity again = Robolectric.buildActivity(SongsActivity.class, open).setup().get();
        LibraryScreensTest.settle();
        assertTrue(again.findViewById(R.id.controls_panel).isShown());
    }

    /** B13, D3: the speed dialog opens at the speed set, also while paused (the service's state extras hold it; the state's own speed is 0 then). */
    @Test
    public void speedDialogOpensAtTheSpeedWhilePaused() throws Exception {
        FragmentActivity songs = playFromSongs("audit-speed");
        View sheet = songs.findViewById(R.id.content2);
        // Pausing first makes the dialog read the speed while the session is paused.
        sheet.findViewById(R.id.button_playpause).performClick();
        LibraryScreensTest.settle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, MediaSessionConnection.Companion.obtain(context).getPlaybackState().getValue().getState());
        sheet.findViewById(R.id.button_speed).performClick();
        LibraryScreensTest.settle();
        android.app.Dialog speed = ((DialogFragment) songs.getSupportFragmentManager().findFragmentByTag("PlaybackSpeedDialog")).getDialog();
        // 1.0x is the speed in effect, since no speed was set.
        assertEquals("1.0x", ((TextView) speed.findViewById(R.id.seekBarValue)).getText().toString());
    }

    /** B13: the mini player's button pauses the song; with the player sheet expanded it opens the queue instead. */
    @Test
    public void miniPlayersButtonPausesAndOnTheOpenSheetShowsTheQueue() throws Exception {
        FragmentActivity songs = playFromSongs("audit-mini");
        View sheet = songs.findViewById(R.id.content2);
        // With the sheet collapsed, the mini player's button acts as play/pause.
        sheet.findViewById(R.id.menu_play_pause).performClick();
        LibraryScreensTest.settle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, MediaSessionConnection.Companion.obtain(context).getPlaybackState().getValue().getState());
        BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        LibraryScreensTest.settle();
        // With the sheet expanded, the same button shows the queue overlay, and the state must
        // still be paused rather than toggled.
        sheet.findViewById(R.id.menu_play_pause).performClick();
        LibraryScreensTest.settle();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.overlay).getVisibility());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, MediaSessionConnection.Companion.obtain(context).getPlaybackState().getValue().getState());
    }

    /** B13: with the queue shown on the expanded player, tapping the bar collapses the sheet, and emptying the queue hides the bar; the app keeps running. */
    @Test
    public void sheetCollapsesAndTheQueueEmptiesWhileUpNextShows() throws Exception {
        FragmentActivity songs = playFromSongs("audit-upnext");
        View sheet = songs.findViewById(R.id.content2);
        showUpNext(sheet);
        // A tap on this view while the queue shows must collapse the whole sheet.
        sheet.findViewById(R.id.altAnchor).performClick();
        LibraryScreensTest.settle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheet).getState());
        showUpNext(sheet);
        // Emptying while the queue still shows must hide the sheet and must not crash the screen.
        emptyQueue(songs);
        LibraryScreensTest.settle();
        assertEquals(View.GONE, sheet.getVisibility());
    }

    /** B13, D2: once the last songs are removed from the queue, the player bar goes. */
    @Test
    public void playerBarGoesWhenTheQueueIsEmptied() throws Exception {
        FragmentActivity songs = playFromSongs("audit-empty");
        emptyQueue(songs);
        LibraryScreensTest.settle();
        // content2 is the player sheet; GONE means the bar is removed from the layout, not just
        // hidden.
        assertEquals(View.GONE, songs.findViewById(R.id.content2).getVisibility());
    }

    /** Expands the player sheet and taps the mini player's button, which shows the queue (Up next) on it. */
    private static void showUpNext(View sheet) {
        BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        LibraryScreensTest.settle();
        sheet.findViewById(R.id.menu_play_pause).performClick();
        LibraryScreensTest.settle();
        // Fails early if the queue overlay did not appear, so later checks start from a known
        // state.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.overlay).getVisibility());
    }

    /** Removes both songs from the service's queue and passes its PlayQueueChanged to the screen. */
    private void emptyQueue(FragmentActivity songs) {
        ArrayPlayQueue queue = (ArrayPlayQueue) MediaSessionConnection.Companion.obtain(context).getService().getPlayQueue();
        // Removes index 1 before 0; removing 0 first would leave one song at index 0 and make
        // remove(1) out of range.
        queue.remove(1);
        queue.remove(0);
        LibraryScreensTest.settle();
        // the host's session service (ShadowSessionController) forwards no session events: the service's
        // PlayQueueChanged reaches the screen's controller as the system passes it on
        MediaController controller = (MediaController) MediaControllerCompat.getMediaController(songs).getMediaController();
        // Each callback registered on the screen's framework controller receives PlayQueueChanged
        // with no extras.
        for (MediaController.Callback callback : ((ShadowMediaController) Shadow.extract(controller)).getCallbacks()) {
            callback.onSessionEvent("PlayQueueChanged", null);
        }
    }

    /** From the launcher after a scan of two songs (Alpha, Beta), Songs plays the first; gives the songs screen with the player connected. */
    private FragmentActivity playFromSongs(String name) throws Exception {
        File music = musicFolder();
        // Alpha and Beta go into the public Music folder so the launcher's scan finds them; their
        // names fix the row order the test taps.
        for (String title : new String[] {"Alpha", "Beta"}) MediaLibraryScanTest.writeWav(new File(music, title + ".wav"), 8000, 60);
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        Activity home = AppStartTest.start(name);
        // Two media rows mean the scan has stored both songs.
        assertTrue(MediaTestSupport.waitFor(() -> MediaTestSupport.count(context.getContentResolver(), MediaTestSupport.uri("media"), null) == 2, 60000));
        ((NavigationView) home.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.nav_songs, 0);
        // Gives the drawer's navigation time to start the Songs activity before its intent is
        // read.
        idleFor(300);
        // Builds the Songs screen from the intent the launcher started, taking it through setup to
        // a resumed state.
        FragmentActivity songs = Robolectric.buildActivity(SongsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertTrue(MediaTestSupport.waitFor(() -> LibraryScreensTest.list(songs).getChildCount() == 2, 20000));
        // Tapping the first row starts playback; metadata becoming non-null shows the player has
        // loaded a song.
        LibraryScreensTest.list(songs).getChildAt(0).performClick();
        MediaSessionConnection player = MediaSessionConnection.Companion.obtain(context);
        assertTrue(MediaTestSupport.waitFor(() -> player.getMetadata().getValue() != null, 10000));
        LibraryScreensTest.settle();
        return songs;
    }

    /** Picks Sleep timer from the player's menu and confirms the dialog; gives the confirming button's label. */
    private static String sleepTimer(FragmentActivity activity) {
        LibraryScreensTest.row(playerMenu(activity), "Sleep timer").performClick();
        LibraryScreensTest.settle();
        // The dialog is found by its fragment tag after settling; the label is read before the
        // click, which may close the dialog.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SleepTimerDialog")).getDialog();
        String label = dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LibraryScreensTest.settle();
        return label;
    }

    private static RecyclerView playerMenu(FragmentActivity activity) {
        // Tapping the player's artwork opens the menu dialog, found by its PlayerMenu tag.
        activity.findViewById(R.id.content2).findViewById(R.id.artwork).performClick();
        LibraryScreensTest.settle();
        RecyclerView sheet = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PlayerMenu")).getDialog().findViewById(R.id.mu_menu_list);
        // A RecyclerView makes its rows only when laid out, so the list is measured 1080 px wide
        // and up to 1920 px tall before LibraryScreensTest.row searches it.
        sheet.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        sheet.layout(0, 0, 1080, 1920);
        return sheet;
    }

    private static File musicFolder() {
        // Storage permissions are granted before the public Music folder is created and written.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        return music;
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms, running every task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
