package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;

/** Helpers for connections that need the two devices to know each other first. */
public class ConnectionUtil {

    private static final String TAG = "ConnectionUtil";

    /** The sid of the device manager service every WhisperLink device hosts. */
    public static final String DEVICE_MANAGER_SID = "amzn.dmgr";

    /**
     * Tells the device on the channel which services this device has (and learns its services),
     * so that a service asking for symmetric discovery accepts the connection. True on success.
     */
    public static boolean exchangeServices(Device device, String channel) {
        Device local = WhisperLinkUtil.getLocalDevice(true);
        if (device == null || local == null) {
            return false;
        }
        Connection<Registrar.Iface, Registrar.Client> registrar = null;
        Connection<DeviceManager.Iface, DeviceManager.Client> manager = null;
        try {
            registrar = WhisperLinkUtil.getRegistrarConnection();
            DeviceServices mine = new DeviceServices(local, registrar.getClient().getLocalRegisteredServices());
            Description dm = new Description();
            dm.setSid(DEVICE_MANAGER_SID);
            manager = new Connection<DeviceManager.Iface, DeviceManager.Client>(device, dm, new DeviceManager.Client.Factory());
            manager.connect(channel);
            manager.getClient().exchangeDeviceServices(mine, channel);
            return true;
        } catch (Exception e) {
            Log.warning(TAG, "Service exchange with " + WhisperLinkUtil.getFormattedDeviceUuid(device) + " failed", e);
            return false;
        } finally {
            if (manager != null) {
                manager.close();
            }
            if (registrar != null) {
                registrar.close();
            }
        }
    }
}
