/*
 * Robolectric tests that drive the real player screens and player service through their views.
 * Each test writes WAV files into the emulated music folder, starts the app, taps rows and
 * buttons, and then checks both the shared media session and what the views show. Two helpers
 * build the starting points: three short songs queued with Alpha playing, or one tagged 300 s song
 * paused at 75 s with its player open. After each action a test calls run, which measures, lays
 * out and draws the window at 1080x1920 while idling the main looper, so animations and posted
 * work finish before the asserts. The session connection obtained from the application context is
 * the state that the player tests share and read.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.valreVel.media.TagEditor;
import com.valreVel.providers.MediaTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;

import unnamed.AppPrefs;
import unnamed.MediaSessionConnection;

/** The player's buttons, seek bar, title and times, the Up next queue's rows, the list screens' button, the drawer's offer and the episodes screen's toolbar, as a user sees them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerControlsTest {
    /**
     * The application context. Preferences written through it and the session connection obtained
     * from it are the ones the app under test uses.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Songs in the music folder, the app started from its launcher: the albums screen it opens. */
    private Activity launch(String name) throws Exception {
        // Storage permissions go first so the app's scan can read the music folder. Without them
        // the library stays empty and the wait for Albums (1) times out.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        String[] titles = {"Alpha", "Beta", "Gamma"};
        // Each file gets 20 + i as its last argument, so the three files differ in length; file
        // names give the titles Alpha, Beta and Gamma.
        for (int i = 0; i < 3; i++) MediaLibraryScanTest.writeWav(new File(music, titles[i] + ".wav"), 8000, 20 + i);
        // Set before the start so the app skips the path this flag gates and opens on its library
        // screens.
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        Activity home = AppStartTest.start(name);
        // The three untagged files are expected to form one album, so the label reads Albums (1)
        // only once the scan has finished; the wait allows up to 20 s.
        assertTrue(MediaTestSupport.waitFor(() -> PodcastScreensTest.texts(home.getWindow().getDecorView()).contains("Albums (1)"), 20000));
        return home;
    }

    /** From the albums screen, Songs opened from the drawer and Alpha tapped there: the three songs queued, Alpha playing. */
    private Activity songsPlayingAlpha(Activity home) throws Exception {
        ((NavigationView) home.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.nav_songs, 0);
        // Idling lets the drawer's item post the start of Songs. Robolectric records that start
        // instead of performing it, so the next line builds the activity from the recorded intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Activity songs = Robolectric.buildActivity(SongsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // A one-element array lets the lambda hand back the list it found, because locals captured
        // by a lambda must be effectively final.
        RecyclerView[] list = new RecyclerView[1];
        // The list is looked up again on every poll because its rows are filled in asynchronously;
        // three children means every song is bound.
        assertTrue(MediaTestSupport.waitFor(() -> (list[0] = LibraryScreensTest.list(songs)).getChildCount() == 3, 5000));
        list[0].getChildAt(0).performClick(); // Alpha
        MediaSessionConnection player = MediaSessionConnection.Companion.obtain(context);
        // Non-null metadata shows the service has loaded the tapped song; the ten frames after it
        // let the bar appear.
        assertTrue(MediaTestSupport.waitFor(() -> player.getMetadata().getValue() != null, 10000));
        run(songs, 10);
        return songs;
    }

    /** Lets the screen run for a while as a phone draws it: its animations and posted work. */
    private static void run(Activity activity, int frames) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // One full-screen bitmap is reused for every frame; drawing into it runs each view's draw,
        // which is what advances drawables and animations under native graphics.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < frames; i++) {
            // Exact 1080x1920 specs give every view a real size, which later asserts on widths and
            // on isShown rely on.
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
            decor.draw(canvas);
            // The real sleep lets the service and loader threads make progress, and the idle
            // advances the looper's clock by the same 30 ms. Ten frames therefore move the clock
            // by about 300 ms.
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
    }

    /**
     * Reads the drawable level of an ImageView in the sheet. Tests use it to tell which state a
     * multi-state icon shows, such as 1 for playing and 0 for paused. It throws if the view is not
     * an ImageView or has no drawable.
     */
    private static int level(View sheet, int id) {
        return ((ImageView) sheet.findViewById(id)).getDrawable().getLevel();
    }

    /** A tagged 300 s song in the music folder, the app started from its launcher, the song tapped on Songs, paused at 75 s, its player opened. */
    private Activity playerAt75sOfALongSong(String name) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "long.wav");
        file.getParentFile().mkdirs();
        MediaLibraryScanTest.writeWav(file, 8000, 300);
        // Title and artist are written into the file before the app starts, so the scan reads them
        // and the player later shows Long Song - Ann.
        TagEditor editor = new TagEditor();
        editor.open(file.getPath());
        editor.setTitle("Long Song");
        editor.setArtist("Ann");
        assertTrue(editor.save());
        editor.release();
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        Activity home = AppStartTest.start(name);
        // The wait allows up to 60 s for the media table to hold exactly one row, the only song in
        // the folder.
        assertTrue(MediaTestSupport.waitFor(() -> MediaTestSupport.count(context.getContentResolver(), MediaTestSupport.uri("media"), null) == 1, 60000));
        ((NavigationView) home.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.nav_songs, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Activity songs = Robolectric.buildActivity(SongsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertTrue(MediaTestSupport.waitFor(() -> LibraryScreensTest.list(songs).getChildCount() == 1, 20000));
        LibraryScreensTest.list(songs).getChildAt(0).performClick();
        MediaSessionConnection player = MediaSessionConnection.Companion.obtain(context);
        // Both metadata and STATE_PLAYING are awaited, so the pause below acts on playback that is
        // already running.
        assertTrue(MediaTestSupport.waitFor(() -> player.getMetadata().getValue() != null && player.getPlaybackState().getValue().getState() == PlaybackStateCompat.STATE_PLAYING, 10000));
        player.getTransportControls().pause();
        // 75000 ms is a quarter of the 300 s song. Because playback is paused, the reported
        // position stays put, and an exact comparison can match.
        player.getTransportControls().seekTo(75000);
        assertTrue(MediaTestSupport.waitFor(() -> player.getPlaybackState().getValue().getPosition() == 75000, 10000));
        run(songs, 10);
        // The sheet shown for the paused song is expanded; the 20 frames let it finish opening.
        songs.findViewById(R.id.altAnchor).performClick(); // the bar opens the player
        run(songs, 20);
        return songs;
    }

    /** A finger put on the bar at one share of its track and moved to another before it lifts. */
    private static void drag(SeekBar bar, float from, float to) {
        // Touch x is the left padding plus a share of the track between the paddings. For example,
        // a 1000 px bar with 50 px padding on each side has a 900 px track: 0.5 gives x 500 and
        // 0.75 gives x 725. y is the bar's middle.
        int left = bar.getPaddingLeft(), track = bar.getWidth() - left - bar.getPaddingRight(), y = bar.getHeight() / 2;
        // All three events share one down time, which makes them one gesture; they are stamped 0,
        // 100 and 200 ms after it.
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, left + from * track, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, left + to * track, y, 0));
        // The finger lifts at the target share; the test then checks that the position ends up
        // there.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, left + to * track, y, 0));
    }

    @Test
    public void songTappedOnSongsShowsTheBarThereAndThePlayersButtonsAct() throws Exception {
        Activity home = launch("controls-albums");
        // The button is looked up from the albums list's parent rather than the activity, because
        // the window holds more than one view with this id.
        View fab = ((ViewGroup) LibraryScreensTest.list(home).getParent()).findViewById(R.id.fab); // the albums list's own button
        assertTrue(fab.isShown());
        assertNotNull(((ImageView) fab).getDrawable());

        // From here, the songs screen shows the bar for Alpha, with all three songs queued.
        Activity songs = songsPlayingAlpha(home);
        MediaSessionConnection player = MediaSessionConnection.Companion.obtain(context);
        View sheet = songs.findViewById(R.id.content2);
        assertEquals(View.VISIBLE, sheet.getVisibility()); // the bar, on the screen where the song was tapped
        assertEquals("Alpha", ((TextView) sheet.findViewById(R.id.mini_title)).getText().toString());

        sheet.findViewById(R.id.altAnchor).performClick(); // the bar opens the player
        run(songs, 20);
        // The screenshot is written under target for viewing; the asserts do not depend on it.
        AppStartTest.show(songs, new File("target/player-controls.png"));
        assertTrue(sheet.findViewById(R.id.controls_panel).isShown());
        assertEquals(1, level(sheet, R.id.next_10s)); // playing: pause shows

        // Each click is followed by ten frames so that the session state and the icon's level have
        // updated; two clicks bring playback back to playing.
        sheet.findViewById(R.id.button_playpause).performClick();
        run(songs, 10);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, player.getPlaybackState().getValue().getState());
        assertEquals(0, level(sheet, R.id.next_10s));
        sheet.findViewById(R.id.button_playpause).performClick();
        run(songs, 10);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, player.getPlaybackState().getValue().getState());

        sheet.findViewById(R.id.button_next).performClick(); // the cover strip slides, then the queue moves
        run(songs, 30);
        assertEquals("Beta", ((TextView) sheet.findViewById(R.id.mini_title)).getText().toString());
        sheet.findViewById(R.id.button_prev).performClick();
        run(songs, 30);
        assertEquals("Alpha", ((TextView) sheet.findViewById(R.id.mini_title)).getText().toString());

        // The service's own queue is read so that the icons can be compared with the modes it
        // actually holds.
        ArrayPlayQueue queue = (ArrayPlayQueue) player.getService().getPlayQueue();
        int repeat = level(sheet, R.id.button_repeat);
        sheet.findViewById(R.id.button_repeat).performClick();
        run(songs, 10);
        assertNotEquals(repeat, level(sheet, R.id.button_repeat));
        // After the click, the repeat icon's level must both change and equal the queue's repeat
        // mode number.
        assertEquals(queue.getRepeatMode(), level(sheet, R.id.button_repeat));
        // The shuffle state is read before the click so the test can expect it flipped. The level
        // read here is on the view with id favorite: 1 once shuffle is on and 0 once it is off.
        boolean shuffled = queue.isShuffleEnabled();
        sheet.findViewById(R.id.button_shuffle).performClick();
        run(songs, 10);
        assertEquals(!shuffled, queue.isShuffleEnabled());
        assertEquals(shuffled ? 0 : 1, level(sheet, R.id.favorite));

        // The lock-screen player is built with this action string and talks to the same session,
        // so its Next moves the queue the other screens show.
        LockPlayerActivity lock = Robolectric.buildActivity(LockPlayerActivity.class,
                new Intent(context, LockPlayerActivity.class).setAction("com.valreVel.cloudPlayer.PUI")).setup().get();
        run(lock, 10);
        AppStartTest.show(lock, new File("target/player-lock.png"));
        assertTrue(lock.findViewById(R.id.controls_panel).isShown()); // over the lock screen, under the queue it opens with
        lock.findViewById(R.id.button_next).performClick();
        run(lock, 30);
        // Only a change away from Alpha is asserted, since shuffle was just toggled and the
        // following song cannot be predicted.
        assertNotEquals("Alpha", player.getMetadata().getValue().getDescription().getTitle().toString());
    }

    @Test
    public void barsButtonAndNotificationsActionLookDifferentPlayingAndPaused() throws Exception {
        Activity songs = songsPlayingAlpha(launch("play-pause-looks"));
        // The looks are captured while playing, then again after a pause through the session, and
        // the two must differ.
        int[] playing = playPauseLooks(songs);
        MediaSessionConnection player = MediaSessionConnection.Companion.obtain(context);
        player.getTransportControls().pause();
        assertTrue(MediaTestSupport.waitFor(() -> player.getPlaybackState().getValue().getState() == PlaybackStateCompat.STATE_PAUSED, 10000));
        run(songs, 10);
        int[] paused = playPauseLooks(songs);
        assertNotEquals(playing[0], paused[0]); // the bar's button: its middle's colour
        assertNotEquals(playing[1], paused[1]); // the action's icon, tinted one colour by the system: its corner's alpha
    }

    /** The bar's play/pause button's middle pixel as drawn, and the alpha of the notification's play/pause icon's corner. */
    private int[] playPauseLooks(Activity songs) {
        ImageView button = songs.findViewById(R.id.content2).findViewById(R.id.menu_play_pause);
        // The bitmap takes the button's laid-out size. run must therefore have laid the window out
        // first, because a zero width makes createBitmap throw.
        Bitmap drawn = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(drawn));
        // Each matching action's icon is drawn into this one 48x48 bitmap in turn, so a later icon
        // is drawn over an earlier one.
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // The first posted notification on the playback channel supplies the actions; if none is
        // posted, get throws and the test fails.
        for (Notification.Action action : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(shown -> "playback".equals(shown.getChannelId())).findFirst().get().actions) {
            // matches needs the whole title to be exactly Play or Pause, so every other action is
            // skipped.
            if (!action.title.toString().matches("Play|Pause")) continue;
            Drawable drawable = action.getIcon().loadDrawable(context);
            drawable.setBounds(0, 0, 48, 48);
            drawable.draw(new Canvas(icon));
        }
        // Pixel (1, 1) sits one pixel in from the corner. Because the system tints the whole icon
        // one colour, only its alpha there can tell the two icons apart.
        return new int[] {drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2), Color.alpha(icon.getPixel(1, 1))};
    }

    @Test
    public void previousHidesAtTheStartOfTheQueueAndNextAtItsEnd() throws Exception {
        Activity songs = songsPlayingAlpha(launch("previous"));
        View sheet = songs.findViewById(R.id.content2);
        sheet.findViewById(R.id.altAnchor).performClick(); // the bar opens the player
        // After opening the player, the 20 frames let the buttons' visibility follow the queue
        // position.
        run(songs, 20);
        assertFalse(sheet.findViewById(R.id.button_prev).isShown()); // Alpha, the first song
        assertTrue(sheet.findViewById(R.id.button_next).isShown());
        sheet.findViewById(R.id.button_next).performClick();
        // 30 frames cover the slide of the cover strip before the queue moves and the title
        // updates.
        run(songs, 30);
        assertEquals("Beta", ((TextView) sheet.findViewById(R.id.mini_title)).getText().toString());
        assertTrue(sheet.findViewById(R.id.button_prev).isShown());
        sheet.findViewById(R.id.button_next).performClick();
        run(songs, 30);
        assertEquals("Gamma", ((TextView) sheet.findViewById(R.id.mini_title)).getText().toString());
        assertFalse(sheet.findViewById(R.id.button_next).isShown()); // the last song
    }

    @Test
    public void nextOnTheLastSongWithRepeatAllGoesBackToTheFirst() throws Exception {
        Activity songs = songsPlayingAlpha(launch("repeat-all-next"));
        View sheet = songs.findViewById(R.id.content2);
        sheet.findViewById(R.id.altAnchor).performClick();
        run(songs, 20);
        // From the starting mode, one click is expected to reach repeat all, level 2.
        sheet.findViewById(R.id.button_repeat).performClick();
        run(songs, 10);
        assertEquals(2, level(sheet, R.id.button_repeat)); // repeat all
        for (String title : new String[] {"Beta", "Gamma", "Alpha"}) { // Gamma is the last: Next shows and wraps
            sheet.findViewById(R.id.button_next).performClick();
            run(songs, 30);
            assertEquals(title, ((TextView) sheet.findViewById(R.id.mini_title)).getText().toString());
        }
    }

    @Test
    public void upNextRowsShowAHandleMarkingThePlayingSongAndAMenuThatRemovesTheRow() throws Exception {
        songsPlayingAlpha(launch("up-next"));
        Intent upNext = null; // the launcher's Up next shortcut, as the app published it
        for (ShortcutInfo shortcut : context.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if (shortcut.getId().equals("up_next")) upNext = shortcut.getIntent();
        }
        @SuppressWarnings("unchecked")
        Activity player = Robolectric.buildActivity((Class<Activity>) Class.forName(upNext.getComponent().getClassName()), upNext).setup().get();
        run(player, 20);
        RecyclerView queue = player.findViewById(R.id.play_queue);
        assertTrue(queue.isShown());
        // One row for each of the three queued songs.
        assertEquals(3, queue.getChildCount());
        // 40 dp in pixels: at density 1.0 that is 40 px, at 2.0 it is 80 px. Each row's handle and
        // menu button must be at least that tall.
        int reach = (int) (40 * context.getResources().getDisplayMetrics().density);
        int[] colours = new int[2];
        for (int i = 0; i < 2; i++) {
            ImageView handle = queue.getChildAt(i).findViewById(R.id.dragHandle), button = queue.getChildAt(i).findViewById(R.id.menuButton);
            assertTrue(handle.getWidth() > 0 && handle.getHeight() >= reach && button.getWidth() > 0 && button.getHeight() >= reach);
            // getCurrent picks the drawable for the handle's present state, and its fill colour
            // marks whether the row is the playing one.
            colours[i] = ((GradientDrawable) handle.getDrawable().getCurrent()).getColor().getDefaultColor();
        }
        assertNotEquals(colours[0], colours[1]); // Alpha's row, the playing one, is marked
        queue.getChildAt(2).findViewById(R.id.menuButton).performClick(); // Gamma's menu
        // Robolectric records popup menus rather than showing them, so the latest one is Gamma's,
        // and its listener is called directly below.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Remove from queue", menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        // Ten frames let the removal reach the queue and the list drop the row.
        run(player, 10);
        assertEquals(2, queue.getChildCount());
        assertFalse(PodcastScreensTest.texts(queue).contains("Gamma"));
    }

    @Test
    public void seekBarShowsThePositionOnItsWholeLengthAndADragSeeksThere() throws Exception {
        Activity songs = playerAt75sOfALongSong("seek");
        SeekBar bar = songs.findViewById(R.id.seekbar);
        // 75 s of 300 s is 0.25 of the bar's maximum, within 0.005.
        assertEquals(0.25, (double) bar.getProgress() / bar.getMax(), 0.005); // the thumb at a quarter
        // The finger goes down at half, away from the thumb at a quarter, and lifts at three
        // quarters.
        drag(bar, 0.5f, 0.75f);
        run(songs, 10);
        MediaSessionConnection player = MediaSessionConnection.Companion.obtain(context);
        // Three quarters of 300000 ms is 225000 ms, with 1500 ms allowed either way.
        assertEquals(225000, player.getPlaybackState().getValue().getPosition(), 1500);
    }

    @Test
    public void expandedAndLockScreenPlayersShowTitleArtistElapsedTimeAndLength() throws Exception {
        Activity songs = playerAt75sOfALongSong("times");
        AppStartTest.show(songs, new File("target/player-times.png"));
        // Paused at 75 s, the elapsed time reads 1:15.
        shows(songs, "1:15");
        // Playback resumes before the lock screen opens, so its elapsed time may have moved on.
        // The pattern allows 1:15 to 1:19.
        MediaSessionConnection.Companion.obtain(context).getTransportControls().play(); // the lock screen comes on while it plays
        LockPlayerActivity lock = Robolectric.buildActivity(LockPlayerActivity.class,
                new Intent(context, LockPlayerActivity.class).setAction("com.valreVel.cloudPlayer.PUI")).setup().get();
        run(lock, 10);
        AppStartTest.show(lock, new File("target/player-lock-times.png"));
        shows(lock, "1:1[5-9]");
    }

    /** The player's sheet shows the long song's title and artist, the elapsed time (a pattern) and the length. */
    private static void shows(Activity player, String elapsed) {
        // Ids and expected texts pair up by index: title and artist, the elapsed time, and 5:00,
        // the 300 s length, on the view with id album.
        int[] ids = {R.id.title_artist, R.id.current_position, R.id.album};
        String[] shown = {"Long Song - Ann", elapsed, "5:00"};
        for (int i = 0; i < ids.length; i++) {
            TextView view = player.findViewById(R.id.content2).findViewById(ids[i]);
            // The view's text is the failure message. The whole text must match, so a pattern like
            // 1:1[5-9] accepts only those five times.
            assertTrue(view.getText() + "", view.isShown() && view.getWidth() > 0 && view.getText().toString().matches(shown[i]));
        }
    }

    @Test
    public void unpaidDrawerOffersGoPremiumWhichOpensTheStore() throws Exception {
        // the user's trial through an ad is used up: the drawer offers the purchase
        context.getSharedPreferences("premium", Context.MODE_PRIVATE).edit().putBoolean("AdFillStarted", true).commit();
        // The preference is committed before launch so the app reads it when it starts.
        Activity home = launch("upsell");
        TextView upsell = home.findViewById(R.id.navigation_drawer).findViewById(R.id.upsell);
        assertTrue(upsell.isShown());
        assertEquals("Go premium", upsell.getText().toString());
        upsell.performClick();
        // 500 ms lets the click post the start of the store screen, which Robolectric records.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(StoreActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodesScreenShowsThePodcastsNameInItsToolbar() throws Exception {
        // No podcast row is inserted, so the toolbar's title can only come from the PodcastTitle
        // extra.
        Intent intent = new Intent(context, PodcastEpisodesActivity.class)
                .putExtra("PodcastId", 1L).putExtra("PodcastTitle", "Morning Talk").putExtra("PodcastSubscribed", true);
        PodcastEpisodesActivity episodes = Robolectric.buildActivity(PodcastEpisodesActivity.class, intent).setup().get();
        run(episodes, 5);
        AppStartTest.show(episodes, new File("target/podcast-episodes.png"));
        Toolbar toolbar = episodes.findViewById(R.id.toolbar);
        // Alpha 1 means the app bar is fully visible, with no tolerance.
        assertEquals(1f, episodes.findViewById(R.id.appBarLayout).getAlpha(), 0f);
        assertEquals("Morning Talk", toolbar.getTitle().toString());
        // The title must also be drawn as a text view inside the toolbar, not just set on it.
        assertTrue(PodcastScreensTest.texts(toolbar).contains("Morning Talk"));
    }
}
