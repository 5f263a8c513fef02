/*
 * Robolectric shadows that replace MediaController's native control methods with calls to
 * StandInRenderers' static methods of the same name and arguments. Every call therefore reaches
 * the same static methods, whichever MediaController instance makes it. Results from open,
 * isRunning and getIconUrl come straight back from StandInRenderers. A nested shadow lets
 * LibLoader be constructed without doing any work and report its library as loaded.
 */
package com.lanbevex.platinum;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * In every run (registered in robolectric.properties) MediaController's native methods reach the stand-in
 * renderers (stubs/StandInRenderers) instead of libPlatinumJNI.
 */
@Implements(MediaController.class)
public class ShadowPlatinumMediaController {
    /**
     * The callbacks object is passed on unchanged.
     */
    @Implementation
    protected void startSearching(MediaController.Callbacks callbacks) {
        StandInRenderers.startSearching(callbacks);
    }

    @Implementation
    protected void stopSearching() {
        StandInRenderers.stopSearching();
    }

    @Implementation
    protected void searchNow() {
        StandInRenderers.searchNow();
    }

    @Implementation
    protected boolean isRunning() {
        return StandInRenderers.isRunning();
    }

    @Implementation
    protected void play(String uuid) {
        StandInRenderers.play(uuid);
    }

    @Implementation
    protected void pause(String uuid) {
        StandInRenderers.pause(uuid);
    }

    @Implementation
    protected void stop(String uuid) {
        StandInRenderers.stop(uuid);
    }

    /**
     * The time stays a string and is passed on without parsing.
     */
    @Implementation
    protected void seek(String uuid, String time) {
        StandInRenderers.seek(uuid, time);
    }

    /**
     * open returns a string, while open2 adds mime info and returns nothing.
     */
    @Implementation
    protected String open(String uuid, String url) {
        return StandInRenderers.open(uuid, url);
    }

    @Implementation
    protected void open2(String uuid, String url, String mimeInfo) {
        StandInRenderers.open2(uuid, url, mimeInfo);
    }

    @Implementation
    protected void getInfo(String uuid) {
        StandInRenderers.getInfo(uuid);
    }

    @Implementation
    protected void getPositionInfo(String uuid) {
        StandInRenderers.getPositionInfo(uuid);
    }

    /**
     * Channel and volume are forwarded as given, with no range check here.
     */
    @Implementation
    protected void setVolume(String uuid, String channel, int volume) {
        StandInRenderers.setVolume(uuid, channel, volume);
    }

    @Implementation
    protected void mute(String uuid) {
        StandInRenderers.mute(uuid);
    }

    @Implementation
    protected void unmute(String uuid) {
        StandInRenderers.unmute(uuid);
    }

    @Implementation
    protected String getIconUrl(String uuid) {
        return StandInRenderers.getIconUrl(uuid);
    }

    /** No native library to load here. */
    @Implements(LibLoader.class)
    public static class ShadowLibLoader {
        /**
         * The empty __constructor__ stands in for LibLoader's constructor body, so making one
         * loads nothing.
         */
        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected boolean isLoaded() {
            // Always reports the library as loaded, whether or not anything was loaded.
            return true;
        }
    }
}
