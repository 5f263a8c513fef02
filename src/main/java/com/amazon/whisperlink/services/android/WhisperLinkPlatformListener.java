package com.amazon.whisperlink.services.android;

/** Hears the binding to the WhisperLink platform succeed or fail. */
public interface WhisperLinkPlatformListener {

    void onConnected();

    void onDisconnected();

    void onConnectFailed(int reason);

    void onDisconnectFailed(int reason);
}
