package com.amazon.whisperplay.fling.media.service;

/**
 * The player a receiver device exposes to remote controllers (wrapped by ProxyPlayerService).
 * Calls that the player cannot take in its current state throw IllegalStateException.
 */
public interface CustomMediaPlayer {

    enum PlayerSeekMode {
        Absolute, Relative
    }

    /** Told of every status change with the position at that moment, in milliseconds. */
    interface StatusListener {
        void onStatusChange(MediaPlayerStatus status, long position);
    }

    void addStatusListener(StatusListener listener);

    void removeStatusListener(StatusListener listener);

    long getDuration();

    long getPosition();

    MediaPlayerInfo getMediaInfo();

    MediaPlayerStatus getStatus();

    double getVolume();

    void setVolume(double volume);

    boolean isMute();

    void setMute(boolean mute);

    boolean isMimeTypeSupported(String mimeType);

    void setMediaSource(String source, String metadata, boolean autoPlay, boolean playInBg);

    void play();

    void pause();

    void stop();

    void seek(PlayerSeekMode mode, long positionMs);

    void sendCommand(String command);

    void setPlayerStyle(String styleJson);

    void setPositionUpdateInterval(long intervalMs);
}
