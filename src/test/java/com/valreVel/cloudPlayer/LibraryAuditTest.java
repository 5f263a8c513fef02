package com.valreVel.cloudPlayer;

import static com.valreVel.cloudPlayer.LibraryScreensTest.list;
import static com.valreVel.cloudPlayer.LibraryScreensTest.row;
import static com.valreVel.cloudPlayer.LibraryScreensTest.settle;
import static com.valreVel.cloudPlayer.LibraryScreensTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.valreVel.providers.NGMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Audit of the library screens (B) and the shell (A), driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryAuditTest {
    private Context context;

    @Before
    public void library() {
        context = RuntimeEnvironment.getApplication();
        unnamed.AppPrefs.putBoolean(context, "DrawerDisplayed", true);
        track("Alpha One", "Ann", "Album A", "Rock");
        track("Alpha Two", "Ann", "Album A", "Rock");
        track("Beta One", "Bob", "Album B", "Jazz");
        track("Gamma One", "Cid", "Album C", "Rock");
    }

    private long track(String title, String artist, String album, String genre) {
        ContentValues v = new ContentValues();
        v.put("Signature", "sig-" + title);
        v.put("DateAdded", System.currentTimeMillis());
        v.put("Size", 1000);
        v.put("Type", 2);
        v.put("Title", title);
        v.put("SortTitle", title);
        v.put("LocalPath", "/sdcard/Music/" + album + "/" + title + ".mp3");
        v.put("FolderPath", "Music/" + album);
        v.put("Duration", 60000);
        v.put("ArtistName", artist);
        v.put("AlbumName", album);
        v.put("AlbumArtistName", artist);
        v.put("GenreName", genre);
        v.put("ComposerName", "Comp " + artist);
        return Long.parseLong(context.getContentResolver().insert(NGMediaStore.Media.getContentUri(), v).getLastPathSegment());
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    private static androidx.appcompat.view.ActionMode mode(Activity activity) {
        return ReflectionHelpers.getField(activity, "actionMode");
    }

    private static void up(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((View) ReflectionHelpers.getField(toolbar, "mNavButtonView")).performClick();
        settle();
    }

    /** B4/B10: long press on a genre starts the selection, titled with the count of genres (not of playlists). */
    @Test
    public void b4GenresSelectionTitleCountsGenres() {
        GenresActivity genres = open(GenresActivity.class, new Intent(context, GenresActivity.class));
        row(list(genres), "Rock").performLongClick();
        settle();
        assertEquals("1 genre", mode(genres).getTitle().toString());
        row(list(genres), "Jazz").performClick();
        settle();
        assertEquals("2 genres", mode(genres).getTitle().toString());
    }

    /** B11: the fast scroller takes only the list's edge: a finger on a row picks it; dragging the handle shows the letter. */
    @Test
    public void b11FastScrollerLeavesRowsToTheFingerAndShowsLetters() {
        for (int i = 0; i < 40; i++) track("Zed " + i, "Zoe", "Album Z", "Pop");
        Intent pick = new Intent(Intent.ACTION_PICK).setClass(context, SongsActivity.class).setType("vnd.android.cursor.dir/audio");
        SongsActivity activity = open(SongsActivity.class, pick);
        tap(activity, row(list(activity), "Gamma One"));
        assertTrue("the tap did not reach the row", activity.isFinishing());
        assertEquals("Gamma One", shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_TITLE));
        com.valreVel.widget.FastScroller scroller = activity.findViewById(R.id.fast_scroller);
        View handle = scroller.findViewById(R.id.scroller_handle);
        long t = SystemClock.uptimeMillis();
        assertTrue(scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, handle.getX() + 1, handle.getY() + 1, 0)));
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, handle.getX() + 1, scroller.getHeight() - 2, 0));
        assertEquals("Z", ((TextView) scroller.findViewById(R.id.scroller_bubble)).getText().toString());
    }

    /** B1/B2/B11/A3: an opened album is titled with its name and up returns to the albums, which switch to a list; an artist opened by extras shows its songs, up shows the artists. */
    @Test
    public void b1b2DrillDownTitlesUpAndListSwitch() {
        AlbumsActivity albums = open(AlbumsActivity.class, new Intent(context, AlbumsActivity.class));
        row(list(albums), "Album A").performClick();
        settle();
        assertEquals("Album A", albums.getTitle().toString());
        up(albums);
        assertEquals("Albums (3)", albums.getTitle().toString());
        assertTrue(list(albums).getLayoutManager() instanceof androidx.recyclerview.widget.GridLayoutManager);
        ((Toolbar) albums.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_list_container, 0);
        settle();
        assertTrue(!(list(albums).getLayoutManager() instanceof androidx.recyclerview.widget.GridLayoutManager));
        assertTrue(texts(list(albums)).contains("Ann (2 tracks)"));

        long bob = Long.parseLong(com.valreVel.providers.MediaTestSupport.first(context.getContentResolver(), NGMediaStore.Artist.contentUri, "_id", "ArtistName=?", "Bob"));
        ArtistsActivity artists = open(ArtistsActivity.class, new Intent(context, ArtistsActivity.class)
                .putExtra(ArtistsActivity.ExtraKeys.getArtistIdExtra(), bob).putExtra(ArtistsActivity.ExtraKeys.getArtistNameExtra(), "Bob"));
        List<String> songs = texts(list(artists));
        assertTrue(songs.contains("Beta One") && !songs.contains("Alpha One"));
        up(artists);
        assertTrue(texts(list(artists)).containsAll(java.util.Arrays.asList("Ann", "Bob", "Cid")));
    }

    /** B1: the albums grid with a 64 px picture, a 300 px one and none: every cell shows its title and its art, and the cells of a row line up. */
    @Test
    public void b1AlbumsGridCellsShowTitleAndArtInLine() throws Exception {
        int[] sizes = {64, 300};
        for (int i = 0; i < 2; i++) {
            ContentValues album = new ContentValues();
            album.put("ArtworkId", artwork(sizes[i]));
            context.getContentResolver().update(NGMediaStore.Album.contentUri, album, "Name=?", new String[] {i == 0 ? "Album A" : "Album B"});
        }
        AlbumsActivity albums = open(AlbumsActivity.class, new Intent(context, AlbumsActivity.class));
        assertTrue(com.valreVel.providers.MediaTestSupport.waitFor(() -> { settle(); // the pictures are read off the main thread
            return texts(list(albums)).contains("Album B") && shows(list(albums), "Album A") && shows(list(albums), "Album B"); }, 10000));
        androidx.recyclerview.widget.RecyclerView grid = list(albums);
        View first = grid.getChildAt(0);
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            View cell = grid.getChildAt(i), title = cell.findViewById(R.id.line1), picture = cell.findViewById(R.id.image);
            assertTrue(title.getHeight() > 0 && picture.getHeight() > 0);
            if (cell.getTop() == first.getTop()) assertEquals(first.findViewById(R.id.image).getHeight(), picture.getHeight(), 1); // columns differ by a pixel
        }
    }

    private static boolean shows(androidx.recyclerview.widget.RecyclerView grid, String album) {
        return ((android.widget.ImageView) row(grid, album).findViewById(R.id.image)).getDrawable() instanceof unnamed.ArtworkCache.ArtworkDrawable;
    }

    /** A size x size picture in the library's artwork, by its id. */
    private long artwork(int size) throws Exception {
        java.io.File picture = new java.io.File(context.getFilesDir(), size + ".jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picture);
        ContentValues art = new ContentValues();
        art.put("LocalPath", picture.getPath());
        art.put("DateModified", 0);
        return Long.parseLong(context.getContentResolver().insert(NGMediaStore.Artwork.contentUri, art).getLastPathSegment());
    }

    /** B2: the artists in list form show an artist's picture at a row's icon size (it took the row's whole width, or no height). */
    @Test
    public void b2ArtistsListRowShowsItsPictureAtIconSize() throws Exception {
        ContentValues artist = new ContentValues();
        artist.put("ArtworkId", artwork(300));
        context.getContentResolver().update(NGMediaStore.Artist.contentUri, artist, "Name=?", new String[] {"Ann"});
        ArtistsActivity artists = open(ArtistsActivity.class, new Intent(context, ArtistsActivity.class));
        ((Toolbar) artists.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_list_container, 0);
        assertTrue(com.valreVel.providers.MediaTestSupport.waitFor(() -> { settle(); return shows(list(artists), "Ann"); }, 10000));
        assertTrue(!(list(artists).getLayoutManager() instanceof androidx.recyclerview.widget.GridLayoutManager));
        View picture = row(list(artists), "Ann").findViewById(R.id.image);
        assertTrue(picture.getHeight() > 0);
        assertEquals(picture.getHeight(), picture.getWidth());
    }

    /** B11: each entry of the Playlists and Folders menus acts (Playlists' Sort by threw, their order being fixed; Folders' Sort by size, album and name did nothing). */
    @Test
    public void b11PlaylistsAndFoldersMenuEntriesAct() {
        for (Class<? extends Activity> type : java.util.Arrays.asList(PlaylistsActivity.class, FoldersActivity.class)) {
            android.view.Menu menu = ((Toolbar) open(type, new Intent(context, type)).findViewById(R.id.toolbar)).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) assertTrue(menu.getItem(i).getTitle().toString(), menu.performIdentifierAction(menu.getItem(i).getItemId(), 0));
            }
        }
    }

    /** B2/B10: on the Artists screen (album artists), an artist's options pin the artist for offline play (albumartists/# is no provider URI: the background thread died). */
    @Test
    public void b2AlbumArtistMadeAvailableOffline() throws Exception {
        ArtistsActivity artists = open(ArtistsActivity.class, new Intent(context, ArtistsActivity.class));
        row(OptionsMenusTest.sheet(artists, "OptionMenu", row(list(artists), "Bob").findViewById(R.id.option_button)), "Make available offline").performClick();
        assertTrue(com.valreVel.providers.MediaTestSupport.waitFor(() -> "1".equals(com.valreVel.providers.MediaTestSupport.first(
                context.getContentResolver(), NGMediaStore.Artist.contentUri, "Pinned", "Name=?", "Bob")), 5000));
    }

    /** B9: picking a playlist for another app returns its members' URI and its name. */
    @Test
    public void b9PickPlaylistReturnsMembersUriAndName() {
        ContentValues v = new ContentValues();
        v.put("Name", "Road Mix");
        v.put("Type", 0);
        long id = Long.parseLong(context.getContentResolver().insert(NGMediaStore.Collection2.getCollectionsUri(), v).getLastPathSegment());
        Intent pick = new Intent(Intent.ACTION_PICK).setClass(context, PlaylistsActivity.class).setType("vnd.android.cursor.dir/playlist");
        PlaylistsActivity activity = open(PlaylistsActivity.class, pick);
        row(list(activity), "Road Mix").performClick();
        settle();
        assertTrue(activity.isFinishing());
        assertEquals(NGMediaStore.Collection2.CollectionMembers.getMembersUri(id), shadowOf(activity).getResultIntent().getData());
        assertEquals("Road Mix", shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_TITLE));
    }

    /** B10/B11: a delete confirmed in its dialog takes the song off the list; a song added meanwhile shows up. */
    @Test
    public void b10DeleteConfirmedAndListFollowsChanges() {
        SongsActivity activity = open(SongsActivity.class, new Intent(context, SongsActivity.class));
        row(list(activity), "Beta One").performLongClick();
        settle();
        assertTrue(mode(activity).getMenu().performIdentifierAction(R.id.menu_delete, 0));
        settle();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ((androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("DeleteDialog")).getDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(!texts(list(activity)).contains("Beta One"));
        track("Delta One", "Dee", "Album D", "Pop");
        settle();
        assertTrue(texts(list(activity)).contains("Delta One"));
    }

    /** B2/B11: the Artists screen (album artists, its default) shows an artist added while it is open. */
    @Test
    public void b2AlbumArtistsListFollowsChanges() {
        ArtistsActivity activity = open(ArtistsActivity.class, new Intent(context, ArtistsActivity.class));
        assertTrue(!texts(list(activity)).contains("Dee"));
        track("Delta One", "Dee", "Album D", "Pop");
        settle();
        assertTrue(texts(list(activity)).contains("Dee"));
    }

    /** B8/B11: the Videos screen shows a video added while it is open. */
    @Test
    public void b8VideosListFollowsChanges() {
        VideosActivity activity = open(VideosActivity.class, new Intent(context, VideosActivity.class));
        LibraryScreensTest.video(context);
        settle();
        assertTrue(texts(list(activity)).contains("Holiday Clip"));
    }

    /** B8: a video's options offer no artwork change, which the picker refuses for videos (the app stopped). */
    @Test
    public void b8VideoOptionsLeaveArtworkOut() {
        LibraryScreensTest.video(context);
        VideosActivity activity = open(VideosActivity.class, new Intent(context, VideosActivity.class));
        List<String> options = texts(OptionsMenusTest.sheet(activity, "OptionMenu", row(list(activity), "Holiday Clip").findViewById(R.id.option_button)));
        assertTrue(options.toString(), options.contains("Edit tags") && !options.contains("Change artwork"));
    }

    /** B5/B13: a song tapped while the player is not connected plays from it once the connection is up. */
    @Test
    public void b5TapBeforeThePlayerConnectsPlaysOnceConnected() throws Exception {
        for (int id = 1; id <= 4; id++) { // files the player can play, so it stays on the song it plays
            java.io.File file = new java.io.File(context.getFilesDir(), id + ".wav");
            MediaLibraryScanTest.writeWav(file, 8000, 30);
            ContentValues path = new ContentValues();
            path.put("LocalPath", file.getPath());
            context.getContentResolver().update(NGMediaStore.Media.getMediaUri(id), path, null, null);
        }
        SongsActivity activity = open(SongsActivity.class, new Intent(context, SongsActivity.class));
        unnamed.MediaSessionConnection connection = unnamed.MediaSessionConnection.Companion.obtain(context);
        AudioPlayerService player = connection.getService();
        connection.getConnected().setValue(false); // the screen's link to the player is down
        row(list(activity), "Beta One").performClick();
        settle();
        assertEquals(null, player.getPlayQueue()); // nothing plays yet
        connection.getConnected().setValue(true); // and comes up
        settle();
        ArrayPlayQueue queue = (ArrayPlayQueue) player.getPlayQueue();
        assertEquals(4, queue.size());
        assertEquals(2, queue.getPosition());
    }

    /** A finger's tap at the middle of the view, through the window as a phone delivers it. */
    private static void tap(Activity activity, View target) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** B1/B5: a finger on a row's options button (an album's card, a song's row) opens that item's options. */
    @Test
    public void rowOptionsButtonsOpenTheirSheet() {
        AlbumsActivity albums = open(AlbumsActivity.class, new Intent(context, AlbumsActivity.class));
        tap(albums, row(list(albums), "Album B").findViewById(R.id.option_button));
        assertNotNull("no album options", albums.getSupportFragmentManager().findFragmentByTag("OptionMenu"));
        SongsActivity songs = open(SongsActivity.class, new Intent(context, SongsActivity.class));
        tap(songs, row(list(songs), "Beta One").findViewById(R.id.option_button));
        assertNotNull("no song options", songs.getSupportFragmentManager().findFragmentByTag("OptionMenu"));
    }
}
