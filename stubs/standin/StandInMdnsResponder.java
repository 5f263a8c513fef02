/*
 * Answers DNS queries on a loopback UDP port picked by the system and sends each reply back to the
 * sender's address, unlike real mDNS, which uses the multicast group on port 5353.
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.ARecord;
import unnamed.DnsMessage;
import unnamed.DnsQuestion;
import unnamed.DnsRecord;
import unnamed.PtrRecord;
import unnamed.SrvRecord;
import unnamed.TxtRecord;

/**
 * Stand-in mDNS responder on loopback: answers a PTR query for its service type with one PTR per
 * device, and an ANY query for a device with its SRV, TXT and A records. It records the questions
 * it was asked. Point the browser at it with the "zeroconf.address" setting.
 */
public final class StandInMdnsResponder implements AutoCloseable {
    public static final class Device {
        public final String instance;
        public final int port;
        public final Map<String, byte[]> txt;

        public Device(String instance, int port, Map<String, byte[]> txt) {
            this.instance = instance;
            this.port = port;
            this.txt = txt;
        }
    }

    private final DatagramSocket socket;
    private final String serviceType;
    private final List<Device> devices;
    public final List<String> questions = new ArrayList<String>();
    private final Thread thread;

    public StandInMdnsResponder(String serviceType, List<Device> devices) throws Exception {
        this.socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        this.serviceType = serviceType;
        this.devices = devices;
        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "stand-in-mdns");
        this.thread.start();
    }

    public String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[9000];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                DnsMessage query = DnsMessage.parse(buffer);
                // Only the first question is read, though an mDNS query may carry several and a
                // responder answers each of them.
                DnsQuestion q = query.getQuestions()[0];
                synchronized (questions) {
                    questions.add(q.getType() + " " + q.getName());
                }
                DnsMessage answer = new DnsMessage();
                answer.setId(query.getId());
                answer.setFlags(0x8400);
                answer.setQuestions(new DnsQuestion[] {q});
                List<DnsRecord> records = new ArrayList<DnsRecord>();
                List<DnsRecord> extra = new ArrayList<DnsRecord>();
                for (Device d : devices) {
                    String fullName = d.instance + "." + serviceType;
                    if (q.getType() == DnsRecord.DnsType.PTR && q.getName().equals(serviceType)) {
                        records.add(new DnsRecord(serviceType, DnsRecord.DnsType.PTR, 120, new PtrRecord(fullName)));
                    } else if (q.getType() == DnsRecord.DnsType.ANY && q.getName().equals(fullName)) {
                        String host = "standin-" + d.port + ".local";
                        records.add(new DnsRecord(fullName, DnsRecord.DnsType.SRV, 120, new SrvRecord(0, 0, d.port, host)));
                        records.add(new DnsRecord(fullName, DnsRecord.DnsType.TXT, 120, new TxtRecord(d.txt)));
                        extra.add(new DnsRecord(host, DnsRecord.DnsType.A, 120, new ARecord(new byte[] {127, 0, 0, 1})));
                    }
                }
                if (records.isEmpty()) {
                    continue;
                }
                answer.setAnswers(records.toArray(new DnsRecord[0]));
                answer.setAdditionalRecords(extra.toArray(new DnsRecord[0]));
                byte[] data = answer.toBytes();
                socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            } catch (Exception e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }

    @Override
    public void close() throws Exception {
        socket.close();
        thread.join(2000);
    }
}
