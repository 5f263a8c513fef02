package com.amazon.whisperplay;

import android.content.Context;

/** Starts WhisperPlay for its first listener and stops it a while after its last one leaves. */
public interface LifecycleManager {

    void addListener(Context context, LifecycleListener listener);

    void removeListener(LifecycleListener listener);

    void setTearDownDelay(long delayMS);

    void shutDown();
}
