/*
 * Callbacks that receive the media commands BaseMediaService forwards, one per command.
 */
package com.amazon.whisperlink.media;

public interface BaseMediaServiceListener {
    void onNext();

    void onPause();

    void onPlay();

    void onPrev();

    void onSeekTo(long timestamp);

    void onStop();
}
