package com.amazon.whisperplay;

/** WhisperPlay could not start and has shut down. */
public class WPFatalException extends Exception {

    public WPFatalException(String message) {
        super(message);
    }
}
