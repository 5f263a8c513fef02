/*
 * Each call on a proxy goes through Handler, which writes the request on the output protocol,
 * flushes it and then blocks reading the reply from the input protocol. Calls on one client are
 * serialized by the handler's lock, so one request and its reply never interleave with another's.
 * Object methods go to ObjectInvocationHandler, and the Client method rebinds the protocols
 * without sending anything.
 */
package com.amazon.whisperlink.thrift;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;

/**
 * Makes thrift clients for a plain Java interface with no generated code: each client is a proxy
 * that sends a call as a message named after the method, with the arguments as fields 1..n of an
 * args struct (MarshalHelper), and reads back a result struct whose field 0 is the return value
 * and field 1 a declared exception.
 */
public class ClientFactory<T> {

    /** Implemented by every client this factory makes: rebinds it to new protocols. */
    public interface Client {
        void setClientProtocol_(Class<?> iface, TProtocol iprot, TProtocol oprot);
    }

    private final Class<T> iface;

    private ClientFactory(Class<T> iface) {
        this.iface = iface;
    }

    public static <T> ClientFactory<T> createClientFactory(Class<T> iface) {
        return new ClientFactory<T>(iface);
    }

    public T getClient(TProtocol prot) {
        return getClient(prot, prot);
    }

    public T getClient(TProtocol iprot, TProtocol oprot) {
        Handler handler = new Handler(iprot, oprot);
        // The proxy implements both the interface and Client, so a caller can cast it to Client to
        // swap protocols.
        return this.iface.cast(Proxy.newProxyInstance(this.iface.getClassLoader(),
                new Class<?>[] {this.iface, Client.class}, handler));
    }

    static class Handler extends ObjectInvocationHandler {
        private TProtocol iprot;
        private TProtocol oprot;
        /**
         * Counts calls made through this handler; each request gets the next value, and the reply
         * must carry it back.
         */
        private int seqid;

        Handler(TProtocol iprot, TProtocol oprot) {
            this.iprot = iprot;
            this.oprot = oprot;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] params) throws TException {
            if (m.getDeclaringClass() == Object.class) {
                return super.invoke(proxy, m, params);
            }
            if (m.getDeclaringClass() == Client.class) {
                synchronized (this) {
                    // params[0], the interface, is not used. The two protocols are swapped under
                    // the same lock that call holds, so a swap never lands in the middle of a
                    // call.
                    this.iprot = (TProtocol) params[1];
                    this.oprot = (TProtocol) params[2];
                }
                return null;
            }
            // The proxy passes null for a method with no arguments, so an empty array is used
            // instead.
            return call(m, params == null ? new Object[0] : params);
        }

        private synchronized Object call(Method m, Object[] params) throws TException {
            Type[] types = m.getGenericParameterTypes();
            // Pre-increment, so the first call sends seqid 1.
            int id = ++this.seqid;
            // Message type 1 is Thrift's CALL.
            this.oprot.writeMessageBegin(new TMessage(m.getName(), (byte) 1, id));
            this.oprot.writeStructBegin(new TStruct(m.getName() + "_args"));
            for (int i = 0; i < params.length; i++) {
                // Null arguments are left out of the struct, so the server sees those fields as
                // unset. Each other argument goes as field i+1; for example, the second argument
                // is field 2, named arg2.
                if (params[i] != null) {
                    MarshalHelper.writeField(this.oprot, (short) (i + 1), types[i], params[i], "arg" + (i + 1));
                }
            }
            this.oprot.writeFieldStop();
            this.oprot.writeStructEnd();
            this.oprot.writeMessageEnd();
            // Flushing sends the buffered request before the reply is awaited.
            this.oprot.getTransport().flush();

            TMessage msg = this.iprot.readMessageBegin();
            // Type 3 is Thrift's EXCEPTION message: the server's application error is read, the
            // message is ended, and the error is rethrown.
            if (msg.type == (byte) 3) {
                TApplicationException x = TApplicationException.read(this.iprot);
                this.iprot.readMessageEnd();
                throw x;
            }
            // Code 4 is BAD_SEQUENCE_ID; a reply to a different request is rejected before its
            // body is read.
            if (msg.seqid != id) {
                throw new TApplicationException(4, m.getName() + " failed: out of sequence response");
            }
            Type returnType = m.getGenericReturnType();
            Class<?>[] exceptions = m.getExceptionTypes();
            // Only the first declared exception type is decoded; for a method that declares none,
            // field 1 is skipped.
            Type exceptionType = exceptions.length > 0 ? exceptions[0] : null;
            Object result = null;
            Object exception = null;
            this.iprot.readStructBegin();
            while (true) {
                TField field = this.iprot.readFieldBegin();
                if (field.type == 0) {
                    break;
                }
                if (field.id == 0 && returnType != void.class) {
                    result = MarshalHelper.readElement(this.iprot, field.type, returnType);
                } else if (field.id == 1 && exceptionType != null) {
                    exception = MarshalHelper.readElement(this.iprot, field.type, exceptionType);
                } else {
                    TProtocolUtil.skip(this.iprot, field.type);
                }
                this.iprot.readFieldEnd();
            }
            this.iprot.readStructEnd();
            this.iprot.readMessageEnd();
            // A decoded exception is thrown as it is, even when it is checked, without wrapping.
            if (exception instanceof Exception) {
                throw ClientFactory.<RuntimeException>sneaky((Exception) exception);
            }
            // Code 5 is MISSING_RESULT: a non-void method whose reply has no field 0 fails instead
            // of returning null.
            if (returnType != void.class && result == null) {
                throw new TApplicationException(5, m.getName() + " failed: unknown result");
            }
            return result;
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneaky(Throwable t) throws E {
        throw (E) t;
    }
}
