/*
 * Runs Fling player discovery on top of the WhisperPlay lifecycle, keeping all state in static
 * fields. start registers a lifecycle listener, and once the platform is ready, startDiscovery
 * hosts a registrar listener and a status callback in one server. It then subscribes to the
 * registrar and searches for the player sid. deviceAdded and deviceRemoved keep sPlayers in step
 * and notify the discovery listener, and pushed statuses are routed by device uuid through
 * sListenerMap. stopServer undoes the hosting when the platform goes not ready, is destroyed or
 * stop is called.
 */
package com.amazon.whisperplay.fling.media.controller.impl;

import android.content.Context;
import android.util.Log;

import com.amazon.whisperlink.platform.WhisperPlayImpl;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.fling.media.SimplePlayer;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.LifecycleListener;
import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Joins the Fling controller API to WhisperLink. While discovery runs it hosts two callbacks in a
 * WPServer: a RegistrarListener, which the registrar tells of players appearing and leaving, and
 * a ProxyStatusCallback, which players push their status to. Each player found becomes a
 * PlayerDeviceImpl that is handed to the DiscoveryController's listener.
 */
public class WhisperplayControllerAdaptor {

    private static final String TAG = "WhisperplayCtrlAdaptor";

    /** The sid of the Fling media player service on receivers. */
    public static final String PLAYER_SERVICE_ID = "amzn.thin.pl";

    /**
     * Holds the application context when there is one, so this static field does not keep an
     * activity alive; getClientPackageName reads it.
     */
    private static Context sContext;
    private static DiscoveryController.IDiscoveryListener sListener;
    private static WPServer sServer;
    private static RegistrarListener sRegistrarListener;
    private static ProxyStatusCallback sStatusCallback;

    /**
     * Known players by device uuid: added on the first report of a uuid, removed on loss, and
     * cleared by stop but not by stopServer.
     */
    private static final Map<String, PlayerDeviceImpl> sPlayers = new ConcurrentHashMap<String, PlayerDeviceImpl>();
    /**
     * Players whose pushed status is delivered, by uuid; other classes reach it through
     * getListenerMap, and statusChange delivers only to uuids present here.
     */
    private static final Map<String, PlayerDeviceImpl> sListenerMap = new ConcurrentHashMap<String, PlayerDeviceImpl>();
    /**
     * Uuids of devices that were given the status callback; registerHandlerForDevice adds one only
     * while a callback is hosted.
     */
    private static final Set<String> sHandledDevices = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Ties discovery to platform readiness: ready starts discovery, which does nothing if a server
     * already runs, while not ready and destroy tear the server down.
     */
    private static final LifecycleListener sLifecycleListener = new LifecycleListener() {
        @Override
        public void onCreate() {
        }

        @Override
        public void onReady() {
            startDiscovery();
        }

        @Override
        public void onNotReady() {
            stopServer();
        }

        @Override
        public void onDestroy(Exception reason) {
            stopServer();
            DiscoveryController.IDiscoveryListener listener = sListener;
            // Destroy with no reason tears down quietly; only one with a reason is reported as a
            // failure.
            if (listener != null && reason != null) {
                listener.discoveryFailure();
            }
        }
    };

    /** Starts WhisperPlay (if needed) and then discovery of players for the listener. */
    public static synchronized void start(Context context, DiscoveryController.IDiscoveryListener listener) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sListener = listener;
        // Discovery starts only from the lifecycle listener's onReady, not from this call.
        WhisperPlayImpl.getInstance().addListener(sContext, sLifecycleListener);
    }

    public static synchronized void stop() {
        // sPlayers is cleared as well, so after a later start every player is reported as newly
        // discovered.
        stopServer();
        sListener = null;
        sPlayers.clear();
        WhisperPlayImpl.getInstance().removeListener(sLifecycleListener);
    }

    static synchronized void startDiscovery() {
        // One server at a time: a repeated onReady while hosting does nothing.
        if (sServer != null) {
            return;
        }
        try {
            sRegistrarListener = new RegistrarListener(PLAYER_SERVICE_ID);
            sStatusCallback = new ProxyStatusCallback();
            List<WPProcessor> processors = new ArrayList<WPProcessor>();
            processors.add(sRegistrarListener);
            processors.add(sStatusCallback);
            // Both callbacks are served by this one server, which is started before the registrar
            // is told of the listener's callback.
            sServer = new WPServer(new WPServer.Args(processors).name("FlingController"));
            sServer.start();

            Connection<Registrar.Iface, Registrar.Client> registrar = WhisperLinkUtil.getRegistrarConnection();
            try {
                // Subscribes to registrar changes first, then asks for every service with the
                // player sid.
                registrar.getClient().addRegistrarListener(sRegistrarListener.getRegisteredCallback());
                Description filter = new Description();
                filter.setSid(PLAYER_SERVICE_ID);
                registrar.getClient().searchAll(filter, null, false);
            } finally {
                // Closed even when a call throws, and the outer catch then handles the failure.
                registrar.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Discovery failed to start", e);
            stopServer();
            DiscoveryController.IDiscoveryListener listener = sListener;
            if (listener != null) {
                listener.discoveryFailure();
            }
        }
    }

    static synchronized void stopServer() {
        // Unsubscribes only with a server and a registered callback; a failure is logged, and the
        // server is stopped anyway.
        if (sServer != null && sRegistrarListener != null && sRegistrarListener.getRegisteredCallback() != null) {
            try {
                Connection<Registrar.Iface, Registrar.Client> registrar = WhisperLinkUtil.getRegistrarConnection();
                try {
                    registrar.getClient().removeRegistrarListener(sRegistrarListener.getRegisteredCallback());
                } finally {
                    registrar.close();
                }
            } catch (Exception e) {
                Log.w(TAG, "Cannot remove the registrar listener", e);
            }
        }
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
        // Handled devices and status routes belong to this server and are cleared with it, while
        // sPlayers lasts until stop.
        sHandledDevices.clear();
        sListenerMap.clear();
    }

    static void deviceAdded(Device device) {
        PlayerDeviceImpl player = new PlayerDeviceImpl(device);
        // put always stores the new PlayerDeviceImpl, but only a first sighting (put returning
        // null) is reported; a repeat report replaces the stored player silently.
        if (sPlayers.put(device.getUuid(), player) == null) {
            DiscoveryController.IDiscoveryListener listener = sListener;
            if (listener != null) {
                listener.playerDiscovered(player);
            }
        }
    }

    static void deviceRemoved(Device device) {
        // The uuid leaves both maps, and playerLost fires only for a player that was known.
        RemoteMediaPlayer player = sPlayers.remove(device.getUuid());
        sListenerMap.remove(device.getUuid());
        DiscoveryController.IDiscoveryListener listener = sListener;
        if (player != null && listener != null) {
            listener.playerLost(player);
        }
    }

    /** A fresh, unconnected connection to the player service on the device. */
    static Connection<SimplePlayer.Iface, SimplePlayer.Client> getConnection(Device device) {
        Description player = new Description();
        player.setSid(PLAYER_SERVICE_ID);
        return new Connection<SimplePlayer.Iface, SimplePlayer.Client>(device, player, new SimplePlayer.Client.Factory());
    }

    /** The status callback players push to, noting that this device's status is wanted; null when not hosted. */
    static DeviceCallback registerHandlerForDevice(Device device) {
        // Null when no status callback is hosted, and then the device is not recorded.
        DeviceCallback handler = getHandler();
        if (handler != null) {
            sHandledDevices.add(device.getUuid());
        }
        return handler;
    }

    static void unregisterHandlerForDevice(Device device) {
        sHandledDevices.remove(device.getUuid());
        sListenerMap.remove(device.getUuid());
    }

    static DeviceCallback getHandler() {
        ProxyStatusCallback cb = sStatusCallback;
        return cb == null ? null : cb.getRegisteredCallback();
    }

    static Map<String, PlayerDeviceImpl> getListenerMap() {
        return sListenerMap;
    }

    /** A status pushed by the player on the device with this uuid. */
    static void statusChange(String uuid, SimplePlayerStatus status, long timestamp) {
        // A push with a null or unknown uuid is dropped.
        PlayerDeviceImpl player = uuid == null ? null : sListenerMap.get(uuid);
        if (player != null) {
            player.statusChange(status, timestamp);
        }
    }

    static String getClientPackageName() {
        Context context = sContext;
        // Empty until start has stored a context.
        return context == null ? "" : context.getPackageName();
    }
}
