package com.qualcomm.qce.allplay.controllersdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** @exclude */
class OnboardingManager {

    private static final String TAG = "OnboardingManager";

    enum ConnectMode {
        CONNECT_SOFT_AP,
        CONNECT_ONBOARD_AP
    }

    private static final long ONBOARD_CONNECT_TIMEOUT = 60000;

    private static final long DEVICE_DISCOVER_TIMEOUT = 60000;

    private static final long WIFI_SCAN_TIMEOUT = 10000;

    private static final long ENABLE_NETWORK_TIMEOUT = 15000;

    private static final String _AJ = ".+[\\dA-Fa-f]{6}_AJ$";

    /** @exclude */
    static final String HEX_PATTERN = "[\\dA-Fa-f]+";

    /**
     * The instance.
     */
    private static OnboardingManager sInstance = null;

    /**
     * The Android context
     */
    private Context mContext = null;

    /**
     * The WiFi manager
     */
    private WifiManager mWifiManager = null;

    /**
     * The WiFi receiver
     */
    private WifiReceiver mWifiReceiver = null;

    /**
     * The player manager
     */
    private PlayerManager mPlayerManager = null;

    /**
     * The onboardees map
     */
    private Map<String, IOnboardee> mOnboardeesMap = null;

    /**
     * The Wifi SSID the phone is currently connected to
     */
    private String mCurrentSSID = null;

    /**
     * If should scans for onboardees.
     */
    private boolean mScan = false;

    /**
     * Saves the user WiFi network configuration when connecting to the
     * onboardee
     */
    private WifiConfiguration mPreviousWifiConfiguration = null;

    /**
     * The onboarding device ID
     */
    private String mOnboardingDeviceID = null;

    /**
     * The handler
     */
    private Handler mHandler = null;

    /**
     * The onboardee we're connecting to
     */
    private IOnboardee mTargetConnectOnboardee = null;

    /**
     * The onboardee we're waiting for the device to come up
     */
    private IOnboardee mConnectingOnboardee = null;

    /**
     * The onboardee we're currently connected to
     */
    private IOnboardee mConnectedOnboardee = null;

    /**
     * Constructor
     *
     * @param aContext The Android context
     * @param aWifiManager The WifiManager
     * @param aPlayerManager The PlayerManager
     */
    OnboardingManager(Context aContext, WifiManager aWifiManager, PlayerManager aPlayerManager) {
        mContext = aContext;
        mWifiManager = aWifiManager;
        mPlayerManager = aPlayerManager;
        mOnboardeesMap = new ConcurrentHashMap<String, IOnboardee>();
        mHandler = aPlayerManager.getHandler();
    }

    /**
     * Get instance
     *
     * @return The instance
     */
    static OnboardingManager getInstance(Context aContext, WifiManager aWifiManager,
            PlayerManager aPlayerManager) {
        // Only the first call's arguments are used; later calls with other arguments get the
        // existing instance.
        synchronized (OnboardingManager.class) {
            if (sInstance == null) {
                sInstance = new OnboardingManager(aContext, aWifiManager, aPlayerManager);
            }
        }
        return sInstance;
    }

    /**
     * Get instance
     *
     * @return The instance
     */
    static OnboardingManager getInstance() {
        // Returns null until the three-argument getInstance has been called.
        return sInstance;
    }

    /**
     * Get the Android context
     *
     * @return The Android context
     */
    Context getContext() {
        return mContext;
    }

    /**
     * Gets the WifiManager.
     *
     * @return The WifiManager
     */
    WifiManager getWifiManager() {
        return mWifiManager;
    }

    /**
     * Gets the currently connected SSID.
     *
     * @return The currently connected SSID
     */
    String getCurrentSSID() {
        return mCurrentSSID;
    }

    /**
     * Checks if onboarding is in progress.
     *
     * @return true if onboarding is in progress, false otherwise
     */
    boolean isOnboarding() {
        // True while a scan, an onboarding ID, or any of the target, connecting or connected
        // onboardees is set.
        return (isInConnection() || isOnboardingInProgress() || mScan);
    }

    /**
     * Start onboarding scan.
     */
    void startOnboardingScan() {
        mScan = true;
        mWifiManager.startScan();
        mHandler.postDelayed(mScanWifiRunnable, WIFI_SCAN_TIMEOUT);
    }

    /**
     * Stop onboarding scan.
     */
    void stopOnboardingScan() {
        mScan = false;
        mHandler.removeCallbacks(mScanWifiRunnable);
    }

    /**
     * Start onboarding.
     */
    void start() {
        if (mWifiReceiver == null) {
            mWifiReceiver = new WifiReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            mContext.registerReceiver(mWifiReceiver, intentFilter);
        }
    }

    /**
     * Stop onboarding.
     */
    void stop() {
        // Clears all connection stages without restoring the user network and without cancelling
        // the connect or discovery callbacks already posted.
        stopOnboardingScan();
        for (IOnboardee onboardee : mOnboardeesMap.values()) {
            mPlayerManager.removeOnboardee(onboardee);
        }
        mOnboardeesMap.clear();
        if (mWifiReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException if the receiver is not
                // registered; that case is ignored.
                mContext.unregisterReceiver(mWifiReceiver);
            } catch (IllegalArgumentException e) {
                // if receiver wasn't registered
            }
        }
        mWifiReceiver = null;
        mTargetConnectOnboardee = null;
        mConnectingOnboardee = null;
        mConnectedOnboardee = null;
        mOnboardingDeviceID = null;
    }

    /**
     * Sets the connected onboardee
     *
     * @param aOnboardee The onboardee we're connected to
     */
    void setConnectedOnboardee(IOnboardee aOnboardee) {
        // Passing null reports the previous onboardee as disconnected, or as Wi-Fi off when Wi-Fi
        // is disabled; a null argument with nothing connected posts no state.
        if (aOnboardee != null) {
            connectionStateChanged(aOnboardee, ConnectionState.CONNECTED);
        } else if (mConnectedOnboardee != null) {
            connectionStateChanged(mConnectedOnboardee,
                    (mWifiManager.isWifiEnabled() ? ConnectionState.DISCONNECTED
                            : ConnectionState.WIFI_OFF));
        }
        // just make sure this cleaned
        mConnectingOnboardee = null;
        // Connecting or disconnecting ends the wait for device discovery, so its timeout must not
        // fire afterwards.
        mHandler.removeCallbacks(mDeviceDiscoverTimeoutRunnable);
        mConnectedOnboardee = aOnboardee;
    }

    /**
     * Called when onboarding has finished successfully or onboarding has failed.
     *
     * @param aFailed Set to true if onboarding has failed, false otherwise
     */
    void finishOnboarding(boolean aFailed) {
        // On failure only the state is posted; the handler callbacks stay registered and are
        // cleared by their own runnables or later events.
        if (aFailed) {
            onboardingStateChanged(null, (mWifiManager.isWifiEnabled() ? OnboardingState.WAITING_TIMEOUT
                    : OnboardingState.WIFI_OFF));
        } else {
            // stop enabling the onboardee network
            mHandler.removeCallbacks(mEnableOnboardeeRunnable);
            // cancel the connect timeout
            mHandler.removeCallbacks(mConnectOnboardeeTimeoutRunnable);
            // not needed anymore
            mHandler.removeCallbacks(mDeviceDiscoverTimeoutRunnable);
            onboardingStateChanged(mOnboardingDeviceID, OnboardingState.ONBOARDED);
        }
        // Both branches leave isOnboardingInProgress false afterwards.
        mConnectingOnboardee = null;
        mOnboardingDeviceID = null;
    }

    /**
     * Connect to a specific Wifi Onboardee.
     *
     * @param aOnboardee The onboardee to connect to
     * @param aPassword The password
     *
     * @return The error code
     */
    Error connect(IOnboardee aOnboardee, String aPassword) {

        if (aOnboardee == null) {
            return Error.INVALID_OBJECT;
        }

        // A new connection starts only when nothing is targeted or waiting for discovery; an
        // already connected onboardee does not block this and is disconnected first, unless it is
        // the same one being requested.
        if ((mTargetConnectOnboardee == null) && (mConnectingOnboardee == null)) {
            // (1) nothing in a connection state:
            WifiConfiguration userConfiguration = null;
            boolean switchingOnboardee = false;
            // if we're already connected to the onboardee - return immediately
            if (mConnectedOnboardee != null) {
                if (mConnectedOnboardee.equals(aOnboardee)) {
                    connectionStateChanged(aOnboardee, ConnectionState.CONNECTED);
                    return Error.NONE;
                }
                // The saved user network is set aside before disconnecting, so disconnect does not
                // switch back to the user network in the middle of switching to another onboardee.
                userConfiguration = mPreviousWifiConfiguration;
                switchingOnboardee = true;
                mPreviousWifiConfiguration = null;
                disconnect(mConnectedOnboardee);
            }

            // get the onboardee scan info
            ScanInfo scanInfo = aOnboardee.getScanInfo();
            if ((scanInfo != null) && (scanInfo.SSID != null) && (scanInfo.SSID.isEmpty() == false)) {
                if (mWifiManager.isWifiEnabled() == false) {
                    if (aOnboardee.getConnectMode() == ConnectMode.CONNECT_ONBOARD_AP) {
                        onboardingStateChanged(null, OnboardingState.CONNECTING_ERROR);
                    }
                    return Error.NETWORK;
                }
                // (1.1) not yet connected to the onboardee - try to do so
                mTargetConnectOnboardee = aOnboardee;
                // Soft AP onboardees report progress as connection states, while onboard AP ones
                // report onboarding states; every branch below keeps this split.
                if (mTargetConnectOnboardee.getConnectMode() == ConnectMode.CONNECT_SOFT_AP) {
                    connectionStateChanged(mTargetConnectOnboardee, ConnectionState.CONNECTING);
                } else {
                    onboardingStateChanged(null, OnboardingState.CONNECTING_TO_NETWORK);
                }
                // let's try to connect - first save the user network if we have one
                mPreviousWifiConfiguration = userConfiguration;
                // The user network is remembered only while the phone has a current SSID that is
                // not a previous onboardee; otherwise previousNetworkID stays -1.
                int previousNetworkID = -1;
                if ((switchingOnboardee == false) && (mCurrentSSID != null)) {
                    previousNetworkID = mWifiManager.getConnectionInfo().getNetworkId();
                }
                // This loop assumes getConfiguredNetworks returns a list; findConfiguration checks
                // for null but this call does not.
                List<WifiConfiguration> wifiConfigurations = mWifiManager.getConfiguredNetworks();
                for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
                    if ((previousNetworkID >= 0) && (wifiConfiguration.networkId == previousNetworkID)) {
                        mPreviousWifiConfiguration = wifiConfiguration;
                        break;
                    }
                }
                // turn on the Wifi network
                if (!connectScanInfo(scanInfo, aPassword)) {
                    if (mTargetConnectOnboardee.getConnectMode() == ConnectMode.CONNECT_SOFT_AP) {
                        connectionStateChanged(mTargetConnectOnboardee, (mWifiManager.isWifiEnabled() ? ConnectionState.CONNECTING_ERROR
                                : ConnectionState.WIFI_OFF));
                    } else {
                        onboardingStateChanged(null,
                                (mWifiManager.isWifiEnabled() ? OnboardingState.CONNECTING_ERROR
                                        : OnboardingState.WIFI_OFF));
                        // only onboarding ID not needed anymore
                        mOnboardingDeviceID = null;
                    }
                    mTargetConnectOnboardee = null;
                    return Error.NETWORK;
                }
                // post for the device to turn on
                mHandler.postDelayed(mConnectOnboardeeTimeoutRunnable, ONBOARD_CONNECT_TIMEOUT);
                return Error.NONE;
            } else {
                if (aOnboardee.getConnectMode() == ConnectMode.CONNECT_ONBOARD_AP) {
                    onboardingStateChanged(null, OnboardingState.CONNECTING_ERROR);
                }
                // bad onboardee (no scan info or no network)
                return Error.INVALID_OBJECT;
            }
        } else {
            // we are already in a connection state
            if ((mTargetConnectOnboardee != null) && mTargetConnectOnboardee.equals(aOnboardee)) {
                // this is a request to connect to the onboardee we're already
                // trying to connect to - report that we're in progress
                return Error.NONE;
            } else if ((mConnectingOnboardee != null) && mConnectingOnboardee.equals(aOnboardee)) {
                return Error.NONE;
            }
            // Any other request while a connection is in progress is rejected; onboard AP callers
            // are also told through an onboarding state.
            if (aOnboardee.getConnectMode() == ConnectMode.CONNECT_ONBOARD_AP) {
                onboardingStateChanged(null, OnboardingState.CONNECTING_ERROR);
            }
        }

        return Error.CONNECTION_IN_PROGRESS;
    }

    /**
     * Checks if we're already connected to an onboardee
     *
     * @return true if connected to an onboardee, false otherwise
     */
    boolean isConnected(IOnboardee aOnboardee) {
        return ((mConnectedOnboardee != null) && mConnectedOnboardee.equals(aOnboardee));
    }

    /**
     * Disconnect from a Wifi Onboardee.
     *
     * @param aOnboardee The onboardee to disconnect from
     *
     * @return The error code if disconnection failed, Error.NONE if disconnection was initiated
     */
    Error disconnect(IOnboardee aOnboardee) {
        // make sure we're connected, otherwise generate an error
        if (aOnboardee.isConnected() == false) {
            return Error.NOT_CONNECTED;
        }
        mWifiManager.disconnect();
        // reconnect to previous Wifi network whether connection was successful or not
        reconnectToPreviousNetwork();
        return Error.NONE;
    }

    /**
     * Check if an Onboarding operation is currently in progress.
     *
     * @return true if in progress, false otherwise
     */
    boolean isOnboardingInProgress() {
        return (mOnboardingDeviceID != null);
    }

    /**
     * Checks if an onboarding connection attempt is currently in progress.
     *
     * @return true if a connection is in progress, false otherwise
     */
    boolean isInConnection() {
        return ((mTargetConnectOnboardee != null) || (mConnectingOnboardee != null) || (mConnectedOnboardee != null));
    }

    /**
     * Gets the onboarded device ID
     *
     * @return The onboarded device ID
     */
    String getOnboardingDeviceID() {
        return mOnboardingDeviceID;
    }

    /**
     * Sets the onboarding device ID
     *
     * @param aDeviceID The onboarding device ID
     */
    void setOnboardingDeviceID(String aDeviceID) {
        mOnboardingDeviceID = aDeviceID;
    }

    /**
     * Reconnects to the previous network.
     */
    private void reconnectToPreviousNetwork() {
        Log.d(TAG, "[reconnectToPreviousNetwork]");
        // With no saved user network, nothing is changed except clearing the field; the field is
        // always null when this method returns.
        if (mPreviousWifiConfiguration != null) {
            // disconnect from the current network
            mWifiManager.disconnect();
            Log.e(TAG, "[reconnectToPreviousNetwork] ssid=" + mPreviousWifiConfiguration.SSID);
            boolean ret = mWifiManager.enableNetwork(mPreviousWifiConfiguration.networkId, true);
            Log.e(TAG, "[reconnectToPreviousNetwork] ssid=" + mPreviousWifiConfiguration.SSID
                    + " enable status=" + ret);
            // On API 21 and later the network is enabled a second time after 500 ms, which blocks
            // the calling thread; older levels call reconnect instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // give some time and then repeat it
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                ret = mWifiManager.enableNetwork(mPreviousWifiConfiguration.networkId, true);
                Log.d(TAG, "[reconnectToPreviousNetwork] enableNetwork again networkID="
                        + mPreviousWifiConfiguration.networkId + " [true] status=" + ret);
            } else {
                // make sure we are connected
                boolean status = mWifiManager.reconnect();
                Log.d(TAG, "[reconnectToPreviousNetwork] reconnect networkID="
                        + mPreviousWifiConfiguration.networkId + " status=" + status);
            }
        }
        mPreviousWifiConfiguration = null;
    }

    /**
     * Wifi receiver.
     */
    class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {

            String action = aIntent.getAction();

            // Scan results are processed only while Wi-Fi is enabled; a scan broadcast with Wi-Fi
            // off falls through to the state branch but matches none of its actions.
            if (mWifiManager.isWifiEnabled() && action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // a Wifi Scan Results event
                // get the scan list
                List<ScanResult> scanList;
                try {
                    scanList = mWifiManager.getScanResults();
                } catch (SecurityException e) {
                    Log.e(TAG, "[WifiReceiver::onReceive] " + e);
                    return;
                }
                // maybe the Wifi is not on
                if (scanList == null) {
                    Log.e(TAG, "[WifiReceiver::onReceive] null list");
                    return;
                }
                // New onboardees are added only while scanning is on, but onboardees that
                // disappear are removed on every scan result.
                if (mScan) {
                    // search the list for available and new onboardees
                    for (ScanResult scanResult : scanList) {
                        String tmpSSID = stripSSIDQuotes(scanResult.SSID);
                        // Onboardee SSIDs must end with six hex digits followed by "_AJ", and must
                        // have at least one character before them.
                        if ((tmpSSID != null) && (tmpSSID.isEmpty() == false) && tmpSSID.matches(_AJ)) {
                            Log.d(TAG, "NAME=" + tmpSSID);
                            // Keyed by the unquoted SSID, so an SSID seen again in a later scan
                            // does not create a duplicate onboardee.
                            if (mOnboardeesMap.containsKey(tmpSSID) == false) {
                                Log.d(TAG, " ADD NAME=" + tmpSSID);
                                WifiOnboardee wifiOnboardee = new WifiOnboardee(tmpSSID,
                                        ScanInfo.capabilitiesToAuthType(scanResult.capabilities), false);
                                mOnboardeesMap.put(tmpSSID, wifiOnboardee);
                                mPlayerManager.addOnboardee(wifiOnboardee);
                            }
                        }
                    }
                }
                // remove every known onboardee that is no longer in the scan list
                for (String key : mOnboardeesMap.keySet()) {
                    boolean found = false;
                    for (ScanResult scanResult : scanList) {
                        String tmpSSID = stripSSIDQuotes(scanResult.SSID);
                        if (tmpSSID.equals(key)) {
                            found = true;
                            break;
                        }
                    }
                    if (found == false) {
                        Log.d(TAG, " REMOVE NAME=" + key);
                        IOnboardee onboardee = mOnboardeesMap.get(key);
                        // cancel any activity of the onboardee
                        if ((mTargetConnectOnboardee != null) && mTargetConnectOnboardee.equals(onboardee)) {
                            mTargetConnectOnboardee = null;
                            mHandler.removeCallbacks(mEnableOnboardeeRunnable);
                            mHandler.removeCallbacks(mConnectOnboardeeTimeoutRunnable);
                        }
                        mPlayerManager.removeOnboardee(mOnboardeesMap.remove(key));
                    }
                }
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    || action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                    || action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {

                if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    Log.e(TAG, "[onReceive] wifi state = " + aIntent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_UNKNOWN));
                } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                    SupplicantState state = aIntent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    Log.e(TAG, "[onReceive] supplicant state = " + state);
                    Log.e(TAG, "[onReceive] supplicate error="
                            + aIntent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1));
                } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    NetworkInfo info = aIntent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (info != null) {
                        Log.e(TAG, "[onReceive] info=" + info.getDetailedState() + " reason=" + info.getReason());
                    }
                }

                // if Wifi is enabled get the current state
                if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    ConnectivityManager connManager = (ConnectivityManager) mContext
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if ((mWifi != null) && (mWifi.isConnected())) {
                        WifiInfo info = mWifiManager.getConnectionInfo();
                        mCurrentSSID = (info != null) ? stripSSIDQuotes(info.getSSID()) : null;
                        if (mTargetConnectOnboardee != null) {
                            ScanInfo scanInfo = mTargetConnectOnboardee.getScanInfo();
                            Log.e(TAG, "[onReceive] connected? current=" + mCurrentSSID + " and scan="
                                    + scanInfo.SSID);
                            // match the target device by the SSID of the current network
                            if (scanInfo.SSID.equals(mCurrentSSID)) {
                                Log.d(TAG, "[onReceive] waiting for alljoyn device");
                                mConnectingOnboardee = mTargetConnectOnboardee;
                                mTargetConnectOnboardee = null;
                                if (mConnectingOnboardee.getConnectMode() == ConnectMode.CONNECT_ONBOARD_AP) {
                                    onboardingStateChanged(null, OnboardingState.WAITING_FOR_DEVICE);
                                }
                                // only now we're waiting to discover the device on the new network and we may cancel any alarm
                                mHandler.removeCallbacks(mEnableOnboardeeRunnable);
                                mHandler.removeCallbacks(mConnectOnboardeeTimeoutRunnable);
                                // no discover of device in a timely manner, try to reconnect to the previous network
                                mHandler.postDelayed(mDeviceDiscoverTimeoutRunnable, DEVICE_DISCOVER_TIMEOUT);
                            }
                        }
                    } else {
                        mCurrentSSID = null;
                    }
                } else {
                    // erase the current SSID
                    mCurrentSSID = null;
                    // remove all onboardees
                    for (String key : mOnboardeesMap.keySet()) {
                        mPlayerManager.removeOnboardee(mOnboardeesMap.remove(key));
                    }
                    // cancel all operations
                    if (mTargetConnectOnboardee != null) {
                        mHandler.removeCallbacks(mEnableOnboardeeRunnable);
                        mHandler.removeCallbacks(mConnectOnboardeeTimeoutRunnable);
                        if (mTargetConnectOnboardee.getConnectMode() == ConnectMode.CONNECT_ONBOARD_AP) {
                            onboardingStateChanged(null, OnboardingState.WIFI_OFF);
                        }
                        mTargetConnectOnboardee = null;
                    } else if (mConnectingOnboardee != null) {
                        mHandler.removeCallbacks(mDeviceDiscoverTimeoutRunnable);
                        if (mConnectingOnboardee.getConnectMode() == ConnectMode.CONNECT_ONBOARD_AP) {
                            onboardingStateChanged(null, OnboardingState.WIFI_OFF);
                        }
                        mConnectingOnboardee = null;
                    }
                }
                // now start or stop the service depending on the Wifi connection
                // if we dont have a current Wifi network - just stop the service
                if (mCurrentSSID == null) {
                    if (mConnectedOnboardee != null) {
                        setConnectedOnboardee(null);
                    }
                    // stop the service if started
                    if (mPlayerManager.isStartedNative()) {
                        Log.e(TAG, "[onReceive] stopping PlayerManager");
                        mPlayerManager.stopManager();
                    }
                } else {
                    if (mPlayerManager.startedByCalls() == false) {
                        Log.e(TAG, "[onReceive] starting startedByCalls is false");
                    } else if (mPlayerManager.isStartedNative() == false) {
                        Log.e(TAG, "[onReceive] starting PlayerManager");
                        mPlayerManager.startManager();
                    } else {
                        Log.e(TAG, "[onReceive] already started PlayerManager");
                    }
                }

                Log.d(TAG, "[onReceive] currentssid = " + mCurrentSSID);
            }
        }
    }

    /**
     * OnboardingStateRunnable
     */
    class OnboardingStateRunnable implements Runnable {

        private OnboardingState mState = null;

        private String mID = null;

        OnboardingStateRunnable(String aID, OnboardingState aState) {
            mState = aState;
            mID = aID;
        }

        @Override
        public void run() {
            Log.e(TAG, "[OnboardingStateRunnable] state=" + mState);
            // Runs on the handler thread and reports through the PlayerManager singleton rather
            // than the instance held by this class.
            PlayerManager.getInstance().onboardingStateChanged(mID, mState);
        }
    }

    /**
     * ConnectionStateRunnable
     */
    class ConnectionStateRunnable implements Runnable {

        private IOnboardee mOnboardee = null;

        private ConnectionState mState = null;

        ConnectionStateRunnable(IOnboardee aOnboardee, ConnectionState aState) {
            mOnboardee = aOnboardee;
            mState = aState;
        }

        @Override
        public void run() {
            // A null onboardee is dropped here, so connectionStateChanged may be given null
            // without any effect.
            if (mOnboardee != null) {
                Log.e(TAG, "[ConnectionStateRunnable] SSID=" + mOnboardee.getScanInfo().SSID);
                PlayerManager.getInstance().connectionStateChanged(mOnboardee, mState);
            }
        }
    }

    /**
     * EnableOnboardeeRunnable
     */
    private final Runnable mEnableOnboardeeRunnable = new Runnable() {
        // Stops rescheduling itself once there is no target, no scan info, or no saved
        // configuration for the SSID.
        public void run() {
            if (mTargetConnectOnboardee != null) {
                ScanInfo scanInfo = mTargetConnectOnboardee.getScanInfo();
                if (scanInfo != null) {
                    WifiConfiguration wifiConfiguration = findConfiguration(scanInfo.SSID);
                    if (wifiConfiguration != null) {
                        boolean status = mWifiManager.enableNetwork(wifiConfiguration.networkId, true);
                        Log.d(TAG, "[EnableOnboardeeRunnable] enableNetwork networkID="
                                + wifiConfiguration.networkId + " [true] status=" + status);
                        status = mWifiManager.reconnect();
                        Log.d(TAG, "[EnableOnboardeeRunnable] reconnect networkID="
                                + wifiConfiguration.networkId + " status=" + status);
                        // keep trying until cancelled
                        mHandler.postDelayed(mEnableOnboardeeRunnable, ENABLE_NETWORK_TIMEOUT);
                    }
                }
            }
        }
    };

    /**
     * ConnectOnboardeeTimeoutRunnable
     */
    private final Runnable mConnectOnboardeeTimeoutRunnable = new Runnable() {
        public void run() {

            Log.e(TAG, "[ConnectOnboardeeTimeout]");

            // remove the enabling posts
            mHandler.removeCallbacks(mEnableOnboardeeRunnable);

            if (mTargetConnectOnboardee == null) {
                Log.e(TAG, "[ConnectOnboardeeTimeout] null target");
                return;
            }

            // onboardee connection failed, so we tell the onboarding UI
            if (mTargetConnectOnboardee.getConnectMode() == ConnectMode.CONNECT_SOFT_AP) {
                // Soft AP mode returns to the user network on timeout; onboard AP mode only ends
                // the onboarding ID.
                connectionStateChanged(mTargetConnectOnboardee, ConnectionState.CONNECTING_TIMEOUT);
                reconnectToPreviousNetwork();
            } else {
                onboardingStateChanged(null, OnboardingState.CONNECTING_TIMEOUT);
                mOnboardingDeviceID = null;
            }

            mTargetConnectOnboardee = null;
        }
    };

    /**
     * DeviceDiscoverTimeoutRunnable
     */
    private final Runnable mDeviceDiscoverTimeoutRunnable = new Runnable() {
        public void run() {

            Log.e(TAG, "[DeviceDiscoverTimeout]");

            if (mConnectingOnboardee == null) {
                Log.e(TAG, "[DeviceDiscoverTimeout] null connecting target");
                return;
            }

            // onboardee connection failed, so we tell the onboarding UI
            if (mConnectingOnboardee.getConnectMode() == ConnectMode.CONNECT_SOFT_AP) {
                connectionStateChanged(mConnectingOnboardee, ConnectionState.DISCOVERING_DEVICE_TIMEOUT);
                reconnectToPreviousNetwork();
            } else {
                finishOnboarding(true);
            }

            mConnectingOnboardee = null;
        }
    };

    /**
     * Scan Wifi Runnable
     */
    private final Runnable mScanWifiRunnable = new Runnable() {
        public void run() {
            // Rescans every 10 s until stopOnboardingScan clears the flag and removes this
            // callback.
            if (mScan) {
                mWifiManager.startScan();
                mHandler.postDelayed(mScanWifiRunnable, WIFI_SCAN_TIMEOUT);
            }
        }
    };

    /**
     * @param aScanInfo The scan Info to use
     *
     * @return If the connection attempt was launched successfully
     */
    boolean connectScanInfo(ScanInfo aScanInfo, String aPreSharedKey) {

        // make sure Wifi is turned ON
        if (!mWifiManager.isWifiEnabled()) {
            return false;
        }

        // now try to create a connection to the onboardee
        if ((aScanInfo != null) && (aScanInfo.SSID != null) && (aScanInfo.SSID.isEmpty() == false)) {

            Log.e(TAG, "[connectScanInfo] scanInfo SSID=" + aScanInfo.SSID);

            boolean updateConfig = false;

            WifiConfiguration wifiConfiguration = findConfiguration(aScanInfo.SSID);
            if (wifiConfiguration != null) {

                // on API 21 and later update the existing configuration in place
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    updateConfig = true;
                } else {

                    // Remove the existing configuration for this netwrok
                    boolean status = mWifiManager.removeNetwork(wifiConfiguration.networkId);
                    Log.d(TAG, "[connectScanInfo] removeNetwork status=" + status);

                    status = mWifiManager.saveConfiguration();
                    Log.d(TAG, "[connectScanInfo] save configuration status=" + status);

                    // replce the configuration with a blank one
                    wifiConfiguration = new WifiConfiguration();
                }
            } else {
                wifiConfiguration = new WifiConfiguration();
            }
            // WifiConfiguration expects a quoted SSID for text names; findConfiguration strips the
            // quotes again when matching.
            wifiConfiguration.SSID = "\"" + aScanInfo.SSID + "\"";
            wifiConfiguration.hiddenSSID = aScanInfo.isHiddenNetwork;

            switch (aScanInfo.authType) {

            case OPEN: {
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
                break;

            case WEP: {
                Pair<Boolean, Boolean> keyTypeInfo = checkWEP(aPreSharedKey);
                if (keyTypeInfo.first == false) {
                    // invalid password
                    Log.e(TAG, "[connectScanInfo] auth type = WEP: password invalid length or charecters");
                    return false;
                } else {
                    Log.i(TAG, "[connectScanInfo] [WEP] using " + (keyTypeInfo.second ? "HEX" : "ASCII"));
                    if (keyTypeInfo.second == false) {
                        // ASCII
                        wifiConfiguration.wepKeys[0] = "\"" + aPreSharedKey + "\"";
                    } else {
                        // HEX
                        wifiConfiguration.wepKeys[0] = aPreSharedKey;
                    }
                }
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiConfiguration.wepTxKeyIndex = 0;
            }
                break;

            case WPA_AUTO:
            case WPA_CCMP:
            case WPA_TKIP:
            case WPA2_AUTO:
            case WPA2_CCMP:
            case WPA2_TKIP: {
                // A 64-character hex string is passed through as a raw key; any other value,
                // including a 64-character non-hex one, is quoted so the supplicant treats it as a
                // passphrase.
                if ((aPreSharedKey.length() == 64) && aPreSharedKey.matches(HEX_PATTERN)) {
                    // already HEX
                    wifiConfiguration.preSharedKey = aPreSharedKey;
                } else {
                    wifiConfiguration.preSharedKey = "\"" + aPreSharedKey + "\"";
                }

                wifiConfiguration.priority = 40;
                wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            }
                break;

            default: {
            }
                break;
            }

            int networkID = -1;
            if (updateConfig) {
                networkID = mWifiManager.updateNetwork(wifiConfiguration);
                // on API 23 and later a failed update falls back to the existing network ID
                if ((networkID < 0) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                    networkID = wifiConfiguration.networkId;
                }
                Log.d(TAG, "[connectScanInfo] update network SSID=" + aScanInfo.SSID + " networkid="
                        + networkID);
            } else {
                // add the configuration and get the network id
                networkID = mWifiManager.addNetwork(wifiConfiguration);
                Log.d(TAG, "[connectScanInfo] add network SSID=" + aScanInfo.SSID + " networkid="
                        + networkID);
            }

            if (networkID < 0) {
                Log.e(TAG, "[connectScanInfo] networkId < 0");
                return false;
            }

            mWifiManager.saveConfiguration();

            // make sure that we really have the wifi configuration we need
            if (findConfiguration(aScanInfo.SSID) == null) {
                Log.e(TAG, "[connectScanInfo] null wifi configuration");
                return false;
            }

            // On API 21 and later the network is enabled twice, 1 second apart, after a
            // disconnect; this blocks the calling thread for that second.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // disconnect from the current network
                boolean status = mWifiManager.disconnect();
                Log.d(TAG, "[connectScanInfo] lollipop disconnect status=" + status);
                status = mWifiManager.enableNetwork(networkID, true);
                Log.d(TAG, "[connectScanInfo] lollipop enableNetwork networkID=" + networkID + " [true] status="
                        + status);
                // wait a moment and enable again
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                status = mWifiManager.enableNetwork(networkID, true);
                Log.d(TAG, "[connectScanInfo] lollipop enableNetwork again networkID=" + networkID
                        + " [true] status=" + status);
            } else {

                // On older levels the sequence is: enable without disabling others, disconnect,
                // enable exclusively, wait 1 second, enable again, then reconnect.
                if (mWifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.DISCONNECTED) {
                    // disconnect from the current network
                    boolean status = mWifiManager.disconnect();
                    Log.d(TAG, "[connectScanInfo] supplicant is disconnect status=" + status);
                }

                boolean status = mWifiManager.enableNetwork(networkID, false);
                Log.d(TAG, "[connectScanInfo] enableNetwork networkID=" + networkID + " [false] status="
                        + status);

                status = mWifiManager.disconnect();
                Log.d(TAG, "[connectScanInfo] disconnect status=" + status);

                status = mWifiManager.enableNetwork(networkID, true);
                Log.d(TAG, "[connectScanInfo] enableNetwork networkID=" + networkID + " [true] status="
                        + status);

                // wait a moment and enable again
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                status = mWifiManager.enableNetwork(networkID, true);
                Log.d(TAG, "[connectScanInfo] enableNetwork again networkID=" + networkID + " [true] status="
                        + status);

                status = mWifiManager.reconnect();
                Log.d(TAG, "[connectScanInfo] reconnect networkID=" + networkID + " status=" + status);
            }

            // keep trying until connected or cancelled
            mHandler.postDelayed(mEnableOnboardeeRunnable, ENABLE_NETWORK_TIMEOUT);

            return true;
        } else {
            return false;
        }
    }

    /**
     * @param aSSID The SSID
     *
     * @return The wifi configuration or null if not found
     */
    private WifiConfiguration findConfiguration(String aSSID) {

        if ((aSSID == null) || aSSID.isEmpty()) {
            return null;
        }

        List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
        if (list == null) {
            return null;
        }

        for (WifiConfiguration info : list) {
            String configSSID = stripSSIDQuotes(info.SSID);
            if (aSSID.equals(configSSID)) {
                return info;
            }
        }
        return null;
    }

    /**
     * @param aID The ID
     * @param aState The state
     */
    void onboardingStateChanged(String aID, OnboardingState aState) {
        // State changes are posted to the handler so listeners are called on the handler thread,
        // after the caller's state updates have finished.
        mHandler.post(new OnboardingStateRunnable(aID, aState));
    }

    /**
     * @param aOnboardee The onboardee
     * @param aState The state
     */
    void connectionStateChanged(IOnboardee aOnboardee, ConnectionState aState) {
        mHandler.post(new ConnectionStateRunnable(aOnboardee, aState));
    }

    /**
     * Removes quotes from specified SSID.
     *
     * @param aSSID The SSID to remove quotes from
     *
     * @return The SSID without quotes (if existed)
     */
    private String stripSSIDQuotes(String aSSID) {
        // Strips one pair of surrounding double quotes, as Android reports quoted SSIDs; a value
        // of length 2 or less is returned unchanged, so a bare pair of quotes is not reduced to an
        // empty string.
        return ((aSSID != null) && (aSSID.length() > 2) && aSSID.startsWith("\"") && aSSID.endsWith("\"")) ? aSSID.substring(1, aSSID.length() - 1)
                : aSSID;
    }

    /**
     * Checks the type of WEP password
     *
     * @param aPassword The password
     *
     * @return pair of two bools, first is true if the password is correct length,
     *         second is true if the password is hexadecimal or false if it's ASCII.
     */
    private Pair<Boolean, Boolean> checkWEP(String aPassword) {

        // Only the lengths listed here are accepted; anything else reports an invalid key. The
        // second value tells the caller whether to store the key raw (hex) or wrapped in quotes
        // (ASCII).
        switch (aPassword.length()) {
        case 10:
        case 26:
        case 32:
        case 58: {
            // A hex length with non-hex characters is rejected outright rather than being treated
            // as ASCII, since none of these lengths is also an ASCII length.
            return aPassword.matches(HEX_PATTERN) ? new Pair<Boolean, Boolean>(true, true) : new Pair<Boolean, Boolean>(
                    false, false);
        }

        case 5:
        case 13:
        case 16:
        case 29: {
            return new Pair<Boolean, Boolean>(true, false);
        }

        default:
            return new Pair<Boolean, Boolean>(false, false);
        }
    }
}
