/*
 * Lets two IControllerEventListener objects share one listener slot by forwarding each callback to
 * both, first then second, with the arguments unchanged. Nothing is filtered, copied or queued:
 * each call runs on the caller's thread, and an exception thrown by first ends the call before
 * second sees the event. The password request is the only callback with a result and the one place
 * where second may not be called.
 */
package unnamed;

import com.qualcomm.qce.allplay.controllersdk.ConnectionState;
import com.qualcomm.qce.allplay.controllersdk.Device;
import com.qualcomm.qce.allplay.controllersdk.IControllerEventListener;
import com.qualcomm.qce.allplay.controllersdk.LoopMode;
import com.qualcomm.qce.allplay.controllersdk.OnboardingState;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Playlist;
import com.qualcomm.qce.allplay.controllersdk.ShuffleMode;
import com.qualcomm.qce.allplay.controllersdk.UpdateStatus;
import com.qualcomm.qce.allplay.controllersdk.UserPassword;
import com.qualcomm.qce.allplay.controllersdk.Zone;

/**
 * The SDK takes one event listener: this one hands every event to the route provider's listener
 * first and then to the zone controller behind the AllPlay dialog and buttons. A password request
 * is answered by the first listener that gives one.
 */
final class ControllerEventFanOut implements IControllerEventListener {
    /**
     * Always called before second, so whatever first records about an event is already in place
     * when second handles it.
     */
    private final IControllerEventListener first;
    private final IControllerEventListener second;

    /**
     * Both must be non-null, since every method calls them without a check.
     */
    ControllerEventFanOut(IControllerEventListener first, IControllerEventListener second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Device events come first in the class; each hands the same Device object to both listeners.
     */
    @Override
    public void onDeviceAdded(Device device) {
        first.onDeviceAdded(device);
        second.onDeviceAdded(device);
    }

    @Override
    public void onDeviceAutoUpdateChanged(Device device, boolean autoUpdate) {
        first.onDeviceAutoUpdateChanged(device, autoUpdate);
        second.onDeviceAutoUpdateChanged(device, autoUpdate);
    }

    /**
     * Charging state, level, temperature and health pass through without range checks or scaling.
     */
    @Override
    public void onDeviceBatteryStatusChanged(Device device, boolean charging, int level, int temp, int health) {
        first.onDeviceBatteryStatusChanged(device, charging, level, temp, health);
        second.onDeviceBatteryStatusChanged(device, charging, level, temp, health);
    }

    @Override
    public void onDeviceConnectionStateChanged(Device device, ConnectionState connectionState) {
        first.onDeviceConnectionStateChanged(device, connectionState);
        second.onDeviceConnectionStateChanged(device, connectionState);
    }

    @Override
    public void onDeviceDisplayNameChanged(Device device, String displayName) {
        first.onDeviceDisplayNameChanged(device, displayName);
        second.onDeviceDisplayNameChanged(device, displayName);
    }

    /**
     * If first returns a UserPassword, second is never asked; if first returns null, second's
     * answer, which may itself be null, goes back to the caller.
     */
    @Override
    public UserPassword onDevicePasswordRequested(Device device) {
        UserPassword result = first.onDevicePasswordRequested(device);
        return result != null ? result : second.onDevicePasswordRequested(device);
    }

    /**
     * Removal is forwarded in the same order as addition, so second always hears of a device after
     * first does.
     */
    @Override
    public void onDeviceRemoved(Device device) {
        first.onDeviceRemoved(device);
        second.onDeviceRemoved(device);
    }

    @Override
    public void onDeviceUpdateAvailable(Device device) {
        first.onDeviceUpdateAvailable(device);
        second.onDeviceUpdateAvailable(device);
    }

    @Override
    public void onDeviceUpdatePhysicalRebootRequired(Device device) {
        first.onDeviceUpdatePhysicalRebootRequired(device);
        second.onDeviceUpdatePhysicalRebootRequired(device);
    }

    /**
     * progress is forwarded as the same double; its scale is whatever the caller uses.
     */
    @Override
    public void onDeviceUpdateProgressChanged(Device device, double progress) {
        first.onDeviceUpdateProgressChanged(device, progress);
        second.onDeviceUpdateProgressChanged(device, progress);
    }

    @Override
    public void onDeviceUpdateStarted(Device device) {
        first.onDeviceUpdateStarted(device);
        second.onDeviceUpdateStarted(device);
    }

    @Override
    public void onDeviceUpdateStatusChanged(Device device, UpdateStatus updateStatus) {
        first.onDeviceUpdateStatusChanged(device, updateStatus);
        second.onDeviceUpdateStatusChanged(device, updateStatus);
    }

    /**
     * Onboarding events name their subject by a String key rather than a Device.
     */
    @Override
    public void onOnboardingStateChanged(String key, OnboardingState onboardingState) {
        first.onOnboardingStateChanged(key, onboardingState);
        second.onOnboardingStateChanged(key, onboardingState);
    }

    /**
     * Player events start here and keep the first-then-second order.
     */
    @Override
    public void onPlayerDisplayNameChanged(Player player, String displayName) {
        first.onPlayerDisplayNameChanged(player, displayName);
        second.onPlayerDisplayNameChanged(player, displayName);
    }

    @Override
    public void onPlayerInterruptibleChanged(Player player, boolean interruptible) {
        first.onPlayerInterruptibleChanged(player, interruptible);
        second.onPlayerInterruptibleChanged(player, interruptible);
    }

    /**
     * Party mode, volume-enabled and input selector changes are forwarded the same way with their
     * values unchanged.
     */
    @Override
    public void onPlayerPartyModeEnabledChanged(Player player, boolean enabled) {
        first.onPlayerPartyModeEnabledChanged(player, enabled);
        second.onPlayerPartyModeEnabledChanged(player, enabled);
    }

    @Override
    public void onPlayerVolumeEnabledChanged(Player player, boolean enabled) {
        first.onPlayerVolumeEnabledChanged(player, enabled);
        second.onPlayerVolumeEnabledChanged(player, enabled);
    }

    /**
     * volume passes through as an int with no clamping.
     */
    @Override
    public void onPlayerVolumeStateChanged(Player player, int volume) {
        first.onPlayerVolumeStateChanged(player, volume);
        second.onPlayerVolumeStateChanged(player, volume);
    }

    @Override
    public void onPlayerInputSelectorChanged(Player player, String inputSelector) {
        first.onPlayerInputSelectorChanged(player, inputSelector);
        second.onPlayerInputSelectorChanged(player, inputSelector);
    }

    /**
     * Zone events start here; adding and removing reach both listeners in the same order.
     */
    @Override
    public void onZoneAdded(Zone zone) {
        first.onZoneAdded(zone);
        second.onZoneAdded(zone);
    }

    @Override
    public void onZoneRemoved(Zone zone) {
        first.onZoneRemoved(zone);
        second.onZoneRemoved(zone);
    }

    @Override
    public void onZoneControlsEnabledChanged(Zone zone) {
        first.onZoneControlsEnabledChanged(zone);
        second.onZoneControlsEnabledChanged(zone);
    }

    /**
     * Both listeners get the zone together with oldZoneId, unchanged.
     */
    @Override
    public void onZoneIDChanged(Zone zone, String oldZoneId) {
        first.onZoneIDChanged(zone, oldZoneId);
        second.onZoneIDChanged(zone, oldZoneId);
    }

    /**
     * The SDK's Error is written fully qualified because the bare name would mean java.lang.Error,
     * which every Java file imports implicitly.
     */
    @Override
    public void onZonePlaybackError(Zone zone, int itemNumber, com.qualcomm.qce.allplay.controllersdk.Error error, String description) {
        first.onZonePlaybackError(zone, itemNumber, error, description);
        second.onZonePlaybackError(zone, itemNumber, error, description);
    }

    @Override
    public void onZonePlayersListChanged(Zone zone) {
        first.onZonePlayersListChanged(zone);
        second.onZonePlayersListChanged(zone);
    }

    /**
     * playerState is forwarded as the same object to both listeners.
     */
    @Override
    public void onZonePlayerStateChanged(Zone zone, PlayerState playerState) {
        first.onZonePlayerStateChanged(zone, playerState);
        second.onZonePlayerStateChanged(zone, playerState);
    }

    /**
     * Playlist events end the class; shuffle and loop changes pass the new mode along in the same
     * order.
     */
    @Override
    public void onPlaylistChanged(Playlist playlist) {
        first.onPlaylistChanged(playlist);
        second.onPlaylistChanged(playlist);
    }

    @Override
    public void onPlaylistShuffleStateChanged(Playlist playlist, ShuffleMode shuffleMode) {
        first.onPlaylistShuffleStateChanged(playlist, shuffleMode);
        second.onPlaylistShuffleStateChanged(playlist, shuffleMode);
    }

    /**
     * As with every void event here, second runs once first returns normally; there is no return
     * value to combine.
     */
    @Override
    public void onPlaylistLoopStateChanged(Playlist playlist, LoopMode loopMode) {
        first.onPlaylistLoopStateChanged(playlist, loopMode);
        second.onPlaylistLoopStateChanged(playlist, loopMode);
    }
}
