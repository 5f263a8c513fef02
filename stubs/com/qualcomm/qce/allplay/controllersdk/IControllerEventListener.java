// Stand-in for the AllPlay controller SDK (Qualcomm, jar + AllJoyn natives, not served): only the members the app calls.
package com.qualcomm.qce.allplay.controllersdk;

public interface IControllerEventListener {
    void onDeviceAdded(Device device);
    void onDeviceAutoUpdateChanged(Device device, boolean autoUpdate);
    void onDeviceBatteryStatusChanged(Device device, boolean charging, int level, int temp, int health);
    void onDeviceConnectionStateChanged(Device device, ConnectionState connectionState);
    void onDeviceDisplayNameChanged(Device device, String displayName);
    UserPassword onDevicePasswordRequested(Device device);
    void onDeviceRemoved(Device device);
    void onDeviceUpdateAvailable(Device device);
    void onDeviceUpdatePhysicalRebootRequired(Device device);
    void onDeviceUpdateProgressChanged(Device device, double progress);
    void onDeviceUpdateStarted(Device device);
    void onDeviceUpdateStatusChanged(Device device, UpdateStatus updateStatus);
    void onOnboardingStateChanged(String key, OnboardingState onboardingState);
    void onPlayerDisplayNameChanged(Player player, String displayName);
    void onPlayerInterruptibleChanged(Player player, boolean interruptible);
    void onPlayerPartyModeEnabledChanged(Player player, boolean enabled);
    void onPlayerVolumeEnabledChanged(Player player, boolean enabled);
    void onPlayerVolumeStateChanged(Player player, int volume);
    void onPlayerInputSelectorChanged(Player player, String inputSelector);
    void onZoneAdded(Zone zone);
    void onZoneRemoved(Zone zone);
    void onZoneControlsEnabledChanged(Zone zone);
    void onZoneIDChanged(Zone zone, String oldZoneId);
    void onZonePlaybackError(Zone zone, int itemNumber, Error error, String description);
    void onZonePlayersListChanged(Zone zone);
    void onZonePlayerStateChanged(Zone zone, PlayerState playerState);
    void onPlaylistChanged(Playlist playlist);
    void onPlaylistShuffleStateChanged(Playlist playlist, ShuffleMode shuffleMode);
    void onPlaylistLoopStateChanged(Playlist playlist, LoopMode loopMode);
}
