/*
 * Builds DNS messages from DnsMessage, DnsQuestion, DnsRecord and the record-data classes,
 * serialises them with toBytes and parses them back with DnsMessage.parse. One raw message is
 * assembled by hand to test name decompression and the masking of the class field. TXT and AAAA
 * data are also read directly from byte arrays through their read methods.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** The DNS messages the mDNS browser sends and parses (queries, PTR/SRV/TXT/A/AAAA answers). */
public class DnsCodecTest {

    @Test
    public void queryAndAnswersSurviveARoundTrip() throws Exception {
        DnsQuestion question = new DnsQuestion();
        question.setType(DnsRecord.DnsType.PTR);
        question.setName("_raop._tcp.local");
        DnsMessage query = new DnsMessage();
        query.setId(0x1234);
        query.setQuestions(new DnsQuestion[] {question});

        // Only the id and the single question are checked after the query's round trip.
        DnsMessage parsedQuery = DnsMessage.parse(query.toBytes());
        assertEquals(0x1234, parsedQuery.getId());
        assertEquals(1, parsedQuery.getQuestions().length);
        assertEquals("_raop._tcp.local", parsedQuery.getQuestions()[0].getName());
        assertEquals(DnsRecord.DnsType.PTR, parsedQuery.getQuestions()[0].getType());

        Map<String, byte[]> txt = new LinkedHashMap<String, byte[]>();
        txt.put("am", "AppleTV3,2".getBytes("UTF-8"));
        txt.put("md", "0,1,2".getBytes("UTF-8"));
        // No id is set on the response; only its records are checked after parsing.
        DnsMessage response = new DnsMessage();
        response.setQuestions(new DnsQuestion[] {question});
        response.setAnswers(new DnsRecord[] {
                new DnsRecord("_raop._tcp.local", DnsRecord.DnsType.PTR, 120, new PtrRecord("AABBCC@Living Room._raop._tcp.local")),
                new DnsRecord("AABBCC@Living Room._raop._tcp.local", DnsRecord.DnsType.SRV, 120, new SrvRecord(0, 0, 7000, "living.local")),
                new DnsRecord("AABBCC@Living Room._raop._tcp.local", DnsRecord.DnsType.TXT, 120, new TxtRecord(txt)),
        });
        response.setAdditionalRecords(new DnsRecord[] {
                new DnsRecord("living.local", DnsRecord.DnsType.A, 120, new ARecord(new byte[] {127, 0, 0, 1})),
        });

        DnsMessage parsed = DnsMessage.parse(response.toBytes());
        DnsRecord[] answers = parsed.getAnswers();
        assertEquals(3, answers.length);
        assertEquals("AABBCC@Living Room._raop._tcp.local", ((PtrRecord) answers[0].getRecordData()).getDomainName());
        SrvRecord srv = (SrvRecord) answers[1].getRecordData();
        assertEquals(7000, srv.getPort());
        assertEquals("living.local", srv.getTarget());
        Map<String, byte[]> attributes = ((TxtRecord) answers[2].getRecordData()).getAttributes();
        assertEquals("AppleTV3,2", new String(attributes.get("am"), "UTF-8"));
        assertEquals("0,1,2", new String(attributes.get("md"), "UTF-8"));
        // An A record's data prints as a dotted IPv4 address.
        assertEquals("127.0.0.1", parsed.getAdditionalRecords()[0].getRecordData().toString());
    }

    @Test
    public void namesFollowCompressionPointersAndTheCacheFlushBitIsIgnored() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // header: id 0, flags 0x8400, 0 questions, 1 answer
        out.write(new byte[] {0, 0, (byte) 0x84, 0, 0, 0, 0, 1, 0, 0, 0, 0});
        // offset 12: "_raop._tcp.local"
        byte[] name = DnsNameCodec.encodeName("_raop._tcp.local");
        out.write(name);
        // type PTR, class IN with the cache-flush bit, ttl 120
        out.write(new byte[] {0, 12, (byte) 0x80, 1, 0, 0, 0, 120});
        // rdata: "Kitchen" then a pointer to offset 12
        byte[] label = "Kitchen".getBytes("UTF-8");
        // The rdata length is 1 + 7 + 2 = 10: the label's length byte, the 7 bytes of "Kitchen",
        // and the two-byte pointer.
        out.write(new byte[] {0, (byte) (1 + label.length + 2)});
        out.write(label.length);
        out.write(label);
        // 0xc0 sets the top two bits that mark a compression pointer, and together with the next
        // byte it gives offset 12, where the name follows the 12-byte header.
        out.write(new byte[] {(byte) 0xc0, 12});

        // The class field was written as 0x8001, with the top bit as the cache-flush flag, so the
        // parser must mask that bit off for getDnsClass to give IN.
        DnsMessage parsed = DnsMessage.parse(out.toByteArray());
        DnsRecord record = parsed.getAnswers()[0];
        assertEquals(DnsRecord.DnsClass.IN, record.getDnsClass());
        assertEquals("Kitchen._raop._tcp.local", ((PtrRecord) record.getRecordData()).getDomainName());
    }

    @Test
    public void txtKeysWithoutValuesAndUnknownRecordTypes() throws Exception {
        TxtRecord txt = new TxtRecord();
        // Each entry is a length byte followed by that many bytes: 4 then "flag", and 5 then
        // "vs=12".
        byte[] data = {4, 'f', 'l', 'a', 'g', 5, 'v', 's', '=', '1', '2'};
        txt.read(new java.io.DataInputStream(new java.io.ByteArrayInputStream(data)), data, data.length);
        Map<String, byte[]> attributes = txt.getAttributes();
        assertTrue(attributes.containsKey("flag"));
        // An entry without '=' becomes a key mapped to null, not to an empty array.
        assertNull(attributes.get("flag"));
        assertArrayEquals("12".getBytes("UTF-8"), attributes.get("vs"));

        AaaaRecord aaaa = new AaaaRecord();
        byte[] v6 = {0x20, 0x01, 0x0d, (byte) 0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
        aaaa.read(new java.io.DataInputStream(new java.io.ByteArrayInputStream(v6)), v6, 16);
        // The 16 bytes print as eight hex groups with leading zeros dropped and no "::"
        // shortening.
        assertEquals("2001:db8:0:0:0:0:0:1", aaaa.toString());

        // an NSEC record has no parser: its data is skipped and the next record still parses
        DnsMessage message = new DnsMessage();
        // The NSEC record is written with null data and must still parse back with null data,
        // while the A record after it parses normally.
        message.setAnswers(new DnsRecord[] {
                new DnsRecord("x.local", DnsRecord.DnsType.NSEC, 10, null),
                new DnsRecord("x.local", DnsRecord.DnsType.A, 10, new ARecord(new byte[] {10, 0, 0, 2})),
        });
        DnsMessage parsed = DnsMessage.parse(message.toBytes());
        assertNull(parsed.getAnswers()[0].getRecordData());
        assertEquals("10.0.0.2", parsed.getAnswers()[1].getRecordData().toString());
    }
}
