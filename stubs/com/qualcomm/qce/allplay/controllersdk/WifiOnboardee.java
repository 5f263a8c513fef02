// Stand-in for the AllPlay controller SDK (Qualcomm, jar + AllJoyn natives, not served): only the members the app calls.
package com.qualcomm.qce.allplay.controllersdk;

public class WifiOnboardee implements IOnboardee {
    private final ScanInfo scanInfo;
    private boolean connected;

    public WifiOnboardee(String ssid, ScanInfo.AuthType authType, boolean connected) {
        this.scanInfo = new ScanInfo(ssid, authType);
        this.connected = connected;
    }

    @Override
    public ScanInfo getScanInfo() { return scanInfo; }

    @Override
    public OnboardingManager.ConnectMode getConnectMode() { return OnboardingManager.ConnectMode.CONNECT_SOFT_AP; }

    @Override
    public boolean isConnected() { return connected; }

    void setConnected(boolean connected) { this.connected = connected; }
}
