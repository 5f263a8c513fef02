/*
 * Keeps what is known about one device: a copy of its device record, the services it offers keyed
 * by service id, and which discovery explorers currently see it. Routes for most transports are
 * merged onto the shared device, but each explorer's inet route is kept on its own per-explorer
 * device. When a caller asks for the device, a single inet route is taken from the
 * highest-priority explorer that is enabled. Callers feed in discoveries through updateDevice and
 * updateService and losses through removeDevice and removeService. The read methods then filter
 * the device and its services by whether any explorer still has the device enabled. Every method
 * that touches shared state locks on the instance.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WPDeviceUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class DeviceServicesRecord {
    private static final String TAG = "DeviceServicesRecord";
    /**
     * Services keyed by their sid; a later description with the same sid replaces the earlier one.
     */
    private final Map<String, Description> servicesMap;
    private Device device;
    /**
     * One device per explorer id, used only to hold that explorer's inet route; entries are
     * created on demand by getInetExplorerDevice and are never removed here.
     */
    private Map<String, Device> inetExplorerDevices;
    /**
     * Explorer id to enabled flag; an explorer stays in the map after it is disabled, so
     * getConsolidatedRouteDevice can still fall back to it.
     */
    private final Map<String, Boolean> enabledExplorers;
    /**
     * Explorer ids ordered from highest to lowest inet priority; only ids placed here by
     * initializeInetExplorersPriority can ever be reordered.
     */
    private LinkedList<String> inetExplorersPriority;

    public DeviceServicesRecord(Device device) {
        this(device, null);
    }

    public DeviceServicesRecord(Device device, Description firstService) {
        if (device != null) {
            // Works on a copy with its routes cleared, so the record starts with no routes and
            // gains them only through later updates.
            this.device = new Device(device);
            this.device.routes = null;
        }
        this.servicesMap = new HashMap();
        if (firstService != null) {
            this.servicesMap.put(firstService.getSid(), firstService);
        }
        this.enabledExplorers = new HashMap();
        this.inetExplorerDevices = new HashMap();
        this.inetExplorersPriority = new LinkedList();
        initializeInetExplorersPriority();
    }

    /**
     * Builds the device returned to callers: a deep copy of the record plus, under "inet", the
     * route held by the chosen explorer. If no explorer is enabled, it falls back to the
     * highest-priority explorer ever recorded. The route put in may be null when that explorer has
     * not reported one.
     */
    private Device getConsolidatedRouteDevice() {
        Device deviceCopy;
        synchronized (this) {
            deviceCopy = this.device.deepCopy();
            String highestPriorityEnabledExplorer = getHighestPriorityInetExplorerInSet(getEnabledExplorerIds());
            if (highestPriorityEnabledExplorer == null) {
                highestPriorityEnabledExplorer = getHighestPriorityInetExplorerInSet(this.enabledExplorers.keySet());
            }
            if (highestPriorityEnabledExplorer != null) {
                // getInetExplorerDevice creates and stores an empty device when the explorer has
                // none yet, so even this read can add an entry.
                deviceCopy.putToRoutes("inet", getDeviceRoute(getInetExplorerDevice(highestPriorityEnabledExplorer), "inet"));
            }
            Log.debug(TAG, String.format("Returning inet route from for device %s - explorer %s; inet explorers recorded: %d, inet explorers enabled: %d", new Object[]{WhisperLinkUtil.getFormattedDeviceUuid(this.device), highestPriorityEnabledExplorer, Integer.valueOf(this.inetExplorerDevices.size()), Integer.valueOf(getEnabledExplorersDiscoveringRoute("inet").size())}));
        }
        return deviceCopy;
    }

    /**
     * Returns null for a null device, missing or empty routes, or an absent transport, so callers
     * only need one null check.
     */
    private Route getDeviceRoute(Device device, String transport) {
        if (device == null) {
            return null;
        }
        Map<String, Route> devRoutes = device.routes;
        if (devRoutes == null || devRoutes.size() == 0) {
            return null;
        }
        return devRoutes.get(transport);
    }

    private Set<String> getEnabledExplorerIds() {
        Set<String> enabledExplorersIds = new HashSet();
        for (String explorerId : this.enabledExplorers.keySet()) {
            if (this.enabledExplorers.get(explorerId).booleanValue()) {
                enabledExplorersIds.add(explorerId);
            }
        }
        return enabledExplorersIds;
    }

    /**
     * Held in a TreeSet so that iteration is in sorted id order; the metric name built from it
     * then does not depend on hash order.
     */
    private SortedSet<String> getEnabledExplorersDiscoveringRoute(String transport) {
        Set<String> enabledExplorersIds = getEnabledExplorerIds();
        SortedSet<String> enabledExplorersDiscoveringRoutes = new TreeSet();
        for (String explorerId : enabledExplorersIds) {
            if (getSupportedTransports(explorerId).contains(transport)) {
                enabledExplorersDiscoveringRoutes.add(explorerId);
            }
        }
        return enabledExplorersDiscoveringRoutes;
    }

    private Set<String> getEnabledTransports() {
        Set<String> enabledTransports = new HashSet();
        for (String explorerId : this.enabledExplorers.keySet()) {
            if (this.enabledExplorers.get(explorerId).booleanValue()) {
                enabledTransports.addAll(getSupportedTransports(explorerId));
            }
        }
        return enabledTransports;
    }

    /**
     * Removes, in place, every transport that some enabled explorer supports, so only routes no
     * enabled explorer covers remain.
     */
    private Device getDeviceWithDisabledRoutes(Device rec) {
        for (String enabledTransport : getEnabledTransports()) {
            rec.getRoutes().remove(enabledTransport);
        }
        return rec;
    }

    /**
     * Keeps, in place, only routes whose transport is supported by an enabled explorer. It checks
     * the stored device, not rec: if the stored device has no routes, rec is returned unfiltered,
     * and it may still carry the inet route added by consolidation.
     */
    private Device getDeviceWithEnabledRoutes(Device rec) {
        Map<String, Route> routes = rec.getRoutes();
        int recordRoutesLength = this.device.getRoutesSize();
        if (recordRoutesLength == 0) {
            Log.debug(TAG, WhisperLinkUtil.printDeviceUuid(this.device) + " is enabled but it does not have any routes.");
            return rec;
        }
        Set<String> enabledTransports = getEnabledTransports();
        Iterator<Map.Entry<String, Route>> iterator = routes.entrySet().iterator();
        while (iterator.hasNext()) {
            if (!enabledTransports.contains(iterator.next().getKey())) {
                iterator.remove();
            }
        }
        return rec;
    }

    /**
     * Walks the priority list from the front and returns the first id found in the set, or null if
     * none match. With the default order mdns, tclocal and a set holding both, "mdns" is returned.
     */
    private String getHighestPriorityInetExplorerInSet(Set<String> explorerIdSet) {
        synchronized (this) {
            Iterator it = this.inetExplorersPriority.iterator();
            while (it.hasNext()) {
                String explorerId = (String) it.next();
                if (explorerIdSet.contains(explorerId)) {
                    return explorerId;
                }
            }
            return null;
        }
    }

    private synchronized Device getInetExplorerDevice(String explorerId) {
        Device inetRecord;
        inetRecord = this.inetExplorerDevices.get(explorerId);
        if (inetRecord == null) {
            inetRecord = new Device();
            this.inetExplorerDevices.put(explorerId, inetRecord);
        }
        return inetRecord;
    }

    /**
     * An explorer unknown to the platform, or one reporting null transports, yields an empty list,
     * so it never counts as covering any transport.
     */
    private List<String> getSupportedTransports(String explorerId) {
        Explorer explorer = getPlatformCoreManager().getExplorer(explorerId);
        if (explorer == null) {
            return Collections.emptyList();
        }
        String[] supportedTransportsArr = explorer.getAssociatedTransportIdentifiers();
        if (supportedTransportsArr == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(supportedTransportsArr);
    }

    public static boolean hasDeviceChanged(Explorer explorer, Device oldDevice, Device newDevice) {
        return hasDeviceChangedInternal(explorer, oldDevice, newDevice, null).hasDeviceChanged;
    }

    /**
     * Merges newDevice into oldDevice, transport by transport, for each transport the explorer
     * supports. When a record is given, inet routes are merged into that explorer's own device
     * instead of the shared one, and inetRouteDiscovered is set. The static hasDeviceChanged
     * passes no record, so there inet is merged into oldDevice like any other transport. A null on
     * either side reports no change.
     */
    private static DeviceChangedResult hasDeviceChangedInternal(Explorer explorer, Device oldDevice, Device newDevice, DeviceServicesRecord servicesRecord) {
        if (newDevice == null || oldDevice == null) {
            return new DeviceChangedResult(false, false);
        }
        boolean deviceInfoChanged = WPDeviceUtil.updateDeviceInfo(oldDevice, newDevice);
        Log.debug(TAG, "device info changed=" + deviceInfoChanged);
        boolean routeChanged = false;
        boolean inetRouteDiscovered = false;
        for (String transport : explorer.getAssociatedTransportIdentifiers()) {
            if (servicesRecord == null || !transport.equals("inet")) {
                routeChanged |= WPDeviceUtil.updateDeviceRoutes(oldDevice, newDevice, transport, true);
            } else {
                // inet routes are kept per explorer rather than on the shared device
                String explorerId = explorer.getExplorerIdentifier();
                routeChanged |= WPDeviceUtil.updateDeviceRoutes(servicesRecord.getInetExplorerDevice(explorerId), newDevice, transport, true);
                Log.debug(TAG, String.format("Updating record with local route. Explorer: %s Info changed: %s", new Object[]{explorerId, Boolean.valueOf(routeChanged)}));
                inetRouteDiscovered = true;
            }
        }
        Log.debug(TAG, "route changed=" + routeChanged);
        return new DeviceChangedResult(deviceInfoChanged || routeChanged, inetRouteDiscovered);
    }

    /**
     * addFirst in this order leaves the list as mdns, then tclocal.
     */
    private synchronized void initializeInetExplorersPriority() {
        this.inetExplorersPriority.clear();
        this.inetExplorersPriority.addFirst("tclocal");
        this.inetExplorersPriority.addFirst("mdns");
    }

    /**
     * True only for the tclocal explorer on inet; updateDevice uses this to keep tclocal from
     * being promoted.
     */
    private static boolean isCloudLocalDiscovery(Explorer explorer, String transport) {
        return "tclocal".equals(explorer.getExplorerIdentifier()) && "inet".equals(transport);
    }

    /**
     * Returns false when the explorer is already in the requested state; a missing entry counts as
     * disabled. The inet set is read before the flag changes so a change in its size can be
     * noticed. Metric failures are caught after the flag is stored, so a failure never undoes the
     * state change.
     */
    private boolean setEnabledExplorer(String explorerId, Boolean enabled) {
        synchronized (this) {
            if (isExplorerEnabled(explorerId) == enabled.booleanValue()) {
                return false;
            }
            SortedSet<String> oldExplorerSet = getEnabledExplorersDiscoveringRoute("inet");
            this.enabledExplorers.put(explorerId, enabled);
            try {
                if (enabled.booleanValue() && getSupportedTransports(explorerId).contains("inet")) {
                    writeLocalDiscoveryMetric(explorerId);
                }
                SortedSet<String> currentExplorerSet = getEnabledExplorersDiscoveringRoute("inet");
                if (oldExplorerSet.size() != currentExplorerSet.size()) {
                    writeLocalExplorerSetMetric(currentExplorerSet);
                }
            } catch (Exception e) {
                Log.debug(TAG, "Caught error when generating ", e);
            }
        }
        return true;
    }

    private void writeLocalDiscoveryMetric(String explorerId) {
        Log.metric(null, getLocalDiscoveryMetricName(explorerId), Log.LogHandler.Metrics.COUNTER, 1.0d);
    }

    private void writeLocalExplorerSetMetric(SortedSet<String> currentExplorerSet) {
        Log.metric(null, getLocalExplorerSetMetricName(currentExplorerSet), Log.LogHandler.Metrics.COUNTER, 1.0d);
    }

    public Device getDevice() {
        Device consolidatedRouteDevice;
        synchronized (this) {
            consolidatedRouteDevice = getConsolidatedRouteDevice();
        }
        return consolidatedRouteDevice;
    }

    /**
     * With enabled true, returns the device limited to enabled transports, or null when no
     * explorer has it enabled. With enabled false, returns the full consolidated device whether or
     * not it is enabled.
     */
    public synchronized Device getDevice(boolean enabled) {
        Device consolidatedRecord = getConsolidatedRouteDevice();
        if (isEnabled() && enabled) {
            return getDeviceWithEnabledRoutes(consolidatedRecord);
        } else if (enabled) {
            return null;
        } else {
            return consolidatedRecord;
        }
    }

    /**
     * For an enabled device, drops the transports its enabled explorers cover; a device that is
     * not enabled is returned with all of its routes.
     */
    public Device getDisabledDevice() {
        Device consolidatedRecord;
        synchronized (this) {
            consolidatedRecord = getConsolidatedRouteDevice();
            if (isEnabled()) {
                consolidatedRecord = getDeviceWithDisabledRoutes(consolidatedRecord);
            }
        }
        return consolidatedRecord;
    }

    String getLocalDiscoveryMetricName(String explorerId) {
        return String.format("%s%s", new Object[]{"INET_DISCOVERY_", explorerId});
    }

    /**
     * Joins the sorted explorer ids, each followed by "_", and then, for each explorer, the index
     * of the first explorer whose inet route is equal to its own. For example, mdns and tclocal
     * with equal routes give "INET_EXPLORERS_mdns_tclocal_0.0", and with different routes
     * "..._0.1". An empty set gives "INET_EXPLORERS_NONENONE".
     */
    String getLocalExplorerSetMetricName(SortedSet<String> currentExplorerSet) {
        StringBuilder namePartOne = new StringBuilder();
        if (currentExplorerSet.size() == 0) {
            namePartOne.append("NONE");
        } else {
            Iterator it = currentExplorerSet.iterator();
            while (it.hasNext()) {
                namePartOne.append((String) it.next());
                namePartOne.append("_");
            }
        }
        StringBuilder namePartTwo = new StringBuilder();
        if (currentExplorerSet.size() == 0) {
            namePartTwo.append("NONE");
        } else {
            Route[] routeArray = new Route[currentExplorerSet.size()];
            Iterator<String> it2 = currentExplorerSet.iterator();
            int counter = 0;
            while (it2.hasNext()) {
                int counter2 = counter + 1;
                routeArray[counter] = getDeviceRoute(getInetExplorerDevice(it2.next()), "inet");
                counter = counter2;
            }
            // Each explorer is tagged with the index of the first explorer reporting an equal route
            int[] equalRoutesbinning = new int[currentExplorerSet.size()];
            int i = 0;
            while (i < equalRoutesbinning.length) {
                equalRoutesbinning[i] = i;
                boolean equalTagged = false;
                // Stops at the first earlier match, so with routes A, B, A the tags are 0.1.0.
                for (int subCounter = 0; subCounter < i && !equalTagged; subCounter++) {
                    if (!areRoutesDifferent(routeArray[i], routeArray[subCounter])) {
                        equalRoutesbinning[i] = subCounter;
                        equalTagged = true;
                    }
                }
                if (i != 0) {
                    namePartTwo.append(".");
                }
                namePartTwo.append(equalRoutesbinning[i]);
                i++;
            }
        }
        return String.format("%s%s%s", new Object[]{"INET_EXPLORERS_", namePartOne, namePartTwo});
    }

    PlatformCoreManager getPlatformCoreManager() {
        return PlatformCoreManager.getPlatform();
    }

    /**
     * Returns an empty list unless the record's enabled state equals the flag. For the local
     * device only services with public access are returned; for other devices every service is
     * returned.
     */
    public List<Description> getPublicServices(boolean enabled) {
        synchronized (this) {
            List<Description> ret = new ArrayList();
            if (isEnabled() == enabled) {
                if (WhisperLinkUtil.isLocalDevice(this.device)) {
                    for (Description s : this.servicesMap.values()) {
                        if (WhisperLinkUtil.isService(s) && WhisperLinkUtil.isServicePublic(s.getAccessLevel())) {
                            ret.add(s);
                        }
                    }
                } else {
                    ret.addAll(this.servicesMap.values());
                }
                return ret;
            }
            return ret;
        }
    }

    public Description getService(String serviceId) {
        Description description;
        synchronized (this) {
            description = this.servicesMap.get(serviceId);
        }
        return description;
    }

    public synchronized Description getService(boolean enabled, String serviceId) {
        return isEnabled() == enabled ? this.servicesMap.get(serviceId) : null;
    }

    public List<Description> getServices() {
        List<Description> ret;
        synchronized (this) {
            ret = new ArrayList();
            ret.addAll(this.servicesMap.values());
        }
        return ret;
    }

    public boolean hasService(String serviceId) {
        synchronized (this) {
            if (StringUtil.isEmpty(serviceId)) {
                return false;
            }
            boolean containsKey = this.servicesMap.containsKey(serviceId);
            return containsKey;
        }
    }

    public synchronized boolean hasService(boolean enabled, String serviceId) {
        if (StringUtil.isEmpty(serviceId)) {
            return false;
        }
        return this.servicesMap.containsKey(serviceId) && isEnabled() == enabled;
    }

    /**
     * The local device always counts as enabled; any other device counts as enabled when at least
     * one explorer flag is true.
     */
    public boolean isEnabled() {
        synchronized (this) {
            if (WhisperLinkUtil.isLocalDevice(this.device)) {
                return true;
            } else if (this.enabledExplorers.size() == 0) {
                return false;
            } else {
                boolean isAnyExplorerEnabled = false;
                for (String explorerId : this.enabledExplorers.keySet()) {
                    if (this.enabledExplorers.get(explorerId).booleanValue()) {
                        isAnyExplorerEnabled = true;
                        break;
                    }
                }
                return isAnyExplorerEnabled;
            }
        }
    }

    public boolean isExplorerEnabled(String explorerId) {
        boolean explorerEnabled;
        synchronized (this) {
            explorerEnabled = this.enabledExplorers.containsKey(explorerId) ? this.enabledExplorers.get(explorerId) : Boolean.FALSE;
        }
        return explorerEnabled;
    }

    /**
     * Acts only if this explorer currently has the device enabled. It disables that explorer and
     * every other explorer whose recorded inet route equals this one's. Returns true only when
     * something was disabled.
     */
    public synchronized boolean removeDevice(Explorer explorer) {
        String explorerId = explorer.getExplorerIdentifier();
        if (!(this.enabledExplorers.containsKey(explorerId) && this.enabledExplorers.get(explorerId).booleanValue())) {
            return false;
        }
        this.enabledExplorers.put(explorerId, Boolean.valueOf(false));
        if (this.inetExplorerDevices.containsKey(explorerId)) {
            removeInetExplorersWithMatchingRoute(this.inetExplorerDevices.get(explorerId));
        }
        return true;
    }

    /**
     * Disables each explorer whose inet route is not different from the given device's, including
     * the explorer that owns that device. Because areRoutesDifferent treats two missing routes as
     * different, explorers without an inet route are never matched.
     */
    public void removeInetExplorersWithMatchingRoute(Device correspondingDevice) {
        synchronized (this) {
            if (this.device != null) {
                Route targetRoute = getDeviceRoute(correspondingDevice, "inet");
                for (Map.Entry<String, Device> entry : this.inetExplorerDevices.entrySet()) {
                    if (!areRoutesDifferent(targetRoute, getDeviceRoute(entry.getValue(), "inet"))) {
                        this.enabledExplorers.put(entry.getKey(), Boolean.valueOf(false));
                    }
                }
            }
        }
    }

    public boolean removeService(String serviceId) {
        synchronized (this) {
            if (this.servicesMap.containsKey(serviceId)) {
                this.servicesMap.remove(serviceId);
                return true;
            }
            return false;
        }
    }

    public void setDevice(Device device) {
        synchronized (this) {
            this.device = device;
        }
    }

    /**
     * Marks the explorer enabled and merges the reported device into the record. An explorer that
     * has just become enabled and reported an inet route, and is not tclocal, moves to the front
     * of the inet priority list. Returns true if the enable state or any device info or route
     * changed.
     */
    public boolean updateDevice(Explorer explorer, Device device) {
        boolean changedStatus;
        synchronized (this) {
            Log.debug(TAG, "Updating device=" + WhisperLinkUtil.getFormattedDeviceUuid(this.device));
            changedStatus = setEnabledExplorer(explorer.getExplorerIdentifier(), Boolean.valueOf(true));
            DeviceChangedResult changedResult = hasDeviceChangedInternal(explorer, this.device, device, this);
            if (changedStatus && changedResult.inetRouteDiscovered && !isCloudLocalDiscovery(explorer, "inet")) {
                assignInetExplorerHighestPriority(explorer.getExplorerIdentifier());
            }
            changedStatus |= changedResult.hasDeviceChanged;
        }
        return changedStatus;
    }

    /**
     * remove returns false for ids not in the list, so only explorers already listed are moved,
     * and no new id is ever added.
     */
    private void assignInetExplorerHighestPriority(String explorerId) {
        synchronized (this) {
            if (this.inetExplorersPriority.remove(explorerId)) {
                this.inetExplorersPriority.addFirst(explorerId);
            }
        }
    }

    /**
     * Returns true when the service is new or differs from the stored one by equals, and false
     * when an equal one is already stored.
     */
    public synchronized boolean updateService(Description service) {
        String serviceId = service.getSid();
        if (!this.servicesMap.containsKey(serviceId)) {
            this.servicesMap.put(serviceId, service);
            return true;
        } else if (this.servicesMap.get(serviceId).equals(service)) {
            return false;
        } else {
            this.servicesMap.put(serviceId, service);
            return true;
        }
    }

    /**
     * Treats a true result from WPDeviceUtil.updateRoute as a difference. It is applied to a fresh
     * Route when the expected route is null, and otherwise to a deep copy, so the routes passed in
     * are not modified here. A null expected route with a null actual route counts as different.
     */
    private static boolean areRoutesDifferent(Route expectedRoutes, Route actualRoutes) {
        if (expectedRoutes == null) {
            if (actualRoutes == null || WPDeviceUtil.updateRoute(new Route(), actualRoutes)) {
                return true;
            }
            return false;
        } else if (WPDeviceUtil.updateRoute(expectedRoutes.deepCopy(), actualRoutes)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Carries both results of a merge so that updateDevice can learn whether an inet route was
     * seen as well as whether anything changed.
     */
    static class DeviceChangedResult {
        boolean hasDeviceChanged;
        boolean inetRouteDiscovered;

        public DeviceChangedResult(boolean hasDeviceChanged, boolean inetRouteDiscovered) {
            this.hasDeviceChanged = hasDeviceChanged;
            this.inetRouteDiscovered = inetRouteDiscovered;
        }
    }
}
