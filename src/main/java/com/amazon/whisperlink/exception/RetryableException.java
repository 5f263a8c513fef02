package com.amazon.whisperlink.exception;

/** Marks a connection failure after which another attempt may succeed; wraps the failure. */
public class RetryableException extends Exception {

    private final Exception underlyingException;

    public RetryableException(String message, Exception underlyingException) {
        super(message, underlyingException);
        this.underlyingException = underlyingException;
    }

    public Exception getUnderlyingException() {
        return this.underlyingException;
    }
}
