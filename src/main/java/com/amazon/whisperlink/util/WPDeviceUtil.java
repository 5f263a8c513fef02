/*
 * Copies newer values from a Device or Route into an older one in place and returns true when at
 * least one field was written, so callers can tell whether a stored record changed.
 * updateDeviceRoutes handles the one route stored under the transport name and calls updateRoute
 * when both devices have that route.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;

import java.util.HashMap;

/** Merges newer information about a device into an older record, reporting whether it changed. */
public class WPDeviceUtil {

    /**
     * Null-aware inequality: two nulls are equal, and null against any value differs.
     */
    private static boolean differ(Object a, Object b) {
        return a == null ? b != null : !a.equals(b);
    }

    /** Copies name, type, account hint and extended info from newDevice when they differ. */
    public static boolean updateDeviceInfo(Device oldDevice, Device newDevice) {
        boolean changed = false;
        // A null in newDevice never clears the old value, so a partial update keeps the fields it
        // lacks.
        if (newDevice.getFriendlyName() != null && differ(oldDevice.getFriendlyName(), newDevice.getFriendlyName())) {
            oldDevice.setFriendlyName(newDevice.getFriendlyName());
            changed = true;
        }
        // Device type is a primitive, so its Thrift isSet flag takes the place of a null check; an
        // unset new type keeps the old one.
        if (newDevice.isSetDeviceType() && oldDevice.getDeviceType() != newDevice.getDeviceType()) {
            oldDevice.setDeviceType(newDevice.getDeviceType());
            changed = true;
        }
        if (newDevice.getAccountHint() != null && differ(oldDevice.getAccountHint(), newDevice.getAccountHint())) {
            oldDevice.setAccountHint(newDevice.getAccountHint());
            changed = true;
        }
        if (newDevice.getExInfo() != null && differ(oldDevice.getExInfo(), newDevice.getExInfo())) {
            // A deep copy keeps later changes to newDevice out of the stored record.
            oldDevice.setExInfo(newDevice.getExInfo().deepCopy());
            changed = true;
        }
        return changed;
    }

    /**
     * Puts newDevice's route for the transport into oldDevice. With removeIfAbsent, a route that
     * newDevice lacks is removed from oldDevice.
     */
    public static boolean updateDeviceRoutes(Device oldDevice, Device newDevice, String transport, boolean removeIfAbsent) {
        if (oldDevice == null || newDevice == null || transport == null) {
            return false;
        }
        Route newRoute = newDevice.getRoutes() == null ? null : newDevice.getRoutes().get(transport);
        Route oldRoute = oldDevice.getRoutes() == null ? null : oldDevice.getRoutes().get(transport);
        if (newRoute == null) {
            if (removeIfAbsent && oldRoute != null) {
                // The route map is non-null here because oldRoute was found in it.
                oldDevice.getRoutes().remove(transport);
                return true;
            }
            return false;
        }
        if (oldRoute == null) {
            // A device with no route map gets a new HashMap before the copied route is added.
            if (oldDevice.getRoutes() == null) {
                oldDevice.setRoutes(new HashMap<String, Route>());
            }
            oldDevice.putToRoutes(transport, newRoute.deepCopy());
            return true;
        }
        return updateRoute(oldRoute, newRoute);
    }

    /** Makes oldRoute equal newRoute; true when anything changed. */
    public static boolean updateRoute(Route oldRoute, Route newRoute) {
        if (newRoute == null) {
            return false;
        }
        boolean changed = false;
        if (differ(oldRoute.getIpv4(), newRoute.getIpv4())) {
            oldRoute.setIpv4(newRoute.getIpv4());
            changed = true;
        }
        if (differ(oldRoute.getIpv6(), newRoute.getIpv6())) {
            oldRoute.setIpv6(newRoute.getIpv6());
            changed = true;
        }
        // Both the isSet flag and the value are compared and copied, so a port set to 0 differs
        // from an unset port.
        if (oldRoute.isSetUnsecurePort() != newRoute.isSetUnsecurePort()
                || oldRoute.getUnsecurePort() != newRoute.getUnsecurePort()) {
            oldRoute.setUnsecurePort(newRoute.getUnsecurePort());
            oldRoute.setUnsecurePortIsSet(newRoute.isSetUnsecurePort());
            changed = true;
        }
        if (oldRoute.isSetSecurePort() != newRoute.isSetSecurePort()
                || oldRoute.getSecurePort() != newRoute.getSecurePort()) {
            oldRoute.setSecurePort(newRoute.getSecurePort());
            oldRoute.setSecurePortIsSet(newRoute.isSetSecurePort());
            changed = true;
        }
        return changed;
    }
}
