/*
 * Defines a one-call remote service, receiveData, which hands a Session, a start offset and a byte
 * fragment to the implementation, together with both sides of its wire code. receiveData_args
 * encodes those three values, and receiveData_result is an empty reply that only confirms the call
 * finished. Client writes the call, flushes and blocks for the reply, checking its message type
 * and sequence id. Processor reads the call, runs the Iface implementation and answers under the
 * caller's sequence id.
 */
package com.amazon.whisperlink.service.data;

import java.io.Serializable;
import java.nio.ByteBuffer;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

public class DataRequester
{
   /**
    * The reply to receiveData has no fields; read skips every field up to the stop marker of type
    * 0.
    */
   public static final class receiveData_result implements Serializable
  {
    public void read(TProtocol iprot) throws TException
    {
      iprot.readStructBegin();
      for (;;)
      {
        TField field = iprot.readFieldBegin();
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
      oprot.writeStructBegin(new TStruct("receiveData_result"));
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }
  
  public static final class receiveData_args
    implements Serializable
  {
    /**
     * Ids 1 to 3 with types 12, 10 and 11 match read's cases: a nested Session, a value read with
     * readI64 and a value read with readBinary.
     */
    private static final TField SESSION_FIELD_DESC = new TField("session", (byte)12, 
      (short)1);
    private static final TField START_BYTE_FIELD_DESC = new TField("startByte", (byte)10, 
      (short)2);
    private static final TField DATA_FRAGMENT_FIELD_DESC = new TField("dataFragment", (byte)11, 
      (short)3);
    private static final int __STARTBYTE_ISSET_ID = 0;
    public Session session;
    public long startByte;
    public byte[] dataFragment;
    
    public receiveData_args() {}
    
    public receiveData_args(Session session, long startByte, byte[] dataFragment)
    {
      this.session = session;
      this.startByte = startByte;
      __isset_vector[0] = true;
      this.dataFragment = dataFragment;
    }
    
    /**
     * Slot 0 records whether startByte was set; write sends startByte whatever this slot holds, so
     * an unset offset goes out as 0.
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
        switch (field.id)
        {
        case 1: 
          if (field.type == 12)
          {
            session = new Session();
            session.read(iprot);
          }
          else
          {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: 
          if (field.type == 10)
          {
            startByte = iprot.readI64();
            __isset_vector[0] = true;
          }
          else
          {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: 
          // The fragment is read as raw bytes; on a type mismatch dataFragment keeps its prior
          // value, null on a fresh instance.
          if (field.type == 11) {
            dataFragment = TBaseHelper.byteBufferToByteArray(iprot.readBinary());
          } else {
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
      oprot.writeStructBegin(new TStruct("receiveData_args"));
      if (session != null)
      {
        oprot.writeFieldBegin(SESSION_FIELD_DESC);
        session.write(oprot);
        oprot.writeFieldEnd();
      }
      // startByte is a primitive long and is always written, while session and dataFragment are
      // left out when null.
      oprot.writeFieldBegin(START_BYTE_FIELD_DESC);
      oprot.writeI64(startByte);
      oprot.writeFieldEnd();
      if (dataFragment != null)
      {
        oprot.writeFieldBegin(DATA_FRAGMENT_FIELD_DESC);
        oprot.writeBinary(ByteBuffer.wrap(dataFragment));
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }
  
  public static abstract interface Iface
  {
    public abstract void receiveData(Session paramSession, long paramLong, byte[] paramArrayOfByte);
  }
  
  public static class Processor<I extends Iface>
    implements TProcessor
  {
    private DataRequester.Iface iface_;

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
     * Reads the header unless one is passed in, dispatches on the name and echoes the caller's
     * sequence id; returns false only after answering a SerializationException with a code 7
     * exception reply.
     */
    public boolean process(TProtocol iprot, TProtocol oprot, TMessage msg)
      throws TException
    {
      boolean success = false;
      if (msg == null) {
        msg = iprot.readMessageBegin();
      }
      int seqid = msg.seqid;
      try
      {
        if (msg.name.equals("receiveData"))
        {
          DataRequester.receiveData_args args = new DataRequester.receiveData_args();
          args.read(iprot);
          // The whole call is consumed before receiveData runs, and the type 2 reply is written
          // only after it returns.
          iprot.readMessageEnd();
          DataRequester.receiveData_result result = new DataRequester.receiveData_result();
          iface_.receiveData(args.session, args.startByte, args.dataFragment);
          oprot.writeMessageBegin(new TMessage("receiveData", (byte)2, seqid));
          
          result.write(oprot);
          oprot.writeMessageEnd();
          oprot.getTransport().flush();
        }
        else
        {
          // Unknown method: skip its arguments and reply with an exception
          TProtocolUtil.skip(iprot, (byte)12);
          iprot.readMessageEnd();
          // Code 1 with message type 3 tells Client to decode an ApplicationException.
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
   * Blocking stub for receiveData; seqid_ is shared by every call made through this instance.
   */
  public static class Client
    extends TServiceClient implements DataRequester.Iface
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
	public void receiveData(Session session, long startByte, byte[] dataFragment)
    {
      try
      {
        // seqid_ is raised before sending; after two calls the next one carries 3, and only a
        // reply with 3 is accepted.
        oprot_.writeMessageBegin(new TMessage("receiveData", (byte)1, ++seqid_));
        DataRequester.receiveData_args args = new DataRequester.receiveData_args(session, startByte, dataFragment);
        args.write(oprot_);
        oprot_.writeMessageEnd();
        oprot_.getTransport().flush();
        
        TMessage msg = iprot_.readMessageBegin();
        // An exception reply is decoded, its frame closed, and then it is thrown.
        if (msg.type == 3)
        {
          TApplicationException x = TApplicationException.read(iprot_);
          iprot_.readMessageEnd();
          throw x;
        }
        // A mismatched reply id raises code 4.
        if (msg.seqid != seqid_) {
          throw new TApplicationException(4, "receiveData failed: out of sequence response");
        }
        DataRequester.receiveData_result result = new DataRequester.receiveData_result();
        // The empty result is still read so that the reply frame is consumed and the stream stays
        // in step for the next call.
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
      // The cast to T is erased at runtime, so t is thrown unchanged without being declared.
      throw ((T)t);
    }
    
    
    /**
     * Builds Clients; the one-argument form uses the same Protocol for both directions.
     */
    public static class Factory
      implements TServiceClientFactory<DataRequester.Client>
    {
      @Override
	public DataRequester.Client getClient(TProtocol prot)
      {
        return new DataRequester.Client(prot, prot);
      }
      
      public DataRequester.Client getClient(TProtocol iprot, TProtocol oprot)
      {
        return new DataRequester.Client(iprot, oprot);
      }

	public TServiceClient getServiceClient(TProtocol iprot, TProtocol oprot) {
		return getClient(iprot, oprot);
	}
    }
  }
}
