package com.valreVel.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import unnamed.AppPrefs;
import unnamed.FileUtils;

/**
 * F3: the Wi-Fi sync server, started the way the app starts it (SyncService.startSyncService's
 * intent), answering device, auth, fs and ping requests over HTTP on loopback; pairing with the
 * passcode, then the token.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private Context context;
    /**
     * Controller of the running service; tearDown destroys it, and a passcode reset sends it a
     * second start command.
     */
    private ServiceController<SyncService> service;

    /**
     * Status code and raw body of one HTTP reply; body is empty when the server sent nothing.
     */
    static final class Reply {
        final int status;
        final byte[] body;

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the phone is on Wi-Fi; DNS-SD goes out on its address (loopback here)
        android.net.wifi.WifiInfo wifi = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        Shadows.shadowOf(wifi).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        Shadows.shadowOf((android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        SyncService.startSyncService(context);
        // Under Robolectric, startSyncService only records a start intent; the service is built
        // from that same intent, so it starts the way the app starts it.
        Intent start = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncService.class.getName(), start.getComponent().getClassName());
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
        // The server comes up asynchronously; a socket connect is retried every 100 ms for up to
        // 20 seconds, and the first successful connect ends the wait.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", 9968)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw new AssertionError("sync server did not start");
                Thread.sleep(100);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        // onDestroy begins shutting the server down; the loop below holds the next test back until
        // the port is free.
        service.destroy();
        // the server stops on the service's own thread: wait until the port is free again
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // A successful connect means the port is still open, so the loop sleeps and retries;
            // the first refused connect returns.
            try (Socket s = new Socket("127.0.0.1", 9968)) {
                Thread.sleep(100);
            } catch (Exception closed) {
                return;
            }
        }
        throw new AssertionError("sync server still listening after onDestroy");
    }

    private static Reply get(String path, String tokenHeader) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9968" + path).openConnection();
        // The header is set only when a token is given, since some requests send it in the query
        // string instead.
        if (tokenHeader != null) c.setRequestProperty("X-valreVel-Token", tokenHeader);
        int status = c.getResponseCode();
        // HttpURLConnection throws from getInputStream on an error status, so codes of 400 and
        // above read the error stream, which may be null.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
        }
        c.disconnect();
        return new Reply(status, out.toByteArray());
    }

    private static String q(String s) throws Exception {
        // URL-encodes query values, so reserved characters in a passcode hash or token reach the
        // server unchanged.
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void pairWithThePasscodeThenUseTheToken() throws Exception {
        // open to anyone: the device's properties and name
        Reply properties = get("/device/properties", null);
        assertEquals(200, properties.status);
        // The properties and devicename requests need no token, and the devicename body is exactly
        // Build.MODEL.
        assertTrue(properties.text(), properties.text().contains("DeviceName") && properties.text().contains(Build.MODEL));
        assertEquals(Build.MODEL, get("/device/getprop?name=devicename", null).text());

        // everything else needs the token, which only the passcode gets
        assertEquals(403, get("/auth/validate", null).status);
        // Guarded paths answer 403 without a valid token, a wrong password on login is also 403,
        // and a login with no password parameter is 400.
        assertEquals(403, get("/ping", null).status);
        assertEquals(403, get("/fs/list", "not-the-token").status);
        assertEquals(403, get("/auth/login?password=" + q("d3Jvbmc"), null).status);
        assertEquals(400, get("/auth/login", null).status);

        // The encoded passcode from AuthUtils logs in; the 200 body is the token itself, and the
        // paired device count becomes 1.
        Reply login = get("/auth/login?password=" + q(AuthUtils.getEncodedPasscode(context)), null);
        assertEquals(200, login.status);
        String token = login.text();
        assertEquals(AuthUtils.getToken(context), token);
        assertEquals(1, AuthUtils.getDeviceCount(context));

        // The token is accepted both as the token query parameter and as the header.
        assertEquals(200, get("/auth/validate?token=" + q(token), null).status);
        assertEquals(200, get("/auth/validate", token).status);
        assertEquals(200, get("/ping?token=" + q(token), null).status);
        // an unknown command
        assertEquals(400, get("/device/nosuchcommand", token).status);
    }

    @Test
    public void fileSystemRequestsStayInsideTheAppStorage() throws Exception {
        String token = get("/auth/login?password=" + q(AuthUtils.getEncodedPasscode(context)), null).text();
        // The file is written straight into the app storage directory that the fs paths serve
        // from.
        File dir = FileUtils.getAppStorageDir(context);
        dir.mkdirs();
        File song = new File(dir, "song.mp3");
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        Reply list = get("/fs/list", token);
        assertEquals(200, list.status);
        assertTrue(list.text(), list.text().contains("song.mp3"));

        // Paths are relative to that directory: /song.mp3 returns its four bytes unchanged.
        Reply file = get("/fs/get?path=" + q("/song.mp3"), token);
        assertEquals(200, file.status);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, file.body);
        // A path that climbs above the directory and a name that doesn't exist both get 404.
        assertEquals(404, get("/fs/get?path=" + q("../../etc/hosts"), token).status);
        assertEquals(404, get("/fs/get?path=" + q("missing.mp3"), token).status);
    }

    @Test
    public void theListingKeepsAFileWhoseNameHasAnEmoji() throws Exception {
        String token = get("/auth/login?password=" + q(AuthUtils.getEncodedPasscode(context)), null).text();
        File dir = FileUtils.getAppStorageDir(context);
        dir.mkdirs();
        // The two escapes form one character outside the Basic Multilingual Plane as a UTF-16
        // surrogate pair, four bytes in UTF-8, so the name must survive the listing's encoding to
        // match below.
        String name = "Party \uD83C\uDF89.mp3";
        assertTrue(new File(dir, name).createNewFile());
        Reply list = get("/fs/list", token);
        assertEquals(200, list.status);
        // The listing body is parsed as XML, and the file must appear as the exact text of some
        // name element.
        org.w3c.dom.NodeList names = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(list.body)).getElementsByTagName("name");
        boolean listed = false;
        for (int i = 0; i < names.getLength(); i++) listed |= name.equals(names.item(i).getTextContent());
        assertTrue(list.text(), listed);
    }

    @Test
    public void aNewPasscodeRetiresTheOldToken() throws Exception {
        String oldHash = AuthUtils.getEncodedPasscode(context);
        String oldToken = AuthUtils.getToken(context);
        // Two reads give the same token, so one token stays in use until a reset.
        assertEquals(oldToken, AuthUtils.getToken(context));
        // Passcodes are five-digit numbers, 10000 through 99999.
        assertTrue(AuthUtils.getPasscode(context) >= 10000 && AuthUtils.getPasscode(context) < 100000);

        AuthUtils.resetPasscode(context);
        // the reset restarts the service with the new passcode hash and token
        Intent restart = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Delivers the restart intent as start id 2; after it, the paired device count is back to
        // 0 and the token has changed.
        service.withIntent(restart).startCommand(0, 2);
        assertEquals(0, AuthUtils.getDeviceCount(context));
        String newToken = AuthUtils.getToken(context);
        assertNotEquals(oldToken, newToken);
        // The old token is refused at once and the new one accepted.
        assertEquals(403, get("/auth/validate", oldToken).status);
        assertEquals(200, get("/auth/validate", newToken).status);
        // A reset can produce the same five-digit passcode again, so the old hash is expected to
        // be refused only when it changed.
        if (!oldHash.equals(AuthUtils.getEncodedPasscode(context))) {
            assertEquals(403, get("/auth/login?password=" + q(oldHash), null).status);
        }
        assertEquals(200, get("/auth/login?password=" + q(AuthUtils.getEncodedPasscode(context)), null).status);
        // After the login with the new passcode, PairingCompleted reads true.
        assertTrue(AppPrefs.getBoolean(context, "PairingCompleted", false));
    }
    @Test
    public void theServerIsAdvertisedOverDnsSd() throws Exception {
        // A separate JmDNS instance on loopback browses the way a sync client would.
        javax.jmdns.JmDNS browser = javax.jmdns.JmDNS.create(java.net.InetAddress.getByName("127.0.0.1"), "sync-client");
        try {
            // list waits up to 10000 ms for replies; exactly one service of this type must answer,
            // on port 9968, with DNTPVersion 1 and the device model as properties.
            javax.jmdns.ServiceInfo[] found = browser.list("_dntp._tcp.local.", 10000);
            assertEquals(1, found.length);
            assertEquals(9968, found[0].getPort());
            assertEquals("1", found[0].getPropertyString("DNTPVersion"));
            assertEquals(Build.MODEL, found[0].getPropertyString("Model"));
        } finally {
            browser.close();
        }
    }
}
