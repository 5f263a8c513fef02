/*
 * Holds a DNS message and converts it to and from the wire format. parse reads a header of six
 * unsigned 16-bit fields, then the questions and the answer, authority and additional sections in
 * that order, each sized by its header count. Each record also receives the whole byte array, so
 * its name can follow compression pointers elsewhere in the message. toBytes writes the header
 * with counts taken from the current array lengths, then the bytes each question and record
 * produces itself. The id and flags setters keep those values to 16 bits so they fit the two-byte
 * fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A DNS message: header, questions and the answer, authority and additional records.
 */
public class DnsMessage {
    private int id;
    private int flags;
    /**
     * Every section starts as an empty array, not null, so toBytes works on a freshly built
     * message. Passing null to a setter makes toBytes throw NullPointerException.
     */
    private DnsQuestion[] questions = new DnsQuestion[0];
    private DnsRecord[] answers = new DnsRecord[0];
    private DnsRecord[] authorityRecords = new DnsRecord[0];
    private DnsRecord[] additionalRecords = new DnsRecord[0];

    public int getId() {
        return id;
    }

    public void setId(int id) {
        // Only the low 16 bits are kept, so 0x12345 becomes 0x2345, matching the two bytes toBytes
        // writes.
        this.id = id & 0xffff;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags & 0xffff;
    }

    public DnsQuestion[] getQuestions() {
        return questions;
    }

    public void setQuestions(DnsQuestion[] questions) {
        this.questions = questions;
    }

    public DnsRecord[] getAnswers() {
        return answers;
    }

    public void setAnswers(DnsRecord[] answers) {
        this.answers = answers;
    }

    public DnsRecord[] getAuthorityRecords() {
        return authorityRecords;
    }

    public DnsRecord[] getAdditionalRecords() {
        return additionalRecords;
    }

    public void setAdditionalRecords(DnsRecord[] additionalRecords) {
        this.additionalRecords = additionalRecords;
    }

    public static DnsMessage parse(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        DnsMessage message = new DnsMessage();
        // readUnsignedShort yields 0 to 65535 and throws EOFException when the data ends early, so
        // a truncated header fails with an IOException.
        message.id = in.readUnsignedShort();
        message.flags = in.readUnsignedShort();
        int questionCount = in.readUnsignedShort();
        int answerCount = in.readUnsignedShort();
        int authorityCount = in.readUnsignedShort();
        int additionalCount = in.readUnsignedShort();
        // Sections are read in wire order: questions, answers, authority, additional. Each read
        // continues from where the previous one stopped, so reordering these steps would misparse
        // everything after the first change.
        message.questions = new DnsQuestion[questionCount];
        for (int i = 0; i < questionCount; i++) {
            message.questions[i] = new DnsQuestion();
            message.questions[i].read(in, data);
        }
        message.answers = readRecords(in, data, answerCount);
        message.authorityRecords = readRecords(in, data, authorityCount);
        message.additionalRecords = readRecords(in, data, additionalCount);
        return message;
    }

    private static DnsRecord[] readRecords(DataInputStream in, byte[] data, int count) throws IOException {
        DnsRecord[] records = new DnsRecord[count];
        for (int i = 0; i < count; i++) {
            records[i] = new DnsRecord();
            records[i].read(in, data);
        }
        return records;
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(id);
        out.writeShort(flags);
        // writeShort keeps only the low 16 bits of each length, so a count field is correct only
        // for up to 65535 entries.
        out.writeShort(questions.length);
        out.writeShort(answers.length);
        out.writeShort(authorityRecords.length);
        out.writeShort(additionalRecords.length);
        for (DnsQuestion q : questions) {
            out.write(q.toBytes());
        }
        // Sections are written in the same order parse reads them, so they line up with the counts
        // written above.
        for (DnsRecord[] section : new DnsRecord[][] {answers, authorityRecords, additionalRecords}) {
            for (DnsRecord r : section) {
                out.write(r.toBytes());
            }
        }
        out.flush();
        return bytes.toByteArray();
    }
}
