/*
 * Checks three pieces of PodcastUpdateService directly, without running the service: reading
 * itunes:duration text as milliseconds, decrypting stored feed credentials, and trimming
 * auto-downloaded episodes to the configured count. The first two call static helpers with fixed
 * inputs. The third inserts a podcast and five episodes through the content resolver, runs
 * enforceAutoDownloadCountLimit once, and then checks which rows keep a Location and which files
 * remain on disk.
 */
package com.valreVel.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.valreVel.providers.NGPodcastStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.CryptoUtils;
import unnamed.SettingsUtils;

/**
 * The rules E1-E4 rest on: itunes:duration parsing, the stored feed credentials, and the limit on
 * auto-downloaded episodes kept per podcast.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastRulesTest {

    @Test
    public void durationsInClockFormSecondsOrNonsense() {
        // Clock parts are read from the right as seconds, minutes and hours: 1:02:03 is 3600 + 120
        // + 3 = 3723 s, returned as 3723000 ms.
        assertEquals(3723000L, PodcastUpdateService.parseDuration("1:02:03"));
        // 10:00 is 600 s. With four parts the first counts days, so 1:01:01:01 below is 86400 +
        // 3600 + 60 + 1 = 90061 s.
        assertEquals(600000L, PodcastUpdateService.parseDuration("10:00"));
        assertEquals(45000L, PodcastUpdateService.parseDuration("00:45"));
        // fractions of a second are dropped
        assertEquals(61000L, PodcastUpdateService.parseDuration("1:01.5"));
        // A bare number is taken as seconds, so 95 becomes 95000 ms.
        assertEquals(95000L, PodcastUpdateService.parseDuration("95"));
        // days:hours:minutes:seconds
        assertEquals(90061000L, PodcastUpdateService.parseDuration("1:01:01:01"));
        // what cannot be read counts as unknown (0), a bad clock part as -1 in the millis form
        assertEquals(0L, PodcastUpdateService.parseDuration("about an hour"));
        assertEquals(-1L, PodcastUpdateService.parseDurationMillis("1:xx"));
        assertEquals(0L, PodcastUpdateService.parseDuration("1:xx"));
        // A null input takes the same -1 path as a malformed part in the millis form.
        assertEquals(-1L, PodcastUpdateService.parseDurationMillis(null));
    }

    @Test
    public void credentialsAreStoredEncryptedAndReadBack() throws Exception {
        // the form the service stores (HANDLE_SOURCE_AUTH): AES with the app key, then Base64
        String stored = Base64.encodeToString(CryptoUtils.encrypt(PodcastUpdateService.credentialKey, "s3cret".getBytes("UTF-8")), Base64.DEFAULT);
        // The stored form, Base64 of the AES output, must not be or contain the plaintext.
        assertNotEquals("s3cret", stored);
        assertFalse(stored.contains("s3cret"));
        // decryptCredential must undo both steps and read the bytes as UTF-8 to give back the
        // original text.
        assertEquals("s3cret", PodcastUpdateService.decryptCredential(stored));
        // Non-ASCII characters and spaces must survive the UTF-8 byte round trip.
        assertEquals("n\u00e4me with spaces", PodcastUpdateService.decryptCredential(
                Base64.encodeToString(CryptoUtils.encrypt(PodcastUpdateService.credentialKey, "n\u00e4me with spaces".getBytes("UTF-8")), Base64.DEFAULT)));
        // nothing stored, or something that is not a credential, gives no credential
        assertNull(PodcastUpdateService.decryptCredential(null));
        assertNull(PodcastUpdateService.decryptCredential(""));
        // Valid Base64 that did not come from the encryption must give null, not garbage or an
        // exception.
        assertNull(PodcastUpdateService.decryptCredential("bm55WUThB4C1mDMcDP=="));
    }

    @Test
    public void theAutoDownloadLimitKeepsTheNewestDownloadsAndPinnedOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The limit is 2 downloaded episodes per podcast.
        SettingsUtils.setPodcastDownloadCount(context, 2);
        ContentValues podcast = new ContentValues();
        podcast.put("FeedUrl", "http://feeds.invalid/limit.xml");
        podcast.put("Title", "Limit");
        Uri podcastUri = context.getContentResolver().insert(NGPodcastStore.Podcasts.getPodcastsUri(), podcast);
        // The provider returns the new row's URI, and its last segment is the podcast id that the
        // episodes refer to.
        long podcastId = Long.parseLong(podcastUri.getLastPathSegment());
        File dir = new File(context.getFilesDir(), "episodes");
        dir.mkdirs();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            File f = new File(dir, "ep" + i + ".mp3");
            try (FileOutputStream out = new FileOutputStream(f)) {
                // Each file gets one byte, so it exists on disk and its deletion can be checked.
                out.write(i);
            }
            files.add(f);
            ContentValues episode = new ContentValues();
            episode.put("PodcastId", podcastId);
            episode.put("SourceUri", "http://feeds.invalid/ep" + i + ".mp3");
            episode.put("Title", "Episode " + i);
            // Publication dates 0, 1000, ..., 4000 make a higher index newer, so Episode 4 and
            // Episode 3 are the two newest.
            episode.put("PublicationDate", 1000L * i);
            episode.put("Location", f.getPath());
            // the oldest episode is pinned and stays whatever the limit
            episode.put("Pinned", i == 0 ? 1 : 0);
            context.getContentResolver().insert(NGPodcastStore.Episodes.getContentUri(), episode);
        }

        // The assertions follow straight after with no waiting, so the trimming is expected to be
        // done when this call returns.
        PodcastUpdateService.enforceAutoDownloadCountLimit(context);

        List<String> kept = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId),
                new String[]{"Title"}, "Location IS NOT NULL", null, "PublicationDate DESC")) {
            while (c.moveToNext()) kept.add(c.getString(0));
        }
        // The two newest episodes and the pinned oldest keep a Location. Episodes 1 and 2 are
        // beyond the limit and not pinned, so they lose it, and DESC order puts Episode 0 last.
        assertEquals(java.util.Arrays.asList("Episode 4", "Episode 3", "Episode 0"), kept);
        assertTrue(files.get(4).exists() && files.get(3).exists() && files.get(0).exists());
        // The trimmed episodes' files are deleted as well, not only their Location values.
        assertFalse(files.get(2).exists() || files.get(1).exists());
    }
}
