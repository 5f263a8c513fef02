/*
 * Thin front for player discovery: start hands the stored context and the listener to the static
 * WhisperplayControllerAdaptor, and stop ends discovery there, so every instance shares one
 * adaptor state.
 */
package com.amazon.whisperplay.fling.media.controller;

import android.content.Context;

import com.amazon.whisperplay.fling.media.controller.impl.WhisperplayControllerAdaptor;

/** Finds Fling media players on the network and reports them to a listener while started. */
public class DiscoveryController {

    public interface IDiscoveryListener {
        void playerDiscovered(RemoteMediaPlayer player);

        void playerLost(RemoteMediaPlayer player);

        void discoveryFailure();
    }

    private final Context mContext;

    public DiscoveryController(Context context) {
        this.mContext = context;
    }

    /**
     * A later start from any controller replaces the listener that the adaptor reports to.
     */
    public void start(IDiscoveryListener listener) {
        WhisperplayControllerAdaptor.start(this.mContext, listener);
    }

    public void stop() {
        WhisperplayControllerAdaptor.stop();
    }
}
