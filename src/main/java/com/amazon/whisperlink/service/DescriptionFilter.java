/*
 * Holds a filter of up to three optional fields (a sid string, a Device and an unavailable flag)
 * and moves it to and from a Protocol stream. Presence of sid and device means being non-null.
 * unavailable is a primitive, so it keeps a separate presence flag in __isset_vector. Every
 * comparing, hashing, printing and writing method checks presence before looking at a value. read
 * fills fields by id from the stream, and write emits only present fields, so a value keeps its
 * presence through a round trip.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

public class DescriptionFilter implements Serializable {

	/**
	 * Index in __isset_vector of the presence flag for unavailable; the methods below index slot 0
	 * directly.
	 */
	private static final int __UNAVAILABLE_ISSET_ID = 0;
	private static final TField SID_FIELD_DESC = new TField("sid", (byte)11, (short)1);
	private static final TField DEVICE_FIELD_DESC = new TField("device", (byte)12, (short)2);
	private static final TField UNAVAILABLE_FIELD_DESC = new TField("unavailable", (byte)2, (short)3);

	/**
	 * One slot per primitive field: true once unavailable gets a value from setUnavailable or
	 * read, false again after clear or unsetUnavailable.
	 */
	private boolean[] __isset_vector = new boolean[1];
	public String sid;
	public Device device;
	public boolean unavailable;

	public DescriptionFilter () {}

	/**
	 * Performs a deep copy on <i>other</i>.
	 */
	public DescriptionFilter (DescriptionFilter other) {
		// The presence flag is copied along with the value, so the copy reports unavailable as set
		// exactly when the source does.
		System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
		if (other.sid != null) {
			// Strings are immutable, so sharing the reference is enough.
			this.sid = other.sid;
		}
		if (other.device != null) {
			// The Device is rebuilt through its own copy constructor rather than shared.
			this.device = new Device(other.device);
		}
		this.unavailable = other.unavailable;
	}

	/**
	 * unavailable is left unset here, so write omits it until setUnavailable is called.
	 */
	public DescriptionFilter (String sid, Device device) {
		this();
		this.sid = sid;
		this.device = device;
	}

	public void clear() {
		this.sid = null;
		this.device = null;
		// Once the flag is cleared, the false stored below no longer matters, since equals,
		// hashCode and write ignore an unset value.
		setUnavailableIsSet(false);
		this.unavailable = false;
	}

	/**
	 * Orders by class name when the classes differ, otherwise field by field in id order,
	 * comparing presence before value so an absent field never reaches a value comparison; other
	 * must be non-null because its getClass is called.
	 */
	public int compareTo (Object other) {
		int lastComparison = 0;
		if (!getClass().equals(other.getClass())) {
			return getClass().getName().compareTo(other.getClass().getName());
		}
		DescriptionFilter typedOther = (DescriptionFilter)other;
		lastComparison = TBaseHelper.compareTo(isSetSid(), typedOther.isSetSid());
		if (lastComparison != 0) {
			return lastComparison;
		}
		if ((isSetSid())) {
			lastComparison = TBaseHelper.compareTo(this.sid, typedOther.sid);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = TBaseHelper.compareTo(isSetDevice(), typedOther.isSetDevice());
		if (lastComparison != 0) {
			return lastComparison;
		}
		if ((isSetDevice())) {
			lastComparison = this.device.compareTo(typedOther.device);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		// unavailable's presence comes from the flag array rather than a null check.
		lastComparison = TBaseHelper.compareTo(this.__isset_vector[0], typedOther.__isset_vector[0]);
		if (lastComparison != 0) {
			return lastComparison;
		}
		if ((this.__isset_vector[0])) {
			lastComparison = TBaseHelper.compareTo(this.unavailable, typedOther.unavailable);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		return 0;
	}

	public DescriptionFilter deepCopy() {
		return new DescriptionFilter(this);
	}

	/**
	 * Filters are equal when each field is either absent in both or present in both with equal
	 * values. For example, one with unavailable stored as true but unset and another with false
	 * and unset are equal, because unset values are never compared.
	 */
	public boolean equals (DescriptionFilter that) {
		if (that == null) {
			return false;
		}
		boolean this_present_sid = isSetSid();
		boolean that_present_sid = that.isSetSid();
		if ((this_present_sid || that_present_sid)) {
			if (!(this_present_sid && that_present_sid)) {
				return false;
			}
			if (!this.sid.equals(that.sid)) {
				return false;
			}
		}
		boolean this_present_device = isSetDevice();
		boolean that_present_device = that.isSetDevice();
		if ((this_present_device || that_present_device)) {
			if (!(this_present_device && that_present_device)) {
				return false;
			}
			if (!this.device.equals(that.device)) {
				return false;
			}
		}
		boolean this_present_unavailable = this.__isset_vector[0];
		boolean that_present_unavailable = that.__isset_vector[0];
		if ((this_present_unavailable || that_present_unavailable)) {
			if (!(this_present_unavailable && that_present_unavailable)) {
				return false;
			}
			if (this.unavailable != that.unavailable) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals (Object that) {
		if (that == null) {
			return false;
		}
		if (that instanceof DescriptionFilter) {
			return this.equals((DescriptionFilter)that);
		}
		return false;
	}

	public Device getDevice() {
		return this.device;
	}

	public String getSid() {
		return this.sid;
	}

	/**
	 * Mirrors equals: presence is hashed for every field but a value only when present, so filters
	 * that equals treats as the same also hash alike.
	 */
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder();
		builder.append((isSetSid()));
		if ((isSetSid())) {
			builder.append(this.sid);
		}
		builder.append((isSetDevice()));
		if ((isSetDevice())) {
			builder.append(this.device);
		}
		builder.append((this.__isset_vector[0]));
		if ((this.__isset_vector[0])) {
			builder.append(this.unavailable);
		}
		return builder.build();
	}

	public boolean isSetDevice() {
		return this.device != null;
	}

	public boolean isSetSid() {
		return this.sid != null;
	}

	public boolean isSetUnavailable() {
		return this.__isset_vector[0];
	}

	public boolean isUnavailable() {
		return this.unavailable;
	}

	/**
	 * Reads fields in any order until the end marker, keeping each only when its wire type matches
	 * the expected one. Unknown ids and mismatched types are skipped so the rest of the struct
	 * still parses. Fields missing from the stream keep whatever value this object already held.
	 */
	public void read (TProtocol iprot) throws TException {
		iprot.readStructBegin();
		while (true) {
			TField field = iprot.readFieldBegin();
			// type 0 marks the end of the struct
			if (field.type == 0) {
				break;
			}
			switch(field.id)   {
				case 1: 
					// string
					if (field.type == 11) {
						this.sid = iprot.readString();
					} else {
						TProtocolUtil.skip(iprot, field.type);
					}
					break;
				case 2: 
					// struct
					if (field.type == 12) {
						this.device = new Device();
						this.device.read(iprot);
					} else {
						TProtocolUtil.skip(iprot, field.type);
					}
					break;
				case 3: 
					// bool
					if (field.type == 2) {
						this.unavailable = iprot.readBool();
						// Marking presence lets write, equals and hashCode see the value just
						// read.
						setUnavailableIsSet(true);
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
		validate();
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	/**
	 * Passing true has no effect; device becomes present only when a non-null Device is assigned.
	 */
	public void setDeviceIsSet(boolean value) {
		if (!(value)) {
			this.device = null;
		}
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	/**
	 * Passing true has no effect; sid becomes present only when a non-null string is assigned.
	 */
	public void setSidIsSet(boolean value) {
		if (!(value)) {
			this.sid = null;
		}
	}

	public void setUnavailable(boolean unavailable) {
		this.unavailable = unavailable;
		setUnavailableIsSet(true);
	}

	public void setUnavailableIsSet(boolean value) {
		this.__isset_vector[0] = value;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("DescriptionFilter(");
		sb.append("sid:");
		if (this.sid == null) {
			sb.append("null");
		} else {
			sb.append(this.sid);
		}
		sb.append(", ");
		sb.append("device:");
		if (this.device == null) {
			sb.append("null");
		} else {
			sb.append(this.device);
		}
		// unavailable is printed only when present, unlike sid and device, which print null when
		// absent.
		if ((this.__isset_vector[0])) {
			sb.append(", ");
			sb.append("unavailable:");
			sb.append(this.unavailable);
		}
		sb.append(")");
		return sb.toString();
	}

	public void unsetDevice() {
		this.device = null;
	}

	public void unsetSid() {
		this.sid = null;
	}

	/**
	 * Only the flag is cleared; the stored value stays but is ignored by equals, hashCode,
	 * toString and write.
	 */
	public void unsetUnavailable() {
		this.__isset_vector[0] = false;
	}

	public void validate() {
	}

	/**
	 * Emits only present fields, in id order, and finishes with a field stop so a reader can find
	 * where the struct ends.
	 */
	public void write (TProtocol oprot) throws TException {
		validate();
		oprot.writeStructBegin(new TStruct("DescriptionFilter"));
		if (this.sid != null) {
			oprot.writeFieldBegin(SID_FIELD_DESC);
			oprot.writeString(this.sid);
			oprot.writeFieldEnd();
		}
		if (this.device != null) {
			oprot.writeFieldBegin(DEVICE_FIELD_DESC);
			this.device.write(oprot);
			oprot.writeFieldEnd();
		}
		if ((this.__isset_vector[0])) {
			oprot.writeFieldBegin(UNAVAILABLE_FIELD_DESC);
			oprot.writeBool(this.unavailable);
			oprot.writeFieldEnd();
		}
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}
}
