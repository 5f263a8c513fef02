/*
 * Implements a request/reply remote call interface for file operations (open, send_chunk,
 * recv_chunk, close, rm, mkdir, rmdir) over a pluggable Protocol. On the calling side, Client
 * writes a call message holding an *_args struct, flushes it, then blocks reading the reply and
 * unpacks the matching *_result struct. On the serving side, Processor reads the call header,
 * decodes the *_args struct, invokes the Iface implementation, and writes the *_result struct back
 * under the same sequence id. Both sides share the same args and result classes, so each class's
 * write and read must agree on field ids and type codes.
 */
package com.amazon.whisperlink.filetransfer;

import java.io.Serializable;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TStruct;

/*
 * Wire codes used below:
 * message types 1 = call, 2 = reply, 3 = exception;
 * field types 0 = stop, 2 = bool, 8 = i32, 11 = string, 12 = struct;
 * application error codes 1 = unknown method, 4 = bad sequence id,
 * 5 = missing result, 7 = protocol error.
 */
public class FileTransfer
{
	/**
	 * Operations shared by the remote client and the local implementation that Processor
	 * dispatches to; the parameters and return types here fix which args and result structs each
	 * call uses.
	 */
	public interface Iface
	{
		public void close(int sessionid);
		
		public void mkdir(String path);
		
		public int open(String path, OpenMode mode);
		
		public String recv_chunk(int sessionid);
		
		public boolean rm(String path);
		
		public void rmdir(String path);
		
		public void send_chunk(int sessionid, String data);
		
	}
	
	/**
	 * Blocking client stub: every method sends one call and waits for its reply before returning,
	 * so calls on one instance must not overlap, because each reply is checked against the current
	 * value of seqid_.
	 */
	public static class Client extends TServiceClient implements Iface
	{
		/**
		 * Creates clients either over one protocol used in both directions or over separate input
		 * and output protocols.
		 */
		public static class Factory implements TServiceClientFactory<Client>
		{
			@Override
			public Client getClient(TProtocol protocol)
			{
				// The same Protocol object serves as both input and output, so replies are read
				// from the stream the call was written to.
				return new Client(protocol, protocol);
			}
			
			@Override
			public Client getClient(TProtocol iprot, TProtocol oprot)
			{
				return new Client(iprot, oprot);
			}
		}
		
		/**
		 * iprot is only read for replies and oprot only written for calls; neither is opened or
		 * closed here.
		 */
		public Client(TProtocol iprot, TProtocol oprot)
		{
			super(iprot, oprot);
			iprot_ = iprot;
			oprot_ = oprot;
		}
		
		@Override
		public void close(int sessionid)
		{
			try
			{
				// Pre-incrementing seqid_ gives each call a new id: the first call on a new client
				// uses 1, the next 2, and so on.
				oprot_.writeMessageBegin(new TMessage("close", (byte) 1, ++seqid_));
				close_args args = new close_args(sessionid);
				args.write(oprot_);
				oprot_.writeMessageEnd();
				// Flushing before reading is needed because the server cannot answer a call that
				// is still sitting in the output buffer.
				oprot_.getTransport().flush();
				
				TMessage msg = iprot_.readMessageBegin();
				// Exception replies are handled before the sequence check, so an error reply is
				// thrown even if its id differs from seqid_.
				if (msg.type == 3)
				{
					// The error struct is read and the message end consumed before throwing, so
					// the reply is fully taken off the input.
					TApplicationException x = TApplicationException.read(iprot_);
					iprot_.readMessageEnd();
					throw x;
				}
				// A mismatched id, for example a reply with seqid 4 after this call sent 5, means
				// the reply belongs to another call; its body is left unread and code 4 is thrown.
				if (msg.seqid != seqid_)
				{
					throw new TApplicationException(4, "close failed: out of sequence response");
				}
				// close returns nothing, so reading the result only consumes the reply body; any
				// fields in it are skipped.
				close_result result = new close_result();
				result.read(iprot_);
				iprot_.readMessageEnd();
				return;
			}
			catch (Throwable thrown)
			{
				// Every failure, including checked protocol exceptions and the
				// ApplicationExceptions thrown above, leaves through here unchanged, even though
				// the method declares none.
				throw sneakyThrow(thrown);
			}
		}
		
		/**
		 * Stream that replies are read from; shared by every call on this client.
		 */
		protected TProtocol iprot_;
		
		/**
		 * Stream that calls are written to; it is the same object as iprot_ when the
		 * single-argument factory method built the client.
		 */
		protected TProtocol oprot_;
		
		/**
		 * @return the iprot_
		 */
		public TProtocol getInputProtocol()
		{
			return iprot_;
		}
		
		/**
		 * @return the oprot_
		 */
		public TProtocol getOutputProtocol()
		{
			return oprot_;
		}
		
		@Override
		public void mkdir(String path)
		{
			try
			{
				// Same call sequence as close, with the path carried in field 1 of mkdir_args; a
				// null path is sent with no field.
				oprot_.writeMessageBegin(new TMessage("mkdir", (byte) 1, ++seqid_));
				mkdir_args args = new mkdir_args(path);
				args.write(oprot_);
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
					throw new TApplicationException(4, "mkdir failed: out of sequence response");
				}
				mkdir_result result = new mkdir_result();
				result.read(iprot_);
				iprot_.readMessageEnd();
				return;
			}
			catch (Throwable thrown)
			{
				throw sneakyThrow(thrown);
			}
		}
		
		@Override
		public int open(String path, OpenMode mode)
		{
			try
			{
				// Sends path and mode; either one being null leaves its field off the wire.
				oprot_.writeMessageBegin(new TMessage("open", (byte) 1, ++seqid_));
				open_args args = new open_args(path, mode);
				args.write(oprot_);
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
					throw new TApplicationException(4, "open failed: out of sequence response");
				}
				open_result result = new open_result();
				result.read(iprot_);
				iprot_.readMessageEnd();
				// success is a primitive int with no null value, so the isset flag is the only way
				// to tell a returned 0 from a reply with no field 0. issetVector is private to
				// open_result but reachable here because both classes are nested in FileTransfer.
				if (result.issetVector[open_result.SUCCESS_ISSET_ID]) { return result.success; }
				// Reached when the reply struct had no i32 field 0, for example an empty struct or
				// a field 0 sent with another type.
				throw new TApplicationException(5, "open failed: unknown result");
			}
			catch (Throwable thrown)
			{
				throw sneakyThrow(thrown);
			}
		}
		
		@Override
		public String recv_chunk(int sessionid)
		{
			try
			{
				oprot_.writeMessageBegin(new TMessage("recv_chunk", (byte) 1, ++seqid_));
				recv_chunk_args args = new recv_chunk_args(sessionid);
				args.write(oprot_);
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
					throw new TApplicationException(4, "recv_chunk failed: out of sequence response");
				}
				recv_chunk_result result = new recv_chunk_result();
				result.read(iprot_);
				iprot_.readMessageEnd();
				// A reply whose field 0 was missing or not a string leaves success null; an empty
				// string is still returned as a result.
				if (result.success != null) { return result.success; }
				throw new TApplicationException(5, "recv_chunk failed: unknown result");
			}
			catch (Throwable thrown)
			{
				throw sneakyThrow(thrown);
			}
		}
		
		@Override
		public boolean rm(String path)
		{
			try
			{
				oprot_.writeMessageBegin(new TMessage("rm", (byte) 1, ++seqid_));
				rm_args args = new rm_args(path);
				args.write(oprot_);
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
					throw new TApplicationException(4, "rm failed: out of sequence response");
				}
				rm_result result = new rm_result();
				result.read(iprot_);
				iprot_.readMessageEnd();
				// As with open, the flag separates a returned false from a missing result, since
				// the boolean field defaults to false.
				if (result.issetVector[rm_result.SUCCESS_ISSET_ID]) { return result.success; }
				throw new TApplicationException(5, "rm failed: unknown result");
			}
			catch (Throwable thrown)
			{
				throw sneakyThrow(thrown);
			}
		}
		
		@Override
		public void rmdir(String path)
		{
			try
			{
				// rmdir follows the same void pattern as mkdir and close: no value is returned and
				// the reply body is only consumed.
				oprot_.writeMessageBegin(new TMessage("rmdir", (byte) 1, ++seqid_));
				rmdir_args args = new rmdir_args(path);
				args.write(oprot_);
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
					throw new TApplicationException(4, "rmdir failed: out of sequence response");
				}
				rmdir_result result = new rmdir_result();
				result.read(iprot_);
				iprot_.readMessageEnd();
				return;
			}
			catch (Throwable thrown)
			{
				throw sneakyThrow(thrown);
			}
		}
		
		@Override
		public void send_chunk(int sessionid, String data)
		{
			try
			{
				// The session id and the chunk data go in one call; the call still waits for the
				// empty reply, so each chunk is acknowledged before the next one can be sent.
				oprot_.writeMessageBegin(new TMessage("send_chunk", (byte) 1, ++seqid_));
				send_chunk_args args = new send_chunk_args(sessionid, data);
				args.write(oprot_);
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
					throw new TApplicationException(4, "send_chunk failed: out of sequence response");
				}
				send_chunk_result result = new send_chunk_result();
				result.read(iprot_);
				iprot_.readMessageEnd();
				return;
			}
			catch (Throwable thrown)
			{
				throw sneakyThrow(thrown);
			}
		}
		
		// Rethrows any throwable, checked or not, without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
		{
			// The unchecked cast to T is erased at run time, so the original throwable is thrown
			// as is; the RuntimeException return type only lets callers write throw
			// sneakyThrow(...) so the compiler treats the call as ending the method.
			throw (T) thrown;
		}
		
		/**
		 * Id of the most recent call; starts at 0, is shared by all methods, and wraps past
		 * Integer.MAX_VALUE to negative values.
		 */
		protected int seqid_;
	}
	
	/**
	 * Argument struct for close: one i32 session id in field 1, written by Client.close and read
	 * by Processor.
	 */
	public static final class close_args implements Serializable
	{
		public close_args()
		{
			super();
		}
		
		public close_args(int sessionid)
		{
			this();
			this.sessionid = sessionid;
			// The isset flag is recorded, but write ignores it and always sends sessionid, so an
			// id never set goes out as 0.
			issetVector[SESSIONID_ISSET_ID] = true;
		}
		
		public void read(TProtocol iprot) throws TException
		{
			iprot.readStructBegin();
			while (true)
			{
				// Fields are read in whatever order they arrive until a stop field; each is
				// matched first by id and then by type.
				TField schemeField = iprot.readFieldBegin();
				if (schemeField.type == 0)
				{
					break;
				}
				switch (schemeField.id)
				{
				case 1:
					// A field 1 with the wrong type, for example a string, is skipped, leaving
					// sessionid at its previous value (0 on a new instance) and its flag
					// unchanged.
					if (schemeField.type == 8)
					{
						sessionid = iprot.readI32();
						issetVector[SESSIONID_ISSET_ID] = true;
					}
					else
					{ 
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;
				default:
					// Unknown field ids are skipped rather than rejected, so a peer sending extra
					// fields is still decoded.
					TProtocolUtil.skip(iprot, schemeField.type);
				}
				iprot.readFieldEnd();
			}
			iprot.readStructEnd();
		}
		
		public int sessionid;
		
		public void write(TProtocol oprot) throws TException
		{
			oprot.writeStructBegin(new TStruct("close_args"));
			oprot.writeFieldBegin(SESSIONID_FIELD_DESC);
			oprot.writeI32(sessionid);
			oprot.writeFieldEnd();
			// The stop field marks the struct's end; the reading loop breaks on it.
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}
		
		private static final TField SESSIONID_FIELD_DESC = new TField("sessionid", (byte) 8, (short) 1);
		/**
		 * One flag per primitive field, since an int cannot be null to show that it was never set.
		 */
		private boolean[]                    issetVector          = new boolean[1];
		private static final int             SESSIONID_ISSET_ID   = 0;
	}
	
	/**
	 * Reply struct for close: it carries no fields, so write emits only a stop and read discards
	 * anything it finds.
	 */
	public static final class close_result implements Serializable
	{
		public void read(TProtocol iprot) throws TException
		{
			iprot.readStructBegin();
			while (true)
			{
				TField schemeField = iprot.readFieldBegin();
				if (schemeField.type == 0)
				{
					break;
				}
				// With no known fields, every field id falls to default and is skipped until the
				// stop.
				short fieldId = schemeField.id;
				switch (fieldId)
				{
				default:
					TProtocolUtil.skip(iprot, schemeField.type);
				}
				iprot.readFieldEnd();
			}
			iprot.readStructEnd();
		}
		
		public void write(TProtocol oprot) throws TException
		{
			oprot.writeStructBegin(new TStruct("close_result"));
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}
	}
	
	/**
	 * Argument struct for mkdir: the path string in field 1.
	 */
	public static final class mkdir_args implements Serializable
	{
		public mkdir_args()
		{
			super();
		}
		
		public mkdir_args(String path)
		{
			this();
			this.path = path;
		}
		
		public void read(TProtocol iprot) throws TException
		{
			iprot.readStructBegin();
			while (true)
			{
				TField schemeField = iprot.readFieldBegin();
				if (schemeField.type == 0)
				{
					break;
				}
				switch (schemeField.id)
				{
				case 1:
					// Only a string-typed field 1 sets path; anything else is skipped and path
					// stays null.
					if (schemeField.type == 11)
					{
						path = iprot.readString();
					}
					else
					{
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;
				default:
					TProtocolUtil.skip(iprot, schemeField.type);
				}
				iprot.readFieldEnd();
			}
			iprot.readStructEnd();
		}
		
		public String path;
		
		public void write(TProtocol oprot) throws TException
		{
			oprot.writeStructBegin(new TStruct("mkdir_args"));
			// Strings use null for unset, so no isset flag is kept; a null path is omitted and
			// arrives as null on the other side.
			if (this.path != null)
			{
				oprot.writeFieldBegin(PATH_FIELD_DESC);
				oprot.writeString(this.path);
				oprot.writeFieldEnd();
			}
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}
		
		private static final TField PATH_FIELD_DESC = new TField("path", (byte) 11, (short) 1);
	}
	
	/**
	 * Reply struct for mkdir; like close_result it has no fields.
	 */
	public static final class mkdir_result implements Serializable
	{
		public void read(TProtocol iprot) throws TException
		{
			iprot.readStructBegin();
			while (true)
			{
				TField schemeField = iprot.readFieldBegin();
				if (schemeField.type == 0)
				{
					break;
				}
				short fieldId = schemeField.id;
				switch (fieldId)
				{
				default:
					TProtocolUtil.skip(iprot, schemeField.type);
				}
				iprot.readFieldEnd();
			}
			iprot.readStructEnd();
		}
		
		public void write(TProtocol oprot) throws TException
		{
			oprot.writeStructBegin(new TStruct("mkdir_result"));
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}
	}
	
	/**
	 * Argument struct for open: the path string in field 1 and the mode as an i32 in field 2.
	 */
	public static final class open_args implements Serializable
	{
		public open_args()
		{
			super();
		}
		
		public open_args(String path, OpenMode mode)
		{
			this();
			this.path = path;
			this.mode = mode;
		}
		
		public void read(TProtocol iprot) throws TException
		{
			iprot.readStructBegin();
			while (true)
			{
				TField schemeField = iprot.readFieldBegin();
				if (schemeField.type == 0)
				{
					break;
				}
				switch (schemeField.id)
				{
				case 1:
					if (schemeField.type == 11)
					{
						path = iprot.readString();
					}
					else
					{
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;
				case 2:
					if (schemeField.type == 8)
					{
						// The i32 on the wire is turned back into an OpenMode through findByValue,
						// mirroring the getValue call in write.
						mode = OpenMode.findByValue(iprot.readI32());
					}
					else
					{
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;
				default:
					TProtocolUtil.skip(iprot, schemeField.type);
				}
				iprot.readFieldEnd();
			}
			iprot.readStructEnd();
		}
		
		public String   path;
		
		public OpenMode mode;
		
		public void write(TProtocol oprot) throws TException
		{
			oprot.writeStructBegin(new TStruct("open_args"));
			if (this.path != null)
			{
				oprot.writeFieldBegin(PATH_FIELD_DESC);
				oprot.writeString(this.path);
				oprot.writeFieldEnd();
			}
			// A null mode sends no field 2, so the reader's mode stays null.
			if (this.mode != null)
			{
				oprot.writeFieldBegin(MODE_FIELD_DESC);
				oprot.writeI32(this.mode.getValue());
				oprot.writeFieldEnd();
			}
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}
		
		private static final TField PATH_FIELD_DESC = new TField("path", (byte) 11, (short) 1);
		private static final TField MODE_FIELD_DESC = new TField("mode", (byte) 8, (short) 2);
	}
	
	/**
	 * Reply struct for open: like every result struct here, it carries the return value in field
	 * 0, here an i32.
	 */
	public static final class open_result implements Serializable
	{
		public open_result()
		{
			super();
		}
		
		public open_result(int success)
		{
			this();
			this.success = success;
			// Building with a value marks it set, so write will emit it.
			issetVector[SUCCESS_ISSET_ID] = true;
		}
		
		public void read(TProtocol iprot) throws TException
		{
			iprot.readStructBegin();
			while (true)
			{
				TField schemeField = iprot.readFieldBegin();
				if (schemeField.type == 0)
				{
					break;
				}
				switch (schemeField.id)
				{
				case 0:
					if (schemeField.type == 8)
					{
						success = iprot.readI32();
						issetVector[SUCCESS_ISSET_ID] = true;
					}
					else
					{
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;
				default:
					TProtocolUtil.skip(iprot, schemeField.type);
				}
				iprot.readFieldEnd();
			}
			iprot.readStructEnd();
		}
		
		public int success;
		
		public void write(TProtocol oprot) throws TException
		{
			oprot.writeStructBegin(new TStruct("open_result"));
			// An unset success writes an empty struct, which the client reports as code 5.
			if (issetVector[SUCCESS_ISSET_ID])
			{
				oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
				oprot.writeI32(this.success);
				oprot.writeFieldEnd();
			}
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}
		
		private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 8, (short) 0);
		/**
		 * Holds the set flag for success; Client and Processor read and set it directly.
		 */
		private boolean[]                    issetVector        = new boolean[1];
		private static final int             SUCCESS_ISSET_ID   = 0;
	}
	
	/**
	 * Server-side dispatcher: each process call handles exactly one message, decoding it from
	 * iprot, running it on iface_ and writing the reply to oprot.
	 */
	public static class Processor<I extends Iface> implements TProcessor
	{
		public Processor(Iface iface_)
		{
			this.iface_ = iface_;
		}
		
		@Override
		public boolean process(TProtocol iprot, TProtocol oprot) throws TException
		{
			// Passing null makes the three-argument form read the header itself.
			return process(iprot, oprot, null);
		}
		
		/**
		 * A caller that has already read the header, for example to route by name, passes it in so
		 * it is not read twice; the body must still be unread.
		 */
		public boolean process(TProtocol iprot, TProtocol oprot, TMessage msg) throws TException
		{
			if (msg == null)
			{
				msg = iprot.readMessageBegin();
			}
			// The reply reuses the caller's id so that the client's sequence check accepts it.
			int seqid = msg.seqid;
			try
			{
				// Method names are matched exactly and case-sensitively; since the names are
				// distinct, the order of these checks does not change the result.
				if (msg.name.equals("open"))
				{
					open_args args = new open_args();
					args.read(iprot);
					iprot.readMessageEnd();
					open_result result = new open_result();
					// A null path or mode in the args reaches the implementation as null; no check
					// is made here.
					result.success = iface_.open(args.path, args.mode);
					// The flag must be set by hand because success is assigned directly rather
					// than through the constructor; without it write would omit the value.
					result.issetVector[open_result.SUCCESS_ISSET_ID] = true;
					oprot.writeMessageBegin(new TMessage("open", (byte) 2, seqid));
					result.write(oprot);
					oprot.writeMessageEnd();
					oprot.getTransport().flush();
				}
				else if (msg.name.equals("send_chunk"))
				{
					send_chunk_args args = new send_chunk_args();
					args.read(iprot);
					iprot.readMessageEnd();
					send_chunk_result result = new send_chunk_result();
					iface_.send_chunk(args.sessionid, args.data);
					oprot.writeMessageBegin(new TMessage("send_chunk", (byte) 2, seqid));
					result.write(oprot);
					oprot.writeMessageEnd();
					oprot.getTransport().flush();
				}
				else if (msg.name.equals("recv_chunk"))
				{
					recv_chunk_args args = new recv_chunk_args();
					args.read(iprot);
					iprot.readMessageEnd();
					recv_chunk_result result = new recv_chunk_result();
					// A string result has no flag: if recv_chunk returns null, field 0 is omitted
					// and the client throws code 5.
					result.success = iface_.recv_chunk(args.sessionid);
					oprot.writeMessageBegin(new TMessage("recv_chunk", (byte) 2, seqid));
					result.write(oprot);
					oprot.writeMessageEnd();
					oprot.getTransport().flush();
				}
				else if (msg.name.equals("close"))
				{
					close_args args = new close_args();
					args.read(iprot);
					iprot.readMessageEnd();
					close_result result = new close_result();
					// For void methods the empty result is written only after the call returns
					// normally.
					iface_.close(args.sessionid);
					oprot.writeMessageBegin(new TMessage("close", (byte) 2, seqid));
					result.write(oprot);
					oprot.writeMessageEnd();
					oprot.getTransport().flush();
				}
				else if (msg.name.equals("rm"))
				{
					rm_args args = new rm_args();
					args.read(iprot);
					iprot.readMessageEnd();
					rm_result result = new rm_result();
					result.success = iface_.rm(args.path);
					// Same reason as for open: without the flag the boolean would not be written.
					result.issetVector[rm_result.SUCCESS_ISSET_ID] = true;
					oprot.writeMessageBegin(new TMessage("rm", (byte) 2, seqid));
					result.write(oprot);
					oprot.writeMessageEnd();
					oprot.getTransport().flush();
				}
				else if (msg.name.equals("mkdir"))
				{
					mkdir_args args = new mkdir_args();
					args.read(iprot);
					iprot.readMessageEnd();
					mkdir_result result = new mkdir_result();
					iface_.mkdir(args.path);
					oprot.writeMessageBegin(new TMessage("mkdir", (byte) 2, seqid));
					result.write(oprot);
					oprot.writeMessageEnd();
					oprot.getTransport().flush();
				}
				else if (msg.name.equals("rmdir"))
				{
					rmdir_args args = new rmdir_args();
					args.read(iprot);
					iprot.readMessageEnd();
					rmdir_result result = new rmdir_result();
					iface_.rmdir(args.path);
					oprot.writeMessageBegin(new TMessage("rmdir", (byte) 2, seqid));
					result.write(oprot);
					oprot.writeMessageEnd();
					oprot.getTransport().flush();
				}
				else
				{
					// The unknown call's arguments are skipped as one struct, so the input moves
					// past the message body before the error reply is written.
					TProtocolUtil.skip(iprot, (byte) 12);
					iprot.readMessageEnd();
					TApplicationException x = new TApplicationException(1, "Invalid method name: '" + msg.name + "'");
					// Reply type 3 carries the error struct in place of a result, with code 1 and
					// the received name and id.
					oprot.writeMessageBegin(new TMessage(msg.name, (byte) 3, msg.seqid));
					x.write(oprot);
					oprot.writeMessageEnd();
					oprot.getTransport().flush();
				}
				// true means a message was processed and answered, including a call to an unknown
				// method name.
				return true;
			}
			catch (TException ex)
			{
				// On a decoding failure the message end is still consumed, and a code 7 error
				// reply carrying the exception's message is sent. Exceptions of other types,
				// including those thrown by iface_, are not caught here and leave without a reply.
				iprot.readMessageEnd();
				TApplicationException x = new TApplicationException(7, ex.getMessage());
				oprot.writeMessageBegin(new TMessage(msg.name, (byte) 3, seqid));
				x.write(oprot);
				oprot.writeMessageEnd();
				oprot.getTransport().flush();
				// false tells the caller that the call failed to decode, even though an error
				// reply has been sent.
				return false;
			}
		}
		
		/**
		 * Implementation that receives every decoded call; set once in the constructor.
		 */
		private Iface iface_;
	}
	
	/**
	 * Argument struct for recv_chunk: the i32 session id in field 1, encoded exactly like
	 * close_args.
	 */
	public static final class recv_chunk_args implements Serializable
	{
		public recv_chunk_args()
		{
			super();
		}
		
		public recv_chunk_args(int sessionid)
		{
			this();
			this.sessionid = sessionid;
			issetVector[SESSIONID_ISSET_ID] = true;
		}
		
		public void read(TProtocol iprot) throws TException
		{
			iprot.readStructBegin();
			while (true)
			{
				TField schemeField = iprot.readFieldBegin();
				if (schemeField.type == 0)
				{
					break;
				}
				switch (schemeField.id)
				{
				case 1:
					if (schemeField.type == 8)
					{
						sessionid = iprot.readI32();
						issetVector[SESSIONID_ISSET_ID] = true;
					}
					else
					{
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;
				default:
					TProtocolUtil.skip(iprot, schemeField.type);
				}
				iprot.readFieldEnd();
			}
			iprot.readStructEnd();
		}
		
		public int sessionid;
		
		public void write(TProtocol oprot) throws TException
		{
			oprot.writeStructBegin(new TStruct("recv_chunk_args"));
			// As in close_args, sessionid is always written whatever its flag says.
			oprot.writeFieldBegin(SESSIONID_FIELD_DESC);
			oprot.writeI32(sessionid);
			oprot.writeFieldEnd();
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}
		
		private static final TField SESSIONID_FIELD_DESC = new TField("sessionid", (byte) 8, (short) 1);
		private boolean[]                    issetVector          = new boolean[1];
		private static final int             SESSIONID_ISSET_ID   = 0;
	}
	
	/**
	 * Reply struct for recv_chunk: the returned string in field 0, with null meaning absent.
	 */
	public static final class recv_chunk_result implements Serializable
	{
		public recv_chunk_result()
		{
			super();
		}
		
		public recv_chunk_result(String success)
		{
			this();
			this.success = success;
		}
		
		public void read(TProtocol iprot) throws TException
		{
			iprot.readStructBegin();
			while (true)
			{
				TField schemeField = iprot.readFieldBegin();
				if (schemeField.type == 0)
				{
					break;
				}
				switch (schemeField.id)
				{
				case 0:
					// A field 0 of any type other than string is skipped, leaving success null,
					// which the client reports as code 5.
					if (schemeField.type == 11)
					{
						success = iprot.readString();
					}
					else
					{
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;
				default:
					TProtocolUtil.skip(iprot, schemeField.type);
				}
				iprot.readFieldEnd();
			}
			iprot.readStructEnd();
		}
		
		public String success;
		
		public void write(TProtocol oprot) throws TException
		{
			oprot.writeStructBegin(new TStruct("recv_chunk_result"));
			// A null chunk is omitted rather than sent, so null and a missing result look the same
			// on the wire.
			if (this.success != null)
			{
				oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
				oprot.writeString(this.success);
				oprot.writeFieldEnd();
			}
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}
		
		private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 11, (short) 0);
	}
	
	/**
	 * Argument struct for rm: the path string in field 1, the same layout as mkdir_args and
	 * rmdir_args.
	 */
	public static final class rm_args implements Serializable
	{
		public rm_args()
		{
			super();
		}
		
		public rm_args(String path)
		{
			this();
			this.path = path;
		}
		
		public void read(TProtocol iprot) throws TException
		{
			iprot.readStructBegin();
			while (true)
			{
				TField schemeField = iprot.readFieldBegin();
				if (schemeField.type == 0)
				{
					break;
				}
				switch (schemeField.id)
				{
				case 1:
					if (schemeField.type == 11)
					{
						path = iprot.readString();
					}
					else
					{
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;
				default:
					TProtocolUtil.skip(iprot, schemeField.type);
				}
				iprot.readFieldEnd();
			}
			iprot.readStructEnd();
		}
		
		public String path;
		
		public void write(TProtocol oprot) throws TException
		{
			oprot.writeStructBegin(new TStruct("rm_args"));
			if (this.path != null)
			{
				oprot.writeFieldBegin(PATH_FIELD_DESC);
				oprot.writeString(this.path);
				oprot.writeFieldEnd();
			}
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}
		
		private static final TField PATH_FIELD_DESC = new TField("path", (byte) 11, (short) 1);
	}
	
	/**
	 * Reply struct for rm: the boolean return value in field 0 plus an isset flag.
	 */
	public static final class rm_result implements Serializable
	{
		public rm_result()
		{
			super();
		}
		
		public rm_result(boolean success)
		{
			this();
			this.success = success;
			issetVector[SUCCESS_ISSET_ID] = true;
		}
		
		public void read(TProtocol iprot) throws TException
		{
			iprot.readStructBegin();
			while (true)
			{
				TField schemeField = iprot.readFieldBegin();
				if (schemeField.type == 0)
				{
					break;
				}
				switch (schemeField.id)
				{
				case 0:
					// Only a bool-typed field sets success; a field 0 of another type is skipped
					// and leaves the flag false.
					if (schemeField.type == 2)
					{
						success = iprot.readBool();
						issetVector[SUCCESS_ISSET_ID] = true;
					}
					else
					{
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;
				default:
					TProtocolUtil.skip(iprot, schemeField.type);
				}
				iprot.readFieldEnd();
			}
			iprot.readStructEnd();
		}
		
		public boolean success;
		
		public void write(TProtocol oprot) throws TException
		{
			oprot.writeStructBegin(new TStruct("rm_result"));
			// The value is written only when set, so a returned false is still sent explicitly
			// once the flag is true.
			if (issetVector[SUCCESS_ISSET_ID])
			{
				oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
				oprot.writeBool(this.success);
				oprot.writeFieldEnd();
			}
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}
		
		private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 2, (short) 0);
		private boolean[]                    issetVector        = new boolean[1];
		private static final int             SUCCESS_ISSET_ID   = 0;
	}
	
	/**
	 * Argument struct for rmdir: the path string in field 1.
	 */
	public static final class rmdir_args implements Serializable
	{
		public rmdir_args()
		{
			super();
		}
		
		public rmdir_args(String path)
		{
			this();
			this.path = path;
		}
		
		public void read(TProtocol iprot) throws TException
		{
			iprot.readStructBegin();
			while (true)
			{
				TField schemeField = iprot.readFieldBegin();
				if (schemeField.type == 0)
				{
					break;
				}
				switch (schemeField.id)
				{
				case 1:
					if (schemeField.type == 11)
					{
						path = iprot.readString();
					}
					else
					{
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;
				default:
					TProtocolUtil.skip(iprot, schemeField.type);
				}
				iprot.readFieldEnd();
			}
			iprot.readStructEnd();
		}
		
		public String path;
		
		public void write(TProtocol oprot) throws TException
		{
			oprot.writeStructBegin(new TStruct("rmdir_args"));
			if (this.path != null)
			{
				oprot.writeFieldBegin(PATH_FIELD_DESC);
				oprot.writeString(this.path);
				oprot.writeFieldEnd();
			}
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}
		
		private static final TField PATH_FIELD_DESC = new TField("path", (byte) 11, (short) 1);
	}
	
	/**
	 * Reply struct for rmdir; empty like the other void results.
	 */
	public static final class rmdir_result implements Serializable
	{
		public void read(TProtocol iprot) throws TException
		{
			iprot.readStructBegin();
			while (true)
			{
				TField schemeField = iprot.readFieldBegin();
				if (schemeField.type == 0)
				{
					break;
				}
				short fieldId = schemeField.id;
				switch (fieldId)
				{
				default:
					TProtocolUtil.skip(iprot, schemeField.type);
				}
				iprot.readFieldEnd();
			}
			iprot.readStructEnd();
		}
		
		public void write(TProtocol oprot) throws TException
		{
			oprot.writeStructBegin(new TStruct("rmdir_result"));
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}
	}
	
	/**
	 * Argument struct for send_chunk: the session id as an i32 in field 1 and the chunk data
	 * string in field 2.
	 */
	public static final class send_chunk_args implements Serializable
	{
		public send_chunk_args()
		{
			super();
		}
		
		public send_chunk_args(int sessionid, String data)
		{
			this();
			this.sessionid = sessionid;
			// Only sessionid gets a flag; data relies on null for unset.
			issetVector[SESSIONID_ISSET_ID] = true;
			this.data = data;
		}
		
		public void read(TProtocol iprot) throws TException
		{
			iprot.readStructBegin();
			while (true)
			{
				TField schemeField = iprot.readFieldBegin();
				if (schemeField.type == 0)
				{
					break;
				}
				// The two fields may arrive in either order; each id is handled on its own.
				switch (schemeField.id)
				{
				case 1:
					if (schemeField.type == 8)
					{
						sessionid = iprot.readI32();
						issetVector[SESSIONID_ISSET_ID] = true;
					}
					else
					{
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;
				case 2:
					if (schemeField.type == 11)
					{
						data = iprot.readString();
					}
					else
					{
						TProtocolUtil.skip(iprot, schemeField.type);
					}
					break;
				default:
					TProtocolUtil.skip(iprot, schemeField.type);
				}
				iprot.readFieldEnd();
			}
			iprot.readStructEnd();
		}
		
		public int    sessionid;
		
		public String data;
		
		public void write(TProtocol oprot) throws TException
		{
			oprot.writeStructBegin(new TStruct("send_chunk_args"));
			// sessionid is written unconditionally, while data follows only when non-null, so a
			// null chunk decodes as null on the server.
			oprot.writeFieldBegin(SESSIONID_FIELD_DESC);
			oprot.writeI32(sessionid);
			oprot.writeFieldEnd();
			if (this.data != null)
			{
				oprot.writeFieldBegin(DATA_FIELD_DESC);
				oprot.writeString(this.data);
				oprot.writeFieldEnd();
			}
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}
		
		private static final TField SESSIONID_FIELD_DESC = new TField("sessionid", (byte) 8, (short) 1);
		private static final TField DATA_FIELD_DESC      = new TField("data", (byte) 11, (short) 2);
		private boolean[]                    issetVector          = new boolean[1];
		private static final int             SESSIONID_ISSET_ID   = 0;
	}
	
	/**
	 * Reply struct for send_chunk; it carries no fields and only acknowledges the call.
	 */
	public static final class send_chunk_result implements Serializable
	{
		public void read(TProtocol iprot) throws TException
		{
			iprot.readStructBegin();
			while (true)
			{
				TField schemeField = iprot.readFieldBegin();
				if (schemeField.type == 0)
				{
					break;
				}
				short fieldId = schemeField.id;
				switch (fieldId)
				{
				default:
					TProtocolUtil.skip(iprot, schemeField.type);
				}
				iprot.readFieldEnd();
			}
			iprot.readStructEnd();
		}
		
		public void write(TProtocol oprot) throws TException
		{
			oprot.writeStructBegin(new TStruct("send_chunk_result"));
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}
	}
}
