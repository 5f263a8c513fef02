/*
 * Carries four publisher-property operations between processes: a Client turns each Iface call
 * into a request message, and a Processor on the other side decodes it, calls an Iface
 * implementation and sends the answer back. A Client call writes a type-1 header naming the method
 * and a fresh sequence number. It then serializes the matching *_args struct, flushes, and blocks
 * until it reads one reply, which is either an ApplicationException or a *_result struct whose
 * success field it returns. The Processor dispatches on the method name, echoes the request's
 * sequence number in a type-2 reply, and answers unknown names and decode failures with type-3
 * exception messages. Both ends rely on the *_args and *_result classes agreeing on field ids and
 * type codes, since every read matches fields by id and type, never by name.
 */
package com.amazon.whisperlink.service.event;

import com.amazon.whisperlink.service.Description;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/**
 * Holds the contract, both endpoints and the per-method wire structs in one namespace; the outer
 * class has no state or behaviour of its own.
 */
public class PropertyBroker {

	/**
	 * Implemented by Client for remote calls and by the service behind Processor; every method
	 * returns a ResultCode, which travels as a 32-bit integer in field 0 of the matching result
	 * struct.
	 */
	public interface Iface {

		public ResultCode registerProperties(Description publisher, List<com.amazon.whisperlink.service.event.Property> properties, com.amazon.whisperlink.service.Device sourceDevice);

		public ResultCode registerExtendedProperties(Description publisher, List<com.amazon.whisperlink.service.event.Property> properties, com.amazon.whisperlink.service.Device sourceDevice);

		public ResultCode deregisterAllProperties(Description publisher, com.amazon.whisperlink.service.Device sourceDevice);

		public ResultCode publisherPropertiesChanged(Description publisher, List<com.amazon.whisperlink.service.event.Property> changedProperties, com.amazon.whisperlink.service.Device sourceDevice);

	}

		/**
		 * Blocking caller: each method writes one request and waits on iprot_ for its reply before
		 * returning, so calls on one instance complete strictly in order. iprot_ and oprot_ may be
		 * the same Protocol object, as Factory.getClient(prot) arranges.
		 */
		public static class Client extends TServiceClient implements Iface {
			protected TProtocol iprot_;
			protected TProtocol oprot_;
			/**
			 * Number of the last request sent; it starts at 0, so the first call on a new client
			 * sends 1 and expects a reply carrying 1.
			 */
			protected int seqid_;

			public Client(TProtocol iprot, TProtocol oprot)
			{
				super(iprot, oprot);
				iprot_ = iprot;
				oprot_ = oprot;
			}

			public TProtocol getInputProtocol()
			{
				return iprot_;
			}

			public TProtocol getOutputProtocol()
			{
				return oprot_;
			}

		@Override
		public ResultCode registerProperties(Description publisher, List<com.amazon.whisperlink.service.event.Property> properties, com.amazon.whisperlink.service.Device sourceDevice)
		{
			try
			{
				// The pre-increment happens before anything is written, so the header and the
				// seqid check below compare against the same new value; a second call on a fresh
				// client sends and expects 2.
				oprot_.writeMessageBegin(new TMessage("registerProperties", (byte) 1, ++seqid_));
				registerProperties_args __args = new registerProperties_args(publisher, properties, sourceDevice);
				__args.write(oprot_);
				oprot_.writeMessageEnd();
				// The flush pushes the whole request out before the blocking read below; without
				// it the reply could wait on a request still held in the transport's buffer.
				oprot_.getTransport().flush();

				TMessage msg = iprot_.readMessageBegin();
				// A reply header of type 3 means the body is an ApplicationException rather than a
				// result struct; it is decoded, the message is closed so the stream stays aligned,
				// and it is thrown to the caller.
				if (msg.type == 3)
				{
					TApplicationException x = TApplicationException.read(iprot_);
					iprot_.readMessageEnd();
					throw x;
				}
				// The reply must echo the number just sent: if 5 was sent and a reply carries 4,
				// the call fails with code 4 and the reply body is left unread.
				if (msg.seqid != seqid_)
				{
					throw new TApplicationException(4, "registerProperties failed: out of sequence response");
				}
				registerProperties_result __result = new registerProperties_result();
				__result.read(iprot_);
				iprot_.readMessageEnd();
				// success stays null when the reply had no field 0 of type 8, or when findByValue
				// gives null for the integer received; both cases end in the code-5 unknown result
				// error.
				if (__result.success != null)
				{
					return __result.success;
				}
				throw new TApplicationException(5, "registerProperties failed: unknown result");
			}
			catch (Throwable __ex) {
				// The catch funnels every throwable, checked ones included, out of a method that
				// declares none, so callers receive protocol failures and the
				// ApplicationExceptions above without a wrapper.
				throw rethrow(__ex);
			}

		}

		@Override
		public ResultCode registerExtendedProperties(Description publisher, List<com.amazon.whisperlink.service.event.Property> properties, com.amazon.whisperlink.service.Device sourceDevice)
		{
			try
			{
				// Same request and reply sequence as registerProperties; the method name written
				// here must equal the string the Processor compares against, or the server answers
				// with an invalid-method error.
				oprot_.writeMessageBegin(new TMessage("registerExtendedProperties", (byte) 1, ++seqid_));
				registerExtendedProperties_args __args = new registerExtendedProperties_args(publisher, properties, sourceDevice);
				__args.write(oprot_);
				oprot_.writeMessageEnd();
				oprot_.getTransport().flush();

				TMessage msg = iprot_.readMessageBegin();
				if (msg.type == 3)
				{
					TApplicationException x = TApplicationException.read(iprot_);
					iprot_.readMessageEnd();
					throw x;
				}
				if (msg.seqid != seqid_)
				{
					throw new TApplicationException(4, "registerExtendedProperties failed: out of sequence response");
				}
				registerExtendedProperties_result __result = new registerExtendedProperties_result();
				__result.read(iprot_);
				iprot_.readMessageEnd();
				if (__result.success != null)
				{
					return __result.success;
				}
				throw new TApplicationException(5, "registerExtendedProperties failed: unknown result");
			}
			catch (Throwable __ex) {
				throw rethrow(__ex);
			}

		}

		@Override
		public ResultCode deregisterAllProperties(Description publisher, com.amazon.whisperlink.service.Device sourceDevice)
		{
			try
			{
				// Only publisher and sourceDevice are sent, so its args struct places sourceDevice
				// at field id 2 instead of 3.
				oprot_.writeMessageBegin(new TMessage("deregisterAllProperties", (byte) 1, ++seqid_));
				deregisterAllProperties_args __args = new deregisterAllProperties_args(publisher, sourceDevice);
				__args.write(oprot_);
				oprot_.writeMessageEnd();
				oprot_.getTransport().flush();

				TMessage msg = iprot_.readMessageBegin();
				if (msg.type == 3)
				{
					TApplicationException x = TApplicationException.read(iprot_);
					iprot_.readMessageEnd();
					throw x;
				}
				if (msg.seqid != seqid_)
				{
					throw new TApplicationException(4, "deregisterAllProperties failed: out of sequence response");
				}
				deregisterAllProperties_result __result = new deregisterAllProperties_result();
				__result.read(iprot_);
				iprot_.readMessageEnd();
				if (__result.success != null)
				{
					return __result.success;
				}
				throw new TApplicationException(5, "deregisterAllProperties failed: unknown result");
			}
			catch (Throwable __ex) {
				throw rethrow(__ex);
			}

		}

		@Override
		public ResultCode publisherPropertiesChanged(Description publisher, List<com.amazon.whisperlink.service.event.Property> changedProperties, com.amazon.whisperlink.service.Device sourceDevice)
		{
			try
			{
				// The list goes out as field 2 of publisherPropertiesChanged_args; the server
				// reads it back by id and type, so its name does not affect decoding.
				oprot_.writeMessageBegin(new TMessage("publisherPropertiesChanged", (byte) 1, ++seqid_));
				publisherPropertiesChanged_args __args = new publisherPropertiesChanged_args(publisher, changedProperties, sourceDevice);
				__args.write(oprot_);
				oprot_.writeMessageEnd();
				oprot_.getTransport().flush();

				TMessage msg = iprot_.readMessageBegin();
				if (msg.type == 3)
				{
					TApplicationException x = TApplicationException.read(iprot_);
					iprot_.readMessageEnd();
					throw x;
				}
				if (msg.seqid != seqid_)
				{
					throw new TApplicationException(4, "publisherPropertiesChanged failed: out of sequence response");
				}
				publisherPropertiesChanged_result __result = new publisherPropertiesChanged_result();
				__result.read(iprot_);
				iprot_.readMessageEnd();
				if (__result.success != null)
				{
					return __result.success;
				}
				throw new TApplicationException(5, "publisherPropertiesChanged failed: unknown result");
			}
			catch (Throwable __ex) {
				throw rethrow(__ex);
			}

		}

		// Rethrows any throwable without wrapping it or declaring it.
		private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
			throw (T) exception;
		}

		/**
		 * Builds clients; the one-argument form passes the same Protocol for input and output, so
		 * requests and replies share one transport.
		 */
		public static class Factory implements TServiceClientFactory<Client> {
			@Override
			public Client getClient(TProtocol prot) {
				return new Client(prot, prot);
			}

			public Client getClient(TProtocol iprot, TProtocol oprot) {
				return new Client(iprot, oprot);
			}
		}
	}

	/**
	 * Server side: each process call consumes exactly one incoming message and writes exactly one
	 * reply, forwarding decoded arguments to iface_.
	 */
	public static class Processor<I extends Iface>  implements TProcessor {
		private Iface iface_;

		public Processor(Iface iface)
		{
			iface_ = iface;
		}


		/**
		 * When incomingMessageHeader is non-null the caller has already consumed the header, so it
		 * is not read again; with null it is read here. Returns true once a reply or an
		 * invalid-method error has been sent, and false after a decode failure.
		 */
		public boolean process(TProtocol iprot, TProtocol oprot, TMessage incomingMessageHeader) throws TException {
			TMessage msg = incomingMessageHeader;
			if (msg == null) {
				msg = iprot.readMessageBegin();
			}
			// Kept so every reply, including the error reply in the catch, carries the request's
			// number, which the Client compares with its own counter.
			int seqid = msg.seqid;
			try {

			// Dispatch is by exact, case-sensitive string match; each branch reads its args
			// struct, closes the incoming message, calls iface_ and writes a type-2 reply with the
			// result struct.
			if (msg.name.equals("registerProperties"))
			{        		registerProperties_args args = new registerProperties_args();
			args.read(iprot);
			iprot.readMessageEnd();
			registerProperties_result result = new registerProperties_result();
			// If the implementation returns null, field 0 is left out of the reply, and the client
			// then reports unknown result with code 5.
			result.success = iface_.registerProperties(args.publisher, args.properties, args.sourceDevice);
			oprot.writeMessageBegin(new TMessage("registerProperties", (byte) 2, seqid));
			result.write(oprot);
			oprot.writeMessageEnd();
			// The flush sends the reply before process returns, so the client's blocking read can
			// finish.
			oprot.getTransport().flush();

		}
		else if (msg.name.equals("registerExtendedProperties"))
		{        		registerExtendedProperties_args args = new registerExtendedProperties_args();
		args.read(iprot);
		iprot.readMessageEnd();
		registerExtendedProperties_result result = new registerExtendedProperties_result();
		// Properties arrive as decoded by registerExtendedProperties_args.read; a list field that
		// was absent from the request reaches iface_ as null.
		result.success = iface_.registerExtendedProperties(args.publisher, args.properties, args.sourceDevice);
		oprot.writeMessageBegin(new TMessage("registerExtendedProperties", (byte) 2, seqid));
		result.write(oprot);
		oprot.writeMessageEnd();
		oprot.getTransport().flush();

	}
	else if (msg.name.equals("deregisterAllProperties"))
	{        		deregisterAllProperties_args args = new deregisterAllProperties_args();
	args.read(iprot);
	iprot.readMessageEnd();
	deregisterAllProperties_result result = new deregisterAllProperties_result();
	// No list is involved, so only publisher and sourceDevice reach the implementation; either may
	// be null if the client left it out.
	result.success = iface_.deregisterAllProperties(args.publisher, args.sourceDevice);
	oprot.writeMessageBegin(new TMessage("deregisterAllProperties", (byte) 2, seqid));
	result.write(oprot);
	oprot.writeMessageEnd();
	oprot.getTransport().flush();

}
else if (msg.name.equals("publisherPropertiesChanged"))
{        		publisherPropertiesChanged_args args = new publisherPropertiesChanged_args();
args.read(iprot);
iprot.readMessageEnd();
publisherPropertiesChanged_result result = new publisherPropertiesChanged_result();
// changedProperties was read from field id 2, so a client sending the list under another id would
// leave it null here.
result.success = iface_.publisherPropertiesChanged(args.publisher, args.changedProperties, args.sourceDevice);
oprot.writeMessageBegin(new TMessage("publisherPropertiesChanged", (byte) 2, seqid));
result.write(oprot);
oprot.writeMessageEnd();
oprot.getTransport().flush();

}
else
{
	// For an unrecognised name the argument body is still consumed as a struct and the message
	// closed, keeping the input aligned for the next message; only then is a type-3 error with
	// code 1 written under the request's seqid.
	TProtocolUtil.skip(iprot, (byte) 12);
	iprot.readMessageEnd();
	TApplicationException x = new TApplicationException(1, "Invalid method name: '"+msg.name+"'");
	oprot.writeMessageBegin(new TMessage(msg.name, (byte) 3, msg.seqid));
	x.write(oprot);
	oprot.writeMessageEnd();
	oprot.getTransport().flush();
}

// Reached after any branch that wrote a reply, including the invalid-method error.
return true;

} catch (TException e) {
	// On a decode failure the incoming message is closed and the exception text goes back as an
	// ApplicationException with code 7 in a type-3 reply. Exceptions of other kinds, thrown while
	// reading or by iface_, are not caught here and leave process.
	iprot.readMessageEnd();
	TApplicationException x = new TApplicationException(7, e.getMessage());
	oprot.writeMessageBegin(new TMessage(msg.name, (byte) 3, seqid));
	x.write(oprot);
	oprot.writeMessageEnd();
	oprot.getTransport().flush();
	return false;
}

}

@Override
public boolean process(TProtocol iprot, TProtocol oprot) throws TException
{
	// Passing null makes the three-argument form read the message header itself.
	return process(iprot, oprot, null);
}

}

/**
 * Argument struct for registerProperties: publisher is field 1 (struct), properties field 2 (list
 * of structs), sourceDevice field 3 (struct). Any of them may be null; a null field is left out
 * when writing and stays null after reading.
 */
public static final class registerProperties_args implements Serializable{

	public registerProperties_args() {
	}

	public registerProperties_args(Description publisher, List<com.amazon.whisperlink.service.event.Property> properties, com.amazon.whisperlink.service.Device sourceDevice) {
		this.publisher = publisher;
		this.properties = properties;
		this.sourceDevice = sourceDevice;
	}

	public Description publisher;
	public List<com.amazon.whisperlink.service.event.Property> properties;
	public com.amazon.whisperlink.service.Device sourceDevice;


	/**
	 * Each descriptor pairs a field's name with the type code and id written to the wire; read
	 * matches the same ids and codes, 12 for the struct fields and 15 for the list.
	 */
	private static final TField PUBLISHER_FIELD_DESC = new TField("publisher", (byte) 12, (short)1);
	private static final TField PROPERTIES_FIELD_DESC = new TField("properties", (byte) 15, (short)2);
	private static final TField SOURCE_DEVICE_FIELD_DESC = new TField("sourceDevice", (byte) 12, (short)3);


	/**
	 * Fields are written in id order and ended with a field stop, which is what lets read's loop
	 * terminate.
	 */
	public void write(TProtocol oprot) throws TException {
		oprot.writeStructBegin(new TStruct("registerProperties_args"));
		if (this.publisher != null) {
			oprot.writeFieldBegin(PUBLISHER_FIELD_DESC);
			this.publisher.write(oprot);
			oprot.writeFieldEnd();
		}
		if (this.properties != null) {
			oprot.writeFieldBegin(PROPERTIES_FIELD_DESC);
			{
				// The list header carries the element type and the count, so two properties write
				// a header of (12, 2) followed by two Property structs; an empty list writes a
				// header with count 0 and no elements.
				oprot.writeListBegin(new TList((byte) 12, this.properties.size()));
				for (com.amazon.whisperlink.service.event.Property property : this.properties) {
					property.write(oprot);
				}
				oprot.writeListEnd();
			}
			oprot.writeFieldEnd();
		}
		if (this.sourceDevice != null) {
			oprot.writeFieldBegin(SOURCE_DEVICE_FIELD_DESC);
			this.sourceDevice.write(oprot);
			oprot.writeFieldEnd();
		}
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}

	/**
	 * Loops over fields until one of type 0 arrives, accepting them in any order; a repeated id
	 * overwrites the earlier value, so the last one wins.
	 */
	public void read(TProtocol iprot) throws TException {
		iprot.readStructBegin();
		while (true)
		{
			TField _field = iprot.readFieldBegin();
			if (_field.type == 0) { break; }
			switch (_field.id)
			{
				case 1: // PUBLISHER
					// A known id with an unexpected type is skipped rather than rejected, leaving
					// that field null.
					if (_field.type == 12) {
						this.publisher = new Description();
						this.publisher.read(iprot);
					} else {
						TProtocolUtil.skip(iprot, _field.type);
					}
					break;
				case 2: // PROPERTIES
					if (_field.type == 15) {
						{
							TList list = iprot.readListBegin();
							// The ArrayList is presized from the count in the list header and then
							// filled by reading exactly that many Property structs.
							this.properties = new ArrayList<com.amazon.whisperlink.service.event.Property>(list.size);
							for (int i = 0; i < list.size; ++i)
							{
								com.amazon.whisperlink.service.event.Property property;
								property = new com.amazon.whisperlink.service.event.Property();
								property.read(iprot);
								this.properties.add(property);
							}
							iprot.readListEnd();
						}
					} else {
						TProtocolUtil.skip(iprot, _field.type);
					}
					break;
				case 3: // SOURCE_DEVICE
					if (_field.type == 12) {
						this.sourceDevice = new com.amazon.whisperlink.service.Device();
						this.sourceDevice.read(iprot);
					} else {
						TProtocolUtil.skip(iprot, _field.type);
					}
					break;
				// Ids this struct does not know are skipped whole, so extra fields from a peer are
				// consumed without error.
				default:
					TProtocolUtil.skip(iprot, _field.type);
					break;
			}
			iprot.readFieldEnd();
		}
		iprot.readStructEnd();

	}

}

/**
 * Result struct for registerProperties: the single return value is field 0 with type code 8,
 * written as the integer from getValue() and turned back into a ResultCode by findByValue.
 */
public static final class registerProperties_result implements Serializable  {

	public registerProperties_result() {
	}

	public registerProperties_result(ResultCode success) {
		this.success = success;
	}

	public ResultCode success;


	private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 8, (short)0);


	public void write(TProtocol oprot) throws TException {
		oprot.writeStructBegin(new TStruct("registerProperties_result"));
		// With success null the struct holds only the field stop, and the reader then leaves
		// success null.
		if (this.success != null) {
			oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
			oprot.writeI32(this.success.getValue());
			oprot.writeFieldEnd();
		}
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}

	public void read(TProtocol iprot) throws TException {
		iprot.readStructBegin();
		while (true)
		{
			TField _field = iprot.readFieldBegin();
			if (_field.type == 0) { break; }
			switch (_field.id)
			{
				case 0: // SUCCESS
					if (_field.type == 8) {
						// The raw integer is always consumed, so the stream stays aligned even
						// when findByValue has no match for it.
						this.success = ResultCode.findByValue(iprot.readI32());
					} else {
						TProtocolUtil.skip(iprot, _field.type);
					}
					break;
				default:
					TProtocolUtil.skip(iprot, _field.type);
					break;
			}
			iprot.readFieldEnd();
		}
		iprot.readStructEnd();

	}

}

/**
 * Same three-field layout and rules as registerProperties_args, under its own struct name.
 */
public static final class registerExtendedProperties_args implements Serializable {

	public registerExtendedProperties_args() {
	}

	public registerExtendedProperties_args(Description publisher, List<com.amazon.whisperlink.service.event.Property> properties, com.amazon.whisperlink.service.Device sourceDevice) {
		this.publisher = publisher;
		this.properties = properties;
		this.sourceDevice = sourceDevice;
	}

	public Description publisher;
	public List<com.amazon.whisperlink.service.event.Property> properties;
	public com.amazon.whisperlink.service.Device sourceDevice;


	private static final TField PUBLISHER_FIELD_DESC = new TField("publisher", (byte) 12, (short)1);
	private static final TField PROPERTIES_FIELD_DESC = new TField("properties", (byte) 15, (short)2);
	private static final TField SOURCE_DEVICE_FIELD_DESC = new TField("sourceDevice", (byte) 12, (short)3);


	public void write(TProtocol oprot) throws TException {
		oprot.writeStructBegin(new TStruct("registerExtendedProperties_args"));
		if (this.publisher != null) {
			oprot.writeFieldBegin(PUBLISHER_FIELD_DESC);
			this.publisher.write(oprot);
			oprot.writeFieldEnd();
		}
		if (this.properties != null) {
			oprot.writeFieldBegin(PROPERTIES_FIELD_DESC);
			{
				// Element type 12 plus the count; each Property then writes itself in list order.
				oprot.writeListBegin(new TList((byte) 12, this.properties.size()));
				for (com.amazon.whisperlink.service.event.Property property : this.properties) {
					property.write(oprot);
				}
				oprot.writeListEnd();
			}
			oprot.writeFieldEnd();
		}
		if (this.sourceDevice != null) {
			oprot.writeFieldBegin(SOURCE_DEVICE_FIELD_DESC);
			this.sourceDevice.write(oprot);
			oprot.writeFieldEnd();
		}
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}

	public void read(TProtocol iprot) throws TException {
		iprot.readStructBegin();
		while (true)
		{
			TField _field = iprot.readFieldBegin();
			if (_field.type == 0) { break; }
			switch (_field.id)
			{
				case 1: // PUBLISHER
					if (_field.type == 12) {
						this.publisher = new Description();
						this.publisher.read(iprot);
					} else {
						TProtocolUtil.skip(iprot, _field.type);
					}
					break;
				case 2: // PROPERTIES
					if (_field.type == 15) {
						{
							TList list = iprot.readListBegin();
							// Presized from the header count, as in registerProperties_args.
							this.properties = new ArrayList<com.amazon.whisperlink.service.event.Property>(list.size);
							for (int i = 0; i < list.size; ++i)
							{
								com.amazon.whisperlink.service.event.Property property;
								property = new com.amazon.whisperlink.service.event.Property();
								property.read(iprot);
								this.properties.add(property);
							}
							iprot.readListEnd();
						}
					} else {
						TProtocolUtil.skip(iprot, _field.type);
					}
					break;
				case 3: // SOURCE_DEVICE
					if (_field.type == 12) {
						this.sourceDevice = new com.amazon.whisperlink.service.Device();
						this.sourceDevice.read(iprot);
					} else {
						TProtocolUtil.skip(iprot, _field.type);
					}
					break;
				default:
					TProtocolUtil.skip(iprot, _field.type);
					break;
			}
			iprot.readFieldEnd();
		}
		iprot.readStructEnd();

	}

}

/**
 * Same single-field layout as registerProperties_result.
 */
public static final class registerExtendedProperties_result implements Serializable  {

	public registerExtendedProperties_result() {
	}

	public registerExtendedProperties_result(ResultCode success) {
		this.success = success;
	}

	public ResultCode success;


	private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 8, (short)0);


	public void write(TProtocol oprot) throws TException {
		oprot.writeStructBegin(new TStruct("registerExtendedProperties_result"));
		if (this.success != null) {
			oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
			oprot.writeI32(this.success.getValue());
			oprot.writeFieldEnd();
		}
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}

	public void read(TProtocol iprot) throws TException {
		iprot.readStructBegin();
		while (true)
		{
			TField _field = iprot.readFieldBegin();
			if (_field.type == 0) { break; }
			switch (_field.id)
			{
				case 0: // SUCCESS
					if (_field.type == 8) {
						this.success = ResultCode.findByValue(iprot.readI32());
					} else {
						TProtocolUtil.skip(iprot, _field.type);
					}
					break;
				default:
					TProtocolUtil.skip(iprot, _field.type);
					break;
			}
			iprot.readFieldEnd();
		}
		iprot.readStructEnd();

	}

}

/**
 * Two fields only: publisher at id 1 and sourceDevice at id 2. A sourceDevice sent at id 3 would
 * fall to the default branch and be skipped.
 */
public static final class deregisterAllProperties_args implements Serializable  {

	public deregisterAllProperties_args() {
	}

	public deregisterAllProperties_args(Description publisher, com.amazon.whisperlink.service.Device sourceDevice) {
		this.publisher = publisher;
		this.sourceDevice = sourceDevice;
	}

	public Description publisher;
	public com.amazon.whisperlink.service.Device sourceDevice;


	private static final TField PUBLISHER_FIELD_DESC = new TField("publisher", (byte) 12, (short)1);
	private static final TField SOURCE_DEVICE_FIELD_DESC = new TField("sourceDevice", (byte) 12, (short)2);


	public void write(TProtocol oprot) throws TException {
		oprot.writeStructBegin(new TStruct("deregisterAllProperties_args"));
		if (this.publisher != null) {
			oprot.writeFieldBegin(PUBLISHER_FIELD_DESC);
			this.publisher.write(oprot);
			oprot.writeFieldEnd();
		}
		if (this.sourceDevice != null) {
			oprot.writeFieldBegin(SOURCE_DEVICE_FIELD_DESC);
			this.sourceDevice.write(oprot);
			oprot.writeFieldEnd();
		}
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}

	public void read(TProtocol iprot) throws TException {
		iprot.readStructBegin();
		while (true)
		{
			TField _field = iprot.readFieldBegin();
			if (_field.type == 0) { break; }
			switch (_field.id)
			{
				case 1: // PUBLISHER
					if (_field.type == 12) {
						this.publisher = new Description();
						this.publisher.read(iprot);
					} else {
						TProtocolUtil.skip(iprot, _field.type);
					}
					break;
				// Id 2 is a struct here, while in the three-field args structs id 2 is the
				// property list; a list arriving at id 2 fails the type check and is skipped.
				case 2: // SOURCE_DEVICE
					if (_field.type == 12) {
						this.sourceDevice = new com.amazon.whisperlink.service.Device();
						this.sourceDevice.read(iprot);
					} else {
						TProtocolUtil.skip(iprot, _field.type);
					}
					break;
				default:
					TProtocolUtil.skip(iprot, _field.type);
					break;
			}
			iprot.readFieldEnd();
		}
		iprot.readStructEnd();

	}

}

/**
 * Same single-field result layout as the other methods, with success at id 0 and type code 8.
 */
public static final class deregisterAllProperties_result implements Serializable  {

	public deregisterAllProperties_result() {
	}

	public deregisterAllProperties_result(ResultCode success) {
		this.success = success;
	}

	public ResultCode success;


	private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 8, (short)0);


	public void write(TProtocol oprot) throws TException {
		oprot.writeStructBegin(new TStruct("deregisterAllProperties_result"));
		if (this.success != null) {
			oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
			oprot.writeI32(this.success.getValue());
			oprot.writeFieldEnd();
		}
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}

	public void read(TProtocol iprot) throws TException {
		iprot.readStructBegin();
		while (true)
		{
			TField _field = iprot.readFieldBegin();
			if (_field.type == 0) { break; }
			switch (_field.id)
			{
				case 0: // SUCCESS
					if (_field.type == 8) {
						this.success = ResultCode.findByValue(iprot.readI32());
					} else {
						TProtocolUtil.skip(iprot, _field.type);
					}
					break;
				default:
					TProtocolUtil.skip(iprot, _field.type);
					break;
			}
			iprot.readFieldEnd();
		}
		iprot.readStructEnd();

	}

}

/**
 * Carries changedProperties as the field 2 list; otherwise it has the same layout and null rules
 * as registerProperties_args.
 */
public static final class publisherPropertiesChanged_args implements Serializable  {

	public publisherPropertiesChanged_args() {
	}

	public publisherPropertiesChanged_args(Description publisher, List<com.amazon.whisperlink.service.event.Property> changedProperties, com.amazon.whisperlink.service.Device sourceDevice) {
		this.publisher = publisher;
		this.changedProperties = changedProperties;
		this.sourceDevice = sourceDevice;
	}

	public Description publisher;
	public List<com.amazon.whisperlink.service.event.Property> changedProperties;
	public com.amazon.whisperlink.service.Device sourceDevice;


	private static final TField PUBLISHER_FIELD_DESC = new TField("publisher", (byte) 12, (short)1);
	private static final TField CHANGED_PROPERTIES_FIELD_DESC = new TField("changedProperties", (byte) 15, (short)2);
	private static final TField SOURCE_DEVICE_FIELD_DESC = new TField("sourceDevice", (byte) 12, (short)3);


	public void write(TProtocol oprot) throws TException {
		oprot.writeStructBegin(new TStruct("publisherPropertiesChanged_args"));
		if (this.publisher != null) {
			oprot.writeFieldBegin(PUBLISHER_FIELD_DESC);
			this.publisher.write(oprot);
			oprot.writeFieldEnd();
		}
		if (this.changedProperties != null) {
			oprot.writeFieldBegin(CHANGED_PROPERTIES_FIELD_DESC);
			{
				// Writes the count from changedProperties.size(), so for three changed properties
				// the header is (12, 3) followed by three structs.
				oprot.writeListBegin(new TList((byte) 12, this.changedProperties.size()));
				for (com.amazon.whisperlink.service.event.Property property : this.changedProperties) {
					property.write(oprot);
				}
				oprot.writeListEnd();
			}
			oprot.writeFieldEnd();
		}
		if (this.sourceDevice != null) {
			oprot.writeFieldBegin(SOURCE_DEVICE_FIELD_DESC);
			this.sourceDevice.write(oprot);
			oprot.writeFieldEnd();
		}
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}

	public void read(TProtocol iprot) throws TException {
		iprot.readStructBegin();
		while (true)
		{
			TField _field = iprot.readFieldBegin();
			if (_field.type == 0) { break; }
			switch (_field.id)
			{
				case 1: // PUBLISHER
					if (_field.type == 12) {
						this.publisher = new Description();
						this.publisher.read(iprot);
					} else {
						TProtocolUtil.skip(iprot, _field.type);
					}
					break;
				case 2: // CHANGED_PROPERTIES
					if (_field.type == 15) {
						{
							TList list = iprot.readListBegin();
							// Presized from the header count and filled by reading that many
							// Property structs before the list is closed.
							this.changedProperties = new ArrayList<com.amazon.whisperlink.service.event.Property>(list.size);
							for (int i = 0; i < list.size; ++i)
							{
								com.amazon.whisperlink.service.event.Property property;
								property = new com.amazon.whisperlink.service.event.Property();
								property.read(iprot);
								this.changedProperties.add(property);
							}
							iprot.readListEnd();
						}
					} else {
						TProtocolUtil.skip(iprot, _field.type);
					}
					break;
				case 3: // SOURCE_DEVICE
					if (_field.type == 12) {
						this.sourceDevice = new com.amazon.whisperlink.service.Device();
						this.sourceDevice.read(iprot);
					} else {
						TProtocolUtil.skip(iprot, _field.type);
					}
					break;
				default:
					TProtocolUtil.skip(iprot, _field.type);
					break;
			}
			iprot.readFieldEnd();
		}
		iprot.readStructEnd();

	}

}

/**
 * Same single-field layout as the other result structs; read leaves success null when field 0 is
 * absent.
 */
public static final class publisherPropertiesChanged_result implements Serializable  {

	public publisherPropertiesChanged_result() {
	}

	public publisherPropertiesChanged_result(ResultCode success) {
		this.success = success;
	}

	public ResultCode success;


	private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 8, (short)0);


	public void write(TProtocol oprot) throws TException {
		oprot.writeStructBegin(new TStruct("publisherPropertiesChanged_result"));
		if (this.success != null) {
			oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
			oprot.writeI32(this.success.getValue());
			oprot.writeFieldEnd();
		}
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}

	public void read(TProtocol iprot) throws TException {
		iprot.readStructBegin();
		while (true)
		{
			TField _field = iprot.readFieldBegin();
			if (_field.type == 0) { break; }
			switch (_field.id)
			{
				case 0: // SUCCESS
					if (_field.type == 8) {
						this.success = ResultCode.findByValue(iprot.readI32());
					} else {
						TProtocolUtil.skip(iprot, _field.type);
					}
					break;
				default:
					TProtocolUtil.skip(iprot, _field.type);
					break;
			}
			iprot.readFieldEnd();
		}
		iprot.readStructEnd();

	}

}

}
