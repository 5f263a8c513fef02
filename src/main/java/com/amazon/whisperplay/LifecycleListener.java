package com.amazon.whisperplay;

/** Hears WhisperPlay come and go: created once, then ready / not ready, then destroyed. */
public interface LifecycleListener {

    void onCreate();

    void onReady();

    void onNotReady();

    void onDestroy(Exception reason);
}
