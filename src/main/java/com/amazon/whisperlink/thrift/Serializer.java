/*
 * Turns an object into bytes by writing it through a protocol over an in-memory stream, with the
 * object's runtime class as its declared type.
 */
package com.amazon.whisperlink.thrift;

import java.io.ByteArrayOutputStream;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TIOStreamTransport;

public class Serializer<T> {
    private final ByteArrayOutputStream mBaos;
    private final TIOStreamTransport mTransport;
    private TProtocol mProtocol;

    public Serializer() {
        this(new TBinaryProtocol.Factory());
    }

    public Serializer(TProtocolFactory protocolFactory) {
        mBaos = new ByteArrayOutputStream();
        mTransport = new TIOStreamTransport(mBaos);
        mProtocol = protocolFactory.getProtocol(mTransport);
    }

    /**
     * The buffer is reset at the start of each call, so each call returns only the bytes of the given object.
     */
    public byte[] serialize(T obj) throws TException {
        @SuppressWarnings("unchecked")
        Class<T> clazz = (Class<T>) obj.getClass();

        // A runtime class has no type arguments, so a List, Map or Set value is treated as a
        // struct.
        mBaos.reset();
        MarshalHelper.writeElement(mProtocol, clazz, obj);
        return mBaos.toByteArray();
    }
}
