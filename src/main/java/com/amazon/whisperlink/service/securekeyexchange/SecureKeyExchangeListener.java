package com.amazon.whisperlink.service.securekeyexchange;

/** Hears how a secure key exchange with another device ends. */
public interface SecureKeyExchangeListener {

    /** Why a key exchange failed. */
    enum SecureKeyExchangeError {
        TIMEOUT, PROTOCOL_ERROR, INTERNAL_ERROR
    }
}
