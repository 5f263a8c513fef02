package com.amazon.whisperplay.fling.media.controller;

import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer.PlayerSeekMode;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer.StatusListener;
import com.amazon.whisperplay.fling.media.service.MediaPlayerInfo;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;

import java.util.concurrent.Future;

/**
 * A media player on another device, found by DiscoveryController. Every remote call returns at
 * once with an AsyncFuture that completes when the device has answered.
 */
public interface RemoteMediaPlayer {

    /** A Future that can also report its completion to a listener. */
    interface AsyncFuture<T> extends Future<T> {
        void getAsync(FutureListener<T> listener);
    }

    /** Told when a future is done; get() then returns at once. */
    interface FutureListener<T> {
        void futureIsNow(Future<T> future);
    }

    String getName();

    String getUniqueIdentifier();

    AsyncFuture<Void> addStatusListener(StatusListener statusListener);

    AsyncFuture<Void> removeStatusListener(StatusListener statusListener);

    AsyncFuture<Long> getDuration();

    AsyncFuture<Long> getPosition();

    AsyncFuture<MediaPlayerInfo> getMediaInfo();

    AsyncFuture<MediaPlayerStatus> getStatus();

    AsyncFuture<Double> getVolume();

    AsyncFuture<Void> setVolume(double volume);

    AsyncFuture<Boolean> isMute();

    AsyncFuture<Void> setMute(boolean mute);

    AsyncFuture<Boolean> isMimeTypeSupported(String mimeType);

    AsyncFuture<Void> setMediaSource(String mediaLoc, String mediaTitle, boolean autoPlay, boolean playInBg);

    AsyncFuture<Void> play();

    AsyncFuture<Void> pause();

    AsyncFuture<Void> stop();

    AsyncFuture<Void> seek(PlayerSeekMode from, long time_ms);

    AsyncFuture<Void> sendCommand(String command);

    AsyncFuture<Void> setPlayerStyle(String styleJson);

    AsyncFuture<Void> setPositionUpdateInterval(long freqMs);
}
