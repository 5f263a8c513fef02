/*
 * Browses for network services over multicast DNS. After bind opens a UDP socket on a local
 * address, listeners registered by service type trigger PTR queries, and a background receive
 * thread answers each PTR reply by querying the announced instance for ANY records. Replies
 * carrying an SRV record, a parsable type and at least one IPv4 address become ServiceInfo
 * objects, which are kept in a shared cache and posted once per listener entry through that
 * entry's Handler. The listener and service lists are each guarded by synchronizing on the list
 * itself, while the socket and both worker thread references are guarded by lock.
 */
package unnamed;

import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Provides service discovery on local networks via MulticastDNS.
 *
 */
public class ZeroConfBrowser {
    /**
     * Registered (type, listener) pairs, guarded by synchronizing on this list; addListener checks
     * with ListenerEntry.equals, so a pair is stored at most once.
     */
    private ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();
    /**
     * Cache of resolved services shared by all listeners, guarded by synchronizing on this list;
     * duplicates are detected with ServiceInfo.equals, which matches on a shared address, the port
     * and the type.
     */
    private ArrayList<ServiceInfo> services = new ArrayList<ServiceInfo>();
    private InetSocketAddress multicastAddress = null;
    /**
     * Null until bind succeeds and again after bind(null); it is read and replaced only while
     * holding lock.
     */
    private DatagramSocket socket = null;
    /**
     * Non-null while a receive loop runs, so sendQuery starts at most one; the loop clears it when
     * it exits.
     */
    private Thread receiveThread = null;
    /**
     * Non-null while queryAll's thread runs, which makes further queryAll calls do nothing until
     * it finishes.
     */
    private Thread queryThread = null;
    /**
     * Source of message ids for every outgoing query.
     */
    private Random random = null;
    private Object lock = new Object();

    /**
     * One listener subscribed to one service type, with the Handler its callbacks are posted to
     * and the list of services already delivered to it, which keeps a resolved service from being
     * reported to this entry twice.
     */
    static class ListenerEntry {
        protected String type; // no trailing dot
        protected ServiceListener listener;
        protected Handler handler;
        protected ArrayList<ServiceInfo> services;

        public ListenerEntry(String serviceType, ServiceListener listener) {
            this.type = serviceType;
            this.listener = listener;
            // The no-argument Handler attaches to the constructing thread's Looper, so addListener
            // must run on a Looper thread, where the callbacks later run; on a thread without a
            // Looper this constructor throws.
            this.handler = new Handler();
            this.services = new ArrayList<ServiceInfo>();

            // Only one trailing dot is dropped, and a lone "." is kept, so "_http._tcp." is stored
            // as "_http._tcp".
            if (this.type.length() > 1 && this.type.endsWith(".")) {
                this.type = this.type.substring(0, this.type.length() - 1);
            }
        }

        /**
         * Entries are equal when type and listener are equal, with the handler and services
         * ignored, which lets addListener's duplicate check work with a freshly built entry.
         */
        public final boolean equals(Object obj) {
            if (obj instanceof  ListenerEntry) {
                ListenerEntry le = (ListenerEntry)obj;
                return this.type.equals(le.type) && this.listener.equals(le.listener);
            }
            return false;
        }
    }

    public interface ServiceListener {
        /**
         * Called through the listener's handler when a new service is resolved.
         */
        void onServiceResolved(ServiceInfo serviceInfo);
    }

    /**
     * Describes one resolved service instance; the constructor normalizes type and name and copies
     * the attribute map, while the address array is stored as given.
     */
    public static class ServiceInfo {
        /**
         * Required service type without trailing dot.
         */
        public String type;

        /**
         * Service name portion of full name.
         */
        public String name;

        public int port;
        public InetAddress[] addresses;

        /**
         * Service attributes.
         */
        public Map<String, byte[]> attributes;

        /**
         *
         * @param serviceType required service type without trailing dot
         * @param serviceName service name portion of full name
         * @param servicePort service port
         * @param serviceAddress addresses to contact service
         * @param serviceAttributes optional service attributes
         */
        public ServiceInfo(String serviceType, String serviceName, int servicePort,
                           InetAddress[] serviceAddress, Map<String, byte[]> serviceAttributes) {
            // One trailing dot is removed from the type and the name loses a prefix that ends in
            // an '@' at index 12; a null type or name throws NullPointerException in these
            // helpers.
            this.type = trimTrailingDot(serviceType);
            this.name = stripAtPrefix(serviceName);
            this.port = servicePort;
            this.addresses = serviceAddress;

            if (serviceAttributes != null) {
                this.attributes = new HashMap<String, byte[]>(serviceAttributes);
            } else {
                this.attributes = new HashMap<String, byte[]>();
            }
        }

        public ServiceInfo(NsdServiceInfo nsdService) {
            this(
                nsdService.getServiceType(),
                nsdService.getServiceName(),
                nsdService.getPort(),
                new InetAddress[] { nsdService.getHost() },
                nsdService.getAttributes()
            );
        }

        /**
         * Converts a JmDNS service event, requiring at least one address (IllegalArgumentException
         * otherwise) and copying only properties whose byte value is non-null.
         */
        public static ServiceInfo fromDnsService(javax.jmdns.ServiceEvent dnsService) {
            javax.jmdns.ServiceInfo data = dnsService.getInfo();
            String type = dnsService.getType();
            String name = data.getName();
            int port = data.getPort();
            InetAddress[] addresses = data.getInetAddresses();
            if (addresses == null || addresses.length == 0) {
                throw new IllegalArgumentException("no address");
            }
            Map<String, byte[]> attributes = new HashMap<String, byte[]>();

            Enumeration<String> keys = data.getPropertyNames();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                byte[] value = data.getPropertyBytes(key);
                if (value != null) {
                    attributes.put(key, value);
                }
            }

            return new ServiceInfo(
                type,
                name,
                port,
                addresses,
                attributes
            );
        }

        /**
         * Both types lose one trailing dot, a ".local" suffix and one leading dot before
         * comparing, so "._http._tcp.local." matches "_http._tcp": trailing dot off gives
         * "._http._tcp.local", suffix off gives "._http._tcp", leading dot off gives "_http._tcp".
         */
        public boolean matchesType(String type) {
            type = trimTrailingDot(type);
            type = removeLocalSuffix(type);
            String thisType = removeLocalSuffix(trimLeadingDot(this.type));
            type = trimLeadingDot(type);
            return thisType.equals(type);
        }

        /**
         * Decodes the stored bytes as UTF-8; returns null when the key is absent, its value is
         * null, or decoding fails.
         */
        public String getAttribute(String key) {
            if (this.attributes != null) {
                byte[] value = this.attributes.get(key);
                if (value != null) {
                    try {
                        return new String(value, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        Log.e("ZeroConfBrowser", "encoding error", ex);
                    }
                }
            }

            return null;
        }

        /**
         * other must equal this, else IllegalStateException; the name is always replaced, but
         * attributes only when other has at least one, so an update without attributes keeps the
         * old ones.
         */
        public void update(ServiceInfo other) {
            if (!this.equals(other)) {
                throw new IllegalStateException("invalid update info");
            }

            this.name = other.name;

            if (other.attributes.size() > 0) {
                this.attributes.clear();
                this.attributes.putAll(other.attributes);
            }
        }

        /**
         * Equal when the two share at least one address, have the same port and have matching
         * types, so a reply listing a changed address set still equals the cached copy as long as
         * one address overlaps.
         */
        public final boolean equals(Object obj) {
            if (obj instanceof ServiceInfo) {
                ServiceInfo info = (ServiceInfo)obj;
                boolean matchAddress = false;
                List<InetAddress> thisAddressList = Arrays.asList(this.addresses);
                for (InetAddress address : info.addresses) {
                    if (thisAddressList.contains(address)) {
                        matchAddress = true;
                        break;
                    }
                }

                return matchAddress
                    && this.port == info.port
                    && matchesType(info.type);
            } else {
                return false;
            }
        }

        private static String trimTrailingDot(String s) {
            if (!s.endsWith(".")) {
                return s;
            }

            int length = s.length();

            // A lone "." becomes the empty string.
            return (length > 1) ? s.substring(0, length - 1) : "";
        }

        private static String trimLeadingDot(String s) {
            if (!s.startsWith(".")) {
                return s;
            }

            return (s.length() > 1) ? s.substring(1) : "";
        }

        private static String removeLocalSuffix(String s) {
            if (!s.endsWith(".local")) {
                return s;
            }

            // Six is the length of ".local", so "_ipp._tcp.local" becomes "_ipp._tcp".
            return s.substring(0, s.length() - 6);
        }

        private static String stripAtPrefix(String s) {
            int atIndex = s.indexOf("@");

            // Only a first '@' at index 12 triggers stripping, so a 12-character prefix followed
            // by "@Printer" leaves "Printer"; an '@' anywhere else leaves the name unchanged.
            if (atIndex == 12 && s.length() > atIndex) {
                s = s.substring(atIndex + 1);
            }

            return s;
        }

        public final String toString() {
            StringBuilder properties = new StringBuilder();

            if (this.attributes != null) {
                for (String key : this.attributes.keySet()) {
                    byte[] value = this.attributes.get(key);
                    if (value != null) {
                        try {
                            properties.append(
                                String.format("%s=%s, ", key, new String(value, "UTF-8"))
                            );
                        } catch (UnsupportedEncodingException ex) {
                            Log.e("ZeroConfBrowser", "encoding error", ex);
                        }
                    }
                }
            }

            int len = properties.length();
            // Drops the ", " after the last property; with no properties the builder stays empty.
            properties.setLength((len > 1) ? len - 2 : 0);

            return String.format(
                "ServiceInfo type=[%s] name=[%s] port=%d addresses=%s properties={ %s }",
                this.type, this.name, this.port, Arrays.toString(this.addresses), properties.toString()
            );
        }
    }

    public ZeroConfBrowser() {
        super();

        // Queries go to the mDNS IPv4 multicast group and port, unless the setting
        // "zeroconf.address" (host:port) points them elsewhere, e.g. at a responder on this machine.
        String target = System.getProperty("zeroconf.address");
        // The value is split at its last colon, so "localhost:5354" gives host "localhost" and
        // port 5354; no colon or a colon at index 0 falls back to the default, and a non-numeric
        // port makes parseInt throw from this constructor.
        if (target != null && target.lastIndexOf(':') > 0) {
            int colon = target.lastIndexOf(':');
            this.multicastAddress = new InetSocketAddress(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
        } else {
            this.multicastAddress = new InetSocketAddress("224.0.0.251", 5353);
        }

        try {
            // SHA1PRNG is requested by name, and the platform's default SecureRandom is used when
            // that algorithm is unavailable.
            this.random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException ex) {
            this.random = new SecureRandom();
        }
    }

    /**
     * Call to bind() socket to host address.
     */
    public boolean bind(InetAddress hostAddress) {
        // Rebinding to the socket's current address returns true without touching the socket; any
        // other call closes the old socket first, and a null address leaves the browser unbound
        // while still returning true.
        synchronized (this.lock) {
            if (this.socket != null) {
                // already bound to address?
                if (hostAddress != null && hostAddress.equals(this.socket.getLocalAddress())) {
                    Log.d("ZeroConfBrowser", "already bound to " + hostAddress);
                    return true;
                }

                this.socket.close();
                this.socket = null;
            }

            if (hostAddress == null) {
                return true;
            }

            // Tries ports 7000 through 64999, moving up one port after each failed bind, and
            // returns false if none of them binds.
            int port = 7000;
            do {
                try {
                    this.socket = new DatagramSocket(port, hostAddress);
                } catch (Exception ex) {
                    port++;
                }
            } while (this.socket == null && port < 65000);

            if (this.socket != null) {
                try {
                    // This 5-second receive timeout is what ends the receive loop after a quiet
                    // period; see the SocketTimeoutException handler below.
                    this.socket.setSoTimeout(5000);
                } catch (SocketException ex) {
                    Log.e("ZeroConfBrowser", "set timeout error", ex);
                }

                // Querying every registered type right after binding covers listeners added while
                // unbound, whose queries addListener and sendQuery skipped for lack of a socket.
                queryAll();
                return true;
            } else {
                return false;
            }
        }
    }

    public boolean isBoundTo(InetAddress hostAddress) {
        synchronized (this.lock) {
            // A null hostAddress always gives false.
            return (this.socket != null && hostAddress != null)
                    && hostAddress.equals(this.socket.getLocalAddress());
        }
    }

    /**
     * Add service listeners.
     *
     * @param serviceTypes array of service types
     * @param serviceListener service listener to receive notifications
     * @return number of listeners added
     */
    public int addListener(String[] serviceTypes, ServiceListener serviceListener) {
        // For each type a new entry is registered and handed every cached service whose type
        // string is exactly equal; only types with no cached match are queried on the network, and
        // only when a socket is bound.
        boolean found;
        final ArrayList<ListenerEntry> pending = new ArrayList<ListenerEntry>();
        int count = 0;

        for (String type : serviceTypes) {
            final ListenerEntry entry = new ListenerEntry(type, serviceListener);

            // listeners is locked before services here and in removeAllListeners; keeping that
            // order wherever both are held avoids deadlock.
            synchronized (this.listeners) {
                if (!this.listeners.contains(entry)) {
                    this.listeners.add(entry);
                    ++count;

                    found = false;
                    synchronized (this.services) {
                        for (final ServiceInfo info : this.services) {
                            if (info.type.equals(entry.type)) {
                                found = true;
                                entry.services.add(info);

                                // service already resolved? notify...
                                entry.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        entry.listener.onServiceResolved(info);
                                    }
                                });
                            }
                        }
                    }

                    if (!found) {
                        pending.add(entry);
                    }
                } else {
                    Log.d("ZeroConfBrowser", "listener " + serviceListener
                            + " for type " + type + " already added");
                }
            }
        }

        if (pending.size() > 0) {
            synchronized (this.lock) {
                if (this.socket != null) {
                    // The query runs on a new thread so the caller does not wait on network sends.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                executeQuery(pending.toArray(new ListenerEntry[0]));
                            } catch (Exception ex) {
                                Log.e("ZeroConfBrowser", "executeQuery error", ex);
                            }
                        }
                    }).start();
                }
            }
        }

        return count;
    }

    /**
     * Removes one entry and, when no remaining entry shares its type, evicts from the cache the
     * services that entry was given, matched with ServiceInfo.equals; returns false and changes
     * nothing if the entry is not registered.
     */
    private boolean removeListener(ListenerEntry entry) {
        boolean found = false;

        synchronized (this.listeners) {
            if (!this.listeners.contains(entry)) {
                Log.d("ZeroConfBrowser", "listener " + entry.listener
                        + " for type " + entry.type + " does not exist");
                return false;
            }

            this.listeners.remove(entry);

            for (ListenerEntry listenerEntry : this.listeners) {
                if (listenerEntry.type.equals(entry.type)) {
                    found = true;
                    break;
                }
            }
        }

        if (!found) { // no listeners for type
            synchronized (this.services) {
                // remove associated services from cache
                for (ServiceInfo info : entry.services) {
                    this.services.remove(info);
                }
            }
        }

        entry.services.clear();

        return true;
    }

    public int removeAllListeners() {
        int count = 0;

        synchronized (this.listeners) {
            // A snapshot is iterated because removeListener removes from listeners, and iterating
            // the list itself while it changes would throw ConcurrentModificationException.
            ListenerEntry[] entries = this.listeners.toArray(new ListenerEntry[0]);
            for (ListenerEntry entry : entries) {
                if (removeListener(entry)) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * Start queries for registered listener types.
     */
    public void queryAll() {
        synchronized (this.lock) {
            // A call while the query thread still runs is ignored; the listener snapshot is taken
            // when the thread starts, not when queryAll is called.
            if (this.queryThread == null) {
                this.queryThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ListenerEntry[] pending;

                        synchronized (listeners) {
                            pending = listeners.toArray(new ListenerEntry[0]);
                        }

                        executeQuery(pending);

                        synchronized (lock) {
                            // Cleared under lock so the next queryAll can start a new thread.
                            queryThread = null;
                        }
                    }
                });
                this.queryThread.start();
            }
        }
    }

    private void executeQuery(ListenerEntry[] pending) {
        // Each distinct type is queried once even when several listeners share it, and a failure
        // for one type is logged while the rest are still sent.
        final ArrayList<String> queried = new ArrayList<String>();

        for (ListenerEntry l : pending) {
            try {
                if (!queried.contains(l.type)) {
                    queried.add(l.type);

                    sendQuery(l);
                }
            } catch (Exception ex) {
                Log.e("ZeroConfBrowser", "executeQuery error", ex);
            }
        }
    }

    /**
     * Sends one PTR question for the entry's type to multicastAddress, returns quietly when
     * unbound, and starts the receive loop if none is running, because replies are only read while
     * that loop is alive.
     */
    private void sendQuery(ListenerEntry l) throws IOException {
        /* NOTE: the "type" of the question is the type of *name* being looked up.
         * For example, if you're looking for IP address(es), use A or AAAA type here.
         * But if you're doing a service discovery, you want to know the name
         * of an instance, so use PTR type here. */

        DnsQuestion question = new DnsQuestion();
        question.setDnsClass(DnsRecord.DnsClass.IN);
        question.setType(DnsRecord.DnsType.PTR);
        question.setName(l.type);

        DnsMessage queryMessage = new DnsMessage();
        queryMessage.setQuestions(new DnsQuestion[]{question} );
        queryMessage.setId(this.random.nextInt());

        byte[] queryData = queryMessage.toBytes();
        DatagramPacket packet = new DatagramPacket(queryData, queryData.length);
        packet.setSocketAddress(this.multicastAddress);

        synchronized (this.lock) {
            if (this.socket == null) {
                Log.d("ZeroConfBrowser", "no socket for send");
                return;
            }

            this.socket.send(packet);

            if (this.receiveThread == null) {
                this.receiveThread = new Thread(this.receiveRunnable);
                this.receiveThread.start();
            }
        }
    }

    /**
     * Receive loop run on receiveThread, exiting once the thread is interrupted, which happens
     * when the socket is gone or a receive times out. PTR replies trigger follow-up ANY queries
     * per instance; other replies are assembled into a ServiceInfo, cached and posted to matching
     * listeners.
     */
    private Runnable receiveRunnable = new Runnable() {
        @Override
        public void run() {
            // The buffer holds 8972 bytes; DatagramSocket.receive truncates longer datagrams to
            // this size.
            final byte[] buffer = new byte[9000 - 20 - 8];

            final Thread thread = Thread.currentThread();
            DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);

            while (true) {
                if (thread.isInterrupted()) {
                    break;
                }

                // Reset on every pass because receive shrinks the packet length to the last
                // datagram and a follow-up query below swaps in its own data array.
                receivePacket.setData(buffer, 0, buffer.length);

                try {
                    final DatagramSocket currentSocket;
                    // The socket is read under lock but used outside it; if bind closes it during
                    // a blocking receive, the resulting SocketException is logged and the next
                    // pass picks up the new socket or exits.
                    synchronized (lock) {
                        currentSocket = socket;
                    }

                    if (currentSocket == null) {
                        Log.d("ZeroConfBrowser", "no socket for receive");
                        // Interrupting its own thread makes the check at the top of the loop end
                        // it.
                        thread.interrupt();
                        continue;
                    }

                    currentSocket.receive(receivePacket);

                    DnsMessage queryResponse = DnsMessage.parse(buffer);
                    DnsQuestion[] questions = queryResponse.getQuestions();

                    // Messages with a question count other than one are skipped, since the
                    // dispatch below reads questions[0].
                    if (questions.length != 1) {
                        Log.d("ZeroConfBrowser", "query has unexpected question count");
                        continue;
                    }

                    // PTR response: query each announced instance for its records
                    if (questions[0].getType() == DnsRecord.DnsType.PTR) {
                        DnsRecord[] answers = queryResponse.getAnswers();
                        for (DnsRecord answer : answers) {
                            RecordData recordData = answer.getRecordData();
                            if (recordData instanceof  PtrRecord) {
                                String fqServiceName = ((PtrRecord) recordData).getDomainName();
                                String serviceType = questions[0].getName();

                                // skip instances that are not of the queried type
                                if (!fqServiceName.endsWith(serviceType)) {
                                    Log.d(
                                        "ZeroConfBrowser",
                                        String.format(
                                            "skipping PTR %s (type is not %s)",
                                            fqServiceName, serviceType
                                        )
                                    );
                                    continue;
                                }

                                // The follow-up asks for ANY records of the instance name, so a
                                // reply can carry the SRV, TXT and address records that the branch
                                // below assembles.
                                DnsQuestion crossQuestion = new DnsQuestion();
                                crossQuestion.setDnsClass(DnsRecord.DnsClass.IN);
                                crossQuestion.setType(DnsRecord.DnsType.ANY);
                                crossQuestion.setName(fqServiceName);

                                DnsMessage crossQueryMessage = new DnsMessage();
                                crossQueryMessage.setQuestions(new DnsQuestion[]{crossQuestion} );
                                crossQueryMessage.setId(random.nextInt());

                                byte[] crossQueryData = crossQueryMessage.toBytes();
                                // receivePacket is reused for sending; the reset at the top of the
                                // loop restores the receive buffer before the next receive.
                                receivePacket.setData(crossQueryData, 0, crossQueryData.length);
                                receivePacket.setSocketAddress(multicastAddress);

                                synchronized (lock) {
                                    if (socket == null) {
                                        Log.d("ZeroConfBrowser", "no socket for send");
                                        // This continue moves on to the next answer record.
                                        continue;
                                    }

                                    socket.send(receivePacket);
                                }
                            }
                        }

                        // A message whose question is PTR never reaches the resolution code below.
                        continue;
                    }

                    ArrayList<DnsRecord> records = new ArrayList<DnsRecord>();

                    // combine answer and additional records
                    records.addAll(Arrays.asList(queryResponse.getAnswers()));
                    records.addAll(Arrays.asList(queryResponse.getAdditionalRecords()));

                    String fqServiceName = null;
                    String serviceType = null;
                    SrvRecord srvRecord = null;
                    TxtRecord txtRecord = null;
                    ArrayList<InetAddress> serviceAddresses = new ArrayList<InetAddress>();
                    boolean serviceAddressValid = false;

                    // Only the first SRV and the first TXT record count, and the SRV owner name
                    // becomes the full name; every A and AAAA record adds an address, and
                    // serviceAddressValid turns true once any IPv4 address is seen.
                    for (DnsRecord record : records) {
                        RecordData recordData = record.getRecordData();

                        if (srvRecord == null && recordData instanceof SrvRecord) {
                            srvRecord = (SrvRecord) recordData;
                            fqServiceName = record.getName();
                        } else if (txtRecord == null && recordData instanceof TxtRecord) {
                            txtRecord = (TxtRecord)recordData;
                        } else if (recordData instanceof ARecord || recordData instanceof AaaaRecord) {
                            // getByAddress returns an Inet4Address for 4 bytes and an Inet6Address
                            // for 16, which the instanceof test relies on.
                            InetAddress address = InetAddress.getByAddress(recordData.getData());
                            if (!serviceAddressValid) {
                                serviceAddressValid = address instanceof Inet4Address;
                            }
                            serviceAddresses.add(address);
                        }
                    }

                    if (fqServiceName != null) {
                        // <service-instance>.<service-type>
                        int typeIndex = fqServiceName.indexOf('.');
                        // Splitting at the first dot turns "Office._ipp._tcp.local" into instance
                        // "Office" and type "_ipp._tcp.local"; a name without a dot leaves
                        // serviceType null, so nothing is resolved.
                        if (typeIndex != -1 && fqServiceName.length() != typeIndex) {
                            serviceType = fqServiceName.substring(typeIndex + 1);
                            fqServiceName = fqServiceName.substring(0, typeIndex);
                        } else {
                            Log.e("ZeroConfBrowser", "invalid srv name: " + fqServiceName);
                        }
                    }

                    // A service is reported only with an SRV record, a parsed type and at least
                    // one IPv4 address, so IPv6-only replies are dropped.
                    if (srvRecord != null && serviceType != null &&
                            serviceAddresses.size() > 0 && serviceAddressValid) {
                        // service instance resolved...
                        final ServiceInfo info = new ServiceInfo(
                            serviceType,
                            fqServiceName,
                            srvRecord.getPort(),
                            serviceAddresses.toArray(new InetAddress[0]),
                            (txtRecord != null) ? txtRecord.getAttributes() : null
                        );

                        boolean first;

                        // The cache keeps the first copy seen; a later equal reply is neither
                        // stored nor used to refresh the cached copy.
                        synchronized (services) {
                            first = !services.contains(info);
                            if (first) {
                                services.add(info);
                            }
                        }

                        synchronized (listeners) {
                            // notify listeners...
                            for (final ListenerEntry listenerEntry : listeners) {
                                // The entry's type must equal the parsed type string exactly, and
                                // the entry's own services list stops a repeated reply from
                                // notifying the same entry twice.
                                if (listenerEntry.type.equals(serviceType)
                                        && !listenerEntry.services.contains(info)) {
                                    listenerEntry.services.add(info);

                                    listenerEntry.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listenerEntry.listener.onServiceResolved(info);
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (SocketTimeoutException ex) {
                    // A receive timeout ends the loop; the next sendQuery then starts a fresh one.
                    thread.interrupt();
                } catch (Exception ex) {
                    // Other exceptions are logged and the loop goes on with the next datagram.
                    Log.e("ZeroConfBrowser", "socket error", ex);
                }
            }

            synchronized (lock) {
                // Cleared under lock so the next sendQuery sees no running loop and starts a new
                // one.
                receiveThread = null;
            }
        }
    };
}
