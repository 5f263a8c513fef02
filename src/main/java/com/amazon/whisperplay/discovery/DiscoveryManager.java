package com.amazon.whisperplay.discovery;

public interface DiscoveryManager {
}
