package com.amazon.whisperplay;

/** WhisperPlay is not ready yet (the platform has not come up). */
public class WPNotReadyException extends Exception {

    public WPNotReadyException() {
        super("WhisperPlay is not ready");
    }
}
