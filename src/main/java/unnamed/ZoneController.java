/*
 * Keeps one process-wide controller that receives player SDK events and keeps the selected zone,
 * its queue and the on-screen buttons in step. Each SDK callback checks the event against the
 * current zone held in ControllerState, updates that state, and then passes the event on to the
 * registered PlaybackListeners. Zone changes made by the user go through setCurrentZone2,
 * createZone2 and editZone2, which carry the playback state from the old zone to the new one
 * through the ZoneListener. The selected zone's player IDs are saved to shared preferences and
 * mirrored in a deny list. The players of a selected zone that disappears are kept in an allow
 * list, so the zone can be reconnected when it comes back. attach has to run before SDK events
 * arrive, because the handlers read controllerState, which attach creates.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.qualcomm.qce.allplay.clicksdk.AllPlayButtonView;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

class ZoneController implements IControllerEventListener {
    private static final String TAG = "AllPlayController";
    /**
     * Set together with instance by getInstance, so the singleton is built once.
     */
    private static boolean initialized = false;
    private static ZoneController instance;
    private PlayerManager playerManager;
    /**
     * Holds the last computed "at least one zone available" result. Only a change in this value
     * calls zoneListener.setBusy, so repeated refreshes do not repeat that call.
     */
    private boolean hasAvailableZones = false;
    /**
     * When true, updateButton controls button visibility, and clearCurrentZone hands the old state
     * to setCurrentItem instead of removeItem.
     */
    private boolean showButtons = true;
    /**
     * The field is read and reassigned under busyLock, which stays the same object, so the blocks
     * give mutual exclusion across a swap.
     */
    private Boolean busy = false;
    private final Object busyLock = new Object();
    /**
     * Name of the shared preferences file and key that hold the last selected zone, stored as
     * comma-terminated player IDs.
     */
    private final String prefsName = "prefAllPlay";
    private final String selectedDeviceKey = "selectedDevice";
    private Context context;
    /**
     * Holds the current zone, the selection and the queue state. attach creates it once and later
     * attaches reuse it.
     */
    private ControllerState controllerState;
    /**
     * Rebuilds, replaces or removes queued items for a zone. Every use checks it for null, and
     * transferZone and selectZone return null when it is absent.
     */
    private ZoneListener zoneListener;
    /**
     * Snapshot read by hasSelectionChanged. A starting index of -1 means that the first check with
     * any real index reports a change.
     */
    private MediaItemHolder lastSelection;
    private int lastPlayingIndex = -1;
    /**
     * Guards startPendingState and endPendingState, so the buttons start animating once and stop
     * once per pending period.
     */
    private boolean pendingShown = false;
    /**
     * Set when the current zone vanishes. The next saveLastSelectedZone then skips the preference
     * write, so the stored zone survives for reconnection, and the flag is reset.
     */
    private boolean currentZoneRemoved = false;

    /**
     * Receivers of fanned-out events. Each is called while the listeners lock is held, on whatever
     * thread delivered the event.
     */
    interface PlaybackListener {
        void onPlaybackActive();
        void onPlaybackInactive();
        void onAvailableZonesChanged(List<Zone> zones);
        void onPlayerVolumeChanged(Player player);
        void onPlayerInputChanged(Player player, String selector);
        void onPlayerInterruptibleChanged2(Player player, boolean isInterruptible);
        void onPlayerVolumeEnabledChanged2(Player player, boolean isVolumeEnabled);
        void onPlayerPartyModeChanged(Player player, boolean isPartyModeEnabled);
        void onZoneChanged(Zone playersZone);
    }

    /**
     * Every loop over this Vector also synchronizes on it, so add, remove and clear cannot
     * interleave with a notification pass.
     */
    private Vector<PlaybackListener> listeners = new Vector<>();

    /**
     * Both maps are keyed by player ID, and the values are always false. allowList holds the
     * players of a selected zone that disappeared. denyList holds the players of the zone last
     * saved as selected.
     */
    private Map<String, Boolean> allowList = Collections.synchronizedMap(new HashMap<String, Boolean>());
    private Map<String, Boolean> denyList = Collections.synchronizedMap(new HashMap<String, Boolean>());

    /**
     * Private constructor, so instances come only from getInstance.
     */
    private ZoneController() {
    }

    /**
     * Joins the controller to the SDK instance the route provider started, so the dialog, its
     * adapters and the buttons see the zones, the players and the selected zone from then on.
     */
    void attach(Context context, PlayerManager playerManager) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.playerManager = playerManager;
        if (this.controllerState == null) {
            this.controllerState = ControllerState.create();
        }
        // Re-evaluates button visibility now that a manager is available.
        refreshButtons();
    }

    /**
     * Lazily creates the singleton, checking the flag again inside the class lock so two threads
     * cannot both construct it.
     */
    static ZoneController getInstance() {
        if (!initialized) {
            synchronized (ZoneController.class) {
                if (!initialized) {
                    Log.d(TAG, "AllPlayControllerInternal created.");
                    instance = new ZoneController();
                    initialized = true;
                }
            }
        }
        return instance;
    }

    @Override
    public void onZoneAdded(Zone zone) {
        Log.d(TAG, "onZoneAdded(" + (zone == null ? "" : zone.getDisplayName()) + ")");
        // While createZone2 or editZone2 has busy set, zone add and remove events are ignored,
        // because those methods place the current zone themselves.
        synchronized (busyLock) {
            if (!busy) {
                Zone currentZone = controllerState.getCurrentZone();
                // The added zone is not the current object, but it contains every saved player.
                // For example, a deny list of {p1,p2} matches a zone with p1, p2 and p3, so that
                // zone becomes the current one.
                if (currentZone != null && !zone.equals(currentZone) && matchesDenyList(zone)) {
                    // Refresh our restored-zone after it reappears.
                    controllerState.setZone(zone);
                    controllerState.refresh();
                } else if (matchesAllowList(zone)) {
                    reconnectIfMine(zone);
                }
            }
        }
        // Runs outside the lock. The button work is posted to each view in any case.
        refreshButtons();
    }

    @Override
    public void onZoneRemoved(Zone zone) {
        Log.d(TAG, "onZoneRemoved(" + (zone == null ? "" : zone.getDisplayName()) + ")");
        synchronized (busyLock) {
            // Only removal of the selected zone matters here. Removal of any other zone just
            // refreshes the buttons.
            if (!busy && zone != null && controllerState != null) {
                Zone currentZone = controllerState.getCurrentZone();
                if (currentZone != null && currentZone.equals(zone)) {
                    // Must be set before clearCurrentZone, whose closing
                    // saveLastSelectedZone(null) then keeps the stored preference instead of
                    // erasing it.
                    currentZoneRemoved = true;
                    // Remember the removed zone's players so it can be reconnected when it reappears.
                    setAllowList(getPlayerIds(zone));
                    // playerRemoved=true leaves the vanished zone's playlist alone and reports
                    // PLAYER_OFFLINE to the zone listener.
                    clearCurrentZone(true, false);
                }
            }
        }
        refreshButtons();
    }

    @Override
    public void onDeviceAdded(Device device) {

    }

    /**
     * Walks the static registry of button views. Each update is posted to its own view, so this
     * can be called from SDK threads.
     */
    private void refreshButtons() {
        for (int i=0; i<AllPlayButtonView.getAllPlayButtonViews().size(); i++) {
            updateButton(AllPlayButtonView.getAllPlayButtonViews().get(i));
        }
    }

    /**
     * Runs on the view's thread through post. It recomputes zone availability, sets visibility,
     * and drives the animation only when the current zone's queue is ours. Animation starts on
     * TRANSITIONING, is left as is on BUFFERING, and stops otherwise. Listeners get
     * onAvailableZonesChanged once per button update, so three buttons produce three notifications
     * per refresh.
     */
    void updateButton(final AllPlayButtonView button) {
        button.post(new Runnable() {
            @Override
            public void run() {
                if (playerManager != null && playerManager.isStarted() && playerManager.getAvailableZones().size() > 0) {
                    if (!hasAvailableZones) {
                        hasAvailableZones = true;
                        if (zoneListener != null) {
                            zoneListener.setBusy(true);
                        }
                    }
                } else {
                    if (hasAvailableZones) {
                        hasAvailableZones = false;
                        if (zoneListener != null) {
                            zoneListener.setBusy(false);
                        }
                    }
                }
                if (showButtons) {
                    button.setVisibility(hasAvailableZones ? View.VISIBLE : View.GONE);
                }
                // enabled is only ever turned off here. An enabled button keeps whatever checked
                // state it already has.
                boolean enabled = true;
                if (controllerState == null) {
                    enabled = false;
                }
                if (enabled) {
                    Zone zone = controllerState.getCurrentZone();
                    if (zone == null) {
                        enabled = false;
                    } else {
                        Playlist queue = zone.getPlaylist();
                        if (queue != null && queue.isMine()) {
                            if (zone.getPlayerState() == PlayerState.TRANSITIONING) {
                                button.startAnimation();
                            } else if (zone.getPlayerState() != PlayerState.BUFFERING) {
                                button.stopAnimation();
                            }
                        }
                    }
                }
                if (!enabled) {
                    button.setCheckedState(enabled);
                }
                synchronized (listeners) {
                    for (int i=0; i<listeners.size(); i++) {
                        PlaybackListener l = listeners.get(i);
                        if (l != null) {
                            l.onAvailableZonesChanged(playerManager.getAvailableZones());
                        }
                    }
                }
            }
        });
    }

    /**
     * Reports whether the media item or the playing index differs from the last call, and stores
     * the new values as a side effect, so a second call straight after returns false. From the
     * start state (null, -1), index 0 gives true through the index test alone.
     */
    private boolean hasSelectionChanged() {
        MediaItemHolder selection = controllerState.getSelection();
        // A change of item from nothing to something is not counted here. Only the index
        // comparison can detect it.
        boolean playingChanged = (selection == null && lastSelection != null) ||
                (lastSelection != null && selection != null &&
                        !selection.getMediaItem().equals(lastSelection.getMediaItem()));
        boolean indexChanged = lastPlayingIndex != controllerState.getIndex();
        lastSelection = selection;
        lastPlayingIndex = controllerState.getIndex();
        return playingChanged || indexChanged;
    }

    @Override
    public void onZonePlayerStateChanged(Zone zone, PlayerState playerState) {
        Log.d(TAG, "onPlayerStateChanged() zone = " + zone.getDisplayName() + ", playerState = " + playerState);
        Zone currentZone = controllerState.getCurrentZone();
        if (currentZone != null && currentZone.equals(zone)) {
            // Any settled state stops the pending animation early, before its 15 second timer runs
            // out.
            if (playerState != PlayerState.BUFFERING && playerState != PlayerState.TRANSITIONING) {
                endPendingState();
            }
            Playlist queue = currentZone.getPlaylist();
            if (queue != null && queue.isMine()) {
                // Captures the active flag before update so that only an active-to-inactive change
                // deactivates the controller.
                boolean wasActive = controllerState.isActive();
                controllerState.update();
                if (wasActive != controllerState.isActive() && !controllerState.isActive()) {
                    // I have lost current zone (and queue)
                    controllerState.deactivate();
                }
                if (controllerState.isActive()) {
                    boolean selectionChanged = false;
                    if (hasSelectionChanged()) {
                        // Starting new item
                        controllerState.notifyItemChanged();
                        synchronized (listeners) {
                            for (int i=0; i<listeners.size(); i++) {
                                PlaybackListener l = listeners.get(i);
                                if (l != null) {
                                    l.onPlaybackActive();
                                }
                            }
                            selectionChanged = true;
                        }
                    }
                    // TRANSITIONING is reported as BUFFERING from here on, and both start the
                    // pending animation.
                    if (playerState == PlayerState.TRANSITIONING || playerState == PlayerState.BUFFERING) {
                        playerState = PlayerState.BUFFERING;
                        startPendingState();
                    }
                    if (playerState != PlayerState.TRANSITIONING || selectionChanged) {
                        controllerState.refresh();
                    }
                }
            } else {
                Log.d(TAG, "onPlayerStateChanged() playlist is not 'mine' anymore, do nothing.");
            }
        } else {
            synchronized (listeners) {
                for (int i=0; i<listeners.size(); i++) {
                    PlaybackListener l = listeners.get(i);
                    if (l != null) {
                        l.onPlaybackInactive();
                    }
                }
            }
        }
    }

    @Override
    public void onPlaylistChanged(Playlist playlist) {
        Zone currentZone = controllerState.getCurrentZone();
        if (currentZone == null || playlist == null) {
            return;
        }
        if (!currentZone.equals(playlist.getZone())) {
            return;
        }
        controllerState.update();
        if (!playlist.isMine()) {
            // Lost control of the playlist
            controllerState.clearSelection();
            controllerState.deactivate();
        } else if (playlist.size() == 0) {
            // Queue has been cleared
            controllerState.clearSelection();
            controllerState.reset();
        } else {
            // Playlist has items
            controllerState.setActive(true);
        }
    }

    @Override
    public void onPlaylistShuffleStateChanged(Playlist playlist, ShuffleMode shuffleMode) {
        // Shuffle enabled/disabled on latest playlist
    }

    @Override
    public void onPlaylistLoopStateChanged(Playlist playlist, LoopMode loopMode) {
        // Loop setting changed on latest playlist
    }

    @Override
    public synchronized void onPlayerVolumeStateChanged(Player player, int volume) {
        Zone currentZone = controllerState.getCurrentZone();
        if (player == null || currentZone == null) {
            return;
        }
        if (!currentZone.getPlayers().contains(player))
            return;
        controllerState.refreshVolume();
        synchronized (listeners) {
            for (int i=0; i<listeners.size(); i++) {
                PlaybackListener l = listeners.get(i);
                if (l != null) {
                    l.onPlayerVolumeChanged(player);
                }
            }
        }
    }

    @Override
    public void onZonePlaybackError(Zone zone, int itemNumber, com.qualcomm.qce.allplay.controllersdk.Error error, String s) {
        Zone thisZone = controllerState.getCurrentZone();
        if (thisZone != null && thisZone.equals(zone)) {
            Playlist playlist = thisZone.getPlaylist();
            if (playlist != null && playlist.isMine() && itemNumber >= 0) {
                Log.d(TAG, "onZonePlaybackError(" + zone.getDisplayName() + ", index=" + itemNumber + " error=" + error.toString() + " description=" + s + ")");
                controllerState.setPlaybackError(itemNumber, ContentSourceFormatter.toErrorType(error), s);
            }
        }
    }

    @Override
    public void onZonePlayersListChanged(Zone zone) {
        Log.d(TAG, "onZonePlayersListChanged(" + zone.getDisplayName() + ")");
        synchronized (busyLock) {
            if (!busy) {
                Zone currentZone = controllerState.getCurrentZone();
                if (currentZone != null && zone.equals(currentZone)) {
                    setDenyList(getPlayerIds(zone));
                    controllerState.setZone(zone);
                    controllerState.refresh();
                } else if (matchesAllowList(zone)) {
                    reconnectIfMine(zone);
                }
            }
        }
        synchronized (listeners) {
            for (int i=0; i<listeners.size(); i++) {
                PlaybackListener l = listeners.get(i);
                if (l != null) {
                    l.onZoneChanged(zone);
                }
            }
        }
        refreshButtons();
    }

    /**
     * A zone is reconnected only when its playlist still belongs to this controller.
     */
    private void reconnectIfMine(Zone zone) {
        if (zone.getPlaylist() != null && zone.getPlaylist().isMine()) {
            // Seen this zone before, reconnect.
            handleReconnect(zone);
        }
    }

    @Override
    public void onPlayerInputSelectorChanged(Player player, String s) {
        Log.d(TAG, "onPlayerInputSelectorChanged player=" + player.getDisplayName() + " input=" + s);
        synchronized (listeners) {
            for (int i=0; i<listeners.size(); i++) {
                PlaybackListener l = listeners.get(i);
                if (l != null) {
                    l.onPlayerInputChanged(player, s);
                }
            }
        }
    }

    @Override
    public void onDeviceUpdateAvailable(Device device) {
        // Device has driver update available
    }

    @Override
    public void onDeviceUpdateStarted(Device device) {

    }

    @Override
    public void onDeviceUpdateProgressChanged(Device device, double v) {

    }

    @Override
    public void onDeviceUpdatePhysicalRebootRequired(Device device) {

    }

    @Override
    public void onDeviceUpdateStatusChanged(Device device, UpdateStatus updateStatus) {

    }

    @Override
    public void onDeviceRemoved(Device device) {

    }

    @Override
    public UserPassword onDevicePasswordRequested(Device device)
    {
        return new UserPassword();
    }

    @Override
    public void onDeviceConnectionStateChanged(Device device, ConnectionState connectionState) {

    }

    @Override
    public void onDeviceDisplayNameChanged(Device device, String s) {
        // real name of device has changed
    }

    @Override
    public void onDeviceBatteryStatusChanged(Device device, boolean isBatteryCharging, int i, int i1, int i2) {
        // Device battery charging status has changed
    }

    @Override
    public void onDeviceAutoUpdateChanged(Device device, boolean b) {
        // Device auto update has changed
    }

    @Override
    public void onOnboardingStateChanged(String s, OnboardingState onboardingState) {

    }

    @Override
    public void onZoneControlsEnabledChanged(Zone zone) {

    }

    /**
     * Matches on the old ID because the current zone object may still report it. The current zone
     * is then replaced with the renamed one.
     */
    @Override
    public void onZoneIDChanged(Zone zone, String oldZoneId) {
        Log.d(TAG, "onZoneIDChanged(" + zone.getDisplayName() + "), new id=" + zone.getID() + " and old id=" + oldZoneId);
        Zone currentZone = controllerState.getCurrentZone();
        if (currentZone != null && currentZone.getID().equals(oldZoneId)) {
            controllerState.setZone(zone);
            controllerState.refresh();
        }
        synchronized (listeners) {
            for (int i=0; i<listeners.size(); i++) {
                PlaybackListener l = listeners.get(i);
                if (l != null) {
                    l.onZoneChanged(zone);
                }
            }
        }
        refreshButtons();
    }

    @Override
    public void onPlayerDisplayNameChanged(Player player, String s) {
        // Real name of player has changed
        Log.d(TAG, "onPlayerDisplayNameChanged " + s);
        // Notifies listeners for the first zone that contains the player. The break leaves the
        // zone loop after that zone.
        List<Zone> zones = playerManager.getAvailableZones();
        for (Zone zone : zones) {
            if (zone.getPlayers().contains(player)) {
                // player belongs to this zone, so notify configuration change
                synchronized (listeners) {
                    for (int i=0; i<listeners.size(); i++) {
                        PlaybackListener l = listeners.get(i);
                        if (l != null) {
                            l.onZoneChanged(zone);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns a fresh copy, so callers can change it without touching the manager's list. The list
     * is empty before attach.
     */
    List<Zone> getAvailableZones() {
        List<Zone> list = new ArrayList<>();
        if (playerManager != null) {
            list.addAll(playerManager.getAvailableZones());
        }
        return list;
    }

    List<Player> getPartyModePlayers() {
        List<Player> list = new ArrayList<>();
        if (playerManager != null) {
            list.addAll(playerManager.getPartyModeEnabledPlayers());
        }
        return list;
    }

    /**
     * A null zone deselects. The zone already selected is a no-op. A first selection asks the
     * listener for an item. Switching zones captures the old zone's state, moves it to the new
     * zone and clears the old queue in the background. In every non-null case applyZone then
     * restores playback.
     */
    void setCurrentZone2(Zone zone, boolean deleteQueuedItems) {
        Log.d(TAG, "setCurrentZone(" + (zone == null ? "" : zone.getDisplayName()) + ")");
        if (zone == null) {
            clearCurrentZone(false, deleteQueuedItems);
        } else {
            Zone currentZone = controllerState.getCurrentZone();
            if (!zone.equals(currentZone)) {
                PlaybackState playbackState;
                if (currentZone == null) {
                    // First time initialization
                    playbackState = selectZone(zone);
                } else {
                    playbackState = buildSelection(currentZone, controllerState.getQueueState());
                    transferZone(zone, playbackState);
                }
                applyZone(zone, playbackState, false);
            }
        }
    }

    boolean hasCurrentZone() {
        if (controllerState == null) {
            return false;
        }
        return controllerState.getCurrentZone() != null;
    }

    ControllerState getControllerState() {
        return controllerState;
    }

    boolean isShowingButtons() {
        return showButtons;
    }

    /**
     * Returns false only for null or empty input, and true otherwise even when the SDK reports an
     * error. If the list covers all current players, the selection is carried to the new zone. The
     * current lead is kept if listed and removed from the caller's list. For example, with current
     * zone {A,B} led by A and players [A,B,C], the call is createZone(A,[B,C]).
     */
    boolean createZone2(List<Player> players) {
        if (players == null || players.size() == 0) {
            return false;
        }
        synchronized (busyLock) {
            busy = true;
        }
        Zone currentZone = controllerState.getCurrentZone();
        boolean picking = currentZone != null && players.containsAll(currentZone.getPlayers());
        Player lead = currentZone == null ? null : currentZone.getLeadPlayer();
        if (!players.contains(lead)) {
            lead = null;
        }
        PlaybackState currentSelection = null;
        if (picking) {
            currentSelection = buildSelection(currentZone, controllerState.getQueueState());
            controllerState.setZone((Zone) null);
        }
        // The SDK's own Error type is written in full because of its name.
        com.qualcomm.qce.allplay.controllersdk.Error error;
        if (lead != null) {
            players.remove(lead);
            error = playerManager.createZone(lead, players);
        } else {
            error = playerManager.createZone(players);
        }
        if (com.qualcomm.qce.allplay.controllersdk.Error.NONE.equals(error)) {
            Log.v(TAG, "createZone() success");
            List<Zone> zones = playerManager.getAvailableZones();
            for (final Zone zone : zones) {
                // Finds the created zone, either by the lead it contains or because all of its
                // players were requested.
                if ((lead != null && zone.getPlayers().contains(lead)) || players.containsAll(zone.getPlayers())) {
                    if (picking) {
                        if (currentSelection != null) {
                            transferZone(zone, currentSelection);
                        }
                        saveLastSelectedZone(zone);
                        controllerState.refresh();
                        refreshButtons();
                    } else {
                        // A newly formed zone that did not take over the selection has its queue
                        // emptied on a background thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (zone != null) {
                                    Playlist queue = zone.getPlaylist();
                                    if (queue != null) {
                                        queue.clear();
                                    }
                                }
                            }
                        }).start();
                    }
                    break;
                }
            }
        } else {
            Log.e(TAG, "createZone() error: " + error);
        }
        synchronized (busyLock) {
            busy = false;
        }
        return true;
    }

    /**
     * An empty player list deletes the zone, first deselecting it and deleting its queue if it is
     * current. Otherwise the current zone is edited in place, absorbed into another zone
     * (deselected without deleting content), or left alone. Returns false only for a null zone.
     */
    boolean editZone2(final Zone zone, List<Player> players) {
        if (zone == null) {
            return false;
        }
        synchronized (busyLock) {
            busy = true;
        }
        if (players.size() == 0) {
            if (zone.equals(controllerState.getCurrentZone())) {
                setCurrentZone2(null, true);
            }
            com.qualcomm.qce.allplay.controllersdk.Error error = playerManager.deleteZone(zone);
            if (com.qualcomm.qce.allplay.controllersdk.Error.NONE.equals(error)) {
                Log.v(TAG, "editZone() - delete zone successful");
            } else {
                Log.e(TAG, "editZone() - delete error: " + error);
            }
            synchronized (busyLock) {
                busy = false;
            }
        } else {
            Zone currentZone = controllerState.getCurrentZone();
            boolean editingSelection = currentZone != null && zone.equals(currentZone);
            // The edited zone is not current but will now contain all current players, so the
            // selection is dropped before the edit.
            boolean removingSelection = !editingSelection && currentZone != null && players.containsAll(currentZone.getPlayers());
            PlaybackState currentSelection = null;
            if (editingSelection) {
                currentSelection = buildSelection(currentZone, controllerState.getQueueState());
                controllerState.setZone((Zone) null);
            } else if (removingSelection) {
                setCurrentZone2(null, false);
            }
            com.qualcomm.qce.allplay.controllersdk.Error error = playerManager.editZone(zone, players);
            if (com.qualcomm.qce.allplay.controllersdk.Error.NONE.equals(error)) {
                Log.v(TAG, "editZone - edit zone successful");
                List<Zone> zones = playerManager.getAvailableZones();
                for (final Zone z : zones) {
                    // The first zone whose players are all in the requested list is taken as the
                    // edited result.
                    if (players.containsAll(z.getPlayers())) {
                        // z is the new (or just-edited) zone
                        if (editingSelection) {
                            if (currentSelection != null) {
                                transferZone(z, currentSelection);
                            }
                            saveLastSelectedZone(z);
                            controllerState.refresh();
                            refreshButtons();
                        }
                        break;
                    }
                }
            } else {
                Log.e(TAG, "editZone() edit error: " + error);
            }
            synchronized (busyLock) {
                busy = false;
            }
        }
        return true;
    }


    void addListener(PlaybackListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    void removeListener(PlaybackListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    void clearAllowList() {
        allowList.clear();
    }

    // Use allowList to reconnect player when it appears.
    private void setAllowList(String csv) {
        allowList.clear();
        if (csv == null || csv.length() == 0) {
            return;
        }
        String[] ids = csv.split(",");
        for (int i=0; i<ids.length; i++) {
            allowList.put(ids[i], false);
        }
    }

    /**
     * True only when the zone's player IDs include every allow-list ID, and extra players are
     * allowed. With allow list {p1,p2}, a zone "p1,p2,p3," counts 2 and matches, while "p1,"
     * counts 1 and does not. An empty list never matches.
     */
    private boolean matchesAllowList(Zone zone) {
        boolean found;
        if (zone == null || allowList.size() == 0)
            found = false;
        else {
            found = true;
            String csv = getPlayerIds(zone);
            if (csv == null || csv.length() == 0) {
                found = false;
            } else {
                String[] ids = csv.split(",");
                int found_count = 0;
                for (int i=0; i<ids.length; i++) {
                    String id = ids[i];
                    if (allowList.containsKey(id)) {
                        found_count++;
                    }
                }
                found = found_count == allowList.size();
            }
        }
        return found;
    }

    /**
     * Same parsing as setAllowList. The deny list is refilled from the zone saved as selected.
     */
    private void setDenyList(String csv) {
        denyList.clear();
        if (csv == null || csv.length() == 0) {
            return;
        }
        String[] ids = csv.split(",");
        for (int i=0; i<ids.length; i++) {
            denyList.put(ids[i], false);
        }
    }

    /**
     * Same rule as matchesAllowList, applied to the deny list.
     */
    private boolean matchesDenyList(Zone zone) {
        boolean found;
        if (zone == null || denyList.size() == 0)
            found = false;
        else {
            found = true;
            String csv = getPlayerIds(zone);
            if (csv == null || csv.length() == 0) {
                found = false;
            } else {
                String[] ids = csv.split(",");
                int found_count = 0;
                for (int i=0; i<ids.length; i++) {
                    String id = ids[i];
                    if (denyList.containsKey(id)) {
                        found_count++;
                    }
                }
                found = found_count == denyList.size();
            }
        }
        return found;
    }

    /**
     * Sets the checked state directly on the calling thread rather than through post.
     */
    private void setButtonsEnabled(boolean value) {
        for (int i=0; i<AllPlayButtonView.getAllPlayButtonViews().size(); i++) {
            AllPlayButtonView.getAllPlayButtonViews().get(i).setCheckedState(value);
        }
    }

    /**
     * Starts animating every button and schedules endPendingState after 15000 ms on a new Timer
     * thread. Calls while already pending return at once and do not add timers.
     */
    private void startPendingState() {
        if (pendingShown)
            return;
        for (int i=0; i<AllPlayButtonView.getAllPlayButtonViews().size(); i++) {
            AllPlayButtonView.getAllPlayButtonViews().get(i).startAnimation();
        }
        pendingShown = true;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                endPendingState();
            }
        }, 15000);
    }

    /**
     * Stops every button's animation. Only the first call after a start has any effect.
     */
    private void endPendingState() {
        if (!pendingShown)
            return;
        for (int i=0; i<AllPlayButtonView.getAllPlayButtonViews().size(); i++) {
            AllPlayButtonView.getAllPlayButtonViews().get(i).stopAnimation();
        }
        pendingShown = false;
    }

    /**
     * Clears the allow list first, so a zone is reconnected at most once per removal. If the
     * listener says the captured item is no longer queued, the selection and saved preference are
     * dropped. Otherwise the zone is saved, the buttons are checked, and state and volume are
     * refreshed.
     */
    private void handleReconnect(Zone latestZone) {
        Log.d(TAG, "handleReconnect");
        clearAllowList();
        if (zoneListener == null || latestZone == null) {
            Log.d(TAG, "handleReconnect returned for empty zone or listener");
            return;
        }
        controllerState.setZone(latestZone);
        controllerState.setRestoring(false);
        PlaybackState playbackState = buildSelection(latestZone, controllerState.getQueueState());
        if (!zoneListener.isItemQueued(controllerState, playbackState)) {
            controllerState.setZone((Zone) null);
            controllerState.clearSelection();
            saveLastSelectedZone(null);
        } else {
            // Item still queued so continue to playback
            saveLastSelectedZone(latestZone);
            setButtonsEnabled(true);
            controllerState.refresh();
            controllerState.refreshVolume();
        }
    }

    /**
     * Fills the state only when the playlist is ours and either empty with no current item or
     * non-empty with a playing index. For example, size 3 with index -1 returns an empty
     * PlaybackState. Auto-advance is kept only when the zone is neither stopped nor paused and the
     * controller was playing.
     */
    private PlaybackState buildSelection(Zone zone, QueueState queue) {
        PlaybackState playbackState = new PlaybackState();
        if (zone != null) {
            Playlist playlist = zone.getPlaylist();
            boolean isQueued = playlist != null && playlist.isMine()  &&
                    ((playlist.size() == 0 && playlist.getCurrentItem() == null) ||
                            (playlist.size() > 0 && playlist.getIndexPlaying() >= 0));
            if (isQueued && playlist != null) {
                playbackState.setQueue(queue);
                playbackState.setIndex(playlist.getIndexPlaying());
                playbackState.setPosition(zone.getPlayerPosition());
                playbackState.setLoop(ContentSourceFormatter.toSelectionMode(playlist.getLoopMode()));
                playbackState.setShuffle(ContentSourceFormatter.toShuffleSetting(playlist.getShuffleMode()));
                boolean isStopped = false;
                switch (zone.getPlayerState()) {
                    case STOPPED:
                    case PAUSED:
                        isStopped = true;
                        break;
                    default:
                        break;
                }
                playbackState.setAutoAdvance(!isStopped ? controllerState.isPlayingState() : false);
            }
        }
        return playbackState;
    }

    /**
     * Clears currentZoneRemoved so the closing save is written. When forced, or when the queue has
     * no item at the index or there is no current item, the controller refreshes in restoring
     * mode. Otherwise the captured state is applied directly.
     */
    private void applyZone(Zone zone, PlaybackState playbackState, boolean force) {
        if (zone == null) {
            return;
        }
        currentZoneRemoved = false;
        setButtonsEnabled(true);
        if (playbackState == null) {
            playbackState = new PlaybackState();
        }
        if (force || playbackState.getQueue().getItem(playbackState.getIndex()) == null || playbackState.getCurrentItem() == null) {
            // If forced or no current item, restore automatically
            controllerState.setRestoring(true);
            controllerState.refresh();
        } else {
            // ...else fully restore current playback state
            controllerState.applyPlaybackState(playbackState);
        }
        saveLastSelectedZone(zone);
    }

    /**
     * Builds each ID followed by a comma, for example "p1,p2,". A null zone or a zone with no
     * players gives "".
     */
    private String getPlayerIds(Zone zone) {
        String csv = "";
        if (zone == null)
            return csv;
        Iterator<Player> iter = zone.getPlayers().iterator();
        while (iter.hasNext()) {
            Player player = iter.next();
            csv += player.getID() + ",";
        }
        return csv;
    }

    /**
     * Writes the zone's IDs to preferences and to the deny list, or wipes the whole preference
     * file when the zone is null. commit writes synchronously. If the current zone was just
     * removed, this skips once, resets the flag and empties the deny list.
     */
    private void saveLastSelectedZone(Zone zone) {
        if (!currentZoneRemoved) {
            Log.d(TAG, "saveLastSelectedZone");
            if (context == null) {
                return;
            }
            String csv = getPlayerIds(zone);
            setDenyList(csv);
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (zone == null) {
                editor.clear();
            } else {
                editor.putString(selectedDeviceKey, csv);
            }
            editor.commit();
        } else {
            Log.d(TAG, "saveLastSelectedZone skipping (currentPlayerRemoved)");
            currentZoneRemoved = false;
            denyList.clear();
        }
    }

    /**
     * Switches the current zone before clearing the previous queue, so playlist events from the
     * old zone no longer match. The old queue is cleared on a background thread only if it is ours
     * and non-empty. Returns the listener's replacement state, or null without a listener.
     */
    private PlaybackState transferZone(Zone zone, final PlaybackState playbackState) {
        final Zone previousZone = controllerState.getCurrentZone();
        controllerState.setZone(zone);
        if (previousZone != null) {
            final Playlist previousPlaylist = previousZone.getPlaylist();
            if (previousPlaylist != null && previousPlaylist.isMine() && previousPlaylist.size() > 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (previousZone != null) {
                            com.qualcomm.qce.allplay.controllersdk.Error error = previousPlaylist.clear();
                            ContentSourceFormatter.reportError(error);
                        }
                    }
                }).start();
            }
        }
        if (zoneListener == null) {
            return null;
        } else {
            return zoneListener.replaceItem(controllerState, playbackState);
        }
    }

    /**
     * Makes the zone current and asks the listener for the item to play there, or returns null
     * without a listener.
     */
    private PlaybackState selectZone(Zone zone) {
        controllerState.setZone(zone);
        if (zoneListener == null) {
            return null;
        } else {
            return zoneListener.getItem(controllerState);
        }
    }

    /**
     * Captures the state before deselecting. For a removed player the queue is left alone,
     * PLAYER_OFFLINE is reported and auto-advance is set. Otherwise a background thread either
     * clears our queue or stops it if something is playing. The state then goes to the listener,
     * and saveLastSelectedZone(null) deselects.
     */
    private void clearCurrentZone(final boolean playerRemoved, final boolean deleteContent) {
        setButtonsEnabled(false);
        final Zone currentZone = controllerState.getCurrentZone();
        if (currentZone != null) {
            PlaybackState playbackState = buildSelection(currentZone, controllerState.getQueueState());
            controllerState.setZone((Zone)null);
            controllerState.clearSelection();
            if (!playerRemoved && currentZone != null) {
                final Playlist currentPlaylist = currentZone.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.isMine()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (currentPlaylist != null) {
                                if (deleteContent) {
                                    com.qualcomm.qce.allplay.controllersdk.Error error = currentPlaylist.clear();
                                    ContentSourceFormatter.reportError(error);
                                } else if (currentPlaylist.getIndexPlaying() >= 0) {
                                    if (currentZone != null) {
                                        currentZone.stop();
                                    }
                                }
                            }
                        }
                    }).start();
                }
            }
            if (playerRemoved) {
                if (zoneListener != null) {
                    zoneListener.onError(ErrorType.PLAYER_OFFLINE);
                    playbackState.setAutoAdvance(true);
                }
            }
            if (zoneListener != null) {
                if (!showButtons) {
                    zoneListener.removeItem(playbackState);
                } else {
                    zoneListener.setCurrentItem(playbackState);
                }
            }
            saveLastSelectedZone(null); // deselect
        }
    }

    @Override
    public void onPlayerInterruptibleChanged(Player player, boolean isInterruptible) {
        Log.d(TAG, "onPlayerInterruptibleChanged and interruptible flag is " + isInterruptible + " for player " +
                player.getDisplayName() + ")");
        // A player of the current zone becoming non-interruptible is handled like a removed
        // player, with the zone deselected and PLAYER_OFFLINE reported.
        if (!isInterruptible) {
            Zone thisZone = controllerState.getCurrentZone();
            if (thisZone != null && thisZone.getPlayers() != null && thisZone.getPlayers().contains(player)) {
                refreshButtons();
                clearCurrentZone(true, false);
            }
        }
        synchronized (listeners) {
            for (int i=0; i<listeners.size(); i++) {
                PlaybackListener o = listeners.get(i);
                if (o != null) {
                    o.onPlayerInterruptibleChanged2(player, isInterruptible);
                }
            }
        }
    }

    @Override
    public void onPlayerVolumeEnabledChanged(Player player, boolean isVolumeEnabled) {
        Log.d(TAG, "onPlayerVolumeEnabledChanged and enabled flag is " + isVolumeEnabled + " for player " + player.getDisplayName());
        Zone thisZone = controllerState.getCurrentZone();
        if (player == null || thisZone == null) {
            return;
        }
        if (!thisZone.getPlayers().contains(player)) {
            return;
        }
        // Only players of the current zone change the controller's volume flag, and only then are
        // listeners notified.
        controllerState.setVolumeEnabled(isVolumeEnabled);
        synchronized (listeners) {
            for (int i=0; i<listeners.size(); i++) {
                PlaybackListener o = listeners.get(i);
                if (o != null) {
                    o.onPlayerVolumeEnabledChanged2(player, isVolumeEnabled);
                }
            }
        }
    }

    @Override
    public void onPlayerPartyModeEnabledChanged(Player player, boolean isPartyModeEnabled) {
        Log.d(TAG, "onPlayerPartyModeEnabledChanged enabled flag " + isPartyModeEnabled + " for player " + player.getDisplayName());
        // Party mode changes are forwarded for any player, whether or not it belongs to the
        // current zone.
        synchronized (listeners) {
            for (int i=0; i<listeners.size(); i++) {
                PlaybackListener o = listeners.get(i);
                if (o != null) {
                    o.onPlayerPartyModeChanged(player, isPartyModeEnabled);
                }
            }
        }
    }
}
