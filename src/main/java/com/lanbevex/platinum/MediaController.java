/*
 * Native controls for media renderers. A search reports renderers through Callbacks, and each
 * playback, volume and info call names its target renderer by uuid. The libLoader field
 * initializer runs before the constructor body, so creating an instance loads the native library
 * before any native method is called on it.
 */
package com.lanbevex.platinum;

public class MediaController {
    public interface Callbacks {
        boolean mediaRendererAdded(String uuid, String friendlyName, String modelName);
        void mediaRendererRemoved(String uuid);
        void mediaRendererStateVariableChanged(String uuid, String name, String value);
    }

    public native void startSearching(Callbacks callbacks);
    public native void stopSearching();
    public native void searchNow();

    public native boolean isRunning();

    public native void play(String uuid);
    public native void pause(String uuid);
    public native void stop(String uuid);
    public native void seek(String uuid, String time);
    public native String open(String uuid, String url);
    public native void open2(String uuid, String url, String mime_info);

    public native void getInfo(String uuid);

    public native void getPositionInfo(String uuid);

    public native void setVolume(String uuid, String channel, int volume);
    public native void mute(String uuid);
    public native void unmute(String uuid);

    public native String getIconUrl(String uuid);


    // load the library
    LibLoader libLoader = new LibLoader();

    public MediaController() {
        System.err.println ("MediaController constructor");
    }
}
