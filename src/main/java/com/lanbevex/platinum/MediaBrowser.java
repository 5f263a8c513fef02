/*
 * Static native entry points for finding media servers; start registers callbacks for servers
 * added, removed and changing state variables, and search asks for a new search.
 */
package com.lanbevex.platinum;

public class MediaBrowser {
    public interface Callbacks {
        boolean mediaServerAdded(String uuid, String name);
        void mediaServerRemoved(String uuid);
        void mediaServerStateVariableChanged(String uuid, String name, String value);
    }

    public static native void start(Callbacks callbacks);
    public static native void stop();

    public static native void search();
}
