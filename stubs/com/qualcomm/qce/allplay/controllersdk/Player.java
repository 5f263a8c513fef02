// Stand-in for the AllPlay controller SDK (Qualcomm, jar + AllJoyn natives, not served): only the members the app calls.
package com.qualcomm.qce.allplay.controllersdk;

public class Player {
    private final String id;
    private final String displayName;
    private int volume = 20;
    private boolean volumeEnabled = true;
    private boolean interruptible = true;
    private boolean partyModeEnabled = true;
    Zone zone;

    Player(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getID() { return id; }

    public String getDisplayName() { return displayName; }

    public int getVolume() { return volume; }

    public Error setVolume(int volume) {
        if (!volumeEnabled) {
            return Error.VOLUME_DISABLED;
        }
        this.volume = Math.max(0, Math.min(getMaxVolume(), volume));
        PlayerManager.getInstance().firePlayerVolume(this);
        return Error.NONE;
    }

    public int getMaxVolume() { return 100; }

    public boolean isVolumeEnabled() { return volumeEnabled; }

    public boolean isInterruptible() { return interruptible; }

    public boolean isPartyModeEnabled() { return partyModeEnabled; }

    public Zone getZone() { return zone; }

    @Override
    public String toString() { return displayName + " (" + id + ")"; }
}
