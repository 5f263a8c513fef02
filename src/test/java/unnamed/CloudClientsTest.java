/*
 * Runs GoogleDriveClient and OneDriveClient against local GoogleDriveStandIn and OneDriveStandIn
 * servers, and the Dropbox client from SettingsUtils against a DropboxStandIn. The first two
 * servers are started once per class, and their URLs are set as system properties before any
 * client is built, so their contents carry over from one test to the next. Each test seeds files
 * on a server, calls the client, then checks both the parsed result and the server's own state.
 * Callback-based calls are awaited with awaitValue, which idles the main looper so callbacks
 * posted there can run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.GoogleDriveStandIn;
import standin.OneDriveStandIn;

/**
 * F1 rules: the Google Drive and OneDrive clients against their local stand-ins: quota, the change
 * cursors (Drive change ids and next links, OneDrive delta and next links, a 410 resync), token refresh,
 * download and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudClientsTest {
    /**
     * Static and shared by every test in the class, so files added by one test are still on the
     * server in the next.
     */
    private static GoogleDriveStandIn drive;
    private static OneDriveStandIn oneDrive;
    private Context context;
    /**
     * The file extensions the clients are told to keep; entries with other extensions are dropped
     * from change listings.
     */
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "flac");

    @BeforeClass
    public static void startServers() {
        drive = new GoogleDriveStandIn();
        oneDrive = new OneDriveStandIn();
        System.setProperty("googledrive.url", drive.apiUrl());
        System.setProperty("onedrive.url", oneDrive.url());
    }

    @AfterClass
    public static void stopServers() {
        drive.stop();
        oneDrive.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppPrefs.cache.clear();
        // The shadow AccountManager holds only this Google account, so a client built for any
        // other name finds no account and gets no token.
        Shadows.shadowOf(AccountManager.get(context)).addAccount(new Account("listener@example.com", "com.google"));
    }

    /**
     * Sends a GET with the optional headers and reads the body until the stream ends. An error
     * status makes getInputStream throw, which fails the calling test.
     */
    private static byte[] fetch(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Polls for up to 10 s, idling the main looper every 20 ms so results delivered on the main
     * thread can arrive, and idles once more at the end. On timeout it returns null, which makes
     * the caller's next use of the value fail.
     */
    private static <T> T awaitValue(AtomicReference<T> ref) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return ref.get();
    }

    /**
     * Joins each item's folder path with its title and sorts the list, so assertions do not depend
     * on the order in which changes are returned.
     */
    private static List<String> paths(GoogleDriveClient.ChangesCursor cursor) {
        List<String> paths = new ArrayList<>();
        for (GoogleDriveClient.DriveFile f : cursor.items) paths.add(cursor.getPath(f.parentId) + "/" + f.title);
        Collections.sort(paths);
        return paths;
    }

    @Test
    public void googleDriveQuotaChangesDownloadAndTrash() throws Exception {
        drive.addFolder("fMusic", "Music", "root");
        drive.addFolder("fRock", "Rock", "fMusic");
        drive.addFile("a1", "one.mp3", "audio/mpeg", "fRock", new byte[]{1, 2, 3});
        drive.addFile("a2", "two.flac", "audio/flac", "fMusic", new byte[]{4, 5});
        drive.addFile("d1", "notes.txt", "text/plain", "root", new byte[]{9});
        drive.addFile("a3", "three.m4a", "audio/mp4", "fMusic", new byte[]{6});
        GoogleDriveClient client = new GoogleDriveClient(context, "listener@example.com");

        final AtomicReference<Object> about = new AtomicReference<>();
        client.fetchAbout(new GoogleDriveClient.AboutListener() {
            public void onFailure() {
                about.set("failure");
            }

            public void onSuccess(GoogleDriveClient.AboutInfo info) {
                about.set(info);
            }
        });
        // The listener stores either an AboutInfo or the string "failure", so a failed call
        // surfaces here as a ClassCastException.
        GoogleDriveClient.AboutInfo info = (GoogleDriveClient.AboutInfo) awaitValue(about);
        assertEquals("Stand-in User", info.name);
        assertEquals(drive.quotaTotal, info.quotaTotal);
        // Used space is the sum of all four files, the text file included: 3 + 2 + 1 + 1 = 7
        // bytes.
        assertEquals(7, info.quotaUsed);

        // first pass: pages of 200 at most; folders only give paths; unsupported types and the
        // blacklisted id are left out
        GoogleDriveClient.ChangesCursor cursor = new GoogleDriveClient.ChangesCursor();
        // Passing "a3" as an id to leave out drops three.m4a, and notes.txt is dropped for its
        // extension, which leaves two paths.
        assertTrue(client.fetchChanges(cursor, AUDIO, Collections.singletonList("a3")));
        // folder paths are built from the parent links, the root's name left out
        assertEquals(Arrays.asList("/Music/Rock/one.mp3", "/Music/two.flac"), paths(cursor));
        assertNull(cursor.nextLink);
        long resume = cursor.changeId;

        // the stored change id resumes after the newest change seen
        drive.deleteFile("a2");
        // One file is deleted on the server and the other is trashed through the client. Both must
        // come back as removed ids, not as items.
        assertTrue(client.trashFile("a1"));
        assertTrue(drive.isTrashed("a1"));
        assertTrue(client.fetchChanges(cursor, AUDIO, Collections.<String>emptyList()));
        assertTrue(cursor.changeId > resume);
        assertTrue(cursor.items.isEmpty());
        List<String> removed = new ArrayList<>(cursor.removedIds);
        Collections.sort(removed);
        assertEquals(Arrays.asList("a1", "a2"), removed);
        // a missing file counts as trashed already
        assertTrue(client.trashFile("gone"));

        // The source pairs a URI with the Authorization header to send. Fetching with it returns
        // a3's byte, so an id left out of listings can still be downloaded.
        Pair<Uri, Map<String, String>> source = client.getDownloadUri("a3");
        assertEquals("Bearer local:listener@example.com:oauth2:https://www.googleapis.com/auth/drive", source.second.get("Authorization"));
        assertArrayEquals(new byte[]{6}, fetch(source.first.toString(), source.second));
    }

    @Test
    public void googleDriveChangesArePagedThroughNextLinks() throws Exception {
        // When the other Drive test has run first, the server still holds its files, which is why
        // the check below uses containsAll and not an exact list.
        for (int i = 0; i < 5; i++) drive.addFile("p" + i, "page" + i + ".mp3", "audio/mpeg", "root", new byte[]{(byte) i});
        GoogleDriveClient client = new GoogleDriveClient(context, "listener@example.com");
        GoogleDriveClient.ChangesCursor cursor = new GoogleDriveClient.ChangesCursor();
        List<String> all = new ArrayList<>();
        int pages = 0;
        do {
            assertTrue(client.fetchChanges(cursor, AUDIO, Collections.<String>emptyList()));
            for (GoogleDriveClient.DriveFile f : cursor.items) all.add(f.title);
            pages++;
        } while (cursor.nextLink != null && pages < 50);
        assertTrue(all.containsAll(Arrays.asList("page0.mp3", "page1.mp3", "page2.mp3", "page3.mp3", "page4.mp3")));
        // an account the device does not hold gets no token, so nothing is fetched
        assertFalse(new GoogleDriveClient(context, "stranger@example.com").fetchChanges(new GoogleDriveClient.ChangesCursor(), AUDIO, Collections.<String>emptyList()));
    }

    /**
     * Exchanges the OneDriveStandIn's auth code for tokens and builds a client from them. The
     * failure callback stores an Intent that has an action, so a null action below means success.
     */
    private OneDriveClient linkOneDrive() throws Exception {
        final AtomicReference<Intent> tokens = new AtomicReference<>();
        OneDriveClient.exchangeAuthCode(context, oneDrive.authCode, new OneDriveClient.AuthCallback() {
            public void onAuthSucceeded(Intent data) {
                tokens.set(data);
            }

            public void onAuthFailed() {
                tokens.set(new Intent("failed"));
            }
        });
        Intent data = awaitValue(tokens);
        assertNull(data.getAction());
        assertEquals(oneDrive.currentAccessToken(), data.getStringExtra("access_token"));
        // The expiry is an absolute time in milliseconds, so fresh tokens must expire later than
        // now.
        assertTrue(data.getLongExtra("expires", 0) > System.currentTimeMillis());
        return new OneDriveClient(context, data.getStringExtra("refresh_token"), data.getStringExtra("access_token"), data.getLongExtra("expires", 0), true);
    }

    @Test
    public void oneDriveTokensQuotaAndRefresh() throws Exception {
        OneDriveClient client = linkOneDrive();
        OneDriveClient.DriveInfo info = client.getDriveInfo();
        assertEquals("standin-user-1", info.userId);
        assertEquals("Stand-in OneDrive", info.userDisplayName);
        assertEquals(oneDrive.quotaTotal, info.totalSpace);

        // an expired token is refreshed before the call, and the new tokens are stored
        String oldRefresh = oneDrive.currentRefreshToken();
        // An expiry of 0 is already past, so getDriveInfo must refresh the tokens before calling,
        // and the refreshed pair is then read back from AppPrefs.
        OneDriveClient stale = new OneDriveClient(context, oldRefresh, "old-access", 0, true);
        assertNotNull(stale.getDriveInfo());
        assertEquals(oneDrive.currentRefreshToken(), AppPrefs.getString(context, "OneDriveRefreshToken", null));
        assertEquals(oneDrive.currentAccessToken(), AppPrefs.getString(context, "OneDriveAccessToken", null));

        // a refresh token that the server no longer takes: no call, and the user is asked to sign in again
        OneDriveClient revoked = new OneDriveClient(context, oldRefresh, "old-access", 0, true);
        // oldRefresh was spent by the refresh above, after which the server holds a different
        // refresh token, so this refresh is refused.
        assertFalse(revoked.refreshAccessToken());
        assertNull(revoked.getDriveInfo());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The request to sign in again is checked as a notification posted under this id.
        assertNotNull(Shadows.shadowOf(nm).getNotification(67554999));
    }

    @Test
    public void oneDriveDeltaPagesThenResumesFromItsDeltaLink() throws Exception {
        // With two entries per page, the two folders and three files cannot come back in a single
        // page, which the pages > 1 check relies on.
        oneDrive.pageSize = 2;
        oneDrive.addFolder("m", "Music", "root");
        oneDrive.addFolder("j", "Jazz Club", "m");
        oneDrive.addAudio("t1", "take five.mp3", "j", new byte[]{1, 1}, "Time Out", "Dave Brubeck", "Take Five");
        oneDrive.addAudio("t2", "so what.m4a", "m", new byte[]{2}, null, null, null);
        oneDrive.addAudio("t3", ".hidden.mp3", "m", new byte[]{3}, null, null, null);
        OneDriveClient client = linkOneDrive();

        OneDriveClient.RootPathResolver state = new OneDriveClient.RootPathResolver();
        List<String> names = new ArrayList<>();
        int pages = 0;
        do {
            assertTrue(client.getChanges(state, AUDIO, Collections.<String>emptyList()));
            for (OneDriveClient.DriveItem item : state.items) names.add(state.getPath(item.parentId) + "/" + item.name);
            pages++;
        } while (state.nextLink != null && pages < 20);
        assertTrue(pages > 1);
        Collections.sort(names);
        // dot-files and unsupported types are skipped
        assertEquals(Arrays.asList("/Music/Jazz Club/take five.mp3", "/Music/so what.m4a"), names);
        // Once nextLink is null, changeId holds the delta link that the next call resumes from.
        String deltaLink = state.changeId;
        assertNotNull(deltaLink);

        oneDrive.remove("t2");
        assertTrue(client.getChanges(state, AUDIO, Collections.<String>emptyList()));
        // Only the removed item comes back, which shows the call resumed from the delta link
        // instead of listing everything again.
        assertEquals(Collections.singletonList("t2"), state.removedIds);

        // a change token the server has dropped (410) starts over with a full listing
        oneDrive.expireDeltaToken();
        // Clearing nextLink makes the call use the stored delta link, which the server now answers
        // with 410; the call must still succeed.
        state.nextLink = null;
        assertTrue(client.getChanges(state, AUDIO, Collections.<String>emptyList()));

        // content is a redirect to the bytes; delete removes the item
        Uri content = client.getItemContentUri("t1");
        assertArrayEquals(new byte[]{1, 1}, fetch(content.toString(), null));
        assertTrue(client.deleteItem("t1"));
        assertFalse(oneDrive.exists("t1"));
    }

    @Test
    public void dropboxAccountQuotaFolderChangesLinkAndDelete() throws Exception {
        standin.DropboxStandIn dropbox = new standin.DropboxStandIn("dropbox-standin-token");
        System.setProperty("dropbox.host", dropbox.host());
        try {
            dropbox.put("/Music/Jazz/take five.mp3", new byte[]{5, 5});
            dropbox.put("/Music/so what.mp3", new byte[]{7});
            SettingsUtils.setDropboxCredentials(context, "4242", "dropbox-standin-token");
            com.dropbox.core.v2.DbxClientV2 client = SettingsUtils.getDropboxClient(context);

            assertEquals("Stand-in Dropbox", client.users().getCurrentAccount().getName().getDisplayName());
            com.dropbox.core.v2.users.SpaceUsage usage = client.users().getSpaceUsage();
            // Used space is 2 + 1 = 3 bytes for the two files.
            assertEquals(3, usage.getUsed());
            assertEquals(dropbox.allocated, usage.getAllocation().getIndividualValue().getAllocated());

            com.dropbox.core.v2.files.ListFolderResult first = client.files().listFolderBuilder("").withRecursive(true).withIncludeDeleted(true).start();
            List<String> paths = new ArrayList<>();
            for (com.dropbox.core.v2.files.Metadata m : first.getEntries()) paths.add(m.getPathLower());
            // Entries are reported by lower-cased path even though the files were put with
            // capitals.
            assertEquals(Arrays.asList("/music/jazz/take five.mp3", "/music/so what.mp3"), paths);

            String link = client.files().getTemporaryLink("/music/so what.mp3").getLink();
            assertArrayEquals(new byte[]{7}, fetch(link, null));
            client.files().delete("/music/so what.mp3");
            assertFalse(dropbox.exists("/Music/so what.mp3"));

            // the cursor returns only what changed since
            com.dropbox.core.v2.files.ListFolderResult next = client.files().listFolderContinue(first.getCursor());
            assertEquals(1, next.getEntries().size());
            assertTrue(next.getEntries().get(0) instanceof com.dropbox.core.v2.files.DeletedMetadata);
        } finally {
            // The credentials and the host property are cleared even when an assertion fails, so
            // later tests do not reach a stopped server.
            SettingsUtils.unlinkDropbox(context);
            System.clearProperty("dropbox.host");
            dropbox.stop();
        }
    }

    /**
     * A local byte[] overload, since assertArrayEquals is not among this file's static imports.
     */
    private static void assertArrayEquals(byte[] expected, byte[] actual) {
        org.junit.Assert.assertArrayEquals(expected, actual);
    }
}
