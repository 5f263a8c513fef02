/*
 * Checked exception for secure key exchange failures, which can carry a
 * SecureKeyExchangeListener.SecureKeyExchangeError code along with its cause.
 */
package com.amazon.whisperlink.service.securekeyexchange;

public class SecureKeyExchangeException extends Exception {
    SecureKeyExchangeListener.SecureKeyExchangeError error;

    public SecureKeyExchangeException() {
    }

    public SecureKeyExchangeException(String msg) {
        super(msg);
    }

    public SecureKeyExchangeException(String msg, Throwable t) {
        super(msg, t);
    }

    public SecureKeyExchangeException(Throwable t) {
        super(t);
    }

    public SecureKeyExchangeException(SecureKeyExchangeListener.SecureKeyExchangeError error, Throwable e) {
        super(e);
        this.error = error;
    }

    /**
     * Returns null unless the instance came from the constructor that takes an error and a cause.
     */
    public SecureKeyExchangeListener.SecureKeyExchangeError getError() {
        return this.error;
    }
}
