package com.qualcomm.qce.allplay.controllersdk;

/**
 * <p>ScanInfo Class</p>
 * <p>Encapsulates the SSID and authentication type of an access point</p>
 */
public class ScanInfo {

    /** SSID as returned by a scan */
    public String SSID = null;

    /** Stores if the network is hidden (non-broadcasting SSID) */
    public boolean isHiddenNetwork = false;

    /** Security Type of Access point as returned by a scan */
    public AuthType authType = AuthType.ANY;


    /**
     * Constructor
     *
     * @param SSID SSID of the network
     * @param authType Authentication type
     */
    public ScanInfo(String SSID, AuthType authType) {
        // isHiddenNetwork keeps its default of false here.
        this.SSID = SSID;
        this.authType = authType;
    }


    /**
     * Constructor that includes setting if the network is hidden (boolean)
     *
     * @param SSID SSID of the network
     * @param authType Authentication type
     * @param isHidden True if hidden
     */
    public ScanInfo(String SSID, AuthType authType, boolean isHidden) {
        this.SSID = SSID;
        this.authType = authType;
        this.isHiddenNetwork = isHidden;
    }


    /**
     * Empty Constructor.
     */
    public ScanInfo() { }


    /**
     * <p>Security Type of Access Point</p>
     */
    public enum AuthType {
        /**
         * The negative values are not concrete security modes: ANY is the field default, and the
         * AUTO values come from a WPA family with neither TKIP nor CCMP named.
         */
        WPA2_AUTO(-3),
        WPA_AUTO(-2),
        ANY(-1),
        OPEN(0),
        WEP(1),
        WPA_TKIP(2),
        WPA_CCMP(3),
        WPA2_TKIP(4),
        WPA2_CCMP(5),
        WPS(6);

        public final int authTypeValue;

        AuthType(int num) {
            this.authTypeValue = num;
        }
    }


    /**
     * Internal function to translate a network capabilities string to an AuthType
     *
     * @param caps WPA capabilities of this network
     *
     * @return AuthType Associated AuthType of this particular network
     */
    static AuthType capabilitiesToAuthType(String caps) {
        // WPA2 must be tested before WPA, since any string containing "WPA2" also contains "WPA".
        // TKIP wins over CCMP when both appear, so "[WPA2-PSK-TKIP+CCMP]" gives WPA2_TKIP. A null
        // caps throws NullPointerException.
        if (caps.contains("WPA2")) {
            if (caps.contains("TKIP")) {
                return AuthType.WPA2_TKIP;
            } else if (caps.contains("CCMP")) {
                return AuthType.WPA2_CCMP;
            } else {
                return AuthType.WPA2_AUTO;
            }
        } else if (caps.contains("WPA")) {
            if (caps.contains("TKIP")) {
                return AuthType.WPA_TKIP;
            } else if (caps.contains("CCMP")) {
                return AuthType.WPA_CCMP;
            } else {
                return AuthType.WPA_AUTO;
            }
        } else if (caps.contains("WEP")) {
            // Matching is case-sensitive substring search, so "wep" or an empty string falls
            // through to OPEN.
            return AuthType.WEP;
        } else {
            // assume no caps == OPEN
            return AuthType.OPEN;
        }
    }
}
