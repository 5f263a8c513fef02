/*
 * A mutable status value holding a state and a condition, plus an optional mute and volume. Each
 * optional value has a flag that only its setter raises. Readers check isMuteSet or isVolumeSet,
 * since the unset values read as false and 0.0.
 */
package com.amazon.whisperplay.fling.media.service;

/** A player's state and condition, with its mute and volume when the player reports them. */
public class MediaPlayerStatus {

    public enum MediaState {
        NoSource, PreparingMedia, ReadyToPlay, Playing, Paused, Seeking, Finished, Error
    }

    public enum MediaCondition {
        Good, WarningContent, WarningBandwidth, ErrorContent, ErrorChannel, ErrorUnknown
    }

    private MediaState state;
    private MediaCondition condition;
    private boolean mute;
    /**
     * Raised by setMute and never lowered, so an explicit false mute can be told apart from no
     * report.
     */
    private boolean muteSet;
    private double volume;
    private boolean volumeSet;

    public MediaPlayerStatus(MediaState state, MediaCondition condition) {
        this.state = state;
        this.condition = condition;
    }

    public MediaState getState() {
        return this.state;
    }

    public void setState(MediaState state) {
        this.state = state;
    }

    public MediaCondition getCondition() {
        return this.condition;
    }

    public void setCondition(MediaCondition condition) {
        this.condition = condition;
    }

    public boolean isMute() {
        return this.mute;
    }

    public boolean isMuteSet() {
        return this.muteSet;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        this.muteSet = true;
    }

    public double getVolume() {
        return this.volume;
    }

    public boolean isVolumeSet() {
        return this.volumeSet;
    }

    public void setVolume(double volume) {
        this.volume = volume;
        this.volumeSet = true;
    }

    @Override
    public String toString() {
        // Mute and volume appear only when set; for example, setVolume(0.5) on a Playing, Good
        // status yields "MediaPlayerStatus(Playing, Good, volume=0.5)".
        return "MediaPlayerStatus(" + this.state + ", " + this.condition
                + (this.muteSet ? ", mute=" + this.mute : "") + (this.volumeSet ? ", volume=" + this.volume : "") + ")";
    }
}
