package com.amazon.whisperplay;

public interface LifecycleListener {
}
