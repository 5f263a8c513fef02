/*
 * Robolectric tests that drive the library screens as a user would: each test puts media rows into
 * the provider, opens an activity from an intent, clicks or long-presses rows and menu items, and
 * checks the rows on screen, the fragments and dialogs shown, the player service's queue, or the
 * stored rows. Before every test, library() fills the provider with four audio tracks, and the
 * tests refer to them by id 1 to 4 in the order they are inserted. The static helpers settle(),
 * list(), texts(), row() and video() are also used by other test classes. Every action is followed
 * by settle() so that loaders, posted work and animations finish before anything is read. The
 * fields context and signatures are per-test state that the track and playlist helpers share.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.MediaTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The library screens (B1-B13), each started from its activity's intent on a library written through NGMediaProvider. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
    /**
     * The application context, set again before each test and used for every provider call and
     * every intent.
     */
    private Context context;

    @Before
    public void library() {
        // Each test starts from this library: Alpha One (id 1), Alpha Two (2), Beta One (3) and
        // Gamma One (4). Tests that use getMediaUri(3) for Beta One, or expect queue ids, rely on
        // this order.
        context = RuntimeEnvironment.getApplication();
        unnamed.AppPrefs.putBoolean(context, "DrawerDisplayed", true); // a returning user: the drawer stays closed
        // Album A holds two tracks, numbered 1 and 2, and Albums B and C hold one track each. That
        // gives three albums and three artists, and all four tracks share the genre Rock.
        track("Alpha One", "Ann", "Album A", 1);
        track("Alpha Two", "Ann", "Album A", 2);
        track("Beta One", "Bob", "Album B", 1);
        track("Gamma One", "Cid", "Album C", 1);
    }

    /**
     * Entry i holds the signature of the track inserted i-th, so playlist() can turn a media id m
     * into signatures.get(m - 1). This only matches while ids start at 1 and grow by one per
     * insert.
     */
    private final List<String> signatures = new ArrayList<>();

    private long track(String title, String artist, String album, int number) {
        // The artist doubles as album artist. Only b2ArtistsList needs the two to differ.
        return track(title, artist, artist, album, number);
    }

    /**
     * Builds a complete audio row, inserts it and returns the new row's id, parsed from the last
     * path segment of the returned URI. The signature comes from the title, so two tracks with the
     * same title would get the same signature.
     */
    private long track(String title, String artist, String albumArtist, String album, int number) {
        ContentValues v = new ContentValues();
        v.put("Signature", "sig-" + title);
        // Recorded before the insert, so the list index stays in step with the insertion count.
        signatures.add("sig-" + title);
        v.put("DateAdded", System.currentTimeMillis());
        v.put("Size", 1000);
        v.put("Type", 2); // audio (Media.Type=2 in the view models' queries)
        v.put("Title", title);
        v.put("SortTitle", title);
        // The file path and FolderPath share the album name. For example, Alpha One lies in
        // Music/Album A, which is what the folders screen groups by.
        v.put("LocalPath", "/sdcard/Music/" + album + "/" + title + ".mp3");
        v.put("FolderPath", "Music/" + album);
        // Track numbers order an album's songs: Alpha One (1) comes before Alpha Two (2) in Album
        // A.
        v.put("TrackNumber", number);
        v.put("Duration", 60000);
        v.put("ArtistName", artist);
        v.put("AlbumName", album);
        v.put("AlbumArtistName", albumArtist);
        // The same genre for every track, so the genres screen shows one row, Rock, whose albums
        // are all three.
        v.put("GenreName", "Rock");
        // Composer names are built from the artist name, so Bob's track has the composer "Comp
        // Bob", which the composers test clicks on.
        v.put("ComposerName", "Comp " + artist);
        // Throws NumberFormatException if the last path segment is not a number.
        return Long.parseLong(context.getContentResolver().insert(NGMediaStore.Media.getContentUri(), v).getLastPathSegment());
    }

    /**
     * setup() takes the activity through create, start and resume. settle() then lets its lists
     * load before the test reads them.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    static void settle() {
        // Twenty rounds, each advancing the main looper by 200 ms of virtual time (4 s in all) and
        // sleeping 50 ms of real time (about 1 s). The real sleep gives background threads time to
        // post their results, which the next round then runs.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); // delayed posts (animDuration)
            // If the thread is interrupted, the method returns at once and skips the final idle().
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
        // Runs whatever the last round's background threads posted and is now due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list the screen shows now: the last attached library list (R.id.recycler_view or R.id.list). */
    static RecyclerView list(Activity activity) {
        // The search walks the window's view tree depth first, so a list in a fragment shown on
        // top of another (an opened album over the albums) is found after the older one and comes
        // last.
        List<RecyclerView> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), found);
        assertTrue("no list", !found.isEmpty());
        RecyclerView view = found.get(found.size() - 1);
        // The list is measured and laid out on a 1080 x 1920 window so that it attaches child
        // views for its rows. texts() and row() read only those attached children.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    private static void find(View view, List<RecyclerView> found) {
        // A RecyclerView with no adapter, or with another id, is not a library list and is
        // skipped.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null && (view.getId() == R.id.recycler_view || view.getId() == R.id.list)) found.add((RecyclerView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /**
     * Collects the non-empty texts of the attached rows only, so the rows that fit in 1920 px, in
     * row order and depth first within each row. An album row gives its name, then its artist, for
     * example "Album B", "Bob".
     */
    static List<String> texts(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) collect(list.getChildAt(i), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Empty TextViews are left out, so blank second lines add no "" entries to the lists the
        // tests compare with.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Inserts a playlist (collection Type 0) and one member row per media id, keyed by the track's
     * signature, with PlayOrder 0, 1, 2 and so on. For example, playlist("Road Mix", 4, 1) puts
     * Gamma One at order 0 and Alpha One at order 1.
     */
    private long playlist(String name, long... media) {
        ContentValues v = new ContentValues();
        v.put("Name", name);
        v.put("Type", 0);
        long id = Long.parseLong(context.getContentResolver().insert(NGMediaStore.Collection2.getCollectionsUri(), v).getLastPathSegment());
        int order = 0;
        for (long m : media) {
            ContentValues member = new ContentValues();
            member.put("CollectionId", id);
            // An id outside 1 to the number of tracks inserted throws IndexOutOfBoundsException.
            member.put("Signature", signatures.get((int) m - 1));
            member.put("PlayOrder", order++);
            context.getContentResolver().insert(NGMediaStore.Collection2.CollectionMembers.getMembersUri(), member);
        }
        return id;
    }

    /**
     * Returns the first attached row with a text exactly equal to the given string. When nothing
     * matches, the error message shows every text that is on screen.
     */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> t = new ArrayList<>();
            collect(list.getChildAt(i), t);
            if (t.contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    @Test
    public void b1AlbumsListAndOpenAlbum() {
        AlbumsActivity activity = open(AlbumsActivity.class, new Intent(context, AlbumsActivity.class));
        RecyclerView list = list(activity);
        System.out.println("B1 albums: " + texts(list));
        // getItemCount counts every album in the adapter, not just the rows laid out.
        assertEquals(3, list.getAdapter().getItemCount());
        row(list, "Album A").performClick();
        settle();
        // the album's songs screen opens on top of the list
        unnamed.AlbumArtistFragment album = (unnamed.AlbumArtistFragment) activity.getSupportFragmentManager().findFragmentByTag("AlbumFragment");
        assertNotNull("album not opened", album);
        assertEquals("Album A", album.getAlbumName());
        // list() now returns the album fragment's list, the last one in the tree.
        List<String> songs = texts(list(activity));
        assertTrue(songs.contains("Alpha Two") && !songs.contains("Beta One"));
    }

    /** B1/B11: the albums screen (the launcher's) has the search the other library screens have (it had none), and it filters the albums. */
    @Test
    public void b1AlbumsSearchFilters() {
        AlbumsActivity activity = open(AlbumsActivity.class, new Intent(context, AlbumsActivity.class));
        android.view.MenuItem search = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_menu_item);
        // The search field has to be expanded before it accepts a query. setQuery with false
        // filters without submitting.
        search.expandActionView();
        ((androidx.appcompat.widget.SearchView) search.getActionView()).setQuery("bob", false);
        settle();
        // The whole visible list is compared, so only the row for Album B may remain: its title,
        // then its artist.
        assertEquals(java.util.Arrays.asList("Album B", "Bob"), texts(list(activity)));
    }

    /** B1, an album's songs as a user sees them: each row's menu shows its mark (it was white on the white list), and neither the play button nor the scroll handle lies over the first row. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void b1AlbumSongsRowsShowTheirMenuAndLieClear() {
        AlbumsActivity activity = open(AlbumsActivity.class, new Intent(context, AlbumsActivity.class));
        row(list(activity), "Album A").performClick();
        settle();
        // The row is found in the album fragment's list, and the play button and scroll handle are
        // searched for inside that fragment's view.
        View songs = activity.getSupportFragmentManager().findFragmentByTag("AlbumFragment").getView(), first = row(list(activity), "Alpha One");
        View root = activity.getWindow().getDecorView();
        // The whole window is laid out before drawing, so the bounds taken below are the positions
        // the screenshot shows.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888);
        // With NATIVE graphics mode, draw() renders real pixels, which shows() then reads.
        root.draw(new android.graphics.Canvas(shot));
        android.graphics.Rect title = bounds(first.findViewById(R.id.line1)), menu = bounds(first.findViewById(R.id.menu)), play = bounds(songs.findViewById(R.id.fab));
        assertTrue("play button over the row", !android.graphics.Rect.intersects(title, play));
        assertTrue("scroll handle over the row", !android.graphics.Rect.intersects(title, bounds(songs.findViewById(R.id.scroller_handle))));
        // Only the left half of the menu button is checked, so the scroll handle at the right edge
        // cannot count as the menu's mark.
        menu.right = menu.centerX(); // its left half (the scroll handle lies at the edge)
        // A contrast ratio of 2 or more against the background means some pixel in the area
        // differs clearly from the list behind it.
        assertTrue("menu mark shows", shows(shot, menu) >= 2); // grey marks on the list (white on it, 1:1, they did not show)
        assertTrue("play mark shows", shows(shot, play) >= 2);
    }

    /** The most a pixel inside the area contrasts with the pixel left of it. */
    private static double shows(android.graphics.Bitmap shot, android.graphics.Rect area) {
        // The reference is the single pixel just left of the area's top-left corner, taken as the
        // background. area.left must be at least 1, or getPixel throws. Ratios run from 1 (same
        // colour) to 21 (black against white), and the loop keeps the largest.
        double contrast = 0;
        for (int x = area.left; x < area.right; x++) {
            for (int y = area.top; y < area.bottom; y++) contrast = Math.max(contrast, androidx.core.graphics.ColorUtils.calculateContrast(shot.getPixel(x, y), shot.getPixel(area.left - 1, area.top)));
        }
        return contrast;
    }

    /**
     * The view's rectangle in window coordinates, the same space as the full-window screenshot and
     * the other bounds, so they can be compared with Rect.intersects.
     */
    private static android.graphics.Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** B2: the artists screen's choice lists what it says: track artists, or album artists. */
    @Test
    public void b2ArtistsList() {
        // Dee sings on a track whose album artist is Ann. This track gets id 5, so Dee appears
        // only among the track artists.
        track("Duet", "Dee", "Ann", "Album A", 3); // Dee sings on Ann's album
        Activity activity = open(ArtistsActivity.class, new Intent(context, ArtistsActivity.class));
        // The first toolbar drop-down lists the two kinds of artists. Picking an entry reloads the
        // list before texts() reads it.
        choose(activity, "Artists");
        List<String> rows = texts(list(activity));
        System.out.println("B2 artists: " + rows);
        assertTrue(rows.contains("Ann") && rows.contains("Bob") && rows.contains("Cid") && rows.contains("Dee"));
        choose(activity, "Album artists");
        rows = texts(list(activity));
        System.out.println("B2 album artists: " + rows);
        assertTrue(rows.contains("Ann") && rows.contains("Cid") && !rows.contains("Dee"));
    }

    /** B2/B6 with the settings' Show lists instead of grids: the artists and the playlists come as lists too (they kept to grids). */
    @Test
    public void b2b6ArtistsAndPlaylistsFollowTheListsSetting() {
        // The setting is stored before either screen is opened, so each screen reads it when it is
        // created.
        unnamed.SettingsUtils.setDefaultToListView(context, true);
        for (Class<? extends Activity> screen : java.util.Arrays.asList(ArtistsActivity.class, PlaylistsActivity.class)) {
            RecyclerView list = list(open(screen, new Intent(context, screen)));
            assertTrue(screen.getSimpleName(), !(list.getLayoutManager() instanceof androidx.recyclerview.widget.GridLayoutManager));
        }
    }

    /** Picks the toolbar's drop-down entry that reads text. */
    private static void choose(Activity activity, String text) {
        // Only the first spinner in the toolbar is used. found.get(0) throws
        // IndexOutOfBoundsException if the toolbar has none.
        List<android.widget.Spinner> found = new ArrayList<>();
        spinners(activity.findViewById(R.id.toolbar), found);
        android.widget.Spinner spinner = found.get(0);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Entries are matched by their toString(). If several match, the last one stays
            // selected; if none matches, the selection is unchanged.
            if (text.equals(spinner.getAdapter().getItem(i).toString())) spinner.setSelection(i);
        }
        settle();
    }

    /**
     * Depth-first collection of every Spinner under the view, in tree order.
     */
    private static void spinners(View view, List<android.widget.Spinner> found) {
        if (view instanceof android.widget.Spinner) found.add((android.widget.Spinner) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) spinners(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** B3 and B4: a composer's or a genre's albums, then an album's songs (scoped to that composer or genre). */
    @Test
    public void b3b4ComposersAndGenresToAlbumsToSongs() {
        ComposersActivity composers = open(ComposersActivity.class, new Intent(context, ComposersActivity.class));
        System.out.println("B3 composers: " + texts(list(composers)));
        // "Comp Bob" is the composer that track() builds for Bob, so only Album B should follow.
        row(list(composers), "Comp Bob").performClick();
        settle();
        // The same activity now shows the composer's albums on top of the composers, and list()
        // picks that newer list.
        List<String> albums = texts(list(composers));
        System.out.println("B3 albums: " + albums);
        assertTrue(albums.contains("Album B") && !albums.contains("Album A"));
        row(list(composers), "Album B").performClick();
        settle();
        System.out.println("B3 songs: " + texts(list(composers)));
        List<String> songs = texts(list(composers));
        assertTrue(songs.contains("Beta One") && !songs.contains("Alpha One") && !songs.contains("Gamma One"));

        GenresActivity genres = open(GenresActivity.class, new Intent(context, GenresActivity.class));
        System.out.println("B4 genres: " + texts(list(genres)));
        List<String> options = texts(OptionsMenusTest.sheet(genres, "OptionMenu", row(list(genres), "Rock").findViewById(R.id.option_button)));
        assertTrue(options.toString(), options.contains("Edit tags") && !options.contains("Change artwork")); // the picker takes no genre
        ((androidx.fragment.app.DialogFragment) genres.getSupportFragmentManager().findFragmentByTag("OptionMenu")).dismiss();
        row(list(genres), "Rock").performClick();
        settle();
        System.out.println("B4 albums: " + texts(list(genres)));
        // All three albums carry the genre Rock, so the genre's list holds all three.
        assertEquals(3, list(genres).getAdapter().getItemCount());
        row(list(genres), "Album A").performClick();
        settle();
        System.out.println("B4 songs: " + texts(list(genres)));
        songs = texts(list(genres));
        // The songs are scoped to both Album A and Rock, so Alpha One and Alpha Two appear and
        // Beta One does not.
        assertTrue(songs.contains("Alpha One") && songs.contains("Alpha Two") && !songs.contains("Beta One"));
    }

    /** B5, with data use off (no Wi-Fi): a song streamed from elsewhere asks first; a local one plays at once. */
    @Test
    public void b5SongsTapPlaysFromThatSong() throws Exception {
        // Gives ids 1 to 4 real files first. The stream track inserted next becomes id 5, and its
        // null LocalPath marks it as not stored on the device.
        playableFiles();
        ContentValues stream = new ContentValues();
        stream.putNull("LocalPath");
        context.getContentResolver().update(NGMediaStore.Media.getMediaUri(track("Stream One", "Dee", "Album D", 1)), stream, null, null);
        SongsActivity activity = open(SongsActivity.class, new Intent(context, SongsActivity.class));
        RecyclerView list = list(activity);
        // Four local tracks plus Stream One.
        assertEquals(5, list.getAdapter().getItemCount());
        row(list, "Stream One").performClick();
        settle();
        assertNotNull("no data-use prompt", activity.getSupportFragmentManager().findFragmentByTag("DataUseDialog"));
        // Closes the data-use prompt so the next tap reaches the list.
        dialogShown(activity);
        row(list(activity), "Beta One").performClick();
        settle();
        assertTrue("a local song asked for data use", activity.getSupportFragmentManager().findFragmentByTag("DataUseDialog") == null);
        // the screen hands the tapped song's queue to the player service it is connected to
        AudioPlayerService player = unnamed.MediaSessionConnection.Companion.obtain(context).getService();
        System.out.println("B5 queue: " + queue(player) + " position " + ((ArrayPlayQueue) player.getPlayQueue()).getPosition());
        // The title order Alpha One, Alpha Two, Beta One, Gamma One, Stream One gives ids 1 to 5
        // in that order.
        assertEquals(java.util.Arrays.asList(1L, 2L, 3L, 4L, 5L), queue(player)); // sorted by title: Alpha One, Alpha Two, Beta One, Gamma One, Stream One
        // Beta One is third in the title order, so the queue starts at index 2.
        assertEquals(2, ((ArrayPlayQueue) player.getPlayQueue()).getPosition());
    }

    /** B6: the playlists, a new one named in its dialog (not with an empty name), renamed from its row's options, the fab playing them all, and a playlist's members. */
    @Test
    public void b6PlaylistsListAndMembers() {
        // Road Mix holds Gamma One (4), then Alpha One (1). Quiet holds Alpha Two (2).
        long id = playlist("Road Mix", 4, 1);
        playlist("Quiet", 2);
        // The player is bound before the screen opens, so the plays started below can be read from
        // its queue.
        AudioPlayerService player = PodcastScreensTest.bindPlayerService(context);
        PlaylistsActivity activity = open(PlaylistsActivity.class, new Intent(context, PlaylistsActivity.class));
        List<String> rows = texts(list(activity));
        System.out.println("B6 playlists: " + rows);
        assertTrue(rows.contains("Road Mix") && rows.contains("Quiet"));
        // The adapter count before any new playlist, used to check that an empty name adds no row.
        int count = list(activity).getAdapter().getItemCount();

        ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.new_playlist, 0);
        settle();
        answer(activity, "NewPlaylistDialog", "");
        assertEquals(count, list(activity).getAdapter().getItemCount());
        ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.new_playlist, 0);
        settle();
        answer(activity, "NewPlaylistDialog", "Evening");
        assertTrue(texts(list(activity)).contains("Evening"));

        RecyclerView sheet = OptionsMenusTest.sheet(activity, "OptionMenu", row(list(activity), "Evening").findViewById(R.id.option_button));
        System.out.println("B6 options: " + texts(sheet));
        assertTrue(texts(sheet).toString(), !texts(sheet).contains("Change artwork") && !texts(sheet).contains("Edit tags"));
        row(sheet, "Rename").performClick();
        settle();
        answer(activity, "RenameDialog", "Late Night");
        rows = texts(list(activity));
        System.out.println("B6 renamed: " + rows);
        assertTrue(rows.contains("Late Night") && !rows.contains("Evening"));

        View fab = activity.findViewById(R.id.fab);
        // The fab is measured and laid out from the root view so that getHeight() is real.
        fab.getRootView().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        fab.getRootView().layout(0, 0, 1080, 1920);
        assertTrue(fab.getHeight() > 0 && ((android.widget.ImageView) fab).getDrawable() != null); // the button shows its cross
        fab.performClick();
        settle();
        List<Long> queue = queue(player);
        System.out.println("B6 fab queue: " + queue);
        // Only the last three ids are checked: Quiet's 2, then Road Mix's 4 and 1, each playlist
        // in its PlayOrder.
        assertEquals(java.util.Arrays.asList(2L, 4L, 1L), queue.subList(queue.size() - 3, queue.size())); // ... Quiet, Road Mix
        Intent members = new Intent(context, PlaylistsActivity.class)
                .putExtra(PlaylistsActivity.ExtraKeys.getPlaylistIdExtra(), id)
                .putExtra(PlaylistsActivity.ExtraKeys.getPlaylistNameExtra(), "Road Mix");
        // Extras naming the playlist open its members instead of the list of playlists.
        List<String> songs = texts(list(open(PlaylistsActivity.class, members)));
        System.out.println("B6 members: " + songs);
        // Gamma One has PlayOrder 0 in Road Mix, so it comes first, before Alpha One.
        assertEquals("Gamma One", songs.get(0));
        assertTrue(songs.contains("Alpha One") && !songs.contains("Beta One"));
    }

    /** B6: a song's Add to playlist lists the playlists, and its button that opens a new playlist says so (it read OK). */
    @Test
    public void b6AddToPlaylistsButtonNamesANewPlaylist() {
        // Quiet exists, so the dialog lists a playlist as well as the button for a new one.
        playlist("Quiet", 2);
        SongsActivity activity = open(SongsActivity.class, new Intent(context, SongsActivity.class));
        row(OptionsMenusTest.sheet(activity, "OptionMenu", row(list(activity), "Beta One").findViewById(R.id.option_button)), "Add to playlist").performClick();
        settle();
        android.widget.Button button = ((androidx.appcompat.app.AlertDialog) ((androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("AddToPlaylistDialog")).getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // The positive button is the one that opens a new playlist.
        assertEquals("New playlist", button.getText().toString());
        button.performClick();
        settle();
        answer(activity, "NewPlaylistDialog", "Fresh");
        String fresh = MediaTestSupport.first(context.getContentResolver(), NGMediaStore.Collection2.getCollectionsUri(), "_id", "Name=?", "Fresh");
        // The new playlist holds only Beta One, id 3, the song whose options opened the dialog.
        assertEquals(java.util.Arrays.asList(3L), unnamed.MediaLookup.getPlaylistSongIds(context, Long.parseLong(fresh)));
    }

    /** B6: the smart playlists Play history and Top rated list only the songs played or rated over 3 (they listed every song). */
    @Test
    public void b6SmartPlaylistsListTheirOwnSongs() {
        ContentValues v = new ContentValues();
        // A play count of 2 and a rating of 5 on Beta One alone. Every other song has no plays and
        // no rating, so each smart playlist should list Beta One only.
        v.put("PlayCount", 2);
        v.put("UserRating", 5);
        context.getContentResolver().update(NGMediaStore.Media.getMediaUri(3), v, null, null); // Beta One
        PlaylistsActivity activity = open(PlaylistsActivity.class, new Intent(context, PlaylistsActivity.class));
        for (String smart : new String[] {"Play history", "Top rated"}) {
            row(list(activity), smart).performClick();
            settle();
            // The expected texts are Beta One's title and its artist, the row's two lines.
            assertEquals(smart, java.util.Arrays.asList("Beta One", "Bob"), texts(list(activity)));
            // Back returns to the list of playlists before the next smart playlist is opened.
            activity.onBackPressed();
            settle();
        }
    }

    @Test
    public void b7FoldersDrillDown() {
        FoldersActivity activity = open(FoldersActivity.class, new Intent(context, FoldersActivity.class));
        List<String> rows = texts(list(activity));
        System.out.println("B7 folders: " + rows);
        // The three FolderPaths Music/Album A, Music/Album B and Music/Album C make Music a folder
        // holding three album folders.
        assertTrue(rows.contains("3 items")); // Music holds three album folders
        row(list(activity), "Music").performClick();
        settle();
        rows = texts(list(activity));
        System.out.println("B7 in Music: " + rows);
        assertTrue(rows.contains("Album A") && rows.contains("Album C"));
        row(list(activity), "Album A").performClick();
        settle();
        rows = texts(list(activity));
        System.out.println("B7 in Album A: " + rows);
        assertTrue(rows.contains("Alpha Two") && !rows.contains("Beta One"));
        // Back leaves Album A and returns to Music's contents.
        activity.onBackPressed();
        settle();
        assertTrue(texts(list(activity)).contains("Album C"));
    }

    /** B7: Play now in a folder's options plays the songs of its folders too (Music holds only folders: nothing played). */
    @Test
    public void b7FolderOptionsPlayItsFoldersSongs() {
        AudioPlayerService player = PodcastScreensTest.bindPlayerService(context);
        FoldersActivity activity = open(FoldersActivity.class, new Intent(context, FoldersActivity.class));
        row(OptionsMenusTest.sheet(activity, "OptionMenu", row(list(activity), "Music").findViewById(R.id.option_button)), "Play now").performClick();
        settle();
        // All four songs lie in Music's subfolders and none lies in Music itself, so four queued
        // means the subfolders were included.
        assertEquals(4, queue(player).size());
    }

    /** A video, "Holiday Clip", put in the library through the provider; its id. */
    static long video(Context context) {
        // A video row has no FolderPath or track number, and its artist, album, genre and composer
        // columns all read "<unknown>". Type 1 keeps it off the audio screens.
        ContentValues v = new ContentValues();
        v.put("Signature", "sig-clip");
        v.put("DateAdded", System.currentTimeMillis());
        v.put("Size", 5000);
        v.put("Type", 1); // video
        v.put("Title", "Holiday Clip");
        v.put("SortTitle", "Holiday Clip");
        v.put("LocalPath", "/sdcard/Movies/clip.mp4");
        v.put("Duration", 30000);
        for (String tag : new String[] {"ArtistName", "AlbumName", "GenreName", "ComposerName"}) v.put(tag, "<unknown>");
        return Long.parseLong(context.getContentResolver().insert(NGMediaStore.Media.getContentUri(), v).getLastPathSegment());
    }

    /** B8: the videos list shows only videos; a tap opens the video player on that video. */
    @Test
    public void b8VideosListAndPlay() {
        long clip = video(context);
        VideosActivity activity = open(VideosActivity.class, new Intent(context, VideosActivity.class));
        List<String> rows = texts(list(activity));
        System.out.println("B8 videos: " + rows);
        assertTrue(rows.contains("Holiday Clip") && !rows.contains("Alpha One"));
        row(list(activity), "Holiday Clip").performClick();
        settle();
        // Started intents with no component are skipped until the first explicit one. If none
        // follows, play is null and the next line throws.
        Intent play = shadowOf(activity).getNextStartedActivity();
        while (play != null && play.getComponent() == null) play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The video player is asked for the clip by its media URI.
        assertEquals(NGMediaStore.Media.getMediaUri(clip), play.getData());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        settle();
        // The player stays open, so it accepted the URI it was handed.
        assertTrue(!player.isFinishing());
    }

    @Test
    public void b9PickReturnsSongUriAndTitle() {
        // A pick intent makes a tap return the song to the caller instead of playing it.
        Intent pick = new Intent(Intent.ACTION_PICK).setClass(context, SongsActivity.class).setType("vnd.android.cursor.dir/audio");
        SongsActivity activity = open(SongsActivity.class, pick);
        row(list(activity), "Gamma One").performClick();
        settle();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Gamma One", result.getStringExtra(Intent.EXTRA_TITLE));
        // Gamma One was inserted fourth, so its URI ends in 4.
        assertEquals(NGMediaStore.Media.getMediaUri(4), result.getData());
    }

    private static unnamed.NextGenSongsFragment songs(SongsActivity activity) {
        // The songs fragment is found by its tag. This is null if the activity registers it under
        // another tag.
        return (unnamed.NextGenSongsFragment) activity.getSupportFragmentManager().findFragmentByTag("SongsFragment");
    }

    @Test
    public void b11SortPersistedAndFilter() {
        SongsActivity activity = open(SongsActivity.class, new Intent(context, SongsActivity.class));
        assertEquals("Alpha One", texts(list(activity)).get(0));
        // The fragment's own menu handler is called with a fake item carrying only the id, without
        // opening the toolbar menu.
        songs(activity).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.reverse_order));
        settle();
        System.out.println("B11 reversed: " + texts(list(activity)));
        assertEquals("Gamma One", texts(list(activity)).get(0));
        // the order is kept: a new songs screen opens reversed
        SongsActivity again = open(SongsActivity.class, new Intent(context, SongsActivity.class));
        assertEquals("Gamma One", texts(list(again)).get(0));
        // search: the toolbar's search button opens the field, typing filters the list
        androidx.appcompat.widget.Toolbar toolbar = again.findViewById(R.id.toolbar);
        toolbar.findViewById(R.id.search_menu_item).performClick();
        settle();
        ((TextView) toolbar.findViewById(R.id.search_src_text)).setText("beta");
        settle();
        System.out.println("B11 filtered: " + texts(list(again)));
        // "beta" matches only Beta One, so the adapter holds one item.
        assertEquals(1, list(again).getAdapter().getItemCount());
        assertEquals("Beta One", texts(list(again)).get(0));
        // the floating button shuffles the whole list, and says how many tracks
        activity.findViewById(R.id.fab).performClick();
        settle();
        assertTrue(unnamed.MediaSessionConnection.Companion.obtain(context).getService().getPlayQueue().isShuffleEnabled());
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("4 tracks"));
    }

    /** B10: long press starts multi-select; the selection is played, queued next or last, shuffled, added to a playlist, deleted. */
    @Test
    public void b10MultiSelectActions() {
        unnamed.SettingsUtils.setDownloadArtwork(context, true); // no data-use prompt
        AudioPlayerService player = PodcastScreensTest.bindPlayerService(context);
        SongsActivity activity = open(SongsActivity.class, new Intent(context, SongsActivity.class));
        // Long-pressing Alpha One starts the selection and clicking Gamma One adds it, so a new
        // queue holds ids 1 and 4.
        select(activity, "Alpha One", "Gamma One");
        act(activity, R.id.menu_add_to_new_queue);
        assertEquals(java.util.Arrays.asList(1L, 4L), queue(player));
        select(activity, "Beta One");
        act(activity, R.id.menu_add_to_queue_next);
        // The queue position is read after the action, so "next" is measured from wherever the
        // player is now.
        int next = ((ArrayPlayQueue) player.getPlayQueue()).getPosition() + 1; // the files are not there: the player may have moved on
        assertEquals(3, queue(player).size());
        assertEquals(3L, (long) queue(player).get(next));
        select(activity, "Alpha Two");
        act(activity, R.id.menu_add_to_queue);
        // Alpha Two (id 2) is appended at index 3, which makes four items.
        assertEquals(java.util.Arrays.asList(4, 2L), java.util.Arrays.asList(queue(player).size(), queue(player).get(3)));
        select(activity, "Alpha Two");
        // A single selection is started first so that Select all has a selection mode to act in.
        // It then selects all four songs.
        act(activity, R.id.menu_select_all);
        act(activity, R.id.action_shuffle);
        assertEquals(4, ((ArrayPlayQueue) player.getPlayQueue()).size());
        assertTrue(player.getPlayQueue().isShuffleEnabled());
        select(activity, "Beta One");
        act(activity, R.id.menu_add_to_playlist); // no playlist yet: a new one is named
        // With no playlists yet, the Add to playlist action asks for a name. "Picks" then holds
        // Beta One (3) alone.
        answer(activity, "NewPlaylistDialog", "Picks");
        String picks = MediaTestSupport.first(context.getContentResolver(), NGMediaStore.Collection2.getCollectionsUri(), "_id", "Name=?", "Picks");
        assertEquals(java.util.Arrays.asList(3L), unnamed.MediaLookup.getPlaylistSongIds(context, Long.parseLong(picks)));
        select(activity, "Beta One");
        act(activity, R.id.menu_delete);
        // dialogShown also dismisses the prompt, so nothing is deleted.
        assertTrue("no delete prompt", dialogShown(activity));
    }

    /** B10 in a playlist: the selected song is the one played, and the one a removal takes off (the first member went, and Play did nothing). */
    @Test
    public void b10SelectionInAPlaylistPlaysAndRemovesThatSong() {
        AudioPlayerService player = PodcastScreensTest.bindPlayerService(context);
        Intent members = new Intent(context, PlaylistsActivity.class).putExtra(PlaylistsActivity.ExtraKeys.getPlaylistIdExtra(), playlist("Road Mix", 4, 1))
                .putExtra(PlaylistsActivity.ExtraKeys.getPlaylistNameExtra(), "Road Mix");
        PlaylistsActivity activity = open(PlaylistsActivity.class, members);
        // Each pass turns on selection from the toolbar menu, selects Alpha One with a plain click
        // and runs one action: play as a new queue, then delete.
        for (int item : new int[] {R.id.menu_add_to_new_queue, R.id.menu_delete}) {
            ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_list_menu, 0);
            row(list(activity), "Alpha One").performClick();
            act(activity, item);
        }
        // Only Alpha One, id 1, was played, not the playlist's first member.
        assertEquals(java.util.Arrays.asList(1L), queue(player));
        ((androidx.appcompat.app.AlertDialog) ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DeleteDialog"))
                .getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // After the removal only Gamma One is left. The row shows its title and artist.
        assertEquals(java.util.Arrays.asList("Gamma One", "Cid"), texts(list(activity)));
    }

    /** B10 in a playlist: a song's options pin it for offline play and offer no artwork change (both stopped the app: the members URI went to the provider's update and to the picker). */
    @Test
    public void b10PlaylistSongOptionsPinTheSongAndLeaveArtworkOut() throws Exception {
        Intent members = new Intent(context, PlaylistsActivity.class).putExtra(PlaylistsActivity.ExtraKeys.getPlaylistIdExtra(), playlist("Road Mix", 4, 1))
                .putExtra(PlaylistsActivity.ExtraKeys.getPlaylistNameExtra(), "Road Mix");
        PlaylistsActivity activity = open(PlaylistsActivity.class, members);
        RecyclerView sheet = OptionsMenusTest.sheet(activity, "OptionMenu", row(list(activity), "Alpha One").findViewById(R.id.option_button));
        assertTrue(!texts(sheet).contains("Change artwork"));
        row(sheet, "Make available offline").performClick();
        // The pin is written in the background, so waitFor polls for up to 5000 ms until the
        // Pinned column of media 1 reads "1".
        assertTrue(MediaTestSupport.waitFor(() -> "1".equals(MediaTestSupport.first(context.getContentResolver(), NGMediaStore.Media.getMediaUri(1), "Pinned", null)), 5000));
    }

    /** B10: a selected row's title and artist read on the colour the row takes (they stayed grey on it). */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void b10SelectedRowsTextReads() {
        SongsActivity activity = open(SongsActivity.class, new Intent(context, SongsActivity.class));
        select(activity, "Gamma One");
        View row = row(list(activity), "Gamma One");
        UiAuditTest.assertReadable(list(activity), row.findViewById(R.id.line1), row.findViewById(R.id.line2));
    }

    private static void select(Activity activity, String first, String... more) {
        // The long press starts the selection with the first row, and each further click adds
        // another row.
        row(list(activity), first).performLongClick();
        settle();
        for (String title : more) row(list(activity), title).performClick();
        settle();
    }

    private static void act(Activity activity, int item) {
        // The activity's private actionMode field is read by reflection. It is null when no
        // selection is active.
        androidx.appcompat.view.ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(activity, "actionMode");
        assertNotNull("no selection mode", mode);
        // performIdentifierAction returns true only when some handler took the item, so an ignored
        // action fails here.
        assertTrue(mode.getMenu().performIdentifierAction(item, 0));
        settle();
    }

    /**
     * The library ids in the player's queue, as longs, in queue order. It throws
     * ClassCastException if the queue is not an ArrayPlayQueue and NullPointerException if there
     * is no queue.
     */
    private static List<Long> queue(AudioPlayerService player) {
        List<Long> ids = new ArrayList<>();
        for (Object id : ((ArrayPlayQueue) player.getPlayQueue()).getItemsByDomain(NGMediaStore.Domain.class)) ids.add(((Number) id).longValue());
        return ids;
    }

    /**
     * Dismisses every dialog fragment currently added and reports whether there was any.
     * dismissAllowingStateLoss also works when the activity's state has already been saved.
     */
    private static boolean dialogShown(androidx.fragment.app.FragmentActivity activity) {
        boolean shown = false;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof androidx.fragment.app.DialogFragment) {
                shown = true;
                ((androidx.fragment.app.DialogFragment) f).dismissAllowingStateLoss();
            }
        }
        settle();
        return shown;
    }

    /** Types text into the dialog's field and presses its positive button. */
    private static void answer(androidx.fragment.app.FragmentActivity activity, String tag, String text) {
        // The dialog is found by its fragment tag. A missing tag throws NullPointerException
        // before the text is set.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
                ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.input)).setText(text);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** B12: the artwork picker offers online and folder pictures of a song; a pick is saved and closes it. The directory chooser returns its folder. */
    @Test
    public void b12ArtworkPickerAndDirectoryChooser() throws Exception {
        standin.MusicLookupStandIn lookup = new standin.MusicLookupStandIn();
        // The lookup object offers pictures for Album A by Ann. Its two addresses are put in the
        // itunes.url and lastfm.url system properties, and the finally block clears them and stops
        // it, so later tests do not see them.
        lookup.addAlbum("Album A", "Ann", true, true);
        System.setProperty("itunes.url", lookup.itunesUrl());
        System.setProperty("lastfm.url", lookup.lastFmUrl());
        try {
            // An 8 x 8 cover.png is written into a folder, and song 1's path is moved into the
            // same folder, so the picker can find a folder picture next to the song.
            java.io.File folder = new java.io.File(context.getFilesDir(), "Album A");
            folder.mkdirs();
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(new java.io.File(folder, "cover.png")));
            ContentValues path = new ContentValues();
            path.put("LocalPath", new java.io.File(folder, "Alpha One.mp3").getPath());
            context.getContentResolver().update(NGMediaStore.Media.getMediaUri(1), path, null, null);
            Intent pick = ArtworkPickerActivity.createIntent(context, NGMediaStore.Media.contentUri, new Long[] {1L});
            ArtworkPickerActivity picker = Robolectric.buildActivity(ArtworkPickerActivity.class, pick).setup().get();
            RecyclerView grid = null;
            // The picker fills its grid in the background. This polls for up to 50 settle rounds
            // until the grid exists and holds at least two items, one online picture and one
            // folder picture.
            for (int i = 0; i < 50 && (grid == null || grid.getAdapter().getItemCount() < 2); i++) {
                settle();
                grid = picker.findViewById(R.id.gridview);
            }
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 1920);
            System.out.println("B12 artwork: " + picker.getTitle() + " " + texts(grid));
            // The picker is titled with the song it sets artwork for.
            assertEquals("Alpha One", picker.getTitle().toString());
            assertEquals(2, grid.getAdapter().getItemCount());
            row(grid, context.getString(2131755371)).performClick(); // the folder picture
            // Picking a picture closes the picker.
            assertTrue(picker.isFinishing());
        } finally {
            System.clearProperty("itunes.url");
            System.clearProperty("lastfm.url");
            lookup.stop();
        }

        // The chooser starts in the app's files directory with no new folder name. Confirming
        // should return that starting folder unchanged.
        Intent choose = new Intent(context, DirectoryChooserActivity.class).putExtra("config",
                net.rdrei.android.dirchooser.DirectoryChooserConfig.builder() // as the settings screen asks for a music folder
                        .newDirectoryName("").allowReadOnlyDirectory(true).allowNewDirectoryNameModification(true)
                        .initialDirectory(context.getFilesDir().getPath()).build());
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, choose).setup().get();
        settle();
        chooser.getWindow().getDecorView().findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        // A confirmed choice ends with RESULT_FIRST_USER and puts the path in the selected_dir
        // extra.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(chooser).getResultCode());
        assertEquals(context.getFilesDir().getPath(), shadowOf(chooser).getResultIntent().getStringExtra("selected_dir"));
    }

    /** B11 in an album's songs (SongsFragment's own sort codes): the sort picked from the menu is the one applied. */
    @Test
    public void b11AlbumSongsSortByPlayCount() {
        ContentValues played = new ContentValues();
        // Alpha Two gets 5 plays and every other song has none, so sorting by play count moves it
        // ahead of Alpha One.
        played.put("PlayCount", 5);
        context.getContentResolver().update(NGMediaStore.Media.getMediaUri(2), played, null, null); // Alpha Two
        AlbumsActivity activity = open(AlbumsActivity.class, new Intent(context, AlbumsActivity.class));
        row(list(activity), "Album A").performClick();
        settle();
        // Before sorting, Alpha One comes first, as in its album's track order.
        assertTrue(texts(list(activity)).indexOf("Alpha One") < texts(list(activity)).indexOf("Alpha Two"));
        // The album fragment's menu handler is called directly with the sort id, and it opens the
        // sort dialog.
        activity.getSupportFragmentManager().findFragmentByTag("AlbumFragment").onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.sortby));
        settle();
        android.widget.ListView choices = ((androidx.appcompat.app.AlertDialog) ((androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("SortByDialog")).getDialog()).getListView();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            // The dialog's entries are matched by their text, and the matching row is clicked as a
            // finger would click it.
            if ("Play count".equals(choices.getAdapter().getItem(i).toString())) choices.performItemClick(null, i, i);
        }
        settle();
        System.out.println("B11 album songs by play count: " + texts(list(activity)));
        assertTrue(texts(list(activity)).indexOf("Alpha Two") < texts(list(activity)).indexOf("Alpha One"));
    }

    /** B13: the now-playing bar and the player sheet follow the player: title, play/pause, next, the queue list, rating; speed behind its gate. */
    @Test
    public void b13NowPlayingBarSheetQueueTransportRatingSpeed() throws Exception {
        playableFiles();
        AudioPlayerService player = PodcastScreensTest.bindPlayerService(context);
        // A media controller on the service's session token reads the playback state the player
        // publishes.
        android.support.v4.media.session.MediaControllerCompat session = new android.support.v4.media.session.MediaControllerCompat(context, player.getSessionToken());
        SongsActivity songs = open(SongsActivity.class, new Intent(context, SongsActivity.class));
        row(list(songs), "Beta One").performClick();
        settle();
        // the next screen opened shows the player: the bar with the playing song, over the list
        AlbumsActivity activity = open(AlbumsActivity.class, new Intent(context, AlbumsActivity.class));
        View sheet = activity.findViewById(R.id.content2);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals("Beta One", ((TextView) sheet.findViewById(R.id.mini_title)).getText().toString());
        assertEquals(android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING, session.getPlaybackState().getState());

        sheet.findViewById(R.id.button_playpause).performClick();
        settle();
        assertEquals(android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED, session.getPlaybackState().getState());
        // Pressing next starts an animation, and the queue moves only after it ends.
        sheet.findViewById(R.id.button_next).performClick(); // the cover strip slides to the next song, then the queue moves
        View decor = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888));
        // Thirty frames of 30 ms, each laid out, drawn and then run on the main looper in both
        // real and virtual time, so the animation advances to its end.
        for (int i = 0; i < 30; i++) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
            decor.draw(canvas);
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30));
        }
        settle();
        // Gamma One follows Beta One in the queue's title order.
        assertEquals("Gamma One", ((TextView) sheet.findViewById(R.id.mini_title)).getText().toString());
        RecyclerView queue = sheet.findViewById(R.id.play_queue);
        // All four songs are in the queue.
        assertEquals(4, queue.getAdapter().getItemCount());

        android.widget.RatingBar stars = sheet.findViewById(R.id.rating);
        // The listener is called directly with fromUser set to true, as when the user drags the
        // stars.
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 4, true); // the user gives four stars
        settle();
        // The rating is read from the current item's metadata, which shows it reached the player
        // and not only the bar.
        assertEquals(4f, player.getCurrentItem().getMetadata().getRating(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_USER_RATING).getStarRating(), 0f);

        // speed: the billing stand-in answers unpaid, so the speed bar comes locked with the upgrade offer
        sheet.findViewById(R.id.button_speed).performClick();
        settle();
        android.app.Dialog speed = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PlaybackSpeedDialog")).getDialog();
        assertTrue(!speed.findViewById(R.id.seekBar).isEnabled());
        // The speed value shows the normal rate while the bar is locked.
        assertEquals("1.0x", ((TextView) speed.findViewById(R.id.seekBarValue)).getText().toString());
    }

    /** Each of the four songs' files holds 30 s of audio the player can decode, so it stays on the song it plays. */
    private void playableFiles() throws Exception {
        // Media ids 1 to 4 are pointed at freshly written WAV files in the app's files directory,
        // one per song.
        for (int id = 1; id <= 4; id++) {
            java.io.File file = new java.io.File(context.getFilesDir(), id + ".wav");
            MediaLibraryScanTest.writeWav(file, 8000, 30);
            ContentValues path = new ContentValues();
            path.put("LocalPath", file.getPath());
            context.getContentResolver().update(NGMediaStore.Media.getMediaUri(id), path, null, null);
        }
    }

    /** Rules the lists rest on: sort clauses, the section index of the fast scroller, blank filters. */
    @Test
    public void rulesSortingSectionIndexFilter() {
        // sorting: artist order keeps title as second key; reverse flips the first key only
        String collate = com.valreVel.db.BaseViewModel.Companion.getCollateClause();
        // Sort code 1 sorts by artist name, then by title, both with the shared collation clause.
        assertEquals("Artists.SortName" + collate + ", Media.SortTitle" + collate,
                unnamed.NextGenSongsFragment.Companion.buildSortOrder(1, false));
        // Sort code 2 with reverse set gives year ASC, with title as the unchanged second key.
        assertEquals("Media.Year ASC, Media.SortTitle" + collate,
                unnamed.NextGenSongsFragment.Companion.buildSortOrder(2, true));
        // Sort code 10 orders by the playlist's PlayOrder alone.
        assertEquals("Collection_Media.PlayOrder", unnamed.NextGenSongsFragment.Companion.buildSortOrder(10, false));
        // section index: one letter at each position where the first letter changes
        track("alpha Three", "Dee", "Album D", 1);
        SongsActivity activity = open(SongsActivity.class, new Intent(context, SongsActivity.class));
        unnamed.SelectableAdapter<?, ?> adapter = (unnamed.SelectableAdapter<?, ?>) list(activity).getAdapter();
        // The sections are built once the list has loaded, so the test settles before it reads
        // them.
        settle();
        assertTrue(adapter.hasSections());
        assertEquals("A", adapter.getSectionName(0));
        // "alpha Three" at position 2 still falls in section A, so the section letter is
        // upper-cased.
        assertEquals("A", adapter.getSectionName(2));
        assertEquals("B", adapter.getSectionName(3));
        assertEquals("G", adapter.getSectionName(4));
        // a blank search is no filter
        songs(activity).setFilter("   ");
        settle();
        // A filter of spaces keeps all five songs.
        assertEquals(5, adapter.getItemCount());
    }
}
