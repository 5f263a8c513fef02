/*
 * Holds a property key and the list of device callbacks subscribed to it, and reads and writes
 * that pair as a Thrift struct. read fills the fields from whatever a protocol delivers and skips
 * what it does not expect. write emits only the fields that are set and ends with a stop field,
 * using the same field ids and types as the two descriptors. The copy constructor and deepCopy
 * give the copy a new list holding a copy of each callback, so changing one instance's list does
 * not change the other's.
 */
package com.amazon.whisperlink.service.state;

import java.io.Serializable;
import com.amazon.whisperlink.service.DeviceCallback;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/** WhisperLink wire struct PropertySubscribers; fields as its callers use them. */
public class PropertySubscribers implements Serializable {

    /**
     * Field id 1 carries Thrift type 11 (STRING), and read checks that same id and type before
     * taking the value.
     */
    private static final TField PROPERTYKEY_FIELD_DESC = new TField("propertyKey", (byte) 11, (short) 1);
    /**
     * Field id 2 is Thrift type 15 (LIST); its elements are written as type 12 (STRUCT), one
     * DeviceCallback each.
     */
    private static final TField SUBSCRIBERS_FIELD_DESC = new TField("subscribers", (byte) 15, (short) 2);

    public String propertyKey;
    public List<DeviceCallback> subscribers;

    public PropertySubscribers() {
    }

    /**
     * The list reference is stored as given, so later changes the caller makes to that list show
     * up here.
     */
    public PropertySubscribers(String propertyKey, List<DeviceCallback> subscribers) {
        this();
        this.propertyKey = propertyKey;
        this.subscribers = subscribers;
    }

    /**
     * A null subscriber list stays null; otherwise each DeviceCallback is copied into a new
     * ArrayList. The key string is shared, which is harmless because Java strings are immutable.
     */
    public PropertySubscribers(PropertySubscribers other) {
        this.propertyKey = other.propertyKey;
        if (other.subscribers != null) {
            this.subscribers = new ArrayList<DeviceCallback>();
            for (DeviceCallback e : other.subscribers) {
                this.subscribers.add(new DeviceCallback(e));
            }
        }
    }

    public PropertySubscribers deepCopy() {
        return new PropertySubscribers(this);
    }

    public String getPropertyKey() {
        return this.propertyKey;
    }

    /**
     * Returns this, so setters can be chained.
     */
    public PropertySubscribers setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
        return this;
    }

    public boolean isSetPropertyKey() {
        return this.propertyKey != null;
    }

    public List<DeviceCallback> getSubscribers() {
        return this.subscribers;
    }

    public PropertySubscribers setSubscribers(List<DeviceCallback> subscribers) {
        this.subscribers = subscribers;
        return this;
    }

    public boolean isSetSubscribers() {
        return this.subscribers != null;
    }

    /**
     * A missing list counts as 0 instead of causing a NullPointerException.
     */
    public int getSubscribersSize() {
        return this.subscribers == null ? 0 : this.subscribers.size();
    }

    /**
     * Reads fields until the stop marker (type 0) and then ends the struct. A field with a known
     * id but a different type, or with an unknown id, is skipped whole, which keeps the reader
     * aligned with the stream. A field absent from the input keeps its current value.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            switch (field.id) {
                case 1:
                    if (field.type == 11) {
                        this.propertyKey = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == 15) {
                        TList l = iprot.readListBegin();
                        // A list in the input replaces any existing list; l.size presizes it, and
                        // each element is read into a fresh DeviceCallback.
                        this.subscribers = new ArrayList<DeviceCallback>(l.size);
                        for (int i = 0; i < l.size; i++) {
                            DeviceCallback e = new DeviceCallback();
                            e.read(iprot);
                            this.subscribers.add(e);
                        }
                        iprot.readListEnd();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            // Each field, whether read or skipped, must be closed before the next readFieldBegin.
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    /**
     * Null fields are left out instead of being written empty, so a reader sees them as unset.
     * writeFieldStop is what lets read's loop end.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("PropertySubscribers"));
        if (this.propertyKey != null) {
            oprot.writeFieldBegin(PROPERTYKEY_FIELD_DESC);
            oprot.writeString(this.propertyKey);
            oprot.writeFieldEnd();
        }
        if (this.subscribers != null) {
            oprot.writeFieldBegin(SUBSCRIBERS_FIELD_DESC);
            oprot.writeListBegin(new TList((byte) 12, this.subscribers.size()));
            for (DeviceCallback e : this.subscribers) {
                e.write(oprot);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null. Two instances are equal when both keys and both lists are
        // equal, with null matching only null; list equality compares the DeviceCallback elements
        // in order.
        if (!(o instanceof PropertySubscribers)) {
            return false;
        }
        PropertySubscribers that = (PropertySubscribers) o;
        if (this.propertyKey == null ? that.propertyKey != null : !this.propertyKey.equals(that.propertyKey)) {
            return false;
        }
        if (this.subscribers == null ? that.subscribers != null : !this.subscribers.equals(that.subscribers)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances get equal hashes.
        return java.util.Arrays.hashCode(new Object[] {propertyKey, subscribers});
    }

    @Override
    public String toString() {
        return "PropertySubscribers(" + "propertyKey:" + this.propertyKey + ", " + "subscribers:" + this.subscribers + ")";
    }
}
