/*
 * Publishes AllPlay zones as Android media routes and gives each selected route a controller that
 * drives playback on its zone. A discovery request obtains the PlayerManager on first use,
 * attaches ZoneController, and installs a fan-out listener that feeds both controllerEventListener
 * and ZoneController; it then starts the manager or refreshes its player list. Zone callbacks
 * arrive from the SDK and are posted to handler, so the zones and routeControllers changes they
 * cause, and the descriptor rebuilds that follow, run on the thread that built the provider. A
 * zone's ID is its route ID, which links the zones map, the published descriptor and the
 * routeControllers map.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.qualcomm.qce.allplay.controllersdk.ConnectionState;
import com.qualcomm.qce.allplay.controllersdk.Device;
import com.qualcomm.qce.allplay.controllersdk.IControllerEventListener;
import com.qualcomm.qce.allplay.controllersdk.LoopMode;
import com.qualcomm.qce.allplay.controllersdk.OnboardingState;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.PlayerManager;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Playlist;
import com.qualcomm.qce.allplay.controllersdk.ShuffleMode;
import com.qualcomm.qce.allplay.controllersdk.UpdateStatus;
import com.qualcomm.qce.allplay.controllersdk.UserPassword;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

public final class AllPlayManager extends BaseRouteProvider {
    /**
     * Registration depends on SettingsUtils.isAllPlaySupported; when it returns false, no provider
     * is registered and none of the discovery or routing below runs.
     */
    public static void register(Context context) {
        if (SettingsUtils.isAllPlaySupported(context)) {
            registerProvider(context, AllPlayManager.class);
        }
    }

    /**
     * Unlike register, this runs with no support check.
     */
    public static void unregister(Context context) {
        unregisterProvider(context, AllPlayManager.class);
    }

    /**
     * Wraps the checked MalformedMimeTypeException in a RuntimeException so this can be called
     * from the static initializer; a malformed type there would make class initialization fail.
     */
    private static void addMimeType(IntentFilter filter, String mimeType) {
        try {
            filter.addDataType(mimeType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
    }

    //
    // END STATIC METHODS
    //

    private static final ArrayList<IntentFilter> filters;

    static {
        // Builds the single control filter attached to every published route: the REMOTE_PLAYBACK
        // category, nine playback and session actions, http or https URIs, and any audio MIME
        // type. Router clients match their control requests against it.
        IntentFilter filter = new IntentFilter();
        filter.addCategory("android.media.intent.category.REMOTE_PLAYBACK");
        filter.addAction("android.media.intent.action.PLAY");
        filter.addAction("android.media.intent.action.SEEK");
        filter.addAction("android.media.intent.action.GET_STATUS");
        filter.addAction("android.media.intent.action.PAUSE");
        filter.addAction("android.media.intent.action.RESUME");
        filter.addAction("android.media.intent.action.STOP");
        filter.addAction("android.media.intent.action.START_SESSION");
        filter.addAction("android.media.intent.action.GET_SESSION_STATUS");
        filter.addAction("android.media.intent.action.END_SESSION");
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        addMimeType(filter, "audio/*");
        filters = new ArrayList<IntentFilter>();
        filters.add(filter);
    }

    /**
     * Assigned in the constructor; until then it is null.
     */
    private Handler handler = null;
    /**
     * Stays null until the first non-null discovery request, and the reference is kept after
     * onUnregistered.
     */
    private PlayerManager playerManager = null;
    /**
     * Zones reported by SDK callbacks, keyed by zone ID, which is also the route ID;
     * updateDescriptor publishes one route for each entry.
     */
    private HashMap<String, Zone> zones = new HashMap<String, Zone>();

    public AllPlayManager(Context context) {
        super(context);
        // A Handler built with no Looper argument binds to the current thread's Looper, so every
        // Runnable posted by the zone callbacks runs on the thread that constructed this provider.
        handler = new Handler();
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        Log.d("AllPlayProvider", "onDiscoveryRequestChanged: " + request);
        // A null request means no client is discovering. The manager goes into standby only when
        // no route controller is live, so a route in use keeps its connection.
        if (request == null) {
            if (playerManager != null) {
                playerManager.setStandby((routeControllers.size() == 0));
            }
            return;
        }

        Context context = getContext();
        try {
            // First discovery: the ZoneController is attached and the fan-out listener is
            // installed before start runs, so the listener is in place by the time the SDK begins
            // reporting.
            if (playerManager == null) {
                playerManager = PlayerManager.getInstance(context);
                ZoneController.getInstance().attach(context, playerManager);
                playerManager.setControllerEventListener(new ControllerEventFanOut(controllerEventListener, ZoneController.getInstance()));
            } else {
                // Later discovery requests take the manager out of standby before starting it or
                // refreshing its list.
                playerManager.setStandby(false);
            }
            // The manager is started when it reports that it is not started; otherwise only its
            // player list is refreshed.
            if (!playerManager.isStarted()) {
                playerManager.start();
            } else {
                playerManager.refreshPlayerList();
            }
        } catch (Error e) {
            Log.e("AllPlayProvider", "AllPlay error", e);
        } catch (Exception e) {
            Log.e("AllPlayProvider", "AllPlay error", e);
        }
    }

    @Override
    protected void onUnregistered() {
        // Stops the SDK but keeps the playerManager reference, so a later discovery request takes
        // the else path and goes through the isStarted check again. The maps are cleared without
        // calling updateDescriptor.
        if (playerManager != null) {
            playerManager.stop();
        }
        routeControllers.clear();
        zones.clear();
    }

    @Override
    public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
        // Returns the live controller for a route if one exists, so repeated calls for the same
        // route share it; otherwise it builds one for the zone with that ID. It returns null when
        // the zone is unknown, for example after onZoneRemoved has run.
        Log.d("AllPlayProvider", "onCreateRouteController: " + routeId);
        AllPlayRouteController controller = routeControllers.get(routeId);
        if (controller == null) {
            Zone zone = zones.get(routeId);
            if (zone == null) {
                Log.e("AllPlayProvider", "could not get zone for routeId: " + routeId);
                return null;
            }
            controller = new AllPlayRouteController(getContext(), routeId, zone);
            routeControllers.put(routeId, controller);
        }
        return controller;
    }

    /**
     * Rebuilds the whole provider descriptor from zones on every call. A zone taken out of the map
     * therefore drops out of the published routes, and a zone moved to a new key appears under
     * that key. Name, volume and maximum volume are read from each Zone at rebuild time.
     */
    private void updateDescriptor() {
        getContext().getResources();

        MediaRouteProviderDescriptor.Builder descriptorBuilder = new MediaRouteProviderDescriptor.Builder();
        for (String id : zones.keySet()) {
            Zone zone = zones.get(id);
            descriptorBuilder.addRoute(new MediaRouteDescriptor.Builder(id, zone.getDisplayName())
                    .setDescription("AllPlay")
                    .addControlFilters(filters)
                    .setPlaybackStream(3)
                    .setPlaybackType(1)
                    .setVolumeHandling(1)
                    .setVolumeMax(zone.getMaxVolume())
                    .setVolume(zone.getVolume())
                    .setCanDisconnect(true)
                    .build());
        }
        setDescriptor(descriptorBuilder.build());
    }

    /**
     * Route controller for one zone. It inherits the session and request handling from
     * BaseRouteController and connects that session to an AllPlayPlayer, which setPlayerState
     * feeds with zone player-state events.
     */
    final class AllPlayRouteController extends BaseRouteController {
        private final Zone zone;
        private final PlaybackController controller;

        public AllPlayRouteController(Context context, String routeId, Zone zone) {
            super(context, routeId);
            this.zone = zone;

            // Added as a session listener so that session events also reach the player. The cast
            // in setPlayerState relies on this field always being an AllPlayPlayer, which holds
            // because only this constructor assigns it.
            this.controller = new AllPlayPlayer();
            this.session.addListener(this.controller);
        }

        @Override
        public void onRelease() {
            // Removing the map entry means the next onCreateRouteController for this route builds
            // a new controller, and zone player-state events stop reaching this one.
            routeControllers.remove(routeId);
            controller.activate();
        }

        @Override
        public void onSelect() {
            controller.setProperty(routeId, zone);
        }

        @Override
        public void onUnselect(int reason) {
            // The entry is dropped as in onRelease; setPlaying receives false only when reason is
            // 1 and true for every other reason.
            routeControllers.remove(routeId);
            controller.setPlaying(reason != 1);
        }

        @Override
        public void onSetVolume(int volume) {
            Log.d("AllPlayProvider", routeId + ": Set volume to " + volume);
            // Forwards the value to controller.setState, then rebuilds the descriptor, which reads
            // the route's volume back from the Zone.
            controller.setState(volume);
            updateDescriptor();
        }

        @Override
        public void onUpdateVolume(int delta) {
            Log.d("AllPlayProvider", routeId + ": Update volume by " + delta);
            // The change is applied on top of getVolume with no clamping here: from 10, a delta of
            // -3 calls onSetVolume(7).
            onSetVolume(getVolume() + delta);
        }

        public int getVolume() {
            // Reads controller.getDuration; onUpdateVolume adds its delta to this value.
            return controller.getDuration();
        }

        /**
         * Called from the posted zone player-state Runnable to pass the SDK state to the
         * AllPlayPlayer.
         */
        protected void setPlayerState(final PlayerState playerState) {
            ((AllPlayPlayer)controller).onPlayerStateChanged(playerState);
        }
    }

    /**
     * Live route controllers keyed by route ID. Entries are added in onCreateRouteController and
     * removed on release or unselect. The map's size decides whether a null discovery request puts
     * the manager into standby, and zone events look controllers up here.
     */
    private HashMap<String, AllPlayRouteController> routeControllers = new HashMap<String, AllPlayRouteController>();

    // ControllerEventListener
    private IControllerEventListener controllerEventListener = new IControllerEventListener() {

        // Device events, and most player and playlist events, are only logged. Zone add, remove
        // and ID-change events, zone player-state events and playlist changes are the ones that
        // act on routes.
        @Override
        public void onDeviceAdded(Device device) {
            Log.d("AllPlayProvider", "onDeviceAdded: " + device);
        }

        @Override
        public void onDeviceAutoUpdateChanged(Device device, boolean autoUpdate) {
            Log.d("AllPlayProvider", "onDeviceAutoUpdateChanged: " + device + " autoUpdate=" + autoUpdate);
        }

        @Override
        public void onDeviceBatteryStatusChanged(Device device, boolean charging, int level, int temp, int health) {
            Log.d("AllPlayProvider", "onDeviceBatteryStatusChanged: " + device);
        }

        @Override
        public void onDeviceConnectionStateChanged(Device device, ConnectionState connectionState) {
            Log.d("AllPlayProvider", "onDeviceConnectionStateChanged: " + device + " connectionState=" + connectionState);
        }

        @Override
        public void onDeviceDisplayNameChanged(Device device, String displayName) {
            Log.d("AllPlayProvider", "onDeviceDisplayNameChanged: " + device + " displayName=" + displayName);
        }

        @Override
        public UserPassword onDevicePasswordRequested(Device device) {
            Log.d("AllPlayProvider", "onDevicePasswordRequested: " + device);
            return null;
        }

        @Override
        public void onDeviceRemoved(Device device) {
            Log.d("AllPlayProvider", "onDeviceRemoved: " + device);
        }

        @Override
        public void onDeviceUpdateAvailable(Device device) {
            Log.d("AllPlayProvider", "onDeviceUpdateAvailable: " + device);
        }

        @Override
        public void onDeviceUpdatePhysicalRebootRequired(Device device) {
            Log.d("AllPlayProvider", "onDeviceUpdatePhysicalRebootRequired: " + device);
        }

        @Override
        public void onDeviceUpdateProgressChanged(Device device, double progress) {
            Log.d("AllPlayProvider", "onDeviceUpdateProgressChanged: " + device + " progress=" + progress);
        }

        @Override
        public void onDeviceUpdateStarted(Device device) {
            Log.d("AllPlayProvider", "onDeviceUpdateStarted: " + device);
        }

        @Override
        public void onDeviceUpdateStatusChanged(Device device, UpdateStatus updateStatus) {
            Log.d("AllPlayProvider", "onDeviceUpdateStatusChanged: " + device + " updateStatus=" + updateStatus);
        }

        @Override
        public void onOnboardingStateChanged(String key, OnboardingState onboardingState) {
            Log.d("AllPlayProvider", "onOnboardingStateChanged: " + key + " onboardingState=" + onboardingState);
        }

        @Override
        public void onPlayerDisplayNameChanged(Player player, String displayName) {
            Log.d("AllPlayProvider", "onPlayerDisplayNameChanged: " + player + " displayName=" + displayName);
        }

        @Override
        public void onPlayerInterruptibleChanged(Player player, boolean interruptable) {
            Log.d("AllPlayProvider", "onPlayerInterruptibleChanged: " + player + " interruptible=" + interruptable);
        }

        @Override
        public void onPlayerPartyModeEnabledChanged(Player player, boolean enabled) {
            Log.d("AllPlayProvider", "onPlayerPartyModeEnabledChanged: " + player + " enabled=" + enabled);
        }

        @Override
        public void onPlayerVolumeEnabledChanged(Player player, boolean enabled) {
            Log.d("AllPlayProvider", "onPlayerVolumeEnabledChanged: " + player + " enabled=" + enabled);
        }

        @Override
        public void onPlayerVolumeStateChanged(Player player, int state) {
            Log.d("AllPlayProvider", "onPlayerVolumeStateChanged: " + player + " volume=" + state);
        }

        @Override
        public void onZoneAdded(final Zone zone) {
            Log.d("AllPlayProvider", "onZoneAdded: " + zone);
            // The Runnable is posted so that the map change and the descriptor rebuild run on the
            // handler thread. A zone already present under its ID is ignored, so a repeated add
            // event triggers no rebuild.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String id = zone.getID();
                    if (!zones.containsKey(id)) {
                        zones.put(id, zone);
                        updateDescriptor();
                    }
                }
            });
        }

        @Override
        public void onZoneControlsEnabledChanged(Zone zone) {
            Log.d("AllPlayProvider", "onZoneControlsEnabledChanged: " + zone);
        }

        @Override
        public void onZoneIDChanged(final Zone zone, final String s) {
            Log.d("AllPlayProvider", "onZoneIDChanged: " + zone + " oldZoneID=" + s);
            // The zone is republished under its new ID. A route controller under the old ID is
            // released by the router once its route is gone from the descriptor.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a zone already known under its old ID is moved. If the old ID is
                    // unknown, the event changes nothing, and the zone is not added under its new
                    // ID either.
                    if (zones.containsKey(s)) {
                        zones.remove(s);
                        zones.put(zone.getID(), zone);
                        updateDescriptor();
                    }
                }
            });
        }

        @Override
        public void onZonePlaybackError(Zone zone, int i, com.qualcomm.qce.allplay.controllersdk.Error error, String s) {
            Log.d("AllPlayProvider", "onZonePlaybackError: " + zone + " code=" + error + " description=" + s);
        }

        @Override
        public void onZonePlayersListChanged(Zone zone) {
            Log.d("AllPlayProvider", "onZonePlayersListChanged: " + zone);
        }

        @Override
        public void onZonePlayerStateChanged(final Zone zone, final PlayerState playerState) {
            Log.d("AllPlayProvider", "onZonePlayerStateChanged: " + zone + " playerState=" + playerState);
            // The state is dropped when no live controller exists for the zone's ID, so only
            // routes that have a controller follow the player state.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AllPlayRouteController controller = routeControllers.get(zone.getID());
                    if (controller != null) {
                        controller.setPlayerState(playerState);
                    }
                }
            });
        }

        @Override
        public void onZoneRemoved(final Zone zone) {
            Log.d("AllPlayProvider", "onZoneRemoved: " + zone);
            // Removing the zone drops its route at the rebuild; a controller already created for
            // that route is not removed here.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String id = zone.getID();
                    if (zones.containsKey(id)) {
                        zones.remove(id);
                        updateDescriptor();
                    }
                }
            });
        }

        @Override
        public void onPlayerInputSelectorChanged(Player player, String s) {
            Log.d("AllPlayProvider", "onPlayerInputSelectorChanged: s=" + s + ", player=" + player);
        }

        @Override
        public void onPlaylistShuffleStateChanged(Playlist playlist, ShuffleMode shuffleMode) {
            Log.d("AllPlayProvider", "onPlaylistShuffleStateChanged: shuffleMode=" + shuffleMode + ", playlist=" + playlist);
        }

        @Override
        public void onPlaylistLoopStateChanged(Playlist playlist, LoopMode loopMode) {
            Log.d("AllPlayProvider", "onPlaylistLoopStateChanged: loopMode=" + loopMode + ", playlist=" + playlist);
        }

        @Override
        public void onPlaylistChanged(final Playlist playlist) {
            Log.d("AllPlayProvider", "onZonePlaylistChanged: isMine=" + playlist.isMine() + " playlist=" + playlist);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Playlist changes made by this app are ignored.
                    if (playlist.isMine()) {
                        return;
                    }
                    Zone zone = playlist.getZone();
                    String id = zone.getID();
                    // Only a zone that has a live route controller here reacts; changes on other
                    // zones are left alone.
                    AllPlayRouteController controller = routeControllers.get(id);
                    if (controller != null) {
                        // another controller replaced the playlist of a zone routed from here
                        MediaRouter router = MediaRouter.getInstance(getContext());
                        router.unselect(1);
                    }
                }
            });
        }
    };
}
