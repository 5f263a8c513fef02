/*
 * Wraps an optional list of Description records and moves it to and from a Protocol stream as a
 * single list field. The list counts as present only when non-null, so an empty list and no list
 * differ for equals, hashCode and write, though getServicesSize reports 0 for both. read rebuilds
 * the list from a counted header followed by that many elements, and write produces the same
 * layout from the list's current size.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

public class DescriptionList implements Serializable {

	private static final TField SERVICES_FIELD_DESC = new TField("services", (byte)15, (short)1);

	public List<Description> services;

	public DescriptionList() {}

	/**
	 * Performs a deep copy on <i>other</i>.
	 */
	public DescriptionList (DescriptionList other) {
		// The copy gets its own ArrayList and each element is copied through Description's copy
		// constructor, so adding or removing entries on one list leaves the other untouched.
		if (other.services != null) {
			List<Description> servicesCopy = new ArrayList<Description>();
			final Iterator<Description> localIterator = other.services.iterator();
			while (localIterator.hasNext()) {
				Description other_element = localIterator.next();
				servicesCopy.add(new Description(other_element));
			}
			this.services = servicesCopy;
		}
	}

	/**
	 * The caller's list is stored as is, not copied, so later changes to it show through this
	 * object.
	 */
	public DescriptionList (List<Description> services) {
		this();
		this.services = services;
	}

	/**
	 * Creates the list on first add, which also makes services present.
	 */
	public void addToServices (Description elem) {
		if (this.services == null) {
			this.services = new ArrayList<Description>();
		}
		this.services.add(elem);
	}

	public void clear() {
		this.services = null;
	}

	public int compareTo (Object other) {
		int lastComparison = 0;
		if (!getClass().equals(other.getClass())) {
			return getClass().getName().compareTo(other.getClass().getName());
		}
		DescriptionList typedOther = (DescriptionList)other;
		lastComparison = TBaseHelper.compareTo(isSetServices(), typedOther.isSetServices());
		if (lastComparison != 0) {
			return lastComparison;
		}
		if ((isSetServices())) {
			lastComparison = TBaseHelper.compareTo(this.services, typedOther.services);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		return 0;
	}

	public DescriptionList deepCopy() {
		return new DescriptionList(this);
	}

	/**
	 * Lists compare with List.equals, element by element in order; for example, a null list and an
	 * empty list are unequal because only one of them is present.
	 */
	public boolean equals (DescriptionList that) {
		if (that == null) {
			return false;
		}
		boolean this_present_services = isSetServices();
		boolean that_present_services = that.isSetServices();
		if ((this_present_services || that_present_services)) {
			if (!(this_present_services && that_present_services)) {
				return false;
			}
			if (!this.services.equals(that.services)) {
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
		if (that instanceof DescriptionList) {
			return this.equals((DescriptionList)that);
		}
		return false;
	}

	public List<Description> getServices() {
		return this.services;
	}

	/**
	 * Returns null rather than an empty iterator when no list is set, so callers must check before
	 * iterating.
	 */
	public Iterator<Description> getServicesIterator() {
		return (this.services == null ? null : this.services.iterator());
	}

	public int getServicesSize() {
		return (this.services == null ? 0 : this.services.size());
	}

	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder();
		builder.append((isSetServices()));
		if ((isSetServices())) {
			builder.append(this.services);
		}
		return builder.build();
	}

	public boolean isSetServices() {
		return this.services != null;
	}

	/**
	 * The header's size both pre-sizes the list and drives the loop, so exactly that many
	 * Description structs are read before readListEnd. A fresh list replaces any earlier one, and
	 * a non-list type for id 1 or an unknown id is skipped.
	 */
	public void read (TProtocol iprot) throws TException {
		iprot.readStructBegin();
		while (true) {
			TField field = iprot.readFieldBegin();
			// type 0 marks the end of the struct
			if (field.type == 0) {
				break;
			}
			switch (field.id) {
				case 1:
					// list
					if (field.type == 15) {
						final TList listHeader = iprot.readListBegin();
						this.services = new ArrayList<Description>(listHeader.size);
						for (int i = 0; i < listHeader.size; ++i) {
							final Description element = new Description();
							element.read(iprot);
							this.services.add(element);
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
			iprot.readFieldEnd();
		}
		iprot.readStructEnd();
		validate();
	}

	public void setServices (List<Description> services) {
		this.services = services;
	}

	public void setServicesIsSet (boolean value) {
		if (!(value)) {
			this.services = null;
		}
	}

	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("DescriptionList(");
		sb.append("services:");
		if (this.services == null) {
			sb.append("null");
		} else {
			sb.append(this.services);
		}
		sb.append(")");
		return sb.toString();
	}

	public void unsetServices() {
		this.services = null;
	}

	public void validate() {
	}

	public void write (TProtocol oprot) throws TException {
		validate();
		oprot.writeStructBegin(new TStruct("DescriptionList"));
		if (this.services != null) {
			oprot.writeFieldBegin(SERVICES_FIELD_DESC);
			// The header announces the list's current size before any element is written, so the
			// list must not change while being written and must hold no null element. The element
			// type code is the same one DescriptionFilter.read expects for its struct field.
			oprot.writeListBegin(new TList((byte)12, this.services.size()));
			final Iterator<Description> localIterator = this.services.iterator();
			while (localIterator.hasNext()) {
				Description description = localIterator.next();
				description.write(oprot);
			}
			oprot.writeListEnd();
			oprot.writeFieldEnd();
		}
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}
}
