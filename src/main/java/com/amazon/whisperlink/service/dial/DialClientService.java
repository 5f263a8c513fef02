/*
 * Implements a request/reply remote-call layer for five application-control operations: status,
 * launch, stop, install and info lookup. On the calling side, Client writes a call message with a
 * fresh sequence id, flushes, then blocks reading the reply, rejecting exception replies and
 * mismatched ids before decoding the result struct. On the serving side, Processor reads a message
 * header, dispatches by method name to a local Iface implementation, and writes a reply that
 * echoes the caller's sequence id. The nested _args and _result classes carry each call's
 * parameters and return value as id-tagged fields, skipping fields they do not recognise. A Client
 * holds its protocols and seqid_ with no lock, so calls on one Client must be made one at a time.
 */
package com.amazon.whisperlink.service.dial;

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

/**
 * Holds no state of its own; it only groups the interface, the client, the processor and the
 * per-call wire structs.
 */
public class DialClientService {

   /**
    * Both sides share this contract: Client forwards each method over the wire, and Processor
    * calls an implementation of it locally. No checked exceptions are declared, yet Client can
    * still raise ProtocolException or a remote DialException through sneakyThrow.
    */
   public interface Iface {
      public ApplicationStatus getApplicationStatus(String app)  ;

      public boolean launchApplication(String app, String data)  ;

      public boolean stopApplication(String app)  ;

      public boolean installApplication(String app)  ;

      /**
       * Besides returning info, a server-side failure can come back as a DialException carried in
       * the result's de field, which Client then throws.
       */
      public DialApplicationInfo getApplicationInfo(String app)  ;

   }

   /**
    * Each method performs one full round trip: write the call on oprot_, then read exactly one
    * reply on iprot_. Input and output may be the same Protocol object.
    */
   public static class Client extends TServiceClient implements Iface {
      public static class Factory implements TServiceClientFactory<Client> {
         @Override
         public Client getClient(TProtocol prot) {
            // Passes the one protocol as both input and output, for transports that read and write
            // over a single channel.
            return new Client(prot, prot);
         }
         @Override
         public Client getClient(TProtocol iprot, TProtocol oprot) {
            // Lets requests and replies travel over different protocol objects.
            return new Client(iprot, oprot);
         }
      };

      public Client(TProtocol iprot, TProtocol oprot) {
         super(iprot, oprot);
         iprot_ = iprot;
         oprot_ = oprot;
      }

      /**
       * Replies are read from iprot_; requests go out on oprot_. Both are protected so subclasses
       * can reach them directly as well as through the getters.
       */
      protected TProtocol iprot_;
      protected TProtocol oprot_;

      /**
       * Starts at 0 and is pre-incremented before each call, so the first call sends 1. After
       * Integer.MAX_VALUE calls it wraps to a negative value; replies are only compared for
       * equality, so matching still works.
       */
      protected int seqid_;

      public TProtocol getInputProtocol() {
         return this.iprot_;
      }

      public TProtocol getOutputProtocol() {
         return this.oprot_;
      }

      @Override
      public ApplicationStatus getApplicationStatus(String app)  
      {
         try {
            oprot_.writeMessageBegin(new TMessage("getApplicationStatus", (byte) 1, ++seqid_));
            getApplicationStatus_args args = new getApplicationStatus_args();
            args.applicationName = app;
            args.write(oprot_);
            oprot_.writeMessageEnd();
            // The flush must come before the read below; otherwise the request could stay buffered
            // while this thread waits for a reply the server never gets.
            oprot_.getTransport().flush();
            TMessage msg = iprot_.readMessageBegin();
            // A type-3 reply carries an ApplicationException in place of the result struct. It is
            // decoded and the message is closed so the input stays aligned for the next call, then
            // it is thrown.
            if (msg.type == 3) {
               TApplicationException x = TApplicationException.read(iprot_);
               iprot_.readMessageEnd();
               throw x;
            }
            // A differing id means this reply belongs to another call, such as a late answer to an
            // earlier request. It fails with code 4 instead of decoding the wrong payload.
            if (msg.seqid != seqid_) {
               throw new TApplicationException(4, "getApplicationStatus failed: out of sequence response");
            }
            getApplicationStatus_result result = new getApplicationStatus_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // success stays null when the reply held no field 0 of the integer type that
            // getApplicationStatus_result.read accepts; that case falls through to code 5 below.
            if (result.success != null) {
               return result.success;
            }
            // Reached when the reply decoded cleanly but carried no result, reported with code 5.
            throw new TApplicationException(5, "getApplicationStatus failed: unknown result");
         } catch (Throwable th) {
            // Every failure, including the checked ProtocolException and the ApplicationExceptions
            // thrown above, is rethrown unchanged. Nothing is wrapped, so callers can catch the
            // original type even though Iface declares none.
            throw sneakyThrow(th);
         }
      }

      @Override
      public boolean launchApplication(String app, String data)  
      {
         try {
            // Both strings go into one args struct; either may be null, and a null one is left out
            // of the message.
            oprot_.writeMessageBegin(new TMessage("launchApplication", (byte) 1, ++seqid_));
            launchApplication_args args = new launchApplication_args();
            args.applicationName = app;
            args.applicationData = data;
            args.write(oprot_);
            oprot_.writeMessageEnd();
            oprot_.getTransport().flush();
            TMessage msg = iprot_.readMessageBegin();
            // Same exception-reply handling as getApplicationStatus: decode, close the message,
            // then throw.
            if (msg.type == 3) {
               TApplicationException x = TApplicationException.read(iprot_);
               iprot_.readMessageEnd();
               throw x;
            }
            if (msg.seqid != seqid_) {
               throw new TApplicationException(4, "launchApplication failed: out of sequence response");
            }
            launchApplication_result result = new launchApplication_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // A primitive boolean cannot be null, so presence is shown by the isset flag, which
            // read sets only on a bool field 0. A reply of false with the flag set is a valid
            // answer, not a failure.
            if (result.__isset_vector[0]) {
               return result.success;
            }
            throw new TApplicationException(5, "launchApplication failed: unknown result");
         } catch (Throwable th) {
            throw sneakyThrow(th);
         }
      }

      @Override
      public boolean stopApplication(String app)  
      {
         try {
            // Same round trip as the other calls, under method name stopApplication.
            oprot_.writeMessageBegin(new TMessage("stopApplication", (byte) 1, ++seqid_));
            stopApplication_args args = new stopApplication_args();
            args.applicationName = app;
            args.write(oprot_);
            oprot_.writeMessageEnd();
            oprot_.getTransport().flush();
            TMessage msg = iprot_.readMessageBegin();
            if (msg.type == 3) {
               TApplicationException x = TApplicationException.read(iprot_);
               iprot_.readMessageEnd();
               throw x;
            }
            if (msg.seqid != seqid_) {
               throw new TApplicationException(4, "stopApplication failed: out of sequence response");
            }
            stopApplication_result result = new stopApplication_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // As in launchApplication, the flag and not the boolean's value decides whether a
            // result arrived.
            if (result.__isset_vector[0]) {
               return result.success;
            }
            throw new TApplicationException(5, "stopApplication failed: unknown result");
         } catch (Throwable th) {
            throw sneakyThrow(th);
         }
      }

      @Override
      public boolean installApplication(String app)  
      {
         try {
            // Same round trip, under method name installApplication.
            oprot_.writeMessageBegin(new TMessage("installApplication", (byte) 1, ++seqid_));
            installApplication_args args = new installApplication_args();
            args.applicationName = app;
            args.write(oprot_);
            oprot_.writeMessageEnd();
            oprot_.getTransport().flush();
            TMessage msg = iprot_.readMessageBegin();
            if (msg.type == 3) {
               TApplicationException x = TApplicationException.read(iprot_);
               iprot_.readMessageEnd();
               throw x;
            }
            if (msg.seqid != seqid_) {
               throw new TApplicationException(4, "installApplication failed: out of sequence response");
            }
            installApplication_result result = new installApplication_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // Without the flag, for example when the server wrote no success field, this falls
            // through to the code-5 error.
            if (result.__isset_vector[0]) {
               return result.success;
            }
            throw new TApplicationException(5, "installApplication failed: unknown result");
         } catch (Throwable th) {
            throw sneakyThrow(th);
         }
      }

      @Override
      public DialApplicationInfo getApplicationInfo(String app)  
      {
         try {
            // Sends only the application name; the reply can carry either info or a DialException.
            oprot_.writeMessageBegin(new TMessage("getApplicationInfo", (byte) 1, ++seqid_));
            getApplicationInfo_args args = new getApplicationInfo_args();
            args.applicationName = app;
            args.write(oprot_);
            oprot_.writeMessageEnd();
            oprot_.getTransport().flush();
            TMessage msg = iprot_.readMessageBegin();
            if (msg.type == 3) {
               TApplicationException x = TApplicationException.read(iprot_);
               iprot_.readMessageEnd();
               throw x;
            }
            if (msg.seqid != seqid_) {
               throw new TApplicationException(4, "getApplicationInfo failed: out of sequence response");
            }
            getApplicationInfo_result result = new getApplicationInfo_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // success is tested before de, so if a peer sent both fields the info is returned and
            // the exception is ignored.
            if (result.success != null) {
               return result.success;
            }
            // A DialException the server reported as a declared outcome is thrown here; the catch
            // below then passes it through sneakyThrow unchanged.
            if (result.de != null) {
               throw result.de;
            }
            throw new TApplicationException(5, "getApplicationInfo failed: unknown result");
         } catch (Throwable th) {
            throw sneakyThrow(th);
         }
      }

      // Rethrows any throwable unchanged without declaring it.
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
         // Because of erasure the cast to T is not checked at run time, so any Throwable leaves as
         // it is. The RuntimeException return type only lets callers write throw sneakyThrow(th)
         // to satisfy the compiler; this method never returns.
         throw (T) thrown;
      }

   }
   /**
    * Server-side counterpart of Client. For each incoming message it produces exactly one reply: a
    * normal result (type 2) or an ApplicationException (type 3).
    */
   public static class Processor<I extends Iface> implements TProcessor {
      /**
       * Implementation that receives every dispatched call; it is set once in the constructor and
       * never changed.
       */
      private I iface_;

      public Processor(I iface) {
         iface_ = iface;
      }

      public boolean process(TProtocol iprot, TProtocol oprot)
         throws TException {
         // Passing null makes the three-argument form read the header itself.
         return process(iprot, oprot, null);
      }

      public boolean process(TProtocol iprot, TProtocol oprot, TMessage msg)
         throws TException {
         // A caller that has already read the header, for example to inspect the method name,
         // passes it in so it is not read a second time.
         if (msg == null) msg = iprot.readMessageBegin();
         // Kept so every reply, including error replies, echoes the caller's id, which is what
         // Client checks at its sequence test.
         int seqid = msg.seqid;
         try {
            // Dispatch uses an exact, case-sensitive match on the method name; a name matching
            // none of the branches reaches the final else.
            if (msg.name.equals("getApplicationStatus")) {
               getApplicationStatus_args args = new getApplicationStatus_args();
               args.read(iprot);
               iprot.readMessageEnd();
               getApplicationStatus_result result = new getApplicationStatus_result();
               // The implementation call is not wrapped here. An exception from it leaves process
               // with no reply written. Only getApplicationInfo turns such failures into an error
               // reply.
               result.success = iface_.getApplicationStatus(args.applicationName);
               // Type 2 marks a normal reply; the seqid read from the request is echoed.
               oprot.writeMessageBegin(new TMessage("getApplicationStatus", (byte) 2, seqid));
               result.write(oprot);
               oprot.writeMessageEnd();
               oprot.getTransport().flush();
            } else if (msg.name.equals("getApplicationInfo")) {
               getApplicationInfo_args args = new getApplicationInfo_args();
               args.read(iprot);
               iprot.readMessageEnd();
               getApplicationInfo_result result = new getApplicationInfo_result();
               // Separates the declared DialException outcome from any other failure of the
               // implementation.
               try {
                  // the interface method declares no checked exceptions; this keeps the DialException catch valid
                  if (false) {
                     throw (DialException) null;
                  }
                  result.success = iface_.getApplicationInfo(args.applicationName);
               } catch (DialException de) {
                  result.de = de;
               } catch (Throwable th) {
                  TApplicationException x = new TApplicationException(6, "Internal error processing getApplicationInfo");
                  oprot.writeMessageBegin(new TMessage("getApplicationInfo", (byte) 3, seqid));
                  x.write(oprot);
                  oprot.writeMessageEnd();
                  oprot.getTransport().flush();
                  return false;
               }
               oprot.writeMessageBegin(new TMessage("getApplicationInfo", (byte) 2, seqid));
               result.write(oprot);
               oprot.writeMessageEnd();
               oprot.getTransport().flush();
            } else if (msg.name.equals("launchApplication")) {
               launchApplication_args args = new launchApplication_args();
               args.read(iprot);
               iprot.readMessageEnd();
               launchApplication_result result = new launchApplication_result();
               result.success = iface_.launchApplication(args.applicationName, args.applicationData);
               // The flag must be set or result.write leaves out field 0, and Client would report
               // "unknown result" even for a true or false answer.
               result.__isset_vector[0] = true;
               oprot.writeMessageBegin(new TMessage("launchApplication", (byte) 2, seqid));
               result.write(oprot);
               oprot.writeMessageEnd();
               oprot.getTransport().flush();
            } else if (msg.name.equals("installApplication")) {
               installApplication_args args = new installApplication_args();
               args.read(iprot);
               iprot.readMessageEnd();
               installApplication_result result = new installApplication_result();
               result.success = iface_.installApplication(args.applicationName);
               result.__isset_vector[0] = true;
               oprot.writeMessageBegin(new TMessage("installApplication", (byte) 2, seqid));
               result.write(oprot);
               oprot.writeMessageEnd();
               oprot.getTransport().flush();
            } else if (msg.name.equals("stopApplication")) {
               stopApplication_args args = new stopApplication_args();
               args.read(iprot);
               iprot.readMessageEnd();
               stopApplication_result result = new stopApplication_result();
               result.success = iface_.stopApplication(args.applicationName);
               result.__isset_vector[0] = true;
               oprot.writeMessageBegin(new TMessage("stopApplication", (byte) 2, seqid));
               result.write(oprot);
               oprot.writeMessageEnd();
               oprot.getTransport().flush();
            } else {
               // For an unknown method, the whole argument struct is skipped as type 12, the code
               // the result readers pair with nested struct reads. This leaves the input at the
               // end of the message before the code-1 error reply is written.
               TProtocolUtil.skip(iprot, (byte) 12);
               iprot.readMessageEnd();
               TApplicationException x = new TApplicationException(1, "Invalid method name: '"+msg.name+"'");
               oprot.writeMessageBegin(new TMessage(msg.name, (byte) 3, msg.seqid));
               x.write(oprot);
               oprot.writeMessageEnd();
               oprot.getTransport().flush();
            }
            // True whenever the try block wrote a reply, including the invalid-method error reply.
            return true;
         } catch (TException ex) {
            iprot.readMessageEnd();
            TApplicationException x = new TApplicationException(7, ex.getMessage());
            oprot.writeMessageBegin(new TMessage(msg.name, (byte) 3, seqid));
            x.write(oprot);
            oprot.writeMessageEnd();
            oprot.getTransport().flush();
         }
         return false;
      }


   }
   /**
    * Wire form of getApplicationInfo's single parameter, written by Client and read by Processor.
    */
   public static final class getApplicationInfo_args implements Serializable {

      /**
       * Field id 1 with type 11, the code that read pairs with readString.
       */
      private static final TField APPLICATION_NAME_FIELD_DESC = new TField("applicationName", (byte) 11, (short)1);

      public String applicationName;

      public getApplicationInfo_args() {
      }

      public getApplicationInfo_args(String applicationName) {
         this.applicationName = applicationName;
      }

      /**
       * Reads fields until one with type 0, the stop marker that write emits. A field with the
       * expected id but another type, or an unknown id, is skipped, so extra fields from a peer do
       * not break decoding. If field 1 is absent, applicationName stays null.
       */
      public void read(TProtocol iprot) throws TException {
         iprot.readStructBegin();
         for (TField field = iprot.readFieldBegin(); true; field = iprot.readFieldBegin()) {
            if (field.type == 0) break;
            switch (field.id) {
               case 1:
                  if (field.type == 11) {
                     this.applicationName = iprot.readString();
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

      /**
       * A null name is left out entirely, so the server's read leaves its copy null too.
       */
      public void write(TProtocol oprot) throws TException {
         oprot.writeStructBegin(new TStruct("getApplicationInfo_args"));
         if (this.applicationName != null) {
            oprot.writeFieldBegin(APPLICATION_NAME_FIELD_DESC);
            oprot.writeString(this.applicationName);
            oprot.writeFieldEnd();
         }
         // The stop marker is always written, even with no fields; the reader's loop ends only on
         // it.
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

   /**
    * Carries either the info (field 0) or a DialException (field 1); Client checks them in that
    * order.
    */
   public static final class getApplicationInfo_result implements Serializable {

      /**
       * Both fields use type 12 and are decoded by the nested object's own read.
       */
      private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short)0);
      private static final TField DE_FIELD_DESC = new TField("de", (byte) 12, (short)1);

      public DialApplicationInfo success;
      public DialException de;

      public getApplicationInfo_result() {
      }

      public getApplicationInfo_result(DialApplicationInfo success, DialException de) {
         this.success = success;
         this.de = de;
      }

      /**
       * If a peer sends both fields, both are kept; Client then prefers success.
       */
      public void read(TProtocol iprot) throws TException {
         iprot.readStructBegin();
         for (TField field = iprot.readFieldBegin(); true; field = iprot.readFieldBegin()) {
            if (field.type == 0) break;
            switch (field.id) {
               case 0:
                  if (field.type == 12) {
                     // A fresh object is created before each nested read, so a repeated field 0
                     // replaces the earlier value instead of merging into it.
                     this.success = new DialApplicationInfo();
                     this.success.read(iprot);
                  } else {
                     TProtocolUtil.skip(iprot, field.type);
                  }
                  break;
               case 1:
                  if (field.type == 12) {
                     this.de = new DialException();
                     this.de.read(iprot);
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

      /**
       * Writes at most one field. If both are set, only success goes out and de is dropped.
       */
      public void write(TProtocol oprot) throws TException {
         oprot.writeStructBegin(new TStruct("getApplicationInfo_result"));
         if (this.success != null) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            this.success.write(oprot);
            oprot.writeFieldEnd();
         } else if (this.de != null) {
            oprot.writeFieldBegin(DE_FIELD_DESC);
            this.de.write(oprot);
            oprot.writeFieldEnd();
         }
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

   /**
    * Wire form of getApplicationStatus's parameter; same field layout and null handling as
    * getApplicationInfo_args.
    */
   public static final class getApplicationStatus_args implements Serializable {

      private static final TField APPLICATION_NAME_FIELD_DESC = new TField("applicationName", (byte) 11, (short)1);

      public String applicationName;

      public getApplicationStatus_args() {
      }

      public getApplicationStatus_args(String applicationName) {
         this.applicationName = applicationName;
      }

      /**
       * Same stop-marker loop and skip rules as getApplicationInfo_args.read.
       */
      public void read(TProtocol iprot) throws TException {
         iprot.readStructBegin();
         for (TField field = iprot.readFieldBegin(); true; field = iprot.readFieldBegin()) {
            if (field.type == 0) break;
            switch (field.id) {
               case 1:
                  if (field.type == 11) {
                     this.applicationName = iprot.readString();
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
         oprot.writeStructBegin(new TStruct("getApplicationStatus_args"));
         if (this.applicationName != null) {
            oprot.writeFieldBegin(APPLICATION_NAME_FIELD_DESC);
            oprot.writeString(this.applicationName);
            oprot.writeFieldEnd();
         }
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

   /**
    * Holds the status as an enum; on the wire it travels as a type-8 integer.
    */
   public static final class getApplicationStatus_result implements Serializable {

      /**
       * Type 8 pairs with readI32 and writeI32 in this class.
       */
      private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 8, (short)0);

      public ApplicationStatus success;

      public getApplicationStatus_result() {
      }

      public getApplicationStatus_result(ApplicationStatus success) {
         this.success = success;
      }

      public void read(TProtocol iprot) throws TException {
         iprot.readStructBegin();
         for (TField field = iprot.readFieldBegin(); true; field = iprot.readFieldBegin()) {
            if (field.type == 0) break;
            switch (field.id) {
               case 0:
                  if (field.type == 8) {
                     // The integer read is mapped back to an ApplicationStatus through
                     // findByValue.
                     this.success = ApplicationStatus.findByValue(iprot.readI32());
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
         oprot.writeStructBegin(new TStruct("getApplicationStatus_result"));
         if (this.success != null) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            // The enum is sent as its getValue() integer; a null status leaves field 0 out, which
            // Client reports as unknown result.
            oprot.writeI32(this.success.getValue());
            oprot.writeFieldEnd();
         }
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

   /**
    * Wire form of installApplication's parameter; same layout as the other name-only args.
    */
   public static final class installApplication_args implements Serializable {

      private static final TField APPLICATION_NAME_FIELD_DESC = new TField("applicationName", (byte) 11, (short)1);

      public String applicationName;

      public installApplication_args() {
      }

      public installApplication_args(String applicationName) {
         this.applicationName = applicationName;
      }

      /**
       * Field 1 must have type 11 to be kept; anything else is skipped.
       */
      public void read(TProtocol iprot) throws TException {
         iprot.readStructBegin();
         for (TField field = iprot.readFieldBegin(); true; field = iprot.readFieldBegin()) {
            if (field.type == 0) break;
            switch (field.id) {
               case 1:
                  if (field.type == 11) {
                     this.applicationName = iprot.readString();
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
         oprot.writeStructBegin(new TStruct("installApplication_args"));
         if (this.applicationName != null) {
            oprot.writeFieldBegin(APPLICATION_NAME_FIELD_DESC);
            oprot.writeString(this.applicationName);
            oprot.writeFieldEnd();
         }
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

   /**
    * Boolean result whose presence is tracked apart from its value.
    */
   public static final class installApplication_result implements java.io.Serializable {

      /**
       * Type 2 pairs with readBool and writeBool here.
       */
      private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 2, (short)0);
      private static final int __SUCCESS_ISSET_ID = 0;

      public boolean success;
      /**
       * Slot 0 records whether success was assigned, since a primitive boolean cannot show
       * absence. The no-arg constructor leaves it false.
       */
      private boolean[] __isset_vector = new boolean[1];

      public installApplication_result() {
      }

      /**
       * This constructor marks the value present, so write always sends it.
       */
      public installApplication_result(boolean success) {
         this.success = success;
         this.__isset_vector[0] = true;
      }

      public void read(TProtocol iprot) throws TException {
         iprot.readStructBegin();
         for (TField field = iprot.readFieldBegin(); true; field = iprot.readFieldBegin()) {
            if (field.type == 0) break;
            switch (field.id) {
               case 0:
                  if (field.type == 2) {
                     this.success = iprot.readBool();
                     // The flag is set only when field 0 arrives with the bool type; a mistyped
                     // field 0 is skipped and leaves it false.
                     this.__isset_vector[0] = true;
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
         oprot.writeStructBegin(new TStruct("installApplication_result"));
         // Field 0 is written only when the flag is set, whatever the value of success.
         if (this.__isset_vector[0]) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            oprot.writeBool(this.success);
            oprot.writeFieldEnd();
         }
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

   /**
    * Wire form of launchApplication's two parameters, name as field 1 and data as field 2; each
    * may be null independently.
    */
   public static final class launchApplication_args implements java.io.Serializable {

      private static final TField APPLICATION_NAME_FIELD_DESC = new TField("applicationName", (byte) 11, (short)1);
      private static final TField APPLICATION_DATA_FIELD_DESC = new TField("applicationData", (byte) 11, (short)2);

      public String applicationName;
      public String applicationData;

      public launchApplication_args() {
      }

      public launchApplication_args(String applicationName, String applicationData) {
         this.applicationName = applicationName;
         this.applicationData = applicationData;
      }

      /**
       * Fields may arrive in any order; each is matched by id and type, and a missing one stays
       * null.
       */
      public void read(TProtocol iprot) throws TException {
         iprot.readStructBegin();
         for (TField field = iprot.readFieldBegin(); true; field = iprot.readFieldBegin()) {
            if (field.type == 0) break;
            switch (field.id) {
               case 1:
                  if (field.type == 11) {
                     this.applicationName = iprot.readString();
                  } else {
                     TProtocolUtil.skip(iprot, field.type);
                  }
                  break;
               case 2:
                  if (field.type == 11) {
                     this.applicationData = iprot.readString();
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

      /**
       * Each string is written only when it is non-null, so a launch with null data sends only the
       * name.
       */
      public void write(TProtocol oprot) throws TException {
         oprot.writeStructBegin(new TStruct("launchApplication_args"));
         if (this.applicationName != null) {
            oprot.writeFieldBegin(APPLICATION_NAME_FIELD_DESC);
            oprot.writeString(this.applicationName);
            oprot.writeFieldEnd();
         }
         if (this.applicationData != null) {
            oprot.writeFieldBegin(APPLICATION_DATA_FIELD_DESC);
            oprot.writeString(this.applicationData);
            oprot.writeFieldEnd();
         }
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

   /**
    * Same presence-flag scheme as installApplication_result.
    */
   public static final class launchApplication_result implements java.io.Serializable {

      private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 2, (short)0);
      private static final int __SUCCESS_ISSET_ID = 0;

      public boolean success;
      private boolean[] __isset_vector = new boolean[1];

      public launchApplication_result() {
      }

      public launchApplication_result(boolean success) {
         this.success = success;
         this.__isset_vector[0] = true;
      }

      /**
       * Only a bool field 0 sets both the value and the flag; other fields are skipped.
       */
      public void read(TProtocol iprot) throws TException {
         iprot.readStructBegin();
         for (TField field = iprot.readFieldBegin(); true; field = iprot.readFieldBegin()) {
            if (field.type == 0) break;
            switch (field.id) {
               case 0:
                  if (field.type == 2) {
                     this.success = iprot.readBool();
                     this.__isset_vector[0] = true;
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

      /**
       * Leaves field 0 out unless the flag was set by the constructor, by read, or by Processor
       * directly.
       */
      public void write(TProtocol oprot) throws TException {
         oprot.writeStructBegin(new TStruct("launchApplication_result"));
         if (this.__isset_vector[0]) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            oprot.writeBool(this.success);
            oprot.writeFieldEnd();
         }
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

   /**
    * Wire form of stopApplication's parameter, with the same single string field 1.
    */
   public static final class stopApplication_args implements java.io.Serializable {

      private static final TField APPLICATION_NAME_FIELD_DESC = new TField("applicationName", (byte) 11, (short)1);

      public String applicationName;

      public stopApplication_args() {
      }

      public stopApplication_args(String applicationName) {
         this.applicationName = applicationName;
      }

      /**
       * Same decoding rules as the other name-only args classes.
       */
      public void read(TProtocol iprot) throws TException {
         iprot.readStructBegin();
         for (TField field = iprot.readFieldBegin(); true; field = iprot.readFieldBegin()) {
            if (field.type == 0) break;
            switch (field.id) {
               case 1:
                  if (field.type == 11) {
                     this.applicationName = iprot.readString();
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
         oprot.writeStructBegin(new TStruct("stopApplication_args"));
         if (this.applicationName != null) {
            oprot.writeFieldBegin(APPLICATION_NAME_FIELD_DESC);
            oprot.writeString(this.applicationName);
            oprot.writeFieldEnd();
         }
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

   /**
    * Same presence-flag scheme as the other boolean results.
    */
   public static final class stopApplication_result implements java.io.Serializable {

      private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 2, (short)0);
      private static final int __SUCCESS_ISSET_ID = 0;

      public boolean success;
      private boolean[] __isset_vector = new boolean[1];

      public stopApplication_result() {
      }

      public stopApplication_result(boolean success) {
         this.success = success;
         this.__isset_vector[0] = true;
      }

      /**
       * Sets the flag only on a bool field 0, which is what Client's check relies on.
       */
      public void read(TProtocol iprot) throws TException {
         iprot.readStructBegin();
         for (TField field = iprot.readFieldBegin(); true; field = iprot.readFieldBegin()) {
            if (field.type == 0) break;
            switch (field.id) {
               case 0:
                  if (field.type == 2) {
                     this.success = iprot.readBool();
                     this.__isset_vector[0] = true;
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

      /**
       * As in the other boolean results, an unset flag produces an empty struct, which the client
       * treats as unknown result.
       */
      public void write(TProtocol oprot) throws TException {
         oprot.writeStructBegin(new TStruct("stopApplication_result"));
         if (this.__isset_vector[0]) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            oprot.writeBool(this.success);
            oprot.writeFieldEnd();
         }
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

}
