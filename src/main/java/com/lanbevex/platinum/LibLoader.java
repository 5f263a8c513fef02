/*
 * Loads the PlatinumJNI native library on construction, appending the versionTag system property
 * to the name when that property is set.
 */
package com.lanbevex.platinum;

public class LibLoader
{
    static private final String TAG = "LibLoader";
    public LibLoader()
    {
        String versionTag = System.getProperty("com.lanbevex.platinum.versionTag");
        String lib = "PlatinumJNI";
        if (versionTag != null)
        {
            lib = lib + versionTag;
        }
        System.out.println (TAG + " Trying to load " + lib);
        // loadLibrary throws on failure, so loaded becomes true only after a successful load.
        System.loadLibrary(lib);
        loaded = true;
        System.err.println (TAG + " Loaded Platinum library");
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    boolean loaded = false;
}
