/*
 * Robolectric tests that play to other devices and edit tags through the app's own screens. They
 * cover the launcher toolbar's route chooser and AllPlay dialog, a DLNA renderer from
 * StandInRenderers driven by AudioPlayerService intents, a MediaControllerCompat and the route
 * volume slider, and a tag edit started from the Songs screen. The helpers are shared: views walks
 * a view tree, idle advances the main looper with short real sleeps so background threads get to
 * run, and waitState polls a renderer through PlayerAirPlayTest.waitFor. Tests that select a
 * renderer call StandInRenderers.reset first, and tearDown clears the zeroconf.address property
 * after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouter;

import com.lanbevex.platinum.StandInRenderers;
import com.qualcomm.qce.allplay.clicksdk.AllPlayButtonView;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.DownloadsActivity;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.MetadataEditorActivity;
import com.valreVel.cloudPlayer.SongsActivity;
import com.valreVel.media.ShadowStandInALACEncoder;
import com.valreVel.providers.MediaTestSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.StandInAirPlayReceiver;
import standin.StandInMdnsResponder;

/** Audit of playing to other devices (H) through the player screens, the route chooser and its dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInALACEncoder.class)
public class RoutesAuditTest {

    @After
    public void tearDown() {
        // Cleared after every test so a value left by one test does not reach the next.
        System.clearProperty("zeroconf.address");
    }

    /**
     * H1 and H4 from the launcher: the albums screen's toolbar cast button opens the route chooser, which lists
     * the stand-in devices (saved as target/route-chooser.png); its AllPlay button shows once the speakers'
     * zones are found and opens the AllPlay device dialog (zones, groups, volume).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theToolbarsCastAndAllPlayButtonsListTheDevicesOnTheNetwork() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Reset before any route or renderer is looked up in this test.
        StandInRenderers.reset();
        // These preferences are written before the launcher activity is built, because it reads
        // them as it starts.
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        AppPrefs.putBoolean(context, "AllPlaySupport", true);
        // try-with-resources closes the responder and then the receiver when the test ends, even
        // on failure.
        try (StandInAirPlayReceiver receiver = new StandInAirPlayReceiver();
                StandInMdnsResponder responder = PlayerAirPlayTest.announce(context, receiver, "0x0")) {
            // The launcher activity is resolved from the package's launch intent, so the test runs
            // whichever activity the app declares as launcher. It is then cast to BaseActivity for
            // its toolbar.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            final View toolbar = ((BaseActivity) home).toolbar;
            // Takes the first AllPlayButtonView under the toolbar; get(0) throws if there is none.
            final AllPlayButtonView allPlay = views(toolbar, AllPlayButtonView.class, new ArrayList<AllPlayButtonView>()).get(0);
            // The button exists from the start, but isShown is true only once it and all its
            // ancestors are visible, which the test waits for.
            PlayerAirPlayTest.waitFor("the AllPlay button shows", new PlayerAirPlayTest.Check() {
                public boolean ok() {
                    return allPlay.isShown();
                }
            });
            views(toolbar, MediaRouteButton.class, new ArrayList<MediaRouteButton>()).get(0).performClick();
            // Runs 500 ms of looper time so the chooser dialog shows and lists its routes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            StringBuilder names = new StringBuilder();
            // Joins each shown TextView's text with '|' in tree order, so a check like "Apple
            // TV|AirPlay" matches only when the type label directly follows the device name.
            for (TextView text : views(chooser, TextView.class, new ArrayList<TextView>())) if (text.isShown()) names.append(text.getText()).append('|');
            for (String device : new String[] {"Apple TV|AirPlay", "Stand-in TV|DLNA", "Stand-in Speaker 1"}) {
                assertTrue(names.toString(), names.toString().contains(device));
            }
            // NATIVE graphics mode on this test makes the drawing real pixels.
            save(chooser, new File("target/route-chooser.png"));
            // The chooser is dismissed before the AllPlay click, so the latest dialog checked next
            // is the AllPlay one.
            ShadowDialog.getLatestDialog().dismiss();
            allPlay.performClick();
            PlayerAirPlayTest.waitFor("the AllPlay dialog shows", new PlayerAirPlayTest.Check() {
                public boolean ok() {
                    return ShadowDialog.getLatestDialog() instanceof AllPlayDeviceDialog && ShadowDialog.getLatestDialog().isShowing();
                }
            });
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    /** All views under {@code view} of the given type. */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        // Depth-first and pre-order: a view is added before its children. The passed-in list is
        // filled and returned, so callers pass a fresh one.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private static void save(View root, File png) throws Exception {
        // Width is exactly 1080 and height at most 1920, so the dialog takes its own height and
        // the bitmap matches it. A zero measured size would make Bitmap.createBitmap throw.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** H3 through the player: a song plays on the DLNA renderer picked as route; the player's pause, play and seek, and the volume slider the cast button then opens, reach it. */
    @Test
    public void thePlayersPausePlaySeekAndVolumeReachTheDlnaRenderer() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        StandInRenderers.reset();
        // Wi-Fi connection info reports the loopback address, so any address the app takes from
        // the Wi-Fi manager points at this machine.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The service is created but not started here. Commands are sent later through
        // startCommand.
        ServiceController<AudioPlayerService> service = Robolectric.buildService(AudioPlayerService.class).create();
        ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class,
                new Intent(context, DownloadsActivity.class)).setup();
        final MediaRouter router = MediaRouter.getInstance(context);
        final MediaRouter.RouteInfo[] tv = new MediaRouter.RouteInfo[1];
        // The DEFAULT_SKU purchase is stored before the route is chosen. PremiumGatesTest shows
        // that this same purchase opens isPremium and hasFullAccess.
        PremiumUtils.savePurchases(context, Collections.singletonList(
                new com.android.billingclient.api.Purchase("{\"productId\":\"" + PremiumUtils.DEFAULT_SKU + "\",\"purchaseTime\":1}", "sig")));
        PlayerAirPlayTest.waitFor("the renderer is listed", new PlayerAirPlayTest.Check() {
            public boolean ok() {
                for (MediaRouter.RouteInfo route : router.getRoutes()) if ("Stand-in TV".equals(route.getName())) tv[0] = route;
                return tv[0] != null;
            }
        });
        // The renderer is made the active route before anything plays.
        tv[0].select();
        final StandInRenderers.Renderer renderer = StandInRenderers.get("uuid:standin-renderer-1");
        java.io.File song = new java.io.File(context.getFilesDir(), "song.wav"); // 20 s, 8 kHz mono
        // 20 s at 8000 Hz is 160,000 samples, long enough for the pause, resume and seek to 7 s to
        // happen while the song is still playing.
        com.valreVel.cloudPlayer.MediaLibraryScanTest.writeWav(song, 8000, 20);
        service.get().setPlayQueue(com.valreVel.cloudPlayer.ArrayPlayQueue.fromCollection(Collections.singletonList(
                android.net.Uri.fromFile(song).toString()), com.valreVel.cloudPlayer.FileMediaDomain.class), false);
        // Start ids go up with each command: 1 for play here, 2 for pause.
        service.withIntent(new Intent("com.valreVel.player.play").setClass(context, AudioPlayerService.class)).startCommand(0, 1);
        waitState(renderer, "PLAYING");
        service.withIntent(new Intent("com.valreVel.player.pause").setClass(context, AudioPlayerService.class)).startCommand(0, 2);
        waitState(renderer, "PAUSED_PLAYBACK");
        // Play and seek go through the media session's transport controls, a second path besides
        // the service intents.
        final android.support.v4.media.session.MediaControllerCompat player =
                new android.support.v4.media.session.MediaControllerCompat(context, service.get().getSessionToken());
        player.getTransportControls().play();
        waitState(renderer, "PLAYING");
        // 7000 ms is 7 s, which the renderer is expected to receive as "seek 0:00:07" in
        // hours:minutes:seconds.
        player.getTransportControls().seekTo(7000);
        // the toolbar's cast button now opens the route's controls: its volume slider
        views(((BaseActivity) controller.get()).toolbar, MediaRouteButton.class, new ArrayList<MediaRouteButton>()).get(0).performClick();
        idle();
        android.widget.SeekBar volume = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.SeekBar.class,
                new ArrayList<android.widget.SeekBar>()).get(0);
        // Calls the slider's listener directly with fromUser true, as if the user had dragged it
        // to 30. The test then expects the renderer's volume to read 60.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 30, true);
        PlayerAirPlayTest.waitFor("the seek and the volume reach it", new PlayerAirPlayTest.Check() {
            public boolean ok() {
                return renderer.received.contains("seek 0:00:07") && renderer.getVolume() == 60; // UPnP 0..100
            }
        });
        // The activity is taken through pause, stop and destroy before the service is destroyed.
        controller.pause().stop().destroy();
        service.destroy();
    }

    /** H3: the renderer fetches each song; Next from the first plays the second, which plays to its end, then the third; the queue then stops. */
    @Test
    public void aQueuePlaysThroughOnTheDlnaRenderer() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        StandInRenderers.reset();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        final ServiceController<AudioPlayerService> service = Robolectric.buildService(AudioPlayerService.class).create();
        ActivityController<DownloadsActivity> screen = Robolectric.buildActivity(DownloadsActivity.class,
                new Intent(context, DownloadsActivity.class)).setup(); // its cast button asks for the routes
        PremiumUtils.savePurchases(context, Collections.singletonList(
                new com.android.billingclient.api.Purchase("{\"productId\":\"" + PremiumUtils.DEFAULT_SKU + "\",\"purchaseTime\":1}", "sig")));
        final MediaRouter router = MediaRouter.getInstance(context);
        final MediaRouter.RouteInfo[] tv = new MediaRouter.RouteInfo[1];
        PlayerAirPlayTest.waitFor("the renderer is listed", new PlayerAirPlayTest.Check() {
            public boolean ok() {
                for (MediaRouter.RouteInfo route : router.getRoutes()) if ("Stand-in TV".equals(route.getName())) tv[0] = route;
                return tv[0] != null;
            }
        });
        tv[0].select();
        List<String> songs = new ArrayList<String>();
        for (String name : new String[] {"one.wav", "two.wav", "three.wav"}) {
            // Two-second songs keep the wait short while the second song plays to its end.
            java.io.File song = new java.io.File(context.getFilesDir(), name); // 2 s, 8 kHz mono
            com.valreVel.cloudPlayer.MediaLibraryScanTest.writeWav(song, 8000, 2);
            songs.add(android.net.Uri.fromFile(song).toString());
        }
        service.get().setPlayQueue(com.valreVel.cloudPlayer.ArrayPlayQueue.fromCollection(songs, com.valreVel.cloudPlayer.FileMediaDomain.class), false);
        service.withIntent(new Intent("com.valreVel.player.play").setClass(context, AudioPlayerService.class)).startCommand(0, 1);
        final StandInRenderers.Renderer renderer = StandInRenderers.get("uuid:standin-renderer-1");
        waitState(renderer, "PLAYING");
        // The list starts with the first song's URI. Each new URI seen while the renderer is
        // PLAYING is appended, so three entries mean three different songs in turn.
        final List<String> played = new ArrayList<String>(Collections.singletonList(renderer.getUri())); // served by the app, one URI a load
        // Next is sent while the first song plays, skipping it for the second.
        service.withIntent(new Intent("com.valreVel.player.next").setClass(context, AudioPlayerService.class)).startCommand(0, 2);
        PlayerAirPlayTest.waitFor("the three songs play in turn, then the queue stops", new PlayerAirPlayTest.Check() {
            public boolean ok() {
                String uri = renderer.getUri();
                // A URI is compared only with the last entry, so repeated polls of the same song
                // add nothing. The wait ends at three songs with the renderer STOPPED.
                if ("PLAYING".equals(renderer.getState()) && !uri.equals(played.get(played.size() - 1))) played.add(uri);
                return played.size() == 3 && "STOPPED".equals(renderer.getState());
            }
        });
        // Position 2 is the zero-based third song, where the queue ended.
        assertEquals(2, ((com.valreVel.cloudPlayer.ArrayPlayQueue) service.get().getPlayQueue()).getPosition());
        // Routing goes back to the default route before the screen and the service are torn down.
        router.getDefaultRoute().select();
        screen.pause().stop().destroy();
        service.destroy();
    }

    /** C4 from the Songs screen: a song's options sheet, Edit tags, a new title, up: the title is written to the file. */
    @Test
    public void editTagsFromASongsOptionsSheetWritesTheFile() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Storage permissions are granted before the file is written, scanned and edited.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaTestSupport.installProvider();
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        // The song goes under the public Music directory, which is created if it is missing.
        final File song = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MUSIC), "first.wav");
        song.getParentFile().mkdirs();
        com.valreVel.cloudPlayer.MediaLibraryScanTest.writeWav(song, 8000, 1); // 1 s, 8 kHz mono
        Intent scan = new Intent("com.valreVel.action.SCAN_URI", android.net.Uri.fromFile(song)).setClass(context, MediaLibraryService.class);
        // onStartCommand is called directly on the created service with the scan intent, then the
        // test waits up to 15 s for exactly one media row.
        Robolectric.buildService(MediaLibraryService.class, scan).create().get().onStartCommand(scan, 0, 1);
        assertTrue(MediaTestSupport.waitFor(() -> MediaTestSupport.count(context.getContentResolver(), MediaTestSupport.uri("media"), null) == 1, 15000));

        SongsActivity songs = Robolectric.buildActivity(SongsActivity.class, new Intent(context, SongsActivity.class)).setup().get();
        idle();
        // Clicks the first visible option button with that id. Hidden instances are skipped by the
        // isShown filter.
        views(songs.getWindow().getDecorView(), android.widget.ImageView.class, new ArrayList<android.widget.ImageView>()).stream()
                .filter(v -> v.getId() == com.valreVel.cloudPlayer.R.id.option_button && v.isShown()).findFirst().get().performClick();
        idle();
        // The options sheet is the DialogFragment tagged "OptionMenu". Its list is laid out next
        // so that its rows exist as children.
        View sheet = ((DialogFragment) songs.getSupportFragmentManager().findFragmentByTag("OptionMenu")).getDialog().getWindow().getDecorView();
        ViewGroup rows = sheet.findViewById(com.valreVel.cloudPlayer.R.id.mu_menu_list);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, 1920);
        // Clicks the row that contains a TextView reading "Edit tags".
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (TextView text : views(rows.getChildAt(i), TextView.class, new ArrayList<TextView>())) {
                if ("Edit tags".contentEquals(text.getText())) rows.getChildAt(i).performClick();
            }
        }
        idle();
        Intent edit = shadowOf(songs).getNextStartedActivity();
        assertEquals(MetadataEditorActivity.class.getName(), edit.getComponent().getClassName());
        MetadataEditorActivity editor = Robolectric.buildActivity(MetadataEditorActivity.class, edit).setup().get();
        final EditText title = editor.findViewById(com.valreVel.cloudPlayer.R.id.title);
        // Waits until the editor shows the song's current title, first, before typing, so the load
        // cannot replace the new text.
        assertTrue(MediaTestSupport.waitFor(() -> { idle(); return "first".equals(title.getText().toString()); }, 10000));
        title.setText("Renamed");
        views(editor.findViewById(com.valreVel.cloudPlayer.R.id.toolbar), android.widget.ImageButton.class,
                new ArrayList<android.widget.ImageButton>()).get(0).performClick(); // up
        assertTrue("the title is written to the file", MediaTestSupport.waitFor(() -> {
            // Each poll reads the tags from the file with a fresh retriever, released in finally.
            // An exception, for example while the file is still being written, counts as not yet.
            com.valreVel.media.DTMediaMetadataRetriever tags = new com.valreVel.media.DTMediaMetadataRetriever();
            try {
                tags.setDataSource(context, android.net.Uri.fromFile(song), null);
                return "Renamed".equals(tags.extractMetadata("title"));
            } catch (Exception e) {
                return false;
            } finally {
                tags.release();
            }
        }, 10000));
    }

    /**
     * Ten rounds of 200 ms looper time each make 2 s of main-looper time. The 30 ms sleeps let
     * other threads run, and an interrupt ends the loop early.
     */
    private static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try { Thread.sleep(30); } catch (InterruptedException e) { return; }
        }
    }

    private static void waitState(final StandInRenderers.Renderer renderer, final String state) throws Exception {
        // The wait's description includes renderer.received, so a timeout message shows which
        // commands reached the renderer.
        PlayerAirPlayTest.waitFor(state + ": " + renderer.received, new PlayerAirPlayTest.Check() {
            public boolean ok() {
                return state.equals(renderer.getState());
            }
        });
    }
}
