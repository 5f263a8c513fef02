/*
 * Keeps one process-wide JmDNS (multicast DNS) instance alive on the current Wi-Fi address and
 * runs all work on it on a single background HandlerThread. The public methods check their
 * arguments on the caller's thread and post a message, and handleMessage runs each message on the
 * handler thread in the order posted. The services and listeners lists record what has been
 * registered, so ensureJmDNS can replay them onto a new JmDNS when the local address changes.
 * Registering a service or adding a listener creates JmDNS on demand. Removing the last service or
 * listener closes it.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.ServiceInfoImpl;

public final class BonjourManager implements Handler.Callback
{
    private static final String TAG = "BonjourManager";

    /**
     * Message codes for Message.what; handleMessage switches on them, so each must stay distinct.
     */
    private static final int ADD_LISTENER = 3;
    private static final int NUDGE_SERVICE = 5;
    private static final int REGISTER_SERVICE = 1;
    private static final int REMOVE_LISTENER = 4;
    private static final int REQUEST_INFO = 7;
    private static final int UNREGISTER_SERVICE = 2;
    private static final int WATCHDOG_SHUTDOWN = 6;

    /**
     * Application context from getInstance, used only to look up the Wi-Fi address.
     */
    private Context context = null;
    /**
     * Bound to handlerThread's looper, so every message, and with it every use of jmDNS and
     * services, runs on that one thread.
     */
    private Handler handler = null;
    private HandlerThread handlerThread = null;
    /**
     * Changed on the handler thread, but also read under its own lock by addServiceListener on
     * caller threads; contains and remove match entries through ListenerEntry.equals.
     */
    private ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();

    private static BonjourManager instance = null;
    /**
     * Null until first needed, after closeIfIdle, or after a failed create.
     */
    private JmDNS jmDNS = null;
    /**
     * Services to keep registered; a rebuild in ensureJmDNS replaces these entries with clones
     * registered on the new instance.
     */
    private ArrayList<ServiceInfo> services = new ArrayList<ServiceInfo>();

    static class ListenerEntry {
        public ServiceListener listener;
        public String serviceType;

        public ListenerEntry(String type, ServiceListener listen) {
            serviceType = type;
            listener = listen;
        }

        @Override
        public final boolean equals(Object obj) {
            // Matches when both the type string and the listener are equal; the public methods
            // reject null for both before building an entry.
            return (obj instanceof ListenerEntry) && serviceType.equals(((ListenerEntry) obj).serviceType) && listener.equals(((ListenerEntry) obj).listener);
        }
    }

    /**
     * The class lock makes creation happen once; later calls ignore their context argument and
     * return the first instance.
     */
    public static final BonjourManager getInstance(Context context) {
        BonjourManager bonjourManager;
        synchronized (BonjourManager.class) {
            if (instance == null) {
                instance = new BonjourManager(context.getApplicationContext());
            }
            bonjourManager = instance;
        }
        return bonjourManager;
    }

    /**
     * Posts WATCHDOG_SHUTDOWN only if the singleton exists; it is neither cleared nor is its
     * thread stopped here.
     */
    public static void shutdown() {
        synchronized (BonjourManager.class) {
            if (instance != null) {
                instance.sendCleanupMessage();
            }
        }
    }

    /**
     * The thread is started before its looper is asked for, because HandlerThread.getLooper
     * returns null for a thread that has not started.
     */
    private BonjourManager(Context context) {
        this.context = context;
        this.handlerThread = new HandlerThread("BonjourManager");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper(), this);
    }

    @Override // android.os.Handler.Callback
    public boolean handleMessage(Message message) {
        ServiceInfo serviceInfo = null;
        ListenerEntry listenerEntry = null;
        if (message.obj instanceof ServiceInfo) {
            serviceInfo = (ServiceInfo) message.obj;
        } else if (message.obj instanceof ListenerEntry) {
            listenerEntry = (ListenerEntry) message.obj;
        }
        switch (message.what) {
            case REGISTER_SERVICE: {
                // A service already in the list is skipped before JmDNS is touched.
                if (this.services.contains(serviceInfo)) {
                    return true;
                }
                // create is true, so null here means there is no Wi-Fi address or JmDNS could not
                // be created.
                JmDNS dns = ensureJmDNS(true);
                if (dns == null) {
                    Log.e(TAG, "REGISTER_SERVICE: null JmDNS");
                    return true;
                }
                try {
                    // Added before registerService runs, so if registration throws, the entry
                    // stays listed and is registered again on the next rebuilt instance.
                    this.services.add(serviceInfo);
                    dns.registerService(serviceInfo);
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "registerService error", e);
                    return true;
                }
            }
            case NUDGE_SERVICE: {
                // create is false: a nudge never starts JmDNS.
                JmDNS dns = ensureJmDNS(false);
                if (dns == null) {
                    Log.e(TAG, "NUDGE_SERVICE: null JmDNS");
                    return true;
                }
                try {
                    // Acts only when getDns() returns the current instance. The 2 s sleep blocks this
                    // handler thread, delaying every queued message.
                    if (((ServiceInfoImpl) serviceInfo).getDns() == dns) {
                        dns.unregisterService(serviceInfo);
                        SystemClock.sleep(2000);
                        dns.registerService(serviceInfo);
                    }
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "nudge error", e);
                    return true;
                }
            }
            case UNREGISTER_SERVICE: {
                // Only services this manager recorded are unregistered.
                if (!this.services.contains(serviceInfo)) {
                    return true;
                }
                JmDNS dns = ensureJmDNS(false);
                if (dns == null) {
                    Log.e(TAG, "UNREGISTER_SERVICE: null JmDNS");
                    return true;
                }
                try {
                    dns.unregisterService(serviceInfo);
                    // Removed only after unregisterService returns; if it throws, the entry stays
                    // listed.
                    this.services.remove(serviceInfo);
                    // When this was the last service and no listeners remain, the instance is
                    // closed.
                    closeIfIdle();
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "unregisterService error", e);
                    return true;
                }
            }
            case ADD_LISTENER: {
                // create is true, so adding a listener can be the call that starts JmDNS.
                JmDNS dns = ensureJmDNS(true);
                if (dns == null) {
                    Log.e(TAG, "ADD_LISTENER called with null JmDNS");
                    return true;
                }
                try {
                    // With force (arg1 == 1), an entry already present is removed from JmDNS first.
                    // In either case the entry is appended only if the list does not already hold
                    // it.
                    if (message.arg1 == 1 && this.listeners.contains(listenerEntry)) {
                        dns.removeServiceListener(listenerEntry.serviceType, listenerEntry.listener);
                    }
                    dns.addServiceListener(listenerEntry.serviceType, listenerEntry.listener);
                    // Locked because addServiceListener reads this list from caller threads.
                    synchronized (this.listeners) {
                        if (!this.listeners.contains(listenerEntry)) {
                            this.listeners.add(listenerEntry);
                        }
                    }
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "addServiceListener error", e);
                    return true;
                }
            }
            case REMOVE_LISTENER: {
                JmDNS dns = ensureJmDNS(false);
                if (dns == null) {
                    Log.e(TAG, "REMOVE_LISTENER: null JmDNS");
                    return true;
                }
                try {
                    // Removed from JmDNS even if the list does not hold the entry; List.remove
                    // then simply does nothing.
                    dns.removeServiceListener(listenerEntry.serviceType, listenerEntry.listener);
                    synchronized (this.listeners) {
                        this.listeners.remove(listenerEntry);
                    }
                    // Closes JmDNS once neither listeners nor services remain.
                    closeIfIdle();
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "removeServiceListener error", e);
                    return true;
                }
            }
            case WATCHDOG_SHUTDOWN:
                // Its only effect is what ensureJmDNS(false) does: rebuild on an address change,
                // or drop to null when there is no Wi-Fi address; it never creates a first
                // instance.
                ensureJmDNS(false);
                return true;
            case REQUEST_INFO: {
                JmDNS dns = ensureJmDNS(false);
                if (dns == null) {
                    Log.e(TAG, "REQUEST_INFO: null JmDNS");
                    return true;
                }
                try {
                    // If the queued object was not a ServiceInfo, serviceInfo is null, and the
                    // exception this raises is logged by the catch below.
                    dns.requestServiceInfo(serviceInfo.getType(), serviceInfo.getName(), true);
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "requestServiceInfo error", e);
                    return true;
                }
            }
            default:
                return false;
        }
    }

    private JmDNS ensureJmDNS(boolean create) {
        InetAddress wifiAddress = NetworkUtils.getWifiAddress(this.context);
        if (wifiAddress == null) {
            return null;
        }
        try {
            // Recreate when missing (if asked to) or when the local address has changed
            if ((this.jmDNS == null && create) || (this.jmDNS != null && !this.jmDNS.getInetAddress().equals(wifiAddress))) {
                if (this.jmDNS != null) {
                    this.jmDNS.close();
                }
                this.jmDNS = JmDNS.create(wifiAddress, wifiAddress.getHostAddress().replace(".", "-"));
                // Each service is replaced by the object from clone() and registered on the new
                // instance. Entries move one at a time, and if a call throws part way, services
                // keeps both the moved entries and those not yet moved.
                ArrayList<ServiceInfo> arrayList = new ArrayList<>();
                Iterator<ServiceInfo> it = this.services.iterator();
                try {
                    while (it.hasNext()) {
                        ServiceInfo info = it.next().clone();
                        this.jmDNS.registerService(info);
                        it.remove();
                        arrayList.add(info);
                    }
                } finally {
                    // Moved clones come first in the new list, followed by any originals the loop
                    // did not reach.
                    arrayList.addAll(this.services);
                    this.services = arrayList;
                }
                // Listeners are re-added as they are; unlike services, they are not cloned.
                for (ListenerEntry listenerEntry : this.listeners) {
                    this.jmDNS.addServiceListener(listenerEntry.serviceType, listenerEntry.listener);
                }
            }
        } catch (Exception e) {
            // A failure while closing, creating or replaying leaves jmDNS null, so this call
            // returns null. services and listeners keep their entries, and a later call with
            // create true tries again.
            Log.e(TAG, "JmDNS create error", e);
            discardJmDNS();
        } catch (Error e2) {
            // Errors, not just Exceptions, get the same handling.
            Log.e(TAG, "JmDNS create error", e2);
            discardJmDNS();
        }
        return this.jmDNS;
    }

    /**
     * The field is cleared even if close throws.
     */
    private void discardJmDNS() {
        if (this.jmDNS != null) {
            try {
                this.jmDNS.close();
            } catch (Exception e) {
                Log.e(TAG, "JmDNS close error", e);
            }
        }
        this.jmDNS = null;
    }

    /**
     * The sum of the two sizes is zero only when both lists are empty; the instance is then closed
     * and cleared.
     */
    private void closeIfIdle() {
        if (this.listeners.size() + this.services.size() <= 0 && this.jmDNS != null) {
            try {
                this.jmDNS.close();
            } catch (Exception e) {
                Log.e(TAG, "JmDNS close error", e);
            }
            this.jmDNS = null;
        }
    }

    /**
     * Used by shutdown.
     */
    private void sendCleanupMessage() {
        Handler handler = this.handler;
        handler.sendMessage(handler.obtainMessage(WATCHDOG_SHUTDOWN));
    }

    /**
     * Only the null check runs on the caller's thread; registration happens later on the handler
     * thread, so this returns before the service is announced.
     */
    public void registerService(ServiceInfo serviceInfo) {
        if (serviceInfo == null) {
            throw new IllegalArgumentException("null argument");
        }
        Handler handler = this.handler;
        handler.sendMessage(handler.obtainMessage(REGISTER_SERVICE, serviceInfo));
    }

    /**
     * On the handler thread, unregisters the service, waits two seconds, and registers it again,
     * but only when it is attached to the current JmDNS instance.
     */
    public void nudgeService(ServiceInfo serviceInfo) {
        if (serviceInfo == null) {
            throw new IllegalArgumentException("null argument");
        }
        Handler handler = this.handler;
        handler.sendMessage(handler.obtainMessage(NUDGE_SERVICE, serviceInfo));
    }

    /**
     * Queued even if the service is not listed; the handler then ignores it.
     */
    public void unregisterService(ServiceInfo serviceInfo) {
        if (serviceInfo == null) {
            throw new IllegalArgumentException("null argument");
        }
        Handler handler = this.handler;
        handler.sendMessage(handler.obtainMessage(UNREGISTER_SERVICE, serviceInfo));
    }

    /**
     * With force, the handler removes a listed entry from JmDNS and adds it again. Without force,
     * a listed entry is not queued at all.
     */
    public void addServiceListener(String str, ServiceListener listener, boolean force) {
        if (str == null || listener == null) {
            throw new IllegalArgumentException("null argument");
        }
        ListenerEntry listenerEntry = new ListenerEntry(str, listener);
        // Without force, an entry already in the list is dropped here on the caller's thread. The
        // handler appends an entry only if the list does not already hold it.
        if (!force) {
            synchronized (this.listeners) {
                if (this.listeners.contains(listenerEntry)) {
                    return;
                }
            }
        }
        Message obtainMessage = this.handler.obtainMessage(ADD_LISTENER, listenerEntry);
        // arg1 carries force to ADD_LISTENER: 1 for true, 0 for false.
        obtainMessage.arg1 = force ? 1 : 0;
        this.handler.sendMessage(obtainMessage);
    }

    /**
     * Same as force = false: a listener already listed for this type is not added twice.
     */
    public void addServiceListener(String str, ServiceListener listener) {
        addServiceListener(str, listener, false);
    }

    /**
     * Matching uses ListenerEntry.equals, so the same type string and listener must be passed as
     * when adding.
     */
    public void removeServiceListener(String str, ServiceListener listener) {
        if (str == null || listener == null) {
            throw new IllegalArgumentException("null argument");
        }
        ListenerEntry listenerEntry = new ListenerEntry(str, listener);
        Handler handler = this.handler;
        handler.sendMessage(handler.obtainMessage(REMOVE_LISTENER, listenerEntry));
    }

    /**
     * Asks JmDNS, on the handler thread, to resolve the service named in the event.
     */
    public void requestServiceInfo(ServiceEvent event) {
        Handler handler = this.handler;
        // The result of getInfo() is queued, and the handler uses it only if it is a ServiceInfo.
        handler.sendMessage(handler.obtainMessage(REQUEST_INFO, event.getInfo()));
    }
}
