/*
 * Holds one subscription record (an id string, an expiration time in milliseconds and a publishing
 * Device) and moves it to and from a Protocol stream field by field. read walks tagged fields
 * until a stop marker, and write emits them in id order 1 to 3. The two stay in step only while
 * the field descriptors and the case labels in read agree. The long field cannot be null, so a
 * one-slot issetVector records whether it was set, while the object fields use null for absence.
 * equals, hashCode and compareTo all walk the same three fields in the same order.
 */
package com.amazon.whisperlink.service.activity;

import com.amazon.whisperlink.service.Device;

import java.io.Serializable;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

public class ActivityProviderSubscription
  implements Serializable
{
  /**
   * Index into issetVector of the expirationTimeInMillis flag; the methods below index slot 0
   * directly rather than through this constant.
   */
  private static final int EXPIRATION_TIME_IN_MILLIS_ISSET_ID = 0;
  /**
   * Each descriptor pairs a field name with a wire type code and a field id. write emits these,
   * and read must check the same ids (1, 2, 3) and type codes, or fields written here are skipped
   * on read.
   */
  private static final TField SUBSCRIPTION_ID_FIELD_DESC = new TField("subscriptionId", (byte)11, (short)1);

  private static final TField EXPIRATION_TIME_IN_MILLIS_FIELD_DESC = new TField("expirationTimeInMillis", (byte)10, (short)2);

  private static final TField PUBLISHER_FIELD_DESC = new TField("publisher", (byte)12, (short)3);

  // Tracks whether the primitive expirationTimeInMillis field has been set.
  private boolean[] issetVector = new boolean[1];
  public String subscriptionId;
  public long expirationTimeInMillis;
  public Device publisher;

  public ActivityProviderSubscription()
  {
  }

  /**
   * The isset flags are copied and subscriptionId is shared, while publisher is copied through
   * Device's own copy constructor so the two instances do not share a Device. other must not be
   * null.
   */
  public ActivityProviderSubscription(ActivityProviderSubscription other)
  {
    System.arraycopy(other.issetVector, 0, this.issetVector, 0, other.issetVector.length);
    if (other.subscriptionId != null) {
      this.subscriptionId = other.subscriptionId;
    }
    this.expirationTimeInMillis = other.expirationTimeInMillis;
    if (other.publisher != null)
      this.publisher = new Device(other.publisher);
  }

  /**
   * Marks expirationTimeInMillis as set even when 0 is passed, so compareTo then takes the value
   * into account; subscriptionId and publisher are stored as given, with null meaning absent.
   */
  public ActivityProviderSubscription(String subscriptionId, long expirationTimeInMillis, Device publisher)
  {
    this();
    this.subscriptionId = subscriptionId;
    this.expirationTimeInMillis = expirationTimeInMillis;
    setExpirationTimeInMillisIsSet(true);
    this.publisher = publisher;
  }

  /**
   * Returns the instance to the state the no-argument constructor gives: both object fields null,
   * the expiration flag false and its value 0.
   */
  public void clear()
  {
    this.subscriptionId = null;
    setExpirationTimeInMillisIsSet(false);
    this.expirationTimeInMillis = 0L;
    this.publisher = null;
  }

  public String getSubscriptionId() {
    return this.subscriptionId;
  }

  public void setSubscriptionId(String subscriptionId) {
    this.subscriptionId = subscriptionId;
  }

  public void unsetSubscriptionId() {
    this.subscriptionId = null;
  }

  public boolean isSetSubscriptionId() {
    return this.subscriptionId != null;
  }

  /**
   * Passing true does nothing, since presence of subscriptionId is just being non-null; only false
   * has an effect.
   */
  public void setSubscriptionIdIsSet(boolean value) {
    if (!value)
      this.subscriptionId = null;
  }

  public long getExpirationTimeInMillis()
  {
    return this.expirationTimeInMillis;
  }

  public void setExpirationTimeInMillis(long expirationTimeInMillis) {
    this.expirationTimeInMillis = expirationTimeInMillis;
    setExpirationTimeInMillisIsSet(true);
  }

  /**
   * Clears only the flag; the stored long keeps its value and is still written by write and
   * compared by equals.
   */
  public void unsetExpirationTimeInMillis() {
    this.issetVector[0] = false;
  }

  public boolean isSetExpirationTimeInMillis() {
    return this.issetVector[0];
  }

  public void setExpirationTimeInMillisIsSet(boolean value) {
    this.issetVector[0] = value;
  }

  public Device getPublisher()
  {
    return this.publisher;
  }

  public void setPublisher(Device publisher) {
    this.publisher = publisher;
  }

  public void unsetPublisher() {
    this.publisher = null;
  }

  public boolean isSetPublisher() {
    return this.publisher != null;
  }

  public void setPublisherIsSet(boolean value) {
    if (!value)
      this.publisher = null;
  }

  @Override
  public boolean equals(Object that)
  {
    if (that == null) {
      return false;
    }
    
    // Delegates to the typed equals, which compares all three fields.
    if (that instanceof ActivityProviderSubscription) {
      return equals((ActivityProviderSubscription)that);
    }

    return false;
  }

  /**
   * Orders by class name when the classes differ, otherwise field by field, comparing presence
   * before value and returning the first non-zero result. For example, two instances with
   * subscriptionId "a" and set expirations 5 and 9 tie on the first field and return the
   * comparison of 5 and 9. other must not be null.
   */
  public int compareTo(Object other)
  {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }
    ActivityProviderSubscription typedOther = (ActivityProviderSubscription)other;
    int lastComparison;

    if ((lastComparison = TBaseHelper.compareTo(this.subscriptionId != null, typedOther.subscriptionId != null)) != 0) {
      return lastComparison;
    }
    if (this.subscriptionId != null) {
      if ((lastComparison = TBaseHelper.compareTo(this.subscriptionId, typedOther.subscriptionId)) != 0) {
        return lastComparison;
      }
    }
    // Presence here means the isset flag, whereas equals and hashCode treat the expiration as
    // always present.
    if ((lastComparison = TBaseHelper.compareTo(this.issetVector[0], typedOther.issetVector[0])) != 0) {
      return lastComparison;
    }
    if (this.issetVector[0]) {
      if ((lastComparison = TBaseHelper.compareTo(this.expirationTimeInMillis, typedOther.expirationTimeInMillis)) != 0) {
        return lastComparison;
      }
    }
    if ((lastComparison = TBaseHelper.compareTo(this.publisher != null, typedOther.publisher != null)) != 0) {
      return lastComparison;
    }
    if (this.publisher != null) {
      // Reached only when both publishers are non-null, because the presence check above has
      // already returned otherwise.
      if ((lastComparison = this.publisher.compareTo(typedOther.publisher)) != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Reads fields in any order until the stop marker. A field with an unknown id, or with a wire
   * type that does not match its descriptor, is skipped rather than failing. Fields absent from
   * the input keep whatever value this instance already held, so call clear first when reusing an
   * instance.
   */
  public void read(TProtocol iprot) throws TException
  {
    iprot.readStructBegin();
    TField field = iprot.readFieldBegin();
    // A field of type 0 marks the end of the struct.
    while (field.type != 0) {
      switch (field.id)
      {
      case 1:
        if (field.type == 11)
          this.subscriptionId = iprot.readString();
        else {
          TProtocolUtil.skip(iprot, field.type);
        }
        break;
      case 2:
        if (field.type == 10) {
          // The flag is set only when the field actually arrives, which lets callers tell a
          // received 0 from no value at all.
          this.expirationTimeInMillis = iprot.readI64();
          setExpirationTimeInMillisIsSet(true);
        } else {
          TProtocolUtil.skip(iprot, field.type);
        }
        break;
      case 3:
        if (field.type == 12) {
          // A fresh Device is filled from the stream, replacing any earlier publisher rather than
          // merging into it.
          this.publisher = new Device();
          this.publisher.read(iprot);
        } else {
          TProtocolUtil.skip(iprot, field.type);
        }
        break;
      default:
        TProtocolUtil.skip(iprot, field.type);
      }

      iprot.readFieldEnd();
      field = iprot.readFieldBegin();
    }
    iprot.readStructEnd();
    validate();
  }

  /**
   * Writes subscriptionId and publisher only when non-null, but always writes
   * expirationTimeInMillis, even when its isset flag is false. writeFieldStop then emits the
   * marker that read loops on.
   */
  public void write(TProtocol oprot) throws TException
  {
    validate();
    oprot.writeStructBegin(new TStruct("ActivityProviderSubscription"));
    if (this.subscriptionId != null) {
      oprot.writeFieldBegin(SUBSCRIPTION_ID_FIELD_DESC);
      oprot.writeString(this.subscriptionId);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(EXPIRATION_TIME_IN_MILLIS_FIELD_DESC);
    oprot.writeI64(this.expirationTimeInMillis);
    oprot.writeFieldEnd();
    if (this.publisher != null) {
      oprot.writeFieldBegin(PUBLISHER_FIELD_DESC);
      this.publisher.write(oprot);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer("ActivityProviderSubscription(");
    sb.append("subscriptionId:");
    if (this.subscriptionId == null) {
      sb.append("null");
    } else {
      sb.append(this.subscriptionId);
    }
    sb.append(", ");
    sb.append("expirationTimeInMillis:");
    sb.append(this.expirationTimeInMillis);
    sb.append(", ");
    sb.append("publisher:");
    if (this.publisher == null) {
      sb.append("null");
    } else {
      sb.append(this.publisher);
    }
    sb.append(")");
    return sb.toString();
  }

  public void validate()
  {
  }

  /**
   * Null object fields count as equal to each other and unequal to any value. The expiration is
   * compared by value alone, ignoring the isset flag, so an unset 0 equals a set 0.
   */
  public boolean equals(ActivityProviderSubscription that)
  {
    if (that == null) {
      return false;
    }

    boolean this_present_subscriptionId = this.subscriptionId != null;
    boolean that_present_subscriptionId = that.subscriptionId != null;
    if ((this_present_subscriptionId) || (that_present_subscriptionId)) {
      if ((!this_present_subscriptionId) || (!that_present_subscriptionId)) {
        return false;
      }
      if (!this.subscriptionId.equals(that.subscriptionId)) {
        return false;
      }
    }
    boolean this_present_expirationTimeInMillis = true;
    boolean that_present_expirationTimeInMillis = true;
    if ((this_present_expirationTimeInMillis) || (that_present_expirationTimeInMillis)) {
      if ((!this_present_expirationTimeInMillis) || (!that_present_expirationTimeInMillis)) {
        return false;
      }
      if (this.expirationTimeInMillis != that.expirationTimeInMillis) {
        return false;
      }
    }
    boolean this_present_publisher = this.publisher != null;
    boolean that_present_publisher = that.publisher != null;
    if ((this_present_publisher) || (that_present_publisher)) {
      if ((!this_present_publisher) || (!that_present_publisher)) {
        return false;
      }
      if (!this.publisher.equals(that.publisher)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Mixes in a presence flag before each value, in the same field order as equals, so instances
   * that are equal under equals hash alike.
   */
  @Override
  public int hashCode()
  {
    HashCodeBuilder builder = new HashCodeBuilder();
    boolean present_subscriptionId = this.subscriptionId != null;
    builder.append(present_subscriptionId);
    if (present_subscriptionId) {
      builder.append(this.subscriptionId);
    }
    boolean present_expirationTimeInMillis = true;
    builder.append(present_expirationTimeInMillis);
    if (present_expirationTimeInMillis) {
      builder.append(this.expirationTimeInMillis);
    }
    boolean present_publisher = this.publisher != null;
    builder.append(present_publisher);
    if (present_publisher) {
      builder.append(this.publisher);
    }
    return builder.build();
  }
  
  /**
   * Same as the copy constructor: publisher gets its own Device, while the String is shared.
   */
  public ActivityProviderSubscription deepCopy()
  {
    return new ActivityProviderSubscription(this);
  }
}
