/*
 * Reports a player's state, condition, mute flag and volume, and moves them to and from a Thrift
 * protocol as a struct. The two enum fields count as set when non-null. The two primitive fields
 * cannot be null, so their presence is tracked in a boolean array that the setters, the
 * four-argument constructor, the copy constructor and read all keep in step. write emits only set
 * fields, and equals requires matching presence as well as matching values. onStatusChanged_args
 * nests this struct as its field 2.
 */
package com.amazon.whisperlink.service.fling.media;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/** WhisperLink wire struct SimplePlayerStatus; fields as its callers use them. */
public class SimplePlayerStatus implements Serializable {

    /**
     * Wire ids 1 to 4 use type 8 (32-bit integer) for the two enums, type 2 (bool) for mute and
     * type 4 (double) for volume. read checks the same pairs.
     */
    private static final TField STATE_FIELD_DESC = new TField("state", (byte) 8, (short) 1);
    private static final TField CONDITION_FIELD_DESC = new TField("condition", (byte) 8, (short) 2);
    private static final TField MUTE_FIELD_DESC = new TField("mute", (byte) 2, (short) 3);
    private static final TField VOLUME_FIELD_DESC = new TField("volume", (byte) 4, (short) 4);

    public SimplePlayerState state;
    public SimplePlayerCondition condition;
    public boolean mute;
    public double volume;
    /**
     * Index 2 records whether mute was set and index 3 whether volume was set. Without them, a
     * plain false or 0.0 could not be told apart from a value never set.
     */
    private boolean[] __isset_vector = new boolean[4];

    public SimplePlayerStatus() {
    }

    /**
     * Leaves both presence flags false, so write sends only state and condition, even though mute
     * and volume hold false and 0.0.
     */
    public SimplePlayerStatus(SimplePlayerState state, SimplePlayerCondition condition) {
        this();
        this.state = state;
        this.condition = condition;
    }

    public SimplePlayerStatus(SimplePlayerState state, SimplePlayerCondition condition, boolean mute, double volume) {
        this();
        this.state = state;
        this.condition = condition;
        this.mute = mute;
        this.__isset_vector[2] = true;
        this.volume = volume;
        this.__isset_vector[3] = true;
    }

    /**
     * Copies the presence flags along with the values, so a copy of a status whose volume was
     * never set also omits volume when written.
     */
    public SimplePlayerStatus(SimplePlayerStatus other) {
        this.state = other.state;
        this.condition = other.condition;
        this.mute = other.mute;
        this.__isset_vector[2] = other.__isset_vector[2];
        this.volume = other.volume;
        this.__isset_vector[3] = other.__isset_vector[3];
    }

    public SimplePlayerStatus deepCopy() {
        return new SimplePlayerStatus(this);
    }

    public SimplePlayerState getState() {
        return this.state;
    }

    public SimplePlayerStatus setState(SimplePlayerState state) {
        this.state = state;
        return this;
    }

    public boolean isSetState() {
        return this.state != null;
    }

    public SimplePlayerCondition getCondition() {
        return this.condition;
    }

    public SimplePlayerStatus setCondition(SimplePlayerCondition condition) {
        this.condition = condition;
        return this;
    }

    public boolean isSetCondition() {
        return this.condition != null;
    }

    public boolean isMute() {
        return this.mute;
    }

    public SimplePlayerStatus setMute(boolean mute) {
        this.mute = mute;
        this.__isset_vector[2] = true;
        return this;
    }

    public boolean isSetMute() {
        return this.__isset_vector[2];
    }

    public double getVolume() {
        return this.volume;
    }

    /**
     * Setting any value, including 0.0, marks volume present, so write then sends field 4.
     */
    public SimplePlayerStatus setVolume(double volume) {
        this.volume = volume;
        this.__isset_vector[3] = true;
        return this;
    }

    public boolean isSetVolume() {
        return this.__isset_vector[3];
    }

    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            switch (field.id) {
                case 1:
                    if (field.type == 8) {
                        // An unknown integer, such as 8, leaves state null and therefore unset.
                        this.state = SimplePlayerState.findByValue(iprot.readI32());
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == 8) {
                        this.condition = SimplePlayerCondition.findByValue(iprot.readI32());
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3:
                    // A presence flag is raised only after a value of the right type has been
                    // read. A mismatched type is skipped, and the flag keeps its earlier value.
                    if (field.type == 2) {
                        this.mute = iprot.readBool();
                        this.__isset_vector[2] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4:
                    if (field.type == 4) {
                        this.volume = iprot.readDouble();
                        this.__isset_vector[3] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("SimplePlayerStatus"));
        if (this.state != null) {
            oprot.writeFieldBegin(STATE_FIELD_DESC);
            oprot.writeI32(this.state.getValue());
            oprot.writeFieldEnd();
        }
        if (this.condition != null) {
            oprot.writeFieldBegin(CONDITION_FIELD_DESC);
            oprot.writeI32(this.condition.getValue());
            oprot.writeFieldEnd();
        }
        if (this.__isset_vector[2]) {
            oprot.writeFieldBegin(MUTE_FIELD_DESC);
            oprot.writeBool(this.mute);
            oprot.writeFieldEnd();
        }
        if (this.__isset_vector[3]) {
            oprot.writeFieldBegin(VOLUME_FIELD_DESC);
            oprot.writeDouble(this.volume);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimplePlayerStatus)) {
            return false;
        }
        SimplePlayerStatus that = (SimplePlayerStatus) o;
        if (this.state == null ? that.state != null : !this.state.equals(that.state)) {
            return false;
        }
        if (this.condition == null ? that.condition != null : !this.condition.equals(that.condition)) {
            return false;
        }
        // Both the flag and the value must match, so two objects that never set mute still differ
        // if their stored mute values differ.
        if (this.__isset_vector[2] != that.__isset_vector[2] || this.mute != that.mute) {
            return false;
        }
        if (this.__isset_vector[3] != that.__isset_vector[3] || this.volume != that.volume) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the primitives whether or not they are set. This stays consistent with equals,
        // which also requires equal values.
        return java.util.Arrays.hashCode(new Object[] {state, condition, mute, volume});
    }

    @Override
    public String toString() {
        return "SimplePlayerStatus(" + "state:" + this.state + ", " + "condition:" + this.condition + ", " + "mute:" + this.mute + ", " + "volume:" + this.volume + ")";
    }
}
