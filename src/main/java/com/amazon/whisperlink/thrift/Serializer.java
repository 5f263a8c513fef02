/*
 * Turns an object into bytes by writing it through a protocol over an in-memory stream, with the
 * object's runtime class as its declared type.
 */
package com.amazon.whisperlink.thrift;

import java.io.ByteArrayOutputStream;

import unnamed.ProtocolFactories;
import unnamed.Protocol;
import unnamed.ProtocolFactory;
import unnamed.StreamTransport;

public class Serializer<T> {
    private final ByteArrayOutputStream mBaos;
    private final StreamTransport mTransport;
    private Protocol mProtocol;

    public Serializer() {
        this(new ProtocolFactories.Default());
    }

    public Serializer(ProtocolFactory protocolFactory) {
        mBaos = new ByteArrayOutputStream();
        mTransport = new StreamTransport(mBaos);
        mProtocol = protocolFactory.getProtocol(mTransport);
    }

    /**
     * The buffer is never reset, so each call returns every byte this instance has written so far.
     */
    public byte[] serialize(T obj) {
        @SuppressWarnings("unchecked")
        Class<T> clazz = (Class<T>) obj.getClass();

        // A runtime class has no type arguments, so a List, Map or Set value is treated as a
        // struct.
        MarshalHelper.writeElement(mProtocol, clazz, obj);
        return mBaos.toByteArray();
    }
}
