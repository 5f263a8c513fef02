package com.valreVel.media;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The audio output device in tests: Robolectric's AudioTrack takes every write and counts it as
 * played at once, so a whole track "plays" as fast as it decodes. Here the play head moves at the
 * track's sample rate on the (test-driven) clock, stops on pause and never passes what was written,
 * so the player's position advances as on a device.
 */
@Implements(AudioTrack.class)
public class ShadowPacedAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private boolean playing;
    private long head;       // frames played at headTimeMs
    private long headTimeMs;

    @Implementation
    @Override
    protected void play() {
        super.play();
        head = played();
        headTimeMs = SystemClock.elapsedRealtime();
        playing = true;
    }

    @Implementation
    protected void pause() {
        head = played();
        playing = false;
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        head = 0;
        headTimeMs = SystemClock.elapsedRealtime();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) played();
    }

    private long played() {
        long written = super.getPlaybackHeadPosition();
        long now = SystemClock.elapsedRealtime();
        long position = playing ? head + (now - headTimeMs) * track.getSampleRate() / 1000 : head;
        head = Math.min(written, position); // an underrun holds the head where the data ends
        headTimeMs = now;
        return head;
    }
}
