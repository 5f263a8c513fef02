// Stand-in for com.google.android.gms.cast.CastDevice of the Google Cast SDK (play-services-cast is
// not served). A Cast media route carries the device in its extras; this stand-in reads back a
// device that was put there with putInBundle, so that a test can offer a Cast route.
package com.google.android.gms.cast;

import android.os.Bundle;

import java.net.InetAddress;

public class CastDevice {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_PORT = "port";
    private static final String KEY_MODEL = "model";
    private static final String KEY_NAME = "name";

    private final InetAddress ipAddress;
    private final int servicePort;
    private final String modelName;
    private final String friendlyName;

    public CastDevice(InetAddress ipAddress, int servicePort, String modelName, String friendlyName) {
        this.ipAddress = ipAddress;
        this.servicePort = servicePort;
        this.modelName = modelName;
        this.friendlyName = friendlyName;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null) {
            return null;
        }
        Bundle device = extras.getBundle(EXTRA_CAST_DEVICE);
        if (device == null) {
            return null;
        }
        try {
            return new CastDevice(InetAddress.getByName(device.getString(KEY_ADDRESS)),
                    device.getInt(KEY_PORT), device.getString(KEY_MODEL), device.getString(KEY_NAME));
        } catch (Exception e) {
            return null;
        }
    }

    public void putInBundle(Bundle extras) {
        Bundle device = new Bundle();
        device.putString(KEY_ADDRESS, ipAddress.getHostAddress());
        device.putInt(KEY_PORT, servicePort);
        device.putString(KEY_MODEL, modelName);
        device.putString(KEY_NAME, friendlyName);
        extras.putBundle(EXTRA_CAST_DEVICE, device);
    }

    public InetAddress getIpAddress() {
        return ipAddress;
    }

    public int getServicePort() {
        return servicePort;
    }

    public String getModelName() {
        return modelName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
