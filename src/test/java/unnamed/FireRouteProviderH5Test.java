/*
 * Drives FireRouteProvider against a LoopbackFireTv on loopback. The tests send a discovery
 * request, wait for the WhisperLink registrar, start the TV, wait until its UUID appears among the
 * provider's routes, then send MediaControlIntent requests to the route controller and wait for
 * the TV's player to reach each state. The last test instead launches the app's launcher activity,
 * has a StandInMdnsResponder announce the TV, and plays a song through the cast chooser. All waits
 * go through waitFor, and tearDown ends discovery and stops the TV so the next test starts clean.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.amazon.whisperlink.platform.WhisperPlayImpl;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperplay.fling.media.receiver.impl.LoopbackFireTv;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;
import com.android.billingclient.api.Purchase;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.FileMediaDomain;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.StandInMdnsResponder;

/**
 * H5: the stand-in Fire TV on loopback is discovered by the Fire route provider and appears as a
 * route; a song routed to it is set, played, paused, sought and stopped there, and its status
 * comes back to the route. From the launcher, the TV announced on the network is listed by the
 * cast chooser, and choosing it plays the song there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FireRouteProviderH5Test {

    /**
     * A polled condition, supplied both as lambdas and as anonymous classes.
     */
    private interface Check {
        boolean ok();
    }

    /**
     * Set by each test so tearDown can stop what was started; null when a test never got that far
     * or has already stopped it.
     */
    private LoopbackFireTv tv;
    private FireRouteProvider provider;

    /**
     * Checks up to 300 times, 50 ms apart, for about 15 s in all. Before each check it runs queued
     * main-looper work so that anything posted there by background threads is delivered. On
     * timeout it fails and names what it was waiting for.
     */
    private static void waitFor(String what, Check check) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.ok()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Builds a remote-playback control intent. The item id is left off for play, which creates the
     * item, and set for requests about an existing item.
     */
    private static Intent control(String action, String itemId) {
        Intent intent = new Intent(action);
        intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        if (itemId != null) {
            intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, itemId);
        }
        return intent;
    }

    /**
     * The provider has no descriptor until it first publishes one, so a null descriptor counts as
     * no TV route.
     */
    private boolean hasTvRoute() {
        MediaRouteProviderDescriptor d = provider.getDescriptor();
        if (d == null) {
            return false;
        }
        for (MediaRouteDescriptor r : d.getRoutes()) {
            if (LoopbackFireTv.UUID.equals(r.getId())) {
                return true;
            }
        }
        return false;
    }

    @After
    public void tearDown() throws Exception {
        // Only the launcher test sets this property, and clearing it keeps it from reaching the
        // next test.
        System.clearProperty("zeroconf.address");
        if (provider != null) {
            // A null request drops discovery, which starts the idle shutdown awaited on the next
            // line.
            provider.onDiscoveryRequestChanged(null);
            // the app's idle shutdown of discovery comes 10 s later: let it end here, not inside the next test
            waitFor("the idle shutdown", () -> WhisperPlayImpl.getInstance().discovery() == null);
        }
        if (tv != null) {
            tv.stop();
        }
    }

    @Test
    public void songPlaysOnLoopbackFireTv() throws Exception {
        provider = new FireRouteProvider(RuntimeEnvironment.getApplication());
        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
        // The true flag asks the router for an active scan.
        provider.onDiscoveryRequestChanged(new MediaRouteDiscoveryRequest(selector, true));

        waitFor("the WhisperLink platform", new Check() {
            @Override
            public boolean ok() {
                return WhisperLinkPlatform.getRegistrar() != null;
            }
        });
        // The TV is started only once the WhisperLink platform is up.
        tv = new LoopbackFireTv();
        tv.start();
        waitFor("the Fire TV route", new Check() {
            @Override
            public boolean ok() {
                return hasTvRoute();
            }
        });

        MediaRouteController rc = (MediaRouteController) provider.onCreateRouteController(LoopbackFireTv.UUID);
        assertNotNull(rc);
        final LoopbackFireTv.Player player = tv.getPlayer();

        // A one-element array lets the anonymous callback store the id it receives.
        final String[] itemId = new String[1];
        Intent play = control(MediaControlIntent.ACTION_PLAY, null);
        play.setDataAndType(Uri.parse("http://127.0.0.1/music/song.mp3"), "audio/mpeg");
        Bundle metadata = new Bundle();
        metadata.putString("android.media.metadata.TITLE", "Song");
        play.putExtra(MediaControlIntent.EXTRA_ITEM_METADATA, metadata);
        assertTrue(rc.onControlRequest(play, new MediaRouter.ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
                itemId[0] = data.getString(MediaControlIntent.EXTRA_ITEM_ID);
            }
        }));
        // This is checked without waiting, so the play result must be delivered before
        // onControlRequest returns.
        assertNotNull(itemId[0]);
        waitFor("playing on the TV", new Check() {
            @Override
            public boolean ok() {
                return player.getState() == MediaState.Playing;
            }
        });
        assertEquals("http://127.0.0.1/music/song.mp3", player.getSource());

        rc.onControlRequest(control(MediaControlIntent.ACTION_PAUSE, itemId[0]), null);
        waitFor("paused on the TV", new Check() {
            @Override
            public boolean ok() {
                return player.getState() == MediaState.Paused;
            }
        });

        Intent seek = control(MediaControlIntent.ACTION_SEEK, itemId[0]);
        // 30000 ms is 30 s into the song, and the player must then report exactly that position.
        seek.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 30000L);
        assertTrue(rc.onControlRequest(seek, null));
        waitFor("sought on the TV", new Check() {
            @Override
            public boolean ok() {
                return player.getPosition() == 30000L;
            }
        });

        // The TV's status comes back: the route reports the pause it pushed.
        final int[] state = new int[1];
        // Each round sends a fresh status request; state keeps the last reported value until a
        // paused one arrives.
        waitFor("paused status on the route", new Check() {
            @Override
            public boolean ok() {
                rc.onControlRequest(control(MediaControlIntent.ACTION_GET_STATUS, itemId[0]),
                        new MediaRouter.ControlRequestCallback() {
                            @Override
                            public void onResult(Bundle data) {
                                MediaItemStatus s = MediaItemStatus.fromBundle(
                                        data.getBundle(MediaControlIntent.EXTRA_ITEM_STATUS));
                                state[0] = s.getPlaybackState();
                            }
                        });
                return state[0] == MediaItemStatus.PLAYBACK_STATE_PAUSED;
            }
        });

        rc.onControlRequest(control(MediaControlIntent.ACTION_STOP, itemId[0]), null);
        waitFor("stopped on the TV", new Check() {
            @Override
            public boolean ok() {
                return player.getState() == MediaState.Finished;
            }
        });
    }

    /** A song sent to a TV that went away meanwhile is reported as failed, not left pending. */
    @Test
    public void aSongSentToATvThatIsGoneReportsAnError() throws Exception {
        provider = new FireRouteProvider(RuntimeEnvironment.getApplication());
        provider.onDiscoveryRequestChanged(new MediaRouteDiscoveryRequest(new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build(), true));
        waitFor("the WhisperLink platform", () -> WhisperLinkPlatform.getRegistrar() != null);
        tv = new LoopbackFireTv();
        tv.start();
        waitFor("the Fire TV route", this::hasTvRoute);
        MediaRouteController rc = (MediaRouteController) provider.onCreateRouteController(LoopbackFireTv.UUID);
        assertNotNull(rc);
        // The TV is stopped after its controller exists but before any play request, and the field
        // is cleared so tearDown does not stop it again.
        tv.stop();
        tv = null;

        final String[] itemId = new String[1];
        Intent play = control(MediaControlIntent.ACTION_PLAY, null);
        play.setDataAndType(Uri.parse("http://127.0.0.1/music/song.mp3"), "audio/mpeg");
        play.putExtra(MediaControlIntent.EXTRA_ITEM_METADATA, new Bundle());
        assertTrue(rc.onControlRequest(play, new MediaRouter.ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
                itemId[0] = data.getString(MediaControlIntent.EXTRA_ITEM_ID);
            }
        }));
        final int[] state = new int[1];
        waitFor("an error status on the route", () -> {
            rc.onControlRequest(control(MediaControlIntent.ACTION_GET_STATUS, itemId[0]),
                    new MediaRouter.ControlRequestCallback() {
                        @Override
                        public void onResult(Bundle data) {
                            state[0] = MediaItemStatus.fromBundle(
                                    data.getBundle(MediaControlIntent.EXTRA_ITEM_STATUS)).getPlaybackState();
                        }
                    });
            return state[0] == MediaItemStatus.PLAYBACK_STATE_ERROR;
        });
    }

    /**
     * Discovery stopped by the router is shut down after the app's 10 s idle delay (the platform unbound); a later
     * scan starts it again and finds a TV that came up meanwhile.
     */
    @Test
    public void aScanAfterTheIdleShutdownFindsTheTvAgain() throws Exception {
        provider = new FireRouteProvider(RuntimeEnvironment.getApplication());
        MediaRouteDiscoveryRequest request = new MediaRouteDiscoveryRequest(new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build(), true);
        provider.onDiscoveryRequestChanged(request);
        waitFor("discovery ready", () -> WhisperPlayImpl.getInstance().isReady());
        provider.onDiscoveryRequestChanged(null);
        waitFor("the idle shutdown", () -> WhisperPlayImpl.getInstance().discovery() == null);
        Thread.sleep(500); // the platform's answer to the unbind, if any, comes in now
        // The same request is sent again, and the TV is started only afterwards, so its route can
        // only come from the restarted discovery.
        provider.onDiscoveryRequestChanged(request);
        tv = new LoopbackFireTv();
        tv.start();
        waitFor("the Fire TV route", this::hasTvRoute);
    }

    /**
     * The network's mDNS responder announces the TV's "_amzn-wplay._tcp" service, which the player's
     * NSD discovery finds and which brings up the Fire route provider; the toolbar's cast chooser
     * lists the TV, and choosing it (paid) plays the song playing here on the TV, from the app's server.
     */
    @Test
    @Config(application = com.valreVel.cloudPlayer.App.class)
    public void fromTheLauncherTheCastChooserListsTheFireTvAndChoosingItPlaysTheSongThere() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        WifiInfo wifi = ShadowWifiInfo.newInstance(); // the phone on Wi-Fi, this machine's loopback
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Try-with-resources closes the responder. It announces one device named
        // LoopbackFireTv.NAME on port 4070 with no TXT attributes.
        try (StandInMdnsResponder network = new StandInMdnsResponder("_amzn-wplay._tcp.local", Collections.singletonList(
                new StandInMdnsResponder.Device(LoopbackFireTv.NAME, 4070, new HashMap<String, byte[]>())))) {
            // Points the app's zeroconf lookups at the responder; tearDown clears this property.
            System.setProperty("zeroconf.address", network.address());
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The activity class is read from the package's launch intent, so the test starts
            // whichever activity the manifest marks as the launcher.
            Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            // NSD finds the TV: the Fire route provider is registered and starts the WhisperLink platform
            PlayerAirPlayTest.waitFor("the WhisperLink platform", () -> WhisperLinkPlatform.getRegistrar() != null);
            tv = new LoopbackFireTv();
            tv.start();

            File song = new File(context.getFilesDir(), "song.wav"); // 1 s of 8 kHz mono
            com.valreVel.cloudPlayer.MediaLibraryScanTest.writeWav(song, 8000, 1);
            // The player service is reached through MediaSessionConnection, and getService stays
            // null until it connects, hence the wait before the queue is set.
            MediaSessionConnection connection = MediaSessionConnection.Companion.obtain(context);
            PlayerAirPlayTest.waitFor("the player", () -> connection.getService() != null);
            connection.getService().setPlayQueue(ArrayPlayQueue.fromCollection(
                    Collections.singletonList(Uri.fromFile(song).toString()), FileMediaDomain.class), true);
            // A saved purchase of PremiumUtils.DEFAULT_SKU is stored before the route is chosen,
            // so the choice is made as a paying user.
            PremiumUtils.savePurchases(context, Collections.singletonList(
                    new Purchase("{\"productId\":\"" + PremiumUtils.DEFAULT_SKU + "\",\"purchaseTime\":1}", "sig")));

            final View toolbar = ((BaseActivity) home).toolbar; // the cast button shows once a route matches
            PlayerAirPlayTest.waitFor("the cast button", () -> find(toolbar, MediaRouteButton.class) != null);
            find(toolbar, MediaRouteButton.class).performClick();
            final ListView[] routes = new ListView[1];
            // The chooser is the latest dialog. The check assigns its list and holds only once the
            // TV's row is present.
            PlayerAirPlayTest.waitFor("the chooser lists the TV", () -> (routes[0] = ShadowDialog.getLatestDialog()
                    .findViewById(androidx.mediarouter.R.id.mr_chooser_list)) != null && position(routes[0]) >= 0);
            int at = position(routes[0]);
            routes[0].performItemClick(routes[0].getChildAt(at), at, at);
            PlayerAirPlayTest.waitFor("the song plays on the TV", () -> tv.getPlayer().getState() == MediaState.Playing
                    && tv.getPlayer().getSource().contains("127.0.0.1"));
            // Selecting the default route leaves the TV route before the responder closes.
            // provider is never set in this test, so tearDown skips the discovery shutdown wait
            // and only stops the TV.
            MediaRouter.getInstance(context).getDefaultRoute().select();
        }
    }

    /** The first view of the type at or under {@code view}, or null. */
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: the view itself is tested first, then each child's subtree in order.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of the Fire TV in the chooser's list, or -1. */
    private static int position(ListView routes) {
        // The list's rows are MediaRouter.RouteInfo items, and the TV's row is matched by its
        // name.
        for (int i = 0; i < routes.getCount(); i++) {
            if (LoopbackFireTv.NAME.equals(((MediaRouter.RouteInfo) routes.getItemAtPosition(i)).getName())) {
                return i;
            }
        }
        return -1;
    }
}
