/*
 * Static helpers for the local device, the local registrar and bit-field checks on service
 * descriptions. The local device comes from PlatformManager as a deep copy. Each registrar query
 * opens its own connection through getRegistrarConnection and closes it in a finally block, and on
 * failure it logs and returns null or nothing instead of throwing. The other methods only test or
 * format their arguments.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * Helpers about devices, services and callbacks.
 * <ul>
 * <li>Callback services have sids starting with {@link #CALLBACK_SID_PREFIX}.</li>
 * <li>Description.accessLevel is a bit set of AccessLevel values; a device may reach the services
 * whose bits meet its hinted level.</li>
 * <li>Description.security bits: {@link #SECURITY_ENCRYPT_EXTERNAL},
 * {@link #SECURITY_ENCRYPT_INTERNAL}, {@link #SECURITY_DIRECT_CONNECTION}.</li>
 * </ul>
 */
public class WhisperLinkUtil {

    private static final String TAG = "WhisperLinkUtil";

    /**
     * getRegistrarConnection puts this sid in its Description to reach the registrar service.
     */
    public static final String REGISTRAR_SID = "amzn.reg";
    public static final String CALLBACK_SID_PREFIX = "cb.";
    public static final String PROTOCOL_BINARY = "binary";

    /**
     * Each security bit is tested on its own; 5, for example, requires external encryption and
     * allows direct connection but not internal encryption.
     */
    public static final int SECURITY_ENCRYPT_EXTERNAL = 1;
    public static final int SECURITY_ENCRYPT_INTERNAL = 2;
    public static final int SECURITY_DIRECT_CONNECTION = 4;

    public static String getLocalDeviceUUID() {
        Device local = getLocalDevice(false);
        return local == null ? null : local.getUuid();
    }

    /** The local device; a copy with its routes when withRoutes, else a copy without them. */
    public static Device getLocalDevice(boolean withRoutes) {
        PlatformManager pm = PlatformManager.getPlatformManager();
        // A missing platform manager or local device gives null, so callers must handle a null
        // device.
        if (pm == null || pm.getLocalDevice() == null) {
            return null;
        }
        // Because this is a copy, the routes can be cleared below without changing the platform's
        // own device.
        Device copy = pm.getLocalDevice().deepCopy();
        if (!withRoutes) {
            copy.setRoutes(null);
        }
        return copy;
    }

    public static boolean isLocalDevice(String uuid) {
        // The comparison goes through getLocalDeviceUUID, which makes a copy of the local device
        // on each call.
        return uuid != null && uuid.equals(getLocalDeviceUUID());
    }

    public static boolean isLocalDevice(Device device) {
        return device != null && isLocalDevice(device.getUuid());
    }

    /** The device with this uuid as the registrar knows it, or null. */
    public static Device getDevice(String uuid) {
        if (uuid == null) {
            return null;
        }
        // The local device is taken from the platform with its routes, so no registrar call is
        // made.
        if (isLocalDevice(uuid)) {
            return getLocalDevice(true);
        }
        Connection<Registrar.Iface, Registrar.Client> conn = null;
        try {
            conn = getRegistrarConnection();
            return conn.getClient().getDevice(uuid);
        } catch (Exception e) {
            // Any failure, including a failed connect, is logged at debug level and gives null, so
            // null means either unknown or unreachable.
            Log.debug(TAG, "No device " + uuid + ": " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /** A connected client of the local registrar; the caller closes it. */
    public static Connection<Registrar.Iface, Registrar.Client> getRegistrarConnection() throws TException {
        Description registrar = new Description();
        registrar.setSid(REGISTRAR_SID);
        Connection<Registrar.Iface, Registrar.Client> conn =
                new Connection<Registrar.Iface, Registrar.Client>(registrar, new Registrar.Client.Factory());
        // connect runs before the return, so callers get either a connected client or an
        // exception.
        conn.connect();
        return conn;
    }

    public static void verifyConnectivity(List<Device> devices) {
        Connection<Registrar.Iface, Registrar.Client> conn = null;
        try {
            conn = getRegistrarConnection();
            conn.getClient().verifyConnectivity(devices);
        } catch (Exception e) {
            Log.warning(TAG, "Cannot verify connectivity", e);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /** The first service the registrar has that matches the filter, or null. */
    public static Description quickDescriptionLookup(DescriptionFilter filter) {
        Connection<Registrar.Iface, Registrar.Client> conn = null;
        try {
            conn = getRegistrarConnection();
            List<Description> found = conn.getClient().getFilteredServices(filter);
            // A null or an empty result both give null; when several services match, the first in
            // the registrar's list is returned.
            return found == null || found.isEmpty() ? null : found.get(0);
        } catch (Exception e) {
            Log.warning(TAG, "Service lookup failed", e);
            return null;
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    public static boolean isCallback(String sid) {
        return sid != null && sid.startsWith(CALLBACK_SID_PREFIX);
    }

    public static boolean isCallback(Description description) {
        return description != null && isCallback(description.getSid());
    }

    public static boolean isService(Description description) {
        return description != null && !isCallback(description);
    }

    public static boolean isServicePublic(int accessLevel) {
        // A service is public only when every bit of ALL is present in the field.
        return ThriftEnumBitFieldUtil.contains(accessLevel, AccessLevel.ALL);
    }

    /** The access level a device may use: all of it for this device, ALL plus ACCOUNT for one on the same account. */
    public static int getHintedAuthLevel(Device device) {
        // A null device gets only ALL, the same level as a device on another account.
        if (device == null) {
            return AccessLevel.ALL.getValue();
        }
        if (isLocalDevice(device)) {
            return AccessLevel.LOCAL.getValue() | AccessLevel.ALL.getValue() | AccessLevel.ACCOUNT.getValue();
        }
        Device local = getLocalDevice(false);
        // A match needs a non-null local account hint, so a remote device with a null hint never
        // matches.
        if (local != null && local.getAccountHint() != null && local.getAccountHint().equals(device.getAccountHint())) {
            return AccessLevel.ALL.getValue() | AccessLevel.ACCOUNT.getValue();
        }
        return AccessLevel.ALL.getValue();
    }

    public static boolean isServiceWithinAccessLevel(Description description, int level) {
        // One shared bit is enough; a service whose accessLevel has no bit in common with level,
        // including 0, is out of reach.
        return description != null && (description.getAccessLevel() & level) != 0;
    }

    public static boolean connectionRequiresEncryption(int security) {
        return (security & SECURITY_ENCRYPT_EXTERNAL) != 0;
    }

    public static boolean serviceRequiresInternalEncryption(int security) {
        return (security & SECURITY_ENCRYPT_INTERNAL) != 0;
    }

    public static boolean serviceAllowsDirectConnection(int security) {
        return (security & SECURITY_DIRECT_CONNECTION) != 0;
    }

    public static TProtocol getDefaultProtocol(TTransport transport) {
        // Wraps the transport in TBinaryProtocol with its default settings; isProtocolSupported
        // accepts only the matching name "binary".
        return new TBinaryProtocol(transport);
    }

    public static boolean isProtocolSupported(String protocol) {
        return PROTOCOL_BINARY.equals(protocol);
    }

    public static int getAmazonDeviceType(Device device) {
        // A null device gives type 0.
        return device == null ? 0 : device.getDeviceType();
    }

    /** The part of a service id before its last dot, e.g. "com.example" for "com.example.player". */
    public static String extractPackageName(String serviceName) {
        if (serviceName == null) {
            return null;
        }
        int dot = serviceName.lastIndexOf('.');
        // With no dot, or only a leading one as in ".x", the whole id comes back unchanged.
        return dot > 0 ? serviceName.substring(0, dot) : serviceName;
    }

    public static String printDeviceUuid(Device device) {
        return device == null ? "null" : device.getUuid();
    }

    public static String getFormattedDeviceUuid(Device device) {
        return device == null ? "<null device>" : "[" + device.getUuid() + "]";
    }

    public static String getFormattedDeviceUuidAndRoutes(Device device) {
        if (device == null) {
            return "<null device>";
        }
        // Only the route keys are printed, for example [abc routes=[t1, t2]], so addresses and
        // ports stay out of the text.
        return "[" + device.getUuid() + " routes=" + (device.getRoutes() == null ? "{}" : device.getRoutes().keySet()) + "]";
    }

    public static String getFormattedDeviceCallback(DeviceCallback callback) {
        if (callback == null) {
            return "<null callback>";
        }
        // A null callback service prints as "null" after the colon through string concatenation.
        return getFormattedDeviceUuid(callback.getDevice()) + ":"
                + (callback.getCallbackService() == null ? null : callback.getCallbackService().getSid());
    }
}
