/*
 * Defines a remote service with two calls, initiateTransfer and cancelTransfer, and the wire code
 * for both sides of it. Each call has an _args struct that the caller writes and a _result struct
 * that the callee writes back, both encoded field by field through a Protocol. Client writes the
 * arguments as a call message, flushes, then blocks reading the matching reply. Processor reads
 * the call, dispatches by method name to an Iface implementation and writes the reply under the
 * same sequence id. Every message must follow the begin, struct, end order exactly, or the stream
 * falls out of step for the next message.
 */
package com.amazon.whisperlink.service.data;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;

import java.io.Serializable;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

public class DataExporter
{
  /**
   * Empty reply for cancelTransfer: it has no fields, so write emits only the stop marker and read
   * skips whatever fields arrive.
   */
  public static final class cancelTransfer_result implements Serializable
  {
    public void read(TProtocol iprot) throws TException
    {
      iprot.readStructBegin();
      for (;;)
      {
        TField field = iprot.readFieldBegin();
        // A field type of 0 is the stop marker that ends the struct; any field before it is
        // skipped because this struct defines none, so a reply with extra fields still parses.
        if (field.type == 0) {
          break;
        }
        short fieldId = field.id;
        TProtocolUtil.skip(iprot, field.type);
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }
    
    public void write(TProtocol oprot) throws TException
    {
      oprot.writeStructBegin(new TStruct("cancelTransfer_result"));
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }
  
  public static final class cancelTransfer_args
    implements Serializable
  {
    /**
     * Field id 1 with type 8, the type that read decodes with readI32, so sessionId travels as a
     * 32-bit integer.
     */
    private static final TField SESSION_ID_FIELD_DESC = new TField("sessionId", (byte)8, 
      (short)1);
    private static final int __SESSIONID_ISSET_ID = 0;
    public int sessionId;
    
    public cancelTransfer_args() {}
    
    public cancelTransfer_args(int sessionId)
    {
      this.sessionId = sessionId;
      __isset_vector[0] = true;
    }
    
    /**
     * Slot 0 (__SESSIONID_ISSET_ID) records whether sessionId was assigned; the value constructor
     * and read set it, but write sends sessionId regardless, so an unassigned id goes out as 0.
     */
    private boolean[] __isset_vector = new boolean[1];
    
    public void read(TProtocol iprot)
      throws TException
    {
      iprot.readStructBegin();
      for (;;)
      {
        TField field = iprot.readFieldBegin();
        if (field.type == 0) {
          break;
        }
        // Fields are matched by id, not by position, so they may arrive in any order; a known id
        // with an unexpected type is skipped rather than misread.
        switch (field.id)
        {
        case 1: 
          if (field.type == 8)
          {
            sessionId = iprot.readI32();
            __isset_vector[0] = true;
          }
          else
          {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default: 
          TProtocolUtil.skip(iprot, field.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }
    
    public void write(TProtocol oprot) throws TException
    {
      oprot.writeStructBegin(new TStruct("cancelTransfer_args"));
      // sessionId is always written, since a primitive int has no null to test.
      oprot.writeFieldBegin(SESSION_ID_FIELD_DESC);
      oprot.writeI32(sessionId);
      oprot.writeFieldEnd();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }
  
  public static final class initiateTransfer_result
    implements Serializable
  {
    /**
     * Field id 0 carries the return value; type 12 marks a nested struct that Session.write
     * encodes.
     */
    private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte)12, 
      (short)0);
    
    public initiateTransfer_result() {}
    
    public initiateTransfer_result(Session success)
    {
      this.success = success;
    }
    
    public Session success;
    
    public void read(TProtocol iprot)
      throws TException
    {
      iprot.readStructBegin();
      for (;;)
      {
        TField field = iprot.readFieldBegin();
        if (field.type == 0) {
          break;
        }
        switch (field.id)
        {
        case 0: 
          if (field.type == 12)
          {
            // A fresh Session is built for each read, so no value from an earlier read is partly
            // kept.
            success = new Session();
            success.read(iprot);
          }
          else
          {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default: 
          TProtocolUtil.skip(iprot, field.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }
    
    public void write(TProtocol oprot) throws TException
    {
      oprot.writeStructBegin(new TStruct("initiateTransfer_result"));
      // A null success leaves field 0 out of the reply; the Client then reads success back as null
      // and reports an unknown result.
      if (success != null)
      {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        success.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }
  
  public static final class initiateTransfer_args
    implements Serializable
  {
    /**
     * These ids and types must agree with the case labels in read: type 11 is decoded with
     * readString, type 12 with a nested struct read.
     */
    private static final TField DATA_SOURCE_FIELD_DESC = new TField("dataSource", (byte)12, 
      (short)1);
    private static final TField DATA_KEY_FIELD_DESC = new TField("dataKey", (byte)11, 
      (short)2);
    private static final TField REQUESTER_FIELD_DESC = new TField("requester", (byte)12, 
      (short)3);
    public Description dataSource;
    public String dataKey;
    public DeviceCallback requester;
    
    public initiateTransfer_args() {}
    
    public initiateTransfer_args(Description dataSource, String dataKey, DeviceCallback requester)
    {
      this.dataSource = dataSource;
      this.dataKey = dataKey;
      this.requester = requester;
    }
    
    public void read(TProtocol iprot)
      throws TException
    {
      iprot.readStructBegin();
      for (;;)
      {
        TField field = iprot.readFieldBegin();
        if (field.type == 0) {
          break;
        }
        switch (field.id)
        {
        case 1: 
          if (field.type == 12)
          {
            dataSource = new Description();
            dataSource.read(iprot);
          }
          else
          {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: 
          if (field.type == 11)
          {
            dataKey = iprot.readString();
          }
          else
          {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: 
          if (field.type == 12)
          {
            requester = new DeviceCallback();
            requester.read(iprot);
          }
          else
          {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default: 
          TProtocolUtil.skip(iprot, field.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }
    
    public void write(TProtocol oprot) throws TException
    {
      oprot.writeStructBegin(new TStruct("initiateTransfer_args"));
      // Each null reference is left out of the message, so after read on the other side that field
      // stays null.
      if (dataSource != null)
      {
        oprot.writeFieldBegin(DATA_SOURCE_FIELD_DESC);
        dataSource.write(oprot);
        oprot.writeFieldEnd();
      }
      if (dataKey != null)
      {
        oprot.writeFieldBegin(DATA_KEY_FIELD_DESC);
        oprot.writeString(dataKey);
        oprot.writeFieldEnd();
      }
      if (requester != null)
      {
        oprot.writeFieldBegin(REQUESTER_FIELD_DESC);
        requester.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }
  
  /**
   * Contract that Processor dispatches incoming calls to and that Client implements over the wire.
   */
  public static abstract interface Iface
  {
    public abstract Session initiateTransfer(Description paramDescription, String paramString, DeviceCallback paramDeviceCallback);
    
    public abstract void cancelTransfer(int paramInt);
  }
  
  public static class Processor<I extends Iface>
    implements TProcessor
  {
    private DataExporter.Iface iface_;

    public Processor(Iface iface)
    {
      iface_ = iface;
    }
    
    @Override
	public boolean process(TProtocol iprot, TProtocol oprot)
      throws TException
    {
      return process(iprot, oprot, null);
    }
    
    /**
     * Handles exactly one call. A header the caller has already read can be passed in msg;
     * otherwise it is read here, so the stream must sit at a message start. Returns true after
     * writing a reply or an invalid-name exception, false after answering a caught
     * SerializationException.
     */
    public boolean process(TProtocol iprot, TProtocol oprot, TMessage msg)
      throws TException
    {
      boolean success = false;
      if (msg == null) {
        msg = iprot.readMessageBegin();
      }
      // The caller's sequence id is echoed in every reply so that Client can match the reply to
      // its call.
      int seqid = msg.seqid;
      try
      {
        if (msg.name.equals("initiateTransfer"))
        {
          DataExporter.initiateTransfer_args args = new DataExporter.initiateTransfer_args();
          args.read(iprot);
          // The request frame is fully consumed before the service method runs.
          iprot.readMessageEnd();
          DataExporter.initiateTransfer_result result = new DataExporter.initiateTransfer_result();
          result.success = iface_.initiateTransfer(args.dataSource, args.dataKey, args.requester);
          // Message type 2 marks a normal reply; Client treats type 3 as an exception instead.
          oprot.writeMessageBegin(new TMessage("initiateTransfer", (byte)2, seqid));
          
          result.write(oprot);
          oprot.writeMessageEnd();
          oprot.getTransport().flush();
        }
        else if (msg.name.equals("cancelTransfer"))
        {
          DataExporter.cancelTransfer_args args = new DataExporter.cancelTransfer_args();
          args.read(iprot);
          iprot.readMessageEnd();
          DataExporter.cancelTransfer_result result = new DataExporter.cancelTransfer_result();
          iface_.cancelTransfer(args.sessionId);
          oprot.writeMessageBegin(new TMessage("cancelTransfer", (byte)2, seqid));
          
          result.write(oprot);
          oprot.writeMessageEnd();
          oprot.getTransport().flush();
        }
        else
        {
          // Unknown method: skip its arguments and reply with an exception
          TProtocolUtil.skip(iprot, (byte)12);
          iprot.readMessageEnd();
          // Code 1 goes with the invalid method name message; type 3 on the header tells Client to
          // decode an ApplicationException rather than a result.
          TApplicationException x = new TApplicationException(1, "Invalid method name: '" + msg.name + "'");
          
          oprot.writeMessageBegin(new TMessage(msg.name, (byte)3, seqid));
          
          x.write(oprot);
          oprot.writeMessageEnd();
          oprot.getTransport().flush();
        }
        success = true;
      }
      catch (TException e)
      {
        success = false;
        // The incoming frame is closed first; then the decoding error's message is sent back under
        // code 7 as an exception reply with the same sequence id.
        iprot.readMessageEnd();
        TApplicationException ex = new TApplicationException(7, e.getMessage());
        
        oprot.writeMessageBegin(new TMessage(msg.name, (byte)3, seqid));
        
        ex.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }
      return success;
    }
  }
  
  /**
   * Blocking stub that allows one call at a time: seqid_ is raised before each send and the next
   * reply must carry that same id.
   */
  public static class Client
    extends TServiceClient implements DataExporter.Iface
  {
    protected int seqid_;
    protected TProtocol iprot_;
    protected TProtocol oprot_;
    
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
	public Session initiateTransfer(Description dataSource, String dataKey, DeviceCallback requester)
    {
      try
      {
        // Type 1 marks a call; the pre-increment gives each call a new id, so the first call sends
        // 1 and accepts only a reply with seqid 1.
        oprot_.writeMessageBegin(new TMessage("initiateTransfer", (byte)1, ++seqid_));
        DataExporter.initiateTransfer_args args = new DataExporter.initiateTransfer_args(dataSource, dataKey, requester);
        args.write(oprot_);
        oprot_.writeMessageEnd();
        oprot_.getTransport().flush();
        
        TMessage msg = iprot_.readMessageBegin();
        // An exception reply is decoded and thrown before the sequence check runs.
        if (msg.type == 3)
        {
          TApplicationException x = TApplicationException.read(iprot_);
          iprot_.readMessageEnd();
          throw x;
        }
        // A reply whose id differs from the one just sent raises code 4.
        if (msg.seqid != seqid_) {
          throw new TApplicationException(4, "initiateTransfer failed: out of sequence response");
        }
        DataExporter.initiateTransfer_result result = new DataExporter.initiateTransfer_result();
        result.read(iprot_);
        iprot_.readMessageEnd();
        // A null success means the reply had no field 0; this raises code 5 instead of returning
        // null.
        if (result.success == null) {
          throw new TApplicationException(5, "initiateTransfer failed: unknown result");
        }
        return result.success;
      }
      catch (Throwable t)
      {
        // Every failure, checked ones included, leaves through rethrow unchanged, so callers see
        // the original exception type.
        throw rethrow(t);
      }
    }
    
    @Override
	public void cancelTransfer(int sessionId)
    {
      try
      {
        oprot_.writeMessageBegin(new TMessage("cancelTransfer", (byte)1, ++seqid_));
        DataExporter.cancelTransfer_args args = new DataExporter.cancelTransfer_args(sessionId);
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
        if (msg.seqid != seqid_) {
          throw new TApplicationException(4, "cancelTransfer failed: out of sequence response");
        }
        DataExporter.cancelTransfer_result result = new DataExporter.cancelTransfer_result();
        result.read(iprot_);
        iprot_.readMessageEnd();
        return;
      }
      catch (Throwable t)
      {
        rethrow(t);
      }
    }  
    
    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
      // The cast to T is erased at runtime, so t is thrown as is while the compiler treats the
      // throw as unchecked.
      throw ((T)t);
    }
    
    
    /**
     * Builds Clients; the one-argument form uses the same Protocol for input and output.
     */
    public static class Factory
      implements TServiceClientFactory<DataExporter.Client>
    {
      @Override
	public DataExporter.Client getClient(TProtocol prot)
      {
        return new DataExporter.Client(prot, prot);
      }
      
      public DataExporter.Client getClient(TProtocol iprot, TProtocol oprot)
      {
        return new DataExporter.Client(iprot, oprot);
      }

	/**
	 * Exposes getClient through the generic ServiceClient type.
	 */
	public TServiceClient getServiceClient(TProtocol iprot, TProtocol oprot) {
		return getClient(iprot, oprot);
	}
    }
  }
}
