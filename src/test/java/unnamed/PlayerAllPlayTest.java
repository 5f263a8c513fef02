/*
 * Drives the app's AllPlay path end to end under Robolectric. Each test turns the AllPlaySupport
 * preference on, gives Wi-Fi a loopback address, builds AudioPlayerService and a screen, then
 * polls AllPlayController, ZoneController, PlayerManager and MediaRouter until the expected zone,
 * queue or volume state appears. waitFor is the polling loop every test relies on: it advances the
 * paused main looper so posted callbacks run while other threads progress. shownDialog picks the
 * open AllPlay device dialog out of Robolectric's shown dialogs. Those controllers are reached
 * through getInstance, so a stored purchase, a selected route or a grouped zone carries from step
 * to step, and the order of steps matters.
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
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouter;

import com.android.billingclient.api.Purchase;
import com.qualcomm.qce.allplay.clicksdk.AllPlayButtonView;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Zone;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.DownloadsActivity;
import com.valreVel.cloudPlayer.FileMediaDomain;
import com.valreVel.cloudPlayer.UiAuditTest;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * H4 as the app joins it: with AllPlay on, a player screen lists the stand-in speakers' zones;
 * picking one plays the queue to it through AudioPlayerService's route; the AllPlay button opens
 * the device dialog, which groups both speakers and whose volume keys set the group's volume.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerAllPlayTest {

    /**
     * Condition that waitFor polls; each test writes it as an anonymous class that reads the
     * test's final locals.
     */
    private interface Check {
        boolean ok();
    }

    /**
     * Polls check for at most 15 seconds of wall time. Each round runs main-looper tasks due
     * within the next 100 ms of virtual time, then sleeps 20 ms so threads off the main looper can
     * progress. The final assertTrue evaluates check once more, so a condition that turns true on
     * the last round still passes, and a timeout fails with the message what.
     */
    private static void waitFor(String what, Check check) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!check.ok() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(what, check.ok());
    }

    /**
     * Keeps the last AllPlayDeviceDialog in the shown list that is still showing. Dismissed
     * dialogs stay in ShadowDialog's list, which is why isShowing is checked, and a reopened
     * dialog is found even when an older one precedes it. Fails the test when none is open.
     */
    private static AllPlayDeviceDialog shownDialog() {
        AllPlayDeviceDialog shown = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AllPlayDeviceDialog && dialog.isShowing()) shown = (AllPlayDeviceDialog) dialog;
        }
        assertNotNull("the AllPlay dialog is shown", shown);
        return shown;
    }

    @Test
    public void playsToAZoneGroupsBothSpeakersAndSetsTheirVolume() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Set before the service and screen are created so both start with AllPlay on.
        AppPrefs.putBoolean(context, "AllPlaySupport", true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Gives the shadow WifiManager a connection whose address is loopback, so app code that
        // reads the Wi-Fi address finds this machine.
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ServiceController<AudioPlayerService> service = Robolectric.buildService(AudioPlayerService.class).create();
        File song = new File(context.getFilesDir(), "song.wav"); // 2 s of silence, 8 kHz mono
        // A 44-byte RIFF/WAVE header plus 32000 data bytes: 8000 samples per second × 2 bytes × 2
        // s = 32000. WAV fields are little-endian, and the data bytes are left at zero, which is
        // silence.
        ByteBuffer wav = ByteBuffer.allocate(44 + 32000).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size 36 + 32000, fmt chunk size 16, PCM format 1, one
        // channel, 8000 Hz, byte rate 8000 × 2 = 16000, block align 2, 16 bits per sample, then
        // the data chunk and its size.
        wav.put("RIFF".getBytes()).putInt(36 + 32000).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(32000);
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(wav.array());
        }
        // The queue holds one file URI resolved through FileMediaDomain; playback starts later,
        // through the play intent, once the route is set.
        service.get().setPlayQueue(ArrayPlayQueue.fromCollection(Collections.singletonList(Uri.fromFile(song).toString()),
                FileMediaDomain.class), false);

        ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class,
                new Intent(context, DownloadsActivity.class)).setup();
        final DownloadsActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // playing to other devices is paid: the test stores a purchase (after the screen's own query)
        PremiumUtils.savePurchases(context, Collections.singletonList(
                new Purchase("{\"productId\":\"" + PremiumUtils.DEFAULT_SKU + "\",\"purchaseTime\":1}", "sig")));

        // play to a zone
        final MediaRouter router = MediaRouter.getInstance(context);
        // One-element array so the anonymous Check can hand the found route back to the test body.
        final MediaRouter.RouteInfo[] zoneRoute = new MediaRouter.RouteInfo[1];
        waitFor("the speakers' zones are listed", new Check() {
            public boolean ok() {
                for (MediaRouter.RouteInfo route : router.getRoutes()) {
                    if ("AllPlay".equals(String.valueOf(route.getDescription()))) zoneRoute[0] = route;
                }
                // Passes once a route described "AllPlay" exists and the controller knows two
                // zones, one per speaker before grouping; when several routes match, the last one
                // listed wins.
                return zoneRoute[0] != null && AllPlayController.getInstance().getZones().size() == 2;
            }
        });
        // Selecting the route and idling lets the router's selection callbacks run before the
        // service is handed the route.
        zoneRoute[0].select();
        shadowOf(Looper.getMainLooper()).idle();
        service.get().setMediaRoute(zoneRoute[0]); // what the player screen hands its service (setPlayerTask)
        // Delivers the play action through onStartCommand with start id 1, as a started service
        // would receive it.
        service.withIntent(new Intent("com.valreVel.player.play").setClass(context, AudioPlayerService.class)).startCommand(0, 1);
        // Passes as soon as any known zone reports PLAYING.
        waitFor("the zone plays the song", new Check() {
            public boolean ok() {
                for (Zone zone : AllPlayController.getInstance().getZones()) {
                    if (zone.getPlayerState() == PlayerState.PLAYING) return true;
                }
                return false;
            }
        });

        // the AllPlay button opens the device dialog; group both speakers
        AllPlayButtonView button = new AllPlayButtonView(screen);
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(button);
        // performClick returns true only when a click listener ran, so this asserts the button is
        // wired to open the dialog.
        assertTrue(button.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        AllPlayDeviceDialog dialog = shownDialog();
        // Switches the dialog to its group view, whose list is backed by a GroupListAdapter.
        dialog.findViewById(R2.Id.allplay_dialog_group_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.findViewById(R2.Id.allplay_dialog_devices_list);
        GroupListAdapter group = (GroupListAdapter) list.getAdapter();
        // Builds every row with a fresh view and ticks the check box of each row tagged with a
        // PlayerHolder; rows with any other tag are skipped. The views are not attached, yet
        // performClick still runs their listeners.
        for (int i = 0; i < group.getCount(); i++) {
            Object row = group.getView(i, null, list).getTag();
            if (row instanceof GroupListAdapter.PlayerHolder) ((GroupListAdapter.PlayerHolder) row).getCheckBox().performClick();
        }
        // OK applies the grouping; the zone count falls from 2 to 1 once both speakers share one
        // zone.
        dialog.findViewById(R2.Id.allplay_dialog_ok_button).performClick();
        waitFor("both speakers are in one zone", new Check() {
            public boolean ok() {
                return AllPlayController.getInstance().getZones().size() == 1;
            }
        });
        // Taken once grouped; the later checks compare list items and players against this same
        // zone object.
        final Zone both = AllPlayController.getInstance().getZones().get(0);
        assertEquals(2, both.getPlayers().size());

        // pick the group in the dialog, then its volume keys set both speakers' volume
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = shownDialog();
        final ListView zones = dialog.findViewById(R2.Id.allplay_dialog_devices_list);
        // Clicks the grouped zone's row on every poll until the controller has a current zone,
        // because the row may not be in the adapter yet.
        waitFor("the group is picked", new Check() { // its row once the list has it
            public boolean ok() {
                for (int i = 0; i < zones.getAdapter().getCount(); i++) {
                    if (both.equals(zones.getAdapter().getItem(i))) zones.getAdapter().getView(i, null, zones).performClick();
                }
                return AllPlayController.getInstance().hasCurrentZone();
            }
        });
        // Volume before the key press; every player must end at exactly this value plus one.
        final int before = AllPlayController.getInstance().getVolumeControl().getVolume();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Fails while any player of the group is off by even one, e.g. a start of 10 needs 11 on
        // both speakers.
        waitFor("the volume reaches both speakers", new Check() {
            public boolean ok() {
                for (Player player : both.getPlayers()) {
                    if (player.getVolume() != before + 1) return false;
                }
                return true;
            }
        });
        dialog.dismiss();
        controller.pause().stop().destroy();
        service.destroy();
    }

    /** H4: the zone fetches each song and plays it to its end; the player then sends it the next song of the queue. */
    @Test
    public void aQueuePlaysThroughOnAZone() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        AppPrefs.putBoolean(context, "AllPlaySupport", true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        final ServiceController<AudioPlayerService> service = Robolectric.buildService(AudioPlayerService.class).create();
        // Two files of 2 s at 8 kHz written by the shared helper, queued as one then two.
        java.util.List<String> songs = new java.util.ArrayList<String>();
        for (String name : new String[] {"one.wav", "two.wav"}) {
            File song = new File(context.getFilesDir(), name); // 2 s, 8 kHz mono
            com.valreVel.cloudPlayer.MediaLibraryScanTest.writeWav(song, 8000, 2);
            songs.add(Uri.fromFile(song).toString());
        }
        service.get().setPlayQueue(ArrayPlayQueue.fromCollection(songs, FileMediaDomain.class), false);
        ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class,
                new Intent(context, DownloadsActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        PremiumUtils.savePurchases(context, Collections.singletonList(
                new Purchase("{\"productId\":\"" + PremiumUtils.DEFAULT_SKU + "\",\"purchaseTime\":1}", "sig")));
        final MediaRouter router = MediaRouter.getInstance(context);
        final MediaRouter.RouteInfo[] zoneRoute = new MediaRouter.RouteInfo[1];
        // Any AllPlay route suffices here; unlike the first test, the number of zones is not
        // checked.
        waitFor("a zone is listed", new Check() {
            public boolean ok() {
                for (MediaRouter.RouteInfo route : router.getRoutes()) {
                    if ("AllPlay".equals(String.valueOf(route.getDescription()))) zoneRoute[0] = route;
                }
                return zoneRoute[0] != null;
            }
        });
        zoneRoute[0].select();
        shadowOf(Looper.getMainLooper()).idle();
        service.get().setMediaRoute(zoneRoute[0]);
        service.withIntent(new Intent("com.valreVel.player.play").setClass(context, AudioPlayerService.class)).startCommand(0, 1);
        // Holds the URL of the first song seen playing so the next wait can tell when it changes.
        final String[] first = new String[1];
        waitFor("a zone plays the first song", new Check() {
            public boolean ok() {
                for (Zone zone : AllPlayController.getInstance().getZones()) {
                    // Records the current item's URL from any playing zone; with several playing,
                    // the last in the list wins.
                    if (zone.getPlayerState() == PlayerState.PLAYING) first[0] = zone.getPlaylist().getCurrentItem().getUrl();
                }
                return first[0] != null;
            }
        });
        waitFor("the second song plays", new Check() {
            public boolean ok() {
                for (Zone zone : AllPlayController.getInstance().getZones()) {
                    // Needs a playing zone whose current URL differs from the first and a service
                    // queue at position 1, the second song, so the advance is seen on both the
                    // zone and the service.
                    if (zone.getPlayerState() == PlayerState.PLAYING && !first[0].equals(zone.getPlaylist().getCurrentItem().getUrl())
                            && ((ArrayPlayQueue) service.get().getPlayQueue()).getPosition() == 1) return true;
                }
                return false;
            }
        });
        // Reselects the default route so the router no longer has the zone selected when the
        // screen and service are torn down.
        router.getDefaultRoute().select();
        controller.pause().stop().destroy();
        service.destroy();
    }

    /** Picking another zone moves the current zone's queue there, paused if it was paused and playing if it played. */
    @Test
    public void aQueueKeepsItsPlayStateOnTheNextZone() throws Exception {
        // The move runs twice in one test, first from a playing zone and then from a paused one;
        // the second run starts from whatever the first left in the shared controllers.
        assertEquals(PlayerState.PLAYING, moveQueueToTheNextZone(false));
        assertEquals(PlayerState.PAUSED, moveQueueToTheNextZone(true));
        // Stops the player manager that moveQueueToTheNextZone starts and leaves running.
        com.qualcomm.qce.allplay.controllersdk.PlayerManager.getInstance().stop();
    }

    /**
     * Wires ZoneController to the player manager, plays a 10-second song on the first available
     * zone, optionally pauses it, waits until the controller holds a one-item queue, then selects
     * the second zone and returns that zone's state once it reaches PLAYING or PAUSED.
     */
    private PlayerState moveQueueToTheNextZone(boolean pause) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        com.qualcomm.qce.allplay.controllersdk.PlayerManager manager =
                com.qualcomm.qce.allplay.controllersdk.PlayerManager.getInstance(context);
        ZoneController.getInstance().attach(context, manager); // as AllPlayManager joins them
        // The listener is set before start so events from the start onward reach ZoneController.
        manager.setControllerEventListener(ZoneController.getInstance());
        manager.start();
        // Needs at least two available zones right after start; get(1) throws otherwise.
        final Zone first = manager.getAvailableZones().get(0), next = manager.getAvailableZones().get(1);
        AllPlayController.getInstance().selectZone(first, false);
        File song = new File(context.getFilesDir(), "song.wav");
        // Ten seconds keeps the song unfinished while the queue is moved to the next zone.
        com.valreVel.cloudPlayer.MediaLibraryScanTest.writeWav(song, 8000, 10);
        first.getPlaylist().playMediaItemList(Collections.singletonList(new com.qualcomm.qce.allplay.controllersdk.MediaItem(
                "song", Uri.fromFile(song).toString())), 0, 0, true, com.qualcomm.qce.allplay.controllersdk.LoopMode.NONE,
                com.qualcomm.qce.allplay.controllersdk.ShuffleMode.LINEAR, null);
        waitFor("the first zone plays", new Check() {
            public boolean ok() {
                return first.getPlayerState() == PlayerState.PLAYING;
            }
        });
        // Pausing here, before the controller captures the queue, is what makes the second run
        // expect PAUSED.
        if (pause) first.pause();
        // The move needs a queue to carry, so selection waits until ZoneController's state holds
        // exactly one item.
        waitFor("the controller holds the queue", new Check() {
            public boolean ok() {
                QueueState queue = ZoneController.getInstance().getControllerState().getQueueState();
                return queue != null && queue.size() == 1;
            }
        });
        AllPlayController.getInstance().selectZone(next, false);
        waitFor("the next zone has the song", new Check() {
            public boolean ok() {
                // Either state ends the wait; the caller asserts which one the next zone reached.
                return next.getPlayerState() == PlayerState.PLAYING || next.getPlayerState() == PlayerState.PAUSED;
            }
        });
        return next.getPlayerState();
    }

    /** The AllPlay dialog as the launcher's toolbar button opens it. */
    private static AllPlayDeviceDialog fromTheToolbar() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both preferences are stored before the launcher activity is built, so it reads them
        // during setup.
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        AppPrefs.putBoolean(context, "AllPlaySupport", true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Builds whatever activity the package's launch intent names, so the test follows the
        // manifest rather than a fixed class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // The launcher activity must extend BaseActivity, or this cast fails before the button is
        // looked up on its toolbar.
        final View button = ((BaseActivity) home).toolbar.findViewById(com.valreVel.cloudPlayer.R.id.allplay_menu_item);
        // performClick would run a hidden view's listener too, so the wait is what checks the
        // button actually appears.
        waitFor("the AllPlay button shows", new Check() {
            public boolean ok() {
                return button.isShown();
            }
        });
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shownDialog();
    }

    /** From the launcher, the toolbar's AllPlay button: the dialog's title, the speakers' names and its buttons' words read on it; OK and Cancel show only in the group view, where Cancel goes back to the list. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theToolbarsDialogShowsItsTitleSpeakersAndButtonWords() throws Exception {
        AllPlayDeviceDialog dialog = fromTheToolbar();
        View root = dialog.getWindow().getDecorView();
        // Both buttons are fetched once; the same view objects are checked again after switching
        // to the group view and back.
        View ok = dialog.findViewById(R2.Id.allplay_dialog_ok_button), cancel = dialog.findViewById(R2.Id.allplay_dialog_cancel_button);
        assertTrue("the speaker list shows neither OK nor Cancel", !ok.isShown() && !cancel.isShown()); // they act in the group view
        UiAuditTest.assertReadable(root, dialog.findViewById(R2.Id.allplay_dialog_title), dialog.findViewById(R2.Id.allplay_dialog_group_button));
        dialog.findViewById(R2.Id.allplay_dialog_group_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.findViewById(R2.Id.allplay_dialog_devices_list);
        ((GroupListAdapter.PlayerHolder) list.getChildAt(1).getTag()).getCheckBox().performClick(); // OK is on once a speaker is ticked
        shadowOf(Looper.getMainLooper()).idle();
        UiAuditTest.assertReadable(root, dialog.findViewById(R2.Id.allplay_dialog_title), list.getChildAt(1).findViewById(R2.Id.allplay_device_name),
                list.getChildAt(2).findViewById(R2.Id.allplay_device_name), dialog.findViewById(R2.Id.allplay_dialog_ok_button),
                dialog.findViewById(R2.Id.allplay_dialog_cancel_button));
        // Joining the second speaker's name and both button labels with spaces checks all three
        // texts in one assertion.
        assertEquals("Stand-in Speaker 2 OK Cancel", ((TextView) list.getChildAt(2).findViewById(R2.Id.allplay_device_name)).getText() + " "
                + ((TextView) dialog.findViewById(R2.Id.allplay_dialog_ok_button)).getText() + " "
                + ((TextView) dialog.findViewById(R2.Id.allplay_dialog_cancel_button)).getText());
        // True only if Cancel has a click listener.
        assertTrue(cancel.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Back in the list view: the group button shows again and Cancel is hidden.
        assertTrue("Cancel goes back to the speaker list", dialog.findViewById(R2.Id.allplay_dialog_group_button).isShown() && !cancel.isShown());
        dialog.dismiss();
    }
}
