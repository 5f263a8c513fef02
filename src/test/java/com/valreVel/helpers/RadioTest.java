/*
 * Exercises RadioTimeHelper against a local RadioDirectoryStandIn HTTP directory, whose address
 * reaches the helper through the radiotime.url system property. One directory serves the whole
 * class, so its request log builds up across tests. Assertions that read the newest request, or
 * that use lastRequest, depend on that shared log, and one test clears it first. Each test starts
 * with AppPrefs.cache cleared, and the favourites test relies on that when it expects hasFavorites
 * to start false. The browse-tree test drives AudioPlayerService directly and polls with await,
 * which pumps the main looper until a condition holds or twenty seconds pass.
 */
package com.valreVel.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.RatingCompat;
import android.util.Pair;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.RadioDirectoryStandIn;
import unnamed.AppPrefs;
import unnamed.PlayableItem;

/**
 * E5: radio browse, search, favourites and playing a station, through RadioTimeHelper (what
 * RadioListFragment and RadioActivity call), against the local radio directory.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * Shared by every test; created in startDirectory and stopped in stopDirectory.
     */
    private static RadioDirectoryStandIn directory;
    private Context context;

    @BeforeClass
    public static void startDirectory() {
        // Delta Loop, added before any test runs, is why "Blues" appears as the last genre row in
        // browseNearbyThenAFolder.
        directory = new RadioDirectoryStandIn();
        // a station of a genre the directory does not start with
        directory.add("s1004", "Delta Loop", "Blues all night", "", "g40", "Blues", "Elsewhere", false);
        // Set after the directory is running, so baseUrl carries its live address; it must be in
        // place before any test calls RadioTimeHelper.
        System.setProperty("radiotime.url", directory.baseUrl());
    }

    @AfterClass
    public static void stopDirectory() {
        // Cleared before stopping, so no later test class in the same JVM sees an address that no
        // longer answers.
        System.clearProperty("radiotime.url");
        directory.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Without this, favourites or other values cached by an earlier test would carry into the
        // next one.
        AppPrefs.cache.clear();
    }

    /**
     * Headers get a "# " prefix, so one list of strings captures both the order and which rows are
     * headers; for example a header "Genres" becomes "# Genres".
     */
    private static List<String> texts(List<RadioTimeHelper.BrowseItem> items) {
        List<String> texts = new ArrayList<>();
        for (RadioTimeHelper.BrowseItem item : items) texts.add((item.isHeader ? "# " : "") + item.text);
        return texts;
    }

    @Test
    public void browseNearbyThenAFolder() throws Exception {
        // A null URL asks for the top level.
        List<RadioTimeHelper.BrowseItem> top = RadioTimeHelper.browseStations(context, null);
        // sections are flattened into a header and their rows; the podcast section is left out
        assertEquals(java.util.Arrays.asList("# Local Stations", "Loopback FM", "Standin Jazz", "# Genres", "Rock", "Jazz", "Talk", "Blues"), texts(top));
        // Index 1 is the first row under "# Local Stations", Loopback FM.
        assertTrue(top.get(1).isAudio());
        assertEquals("s1001", top.get(1).guide_id);
        assertEquals("128 mp3", top.get(1).getFormat());

        // Index 6 in the list above is "Talk"; its URL is passed back in as the folder to open.
        RadioTimeHelper.BrowseItem talk = top.get(6);
        List<RadioTimeHelper.BrowseItem> folder = RadioTimeHelper.browseStations(context, talk.URL);
        assertEquals(java.util.Arrays.asList("# Stations", "Test Talk Radio"), texts(folder));
        // The newest logged request is the folder browse just made, and it must ask for JSON.
        assertTrue(directory.requests().get(directory.requests().size() - 1).query.contains("render=json"));
    }

    @Test
    public void searchFindsStationsByNameOrGenre() throws Exception {
        // Each result list is compared whole, so an extra or missing match fails the test.
        assertEquals(java.util.Arrays.asList("Standin Jazz"), texts(RadioTimeHelper.searchStations(context, "jazz")));
        assertEquals(java.util.Arrays.asList("Loopback FM"), texts(RadioTimeHelper.searchStations(context, "loopback")));
        assertTrue(RadioTimeHelper.searchStations(context, "nothing-like-this").isEmpty());
        // the search carries the device's radio id, made once and kept
        String uid = RadioTimeHelper.getRadioUid(context);
        // getRadioUid runs after the searches, so this passes only if the id the last search sent
        // equals the one returned now.
        assertEquals(uid, directory.requests().get(directory.requests().size() - 1).param("serial"));
        assertEquals(uid, RadioTimeHelper.getRadioUid(context));
    }

    @Test
    public void favouritesAreAHeartRatingAndAFolder() throws Exception {
        RadioTimeHelper.RadioMediaDomain domain = new RadioTimeHelper.RadioMediaDomain(context);
        // Checked first, so the two heart ratings below are the only favourites.
        assertFalse(RadioTimeHelper.hasFavorites(context));
        assertTrue(domain.setRating("s1003", RatingCompat.newHeartRating(true)));
        assertTrue(domain.setRating("s1001", RatingCompat.newHeartRating(true)));
        // A star rating is refused and returns false; s1001 stays a favourite, as the folder
        // listing below confirms.
        assertFalse(domain.setRating("s1001", RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, 5)));

        List<RadioTimeHelper.BrowseItem> top = RadioTimeHelper.browseStations(context, null);
        // Once a favourite exists, the top level gains a first row whose URL is the literal
        // "RadioFavorites", the same key used to open that folder below.
        assertEquals("RadioFavorites", top.get(0).URL);
        // the favourites folder describes each station and sorts by name
        assertEquals(java.util.Arrays.asList("Loopback FM", "Test Talk Radio"), texts(RadioTimeHelper.browseStations(context, "RadioFavorites")));

        // Un-hearting s1003 removes Test Talk Radio, so the folder shrinks to Loopback FM alone.
        assertTrue(domain.setRating("s1003", RatingCompat.newHeartRating(false)));
        assertEquals(java.util.Arrays.asList("Loopback FM"), texts(RadioTimeHelper.browseStations(context, "RadioFavorites")));
    }

    /** The media browser's radio ids (cars): folders open with their id, and a station's id plays that station. */
    @Test
    public void theBrowseTreesStationIdsPlayThatStation() throws Exception {
        // Built and created through Robolectric, so its browse tree and session callback exist
        // without binding to it.
        com.valreVel.cloudPlayer.AudioPlayerService service = org.robolectric.Robolectric.buildService(com.valreVel.cloudPlayer.AudioPlayerService.class).create().get();
        List<android.support.v4.media.MediaBrowserCompat.MediaItem> top = children(service, "__RADIO__");
        // Index 0 is Loopback FM and index 4 is Talk, which fits the browse list with its header
        // rows left out.
        android.support.v4.media.MediaBrowserCompat.MediaItem talk = top.get(4);
        assertEquals("Talk", talk.getDescription().getTitle().toString());
        assertTrue(talk.isBrowsable());
        assertEquals("Test Talk Radio", children(service, talk.getMediaId()).get(0).getDescription().getTitle().toString());

        android.support.v4.media.MediaBrowserCompat.MediaItem station = top.get(0);
        assertEquals("Loopback FM", station.getDescription().getTitle().toString());
        assertTrue(station.isPlayable());
        // The session callback is a private field read by reflection, so play can be started the
        // way a media controller would.
        android.support.v4.media.session.MediaSessionCompat.Callback session = org.robolectric.util.ReflectionHelpers.getField(service, "sessionCallback");
        directory.clearRequests(); // an earlier test's station was described too
        session.onPlayFromMediaId(station.getMediaId(), new android.os.Bundle());
        // Play runs asynchronously, so this waits until the service holds a RadioPlayQueue and a
        // Describe request has been logged.
        await(() -> service.getPlayQueue() instanceof RadioTimeHelper.RadioPlayQueue && lastRequest("/Describe.ashx") != null);
        assertEquals("s1001", lastRequest("/Describe.ashx").param("id"));
    }

    /**
     * onLoadChildren may answer later, so this waits on result.done before reading result.sent.
     */
    private static List<android.support.v4.media.MediaBrowserCompat.MediaItem> children(com.valreVel.cloudPlayer.AudioPlayerService service, String parent) throws Exception {
        androidx.media.TestBrowserResult<List<android.support.v4.media.MediaBrowserCompat.MediaItem>> result = new androidx.media.TestBrowserResult<>();
        service.onLoadChildren(parent, result);
        await(() -> result.done);
        return result.sent;
    }

    /**
     * Polls about every 20 ms for up to 20 s, idling the main looper each round so posted work
     * runs; on timeout it throws AssertionError rather than returning.
     */
    private static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    private static standin.LocalHttpStandIn.Request lastRequest(String path) {
        standin.LocalHttpStandIn.Request found = null;
        // found is overwritten on each match, so the latest matching request is returned, or null
        // if none matches.
        for (standin.LocalHttpStandIn.Request r : directory.requests()) if (r.path.equals(path)) found = r;
        return found;
    }

    @Test
    public void playingAStationResolvesItsStream() throws Exception {
        RadioTimeHelper.RadioMediaDomain domain = new RadioTimeHelper.RadioMediaDomain(context);
        // s1001's tune answer leads straight to its stream URL.
        PlayableItem direct = domain.getItem("s1001");
        assertNotNull(direct);
        Pair<Uri, Map<String, String>> source = direct.getRemoteUri();
        assertEquals(directory.streamUrl("s1001"), source.first.toString());

        // this station's tune answer is a .pls playlist, which is followed to its first URL
        Pair<Uri, Map<String, String>> viaPlaylist = domain.getItem("s1002").getRemoteUri();
        assertEquals(directory.streamUrl("s1002"), viaPlaylist.first.toString());
        // The share URI is the station's own site, not its stream URL.
        assertEquals("http://s1002.station.invalid/", ((RadioTimeHelper.RadioStreamItem) domain.getItem("s1002")).getShareUri().toString());
    }
}
