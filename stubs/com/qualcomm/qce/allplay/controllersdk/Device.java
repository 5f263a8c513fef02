// Stand-in for the AllPlay controller SDK (Qualcomm, jar + AllJoyn natives, not served): only the members the app calls.
package com.qualcomm.qce.allplay.controllersdk;

public class Device {
    private final String id;
    private final String displayName;

    public Device(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getID() { return id; }

    public String getDisplayName() { return displayName; }

    @Override
    public String toString() { return displayName + " (" + id + ")"; }
}
