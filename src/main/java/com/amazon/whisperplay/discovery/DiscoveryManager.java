package com.amazon.whisperplay.discovery;

/** Finds services on other devices once WhisperPlay is ready. */
public interface DiscoveryManager {
}
