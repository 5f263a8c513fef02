/*
 * Drives the Songs screen end to end under Robolectric. songsFromLauncher writes three tagged
 * WAVs, starts the app from its launcher, waits for the scan and opens Songs from the drawer. One
 * test opens a song's options sheet and the player's sheet through sheet, checking their rows and
 * what Add to queue does to the play queue. The other picks orders in the Sort by dialog through
 * sortBy and reads the titles back through titles.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.valreVel.media.TagEditor;
import com.valreVel.providers.MediaTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import unnamed.AppPrefs;
import unnamed.MediaSessionConnection;

/** Issue 21 (5, 6): a song's options sheet and the player's sheet hold the rows their handlers act on; Songs' Sort by orders the list. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenusTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void songSheetListsActingRowsOnceAndAddToQueueAdds() throws Exception {
        FragmentActivity songs = songsFromLauncher();
        LibraryScreensTest.list(songs).getChildAt(0).performClick(); // Alpha plays, the list is the queue
        ArrayPlayQueue queue = (ArrayPlayQueue) waitForQueue();
        // The queue holds all three songs of the list.
        assertEquals(3, queue.size());

        RecyclerView sheet = sheet(songs, "OptionMenu", LibraryScreensTest.row(LibraryScreensTest.list(songs), "Beta").findViewById(R.id.option_button));
        List<String> rows = LibraryScreensTest.texts(sheet);
        assertEquals(Arrays.asList("Beta", "Play now", "Add to queue", "Play next", "Add to playlist", "Change artwork",
                "Edit tags", "Make available offline"), rows); // the sheet's title, then its rows
        LibraryScreensTest.row(sheet, "Add to queue").performClick();
        LibraryScreensTest.settle();
        // Add to queue appends one item, so the queue grows from 3 to 4.
        assertEquals(4, queue.size());
        // Index 3 is the appended item, and its id must name the Beta row.
        assertEquals("Beta", MediaTestSupport.first(context.getContentResolver(), MediaTestSupport.uri("media"), "Title",
                "_id=?", String.valueOf(queue.getItemsByDomain(com.valreVel.providers.NGMediaStore.Domain.class)[3])));

        // the player's sheet (a tap on its artwork): "Add to queue" queues the playing song again, no "Delete"
        sheet = sheet(songs, "PlayerMenu", songs.findViewById(R.id.content2).findViewById(R.id.artwork));
        rows = LibraryScreensTest.texts(sheet);
        assertTrue(rows.toString(), rows.contains("Add to queue") && !rows.contains("Delete") && !rows.contains("Next"));
        // A distinct count equal to the size means no row appears twice.
        assertEquals(rows.size(), rows.stream().distinct().count());
        LibraryScreensTest.row(sheet, "Add to queue").performClick();
        LibraryScreensTest.settle();
        // The playing song is queued again, taking the queue to 5.
        assertEquals(5, queue.size());
    }

    @Test
    public void sortByTitleThenArtistReordersSongsAndHoldsOnReopening() throws Exception {
        FragmentActivity songs = songsFromLauncher();
        sortBy(songs, "Title");
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), titles(songs));
        sortBy(songs, "Artist");
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), titles(songs)); // Ann, Bob, Cid
        // A new SongsActivity, built without an intent, still shows the Artist order, so the
        // chosen sort outlives the activity that set it.
        FragmentActivity again = Robolectric.buildActivity(SongsActivity.class).setup().get();
        LibraryScreensTest.settle();
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), titles(again));
    }

    /** Three tagged files in the music folder, the app started from its launcher, then Songs from the drawer. */
    private FragmentActivity songsFromLauncher() throws Exception {
        // Both storage permissions are granted before anything reads or writes the music folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        String[][] tags = {{"Alpha", "Cid"}, {"Beta", "Ann"}, {"Gamma", "Bob"}};
        for (String[] tag : tags) {
            File file = new File(music, tag[0] + ".wav");
            // Each file runs 20 seconds: 160000 frames, 320044 bytes.
            MediaLibraryScanTest.writeWav(file, 8000, 20);
            TagEditor editor = new TagEditor();
            editor.open(file.getPath());
            editor.setTitle(tag[0]);
            editor.setArtist(tag[1]);
            assertTrue(editor.save());
            editor.release();
        }
        // The preference is set before AppStartTest.start, so the app's launch already sees it.
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        Activity home = AppStartTest.start("options");
        // The scan runs on the app's threads, and up to 60 s is allowed for all three rows to
        // appear.
        assertTrue(MediaTestSupport.waitFor(() -> MediaTestSupport.count(context.getContentResolver(), MediaTestSupport.uri("media"), null) == 3, 60000));
        ((NavigationView) home.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.nav_songs, 0);
        // 300 ms of main-looper time lets the drawer's action run; the Songs intent it started is
        // then taken from the home activity's shadow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        FragmentActivity songs = Robolectric.buildActivity(SongsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Waits until the list has one child per file.
        assertTrue(MediaTestSupport.waitFor(() -> LibraryScreensTest.list(songs).getChildCount() == 3, 20000));
        return songs;
    }

    /**
     * The queue is usable only once the session connection has a service and that service's queue
     * is an ArrayPlayQueue, so both conditions are polled for up to 10 s.
     */
    private static Object waitForQueue() throws Exception {
        MediaSessionConnection player = MediaSessionConnection.Companion.obtain(RuntimeEnvironment.getApplication());
        assertTrue(MediaTestSupport.waitFor(() -> player.getService() != null && player.getService().getPlayQueue() instanceof ArrayPlayQueue, 10000));
        return player.getService().getPlayQueue();
    }

    /** Taps the view that opens a sheet and gives the sheet's list, laid out. */
    static RecyclerView sheet(FragmentActivity activity, String tag, View opener) {
        opener.performClick();
        LibraryScreensTest.settle();
        // The sheet is a DialogFragment found by its tag, and its list lives inside the fragment's
        // dialog.
        RecyclerView sheet = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(R.id.mu_menu_list);
        // The width is exact and the height at most 1920, then the list is laid out, so the
        // RecyclerView creates its row views before their texts are read.
        sheet.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        sheet.layout(0, 0, 1080, 1920);
        return sheet;
    }

    private static void sortBy(FragmentActivity activity, String order) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.sortby, 0);
        LibraryScreensTest.settle();
        ListView choices = ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SortByDialog")).getDialog()).getListView();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            // Choices are matched by their display text; a match is clicked by position.
            if (order.equals(choices.getAdapter().getItem(i).toString())) choices.performItemClick(null, i, i);
        }
        LibraryScreensTest.settle();
    }

    private static List<String> titles(FragmentActivity activity) {
        List<String> titles = new java.util.ArrayList<>();
        // The list's texts include each song's artist, so these three names are filtered out and
        // only titles remain.
        for (String text : LibraryScreensTest.texts(LibraryScreensTest.list(activity))) if (!text.matches("Ann|Bob|Cid")) titles.add(text);
        return titles;
    }
}
