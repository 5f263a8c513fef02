package com.amazon.whisperplay;

public interface LifecycleManager {
}
