package com.amazon.whisperlink.exception;

import org.apache.thrift.transport.TTransportException;

/**
 * A transport failure with a WhisperLink error code (the TTransportException type codes plus
 * WhisperLink's own 1000+ codes), read back through getType().
 */
public class WPTException extends TTransportException {

    public WPTException(int type) {
        super(type);
    }

    public WPTException(int type, String message) {
        super(type, message);
    }

    public WPTException(int type, Throwable cause) {
        super(type, cause);
    }

    public WPTException(int type, String message, Throwable cause) {
        super(type, message, cause);
    }
}
