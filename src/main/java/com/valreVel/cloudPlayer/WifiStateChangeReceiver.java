/*
 * Listens for Wi-Fi network-state broadcasts and handles each one on a new background thread. When
 * the state is CONNECTED and a Wi-Fi address is found, it resumes postponed metadata downloads and
 * notifies the download service. After every handled state it calls PendingWork.flush.
 */
package com.valreVel.cloudPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import unnamed.PendingWork;
import unnamed.NetworkUtils;

public class WifiStateChangeReceiver extends BroadcastReceiver {

    /**
     * Of the detailed states, only CONNECTED passes this check.
     */
    private void handleNetworkState(Context context, NetworkInfo networkInfo) {
        if (networkInfo != null &&
                networkInfo.getDetailedState() != NetworkInfo.DetailedState.DISCONNECTING &&
                networkInfo.getDetailedState() != NetworkInfo.DetailedState.DISCONNECTED &&
                networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            // Connected without an address is only logged; no downloads are resumed.
            if (NetworkUtils.getWifiAddress(context) == null) {
                Log.d("WifiStateChangeReceiver", "connected but no address");
            } else {
                MetadataService.resumePostponedDownloads(context);
                DownloadService.onNetworkConnected(context);
            }
        }
        // Runs for every handled state, including disconnects and the no-address case.
        PendingWork.flush();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d("WifiStateChangeReceiver", "onReceive: " + action);
        // Other actions are ignored.
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // With no network info, no thread starts, so flush is not called.
            if (networkInfo == null) {
                Log.e("WifiStateChangeReceiver", "null network info");
            } else {
                // Move network changes to another thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // An exception escaping here would end the app process, so it is logged
                        // instead.
                        try {
                            handleNetworkState(context, networkInfo);
                        } catch (Exception e) {
                            Log.e("WifiStateChangeReceiver", "error handling intent", e);
                        }
                    }
                }).start();
            }
        }
    }
}
