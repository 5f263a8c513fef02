package com.amazon.whisperplay.fling.media.service;

/** What a player is playing: its source, the metadata it was given, and extra player data. */
public class MediaPlayerInfo {

    private final String source;
    private final String metadata;
    private final String extra;

    public MediaPlayerInfo(String source, String metadata, String extra) {
        this.source = source;
        this.metadata = metadata;
        this.extra = extra;
    }

    public String getSource() {
        return this.source;
    }

    public String getMetadata() {
        return this.metadata;
    }

    public String getExtra() {
        return this.extra;
    }
}
