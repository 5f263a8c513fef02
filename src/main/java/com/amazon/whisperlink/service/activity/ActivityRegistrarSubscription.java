/*
 * Holds the result of a subscription request (a SubscriptionCode and an expiration time in
 * milliseconds) and serializes it to and from a Protocol stream. read loops over tagged fields
 * until the stop marker, and write emits field 1 then field 2; both depend on the ids and type
 * codes in the two field descriptors. A one-slot issetVector records whether the primitive
 * expiration was set, while returnCode uses null for absence. equals, hashCode and compareTo walk
 * the two fields in the same order.
 */
package com.amazon.whisperlink.service.activity;

import java.io.Serializable;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

public class ActivityRegistrarSubscription
  implements Serializable
{
  private static final int EXPIRATION_TIME_IN_MILLIS_ISSET_ID = 0;
  /**
   * Field id 1 with the wire type that read checks in case 1. Keep the two in step, or returnCode
   * is skipped on read.
   */
  private static final TField RETURN_CODE_FIELD_DESC = new TField("returnCode", (byte)8, (short)1);

  private static final TField EXPIRATION_TIME_IN_MILLIS_FIELD_DESC = new TField("expirationTimeInMillis", (byte)10, (short)2);

  // Tracks whether the primitive expirationTimeInMillis field has been set.
  private boolean[] issetVector = new boolean[1];
  public SubscriptionCode returnCode;
  public long expirationTimeInMillis;

  public ActivityRegistrarSubscription()
  {
  }

  /**
   * returnCode is shared with other rather than copied, while the isset flag and the expiration
   * value are copied. other must not be null.
   */
  public ActivityRegistrarSubscription(ActivityRegistrarSubscription other)
  {
    System.arraycopy(other.issetVector, 0, this.issetVector, 0, other.issetVector.length);
    if (other.returnCode != null) {
      this.returnCode = other.returnCode;
    }
    this.expirationTimeInMillis = other.expirationTimeInMillis;
  }

  /**
   * Flags the expiration as set even when 0 is passed; a null returnCode means absent.
   */
  public ActivityRegistrarSubscription(SubscriptionCode returnCode, long expirationTimeInMillis)
  {
    this();
    this.returnCode = returnCode;
    this.expirationTimeInMillis = expirationTimeInMillis;
    setExpirationTimeInMillisIsSet(true);
  }

  /**
   * Clears the flag before zeroing the value, leaving the instance as the no-argument constructor
   * makes it.
   */
  public void clear()
  {
    this.returnCode = null;
    setExpirationTimeInMillisIsSet(false);
    this.expirationTimeInMillis = 0L;
  }

  public SubscriptionCode getReturnCode() {
    return this.returnCode;
  }

  public void setReturnCode(SubscriptionCode returnCode) {
    this.returnCode = returnCode;
  }

  public void unsetReturnCode() {
    this.returnCode = null;
  }

  public boolean isSetReturnCode() {
    return this.returnCode != null;
  }

  /**
   * Only false has any effect, because presence of returnCode is just being non-null.
   */
  public void setReturnCodeIsSet(boolean value) {
    if (!value)
      this.returnCode = null;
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
   * Clears the flag only; the long keeps its value, and write still sends it.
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

  @Override
  public boolean equals(Object that)
  {
    if (that == null) {
      return false;
    }
    
    if (that instanceof ActivityRegistrarSubscription) {
      return equals((ActivityRegistrarSubscription)that);
    }

    return false;
  }

  /**
   * Differing classes order by class name. Otherwise returnCode presence and then its value
   * decide, followed by the expiration flag and then its value. For example, equal return codes
   * with set expirations 100 and 50 return the comparison of 100 and 50. other must not be null.
   */
  public int compareTo(Object other)
  {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }
    ActivityRegistrarSubscription typedOther = (ActivityRegistrarSubscription)other;
    int lastComparison;

    if ((lastComparison = TBaseHelper.compareTo(this.returnCode != null, typedOther.returnCode != null)) != 0) {
      return lastComparison;
    }
    if (this.returnCode != null) {
      if ((lastComparison = TBaseHelper.compareTo(this.returnCode, typedOther.returnCode)) != 0) {
        return lastComparison;
      }
    }
    if ((lastComparison = TBaseHelper.compareTo(this.issetVector[0], typedOther.issetVector[0])) != 0) {
      return lastComparison;
    }
    if (this.issetVector[0]) {
      if ((lastComparison = TBaseHelper.compareTo(this.expirationTimeInMillis, typedOther.expirationTimeInMillis)) != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Unknown field ids and fields whose wire type does not match are skipped, and fields absent
   * from the input keep this instance's earlier values.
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
        if (field.type == 8) {
          // The enum is looked up from the integer on the wire. write sends getValue(), so both
          // sides must share the same code values.
          this.returnCode = SubscriptionCode.findByValue(iprot.readI32());
        }
        else TProtocolUtil.skip(iprot, field.type);
        break;
      case 2:
        if (field.type == 10) {
          this.expirationTimeInMillis = iprot.readI64();
          // Set only when the field arrives, so a received 0 can be told apart from no value.
          setExpirationTimeInMillisIsSet(true);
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
   * returnCode is omitted when null, while the expiration is always written whatever its flag.
   */
  public void write(TProtocol oprot) throws TException
  {
    validate();
    oprot.writeStructBegin(new TStruct("ActivityRegistrarSubscription"));
    if (this.returnCode != null) {
      oprot.writeFieldBegin(RETURN_CODE_FIELD_DESC);
      oprot.writeI32(this.returnCode.getValue());
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(EXPIRATION_TIME_IN_MILLIS_FIELD_DESC);
    oprot.writeI64(this.expirationTimeInMillis);
    oprot.writeFieldEnd();
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer("ActivityRegistrarSubscription(");
    sb.append("returnCode:");
    if (this.returnCode == null) {
      sb.append("null");
    } else {
      sb.append(this.returnCode);
    }
    sb.append(", ");
    sb.append("expirationTimeInMillis:");
    sb.append(this.expirationTimeInMillis);
    sb.append(")");
    return sb.toString();
  }

  public void validate()
  {
  }

  /**
   * Two null return codes are equal. The expiration is compared by value only, ignoring the isset
   * flag.
   */
  public boolean equals(ActivityRegistrarSubscription that)
  {
    if (that == null) {
      return false;
    }

    boolean this_present_returnCode = this.returnCode != null;
    boolean that_present_returnCode = that.returnCode != null;
    if ((this_present_returnCode) || (that_present_returnCode)) {
      if ((!this_present_returnCode) || (!that_present_returnCode)) {
        return false;
      }
      if (!this.returnCode.equals(that.returnCode)) {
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
    return true;
  }

  /**
   * Hashes returnCode through its integer value, with a presence flag before each field, matching
   * what equals compares.
   */
  @Override
  public int hashCode()
  {
    HashCodeBuilder builder = new HashCodeBuilder();
    boolean present_returnCode = this.returnCode != null;
    builder.append(present_returnCode);
    if (present_returnCode) {
      builder.append(this.returnCode.getValue());
    }
    boolean present_expirationTimeInMillis = true;
    builder.append(present_expirationTimeInMillis);
    if (present_expirationTimeInMillis) {
      builder.append(this.expirationTimeInMillis);
    }
    return builder.build();
  }
  
  /**
   * Equivalent to calling the copy constructor.
   */
  public ActivityRegistrarSubscription deepCopy()
  {
    return new ActivityRegistrarSubscription(this);
  }
}
