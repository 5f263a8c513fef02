package com.amazon.whisperplay.hosting;

/** Hosts this app's services for other devices once WhisperPlay is ready. */
public interface HostingManager {
}
