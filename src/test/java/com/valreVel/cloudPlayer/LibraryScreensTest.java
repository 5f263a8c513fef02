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
    private Context context;

    @Before
    public void library() {
        context = RuntimeEnvironment.getApplication();
        // the library service answers the screens' binding (a bare binding would hand them a null binder)
        MediaLibraryService library = Robolectric.buildService(MediaLibraryService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(context, MediaLibraryService.class), library.onBind(new Intent(context, MediaLibraryService.class)));
        unnamed.AppPrefs.putBoolean(context, "DrawerDisplayed", true); // a returning user: the drawer stays closed
        track("Alpha One", "Ann", "Album A", 1);
        track("Alpha Two", "Ann", "Album A", 2);
        track("Beta One", "Bob", "Album B", 1);
        track("Gamma One", "Cid", "Album C", 1);
    }

    private final List<String> signatures = new ArrayList<>();

    private long track(String title, String artist, String album, int number) {
        ContentValues v = new ContentValues();
        v.put("Signature", "sig-" + title);
        signatures.add("sig-" + title);
        v.put("DateAdded", System.currentTimeMillis());
        v.put("Size", 1000);
        v.put("Type", 2); // audio (Media.Type=2 in the view models' queries)
        v.put("Title", title);
        v.put("SortTitle", title);
        v.put("LocalPath", "/sdcard/Music/" + album + "/" + title + ".mp3");
        v.put("FolderPath", "Music/" + album);
        v.put("TrackNumber", number);
        v.put("Duration", 60000);
        v.put("ArtistName", artist);
        v.put("AlbumName", album);
        v.put("AlbumArtistName", artist);
        v.put("GenreName", "Rock");
        v.put("ComposerName", "Comp " + artist);
        return Long.parseLong(context.getContentResolver().insert(NGMediaStore.Media.getContentUri(), v).getLastPathSegment());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    private static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); // delayed posts (animDuration)
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list the screen shows now: the last attached library list (R.id.recycler_view or R.id.list). */
    static RecyclerView list(Activity activity) {
        List<RecyclerView> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), found);
        assertTrue("no list", !found.isEmpty());
        RecyclerView view = found.get(found.size() - 1);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    private static void find(View view, List<RecyclerView> found) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null && (view.getId() == R.id.recycler_view || view.getId() == R.id.list)) found.add((RecyclerView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), found);
        }
    }

    static List<String> texts(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) collect(list.getChildAt(i), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private long playlist(String name, long... media) {
        ContentValues v = new ContentValues();
        v.put("Name", name);
        v.put("Type", 0);
        long id = Long.parseLong(context.getContentResolver().insert(NGMediaStore.Collection2.getCollectionsUri(), v).getLastPathSegment());
        int order = 0;
        for (long m : media) {
            ContentValues member = new ContentValues();
            member.put("CollectionId", id);
            member.put("Signature", signatures.get((int) m - 1));
            member.put("PlayOrder", order++);
            context.getContentResolver().insert(NGMediaStore.Collection2.CollectionMembers.getMembersUri(), member);
        }
        return id;
    }

    private static View row(RecyclerView list, String text) {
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
        assertEquals(3, list.getAdapter().getItemCount());
        row(list, "Album A").performClick();
        settle();
        // the album's songs screen opens on top of the list
        unnamed.AlbumArtistFragment album = (unnamed.AlbumArtistFragment) activity.getSupportFragmentManager().findFragmentByTag("AlbumFragment");
        assertNotNull("album not opened", album);
        assertEquals("Album A", album.getAlbumName());
        List<String> songs = texts(list(activity));
        assertTrue(songs.contains("Alpha Two") && !songs.contains("Beta One"));
    }

    @Test
    public void b2ArtistsList() {
        Activity activity = open(ArtistsActivity.class, new Intent(context, ArtistsActivity.class));
        List<String> rows = texts(list(activity));
        System.out.println("B2 artists: " + rows);
        assertTrue(rows.contains("Ann") && rows.contains("Bob") && rows.contains("Cid"));
    }

    /** B3 and B4: a composer's or a genre's albums, then an album's songs (scoped to that composer or genre). */
    @Test
    public void b3b4ComposersAndGenresToAlbumsToSongs() {
        ComposersActivity composers = open(ComposersActivity.class, new Intent(context, ComposersActivity.class));
        System.out.println("B3 composers: " + texts(list(composers)));
        row(list(composers), "Comp Bob").performClick();
        settle();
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
        row(list(genres), "Rock").performClick();
        settle();
        System.out.println("B4 albums: " + texts(list(genres)));
        assertEquals(3, list(genres).getAdapter().getItemCount());
        row(list(genres), "Album A").performClick();
        settle();
        System.out.println("B4 songs: " + texts(list(genres)));
        songs = texts(list(genres));
        assertTrue(songs.contains("Alpha One") && songs.contains("Alpha Two") && !songs.contains("Beta One"));
    }

    @Test
    public void b5SongsTapPlaysFromThatSong() throws Exception {
        unnamed.SettingsUtils.setDownloadArtwork(context, true); // no data-use prompt
        SongsActivity activity = open(SongsActivity.class, new Intent(context, SongsActivity.class));
        RecyclerView list = list(activity);
        assertEquals(4, list.getAdapter().getItemCount());
        row(list, "Beta One").performClick();
        settle();
        // the screen hands the queue to BasePlayerActivity.setPlayQueue, which keeps it until the player service connects
        java.lang.reflect.Field pending = unnamed.BasePlayerActivity.class.getDeclaredField("pendingRequest");
        pending.setAccessible(true);
        Object request = pending.get(activity);
        assertNotNull("no play request", request);
        java.lang.reflect.Field q = request.getClass().getDeclaredField("val$queue");
        q.setAccessible(true);
        ArrayPlayQueue queue = (ArrayPlayQueue) q.get(request);
        System.out.println("B5 queue: size " + queue.size() + " position " + queue.getPosition());
        assertEquals(4, queue.size());
        assertEquals(2, queue.getPosition()); // sorted by title: Alpha One, Alpha Two, Beta One, Gamma One
    }

    @Test
    public void b6PlaylistsListAndMembers() {
        long id = playlist("Road Mix", 4, 1);
        playlist("Quiet", 2);
        Activity activity = open(PlaylistsActivity.class, new Intent(context, PlaylistsActivity.class));
        List<String> rows = texts(list(activity));
        System.out.println("B6 playlists: " + rows);
        assertTrue(rows.contains("Road Mix") && rows.contains("Quiet"));
        Intent members = new Intent(context, PlaylistsActivity.class)
                .putExtra(PlaylistsActivity.ExtraKeys.getPlaylistIdExtra(), id)
                .putExtra(PlaylistsActivity.ExtraKeys.getPlaylistNameExtra(), "Road Mix");
        List<String> songs = texts(list(open(PlaylistsActivity.class, members)));
        System.out.println("B6 members: " + songs);
        assertEquals("Gamma One", songs.get(0));
        assertTrue(songs.contains("Alpha One") && !songs.contains("Beta One"));
    }

    @Test
    public void b7FoldersDrillDown() {
        FoldersActivity activity = open(FoldersActivity.class, new Intent(context, FoldersActivity.class));
        List<String> rows = texts(list(activity));
        System.out.println("B7 folders: " + rows);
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
        activity.onBackPressed();
        settle();
        assertTrue(texts(list(activity)).contains("Album C"));
    }

    /** B8: the videos list shows only videos; a tap opens the video player on that video. */
    @Test
    public void b8VideosListAndPlay() {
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
        long clip = Long.parseLong(context.getContentResolver().insert(NGMediaStore.Media.getContentUri(), v).getLastPathSegment());
        VideosActivity activity = open(VideosActivity.class, new Intent(context, VideosActivity.class));
        List<String> rows = texts(list(activity));
        System.out.println("B8 videos: " + rows);
        assertTrue(rows.contains("Holiday Clip") && !rows.contains("Alpha One"));
        row(list(activity), "Holiday Clip").performClick();
        settle();
        Intent play = shadowOf(activity).getNextStartedActivity();
        while (play != null && play.getComponent() == null) play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(NGMediaStore.Media.getMediaUri(clip), play.getData());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        settle();
        assertTrue(!player.isFinishing());
    }

    @Test
    public void b9PickReturnsSongUriAndTitle() {
        Intent pick = new Intent(Intent.ACTION_PICK).setClass(context, SongsActivity.class).setType("vnd.android.cursor.dir/audio");
        SongsActivity activity = open(SongsActivity.class, pick);
        row(list(activity), "Gamma One").performClick();
        settle();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Gamma One", result.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(NGMediaStore.Media.getMediaUri(4), result.getData());
    }

    private static unnamed.NextGenSongsFragment songs(SongsActivity activity) {
        return (unnamed.NextGenSongsFragment) activity.getSupportFragmentManager().findFragmentByTag("SongsFragment");
    }

    @Test
    public void b11SortPersistedAndFilter() {
        SongsActivity activity = open(SongsActivity.class, new Intent(context, SongsActivity.class));
        assertEquals("Alpha One", texts(list(activity)).get(0));
        songs(activity).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.reverse_order));
        settle();
        System.out.println("B11 reversed: " + texts(list(activity)));
        assertEquals("Gamma One", texts(list(activity)).get(0));
        // the order is kept: a new songs screen opens reversed
        SongsActivity again = open(SongsActivity.class, new Intent(context, SongsActivity.class));
        assertEquals("Gamma One", texts(list(again)).get(0));
        // search filter
        songs(again).setFilter("beta");
        settle();
        System.out.println("B11 filtered: " + texts(list(again)));
        assertEquals(1, list(again).getAdapter().getItemCount());
        assertEquals("Beta One", texts(list(again)).get(0));
    }

    /** Rules the lists rest on: sort clauses, the section index of the fast scroller, blank filters. */
    @Test
    public void rulesSortingSectionIndexFilter() {
        // sorting: artist order keeps title as second key; reverse flips the first key only
        String collate = com.valreVel.db.BaseViewModel.Companion.getCollateClause();
        assertEquals("Artists.SortName" + collate + ", Media.SortTitle" + collate,
                unnamed.NextGenSongsFragment.Companion.buildSortOrder(1, false));
        assertEquals("Media.Year ASC, Media.SortTitle" + collate,
                unnamed.NextGenSongsFragment.Companion.buildSortOrder(2, true));
        assertEquals("Collection_Media.PlayOrder", unnamed.NextGenSongsFragment.Companion.buildSortOrder(10, false));
        // section index: one letter at each position where the first letter changes
        track("alpha Three", "Dee", "Album D", 1);
        SongsActivity activity = open(SongsActivity.class, new Intent(context, SongsActivity.class));
        unnamed.SelectableAdapter<?, ?> adapter = (unnamed.SelectableAdapter<?, ?>) list(activity).getAdapter();
        settle();
        assertTrue(adapter.hasSections());
        assertEquals("A", adapter.getSectionName(0));
        assertEquals("A", adapter.getSectionName(2));
        assertEquals("B", adapter.getSectionName(3));
        assertEquals("G", adapter.getSectionName(4));
        // a blank search is no filter
        songs(activity).setFilter("   ");
        settle();
        assertEquals(5, adapter.getItemCount());
    }
}
