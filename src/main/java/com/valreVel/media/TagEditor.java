/*
 * Edits the tags of an audio file through native libraries that this class loads itself. A caller
 * creates the editor, opens a file path, calls setters and then save, and release frees the native
 * state. Track and disc numbers are written so that any total after a slash in the stored value
 * survives the change.
 */
package com.valreVel.media;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

@Keep
public final class TagEditor
{
    @Keep
    private long mNativeHandle = 0;

    private static final String[] libraries = {
            "c++_shared",
            "taglib_cp",
            "tageditor_cp",
    };

    // load the native libraries in the listed order
    static {
        try {
            // A failure stops the loop at that library, so the remaining libraries are not
            // attempted, and the error is only logged.
            for (int i = 0; i < libraries.length; i++)
                System.loadLibrary(libraries[i]);
        } catch (UnsatisfiedLinkError ule) {
            Log.e("TagEditor", "error loading native library", ule);
        }
    }

    public TagEditor()
    {
        nativeCreate();
    }

    public void release()
    {
        if (mNativeHandle != 0)
            nativeDispose();
    }

    public void setTrackNumber(int number)
    {
        // preserve any potential total
        String strTrack = getTrackString();
        String strSet = String.valueOf(number);
        // For example, a stored "3/12" with number 5 gives "5/12", while a stored "3" or an empty
        // value gives "5". The plain number is passed alongside the string.
        if (!TextUtils.isEmpty(strTrack)) {
            int si = strTrack.indexOf("/");
            if (si != -1)
                strSet += strTrack.substring(si);
        }

        setTrack(strSet, number);
    }

    public void setDiscNumber(int number)
    {
        // preserve any potential total
        String strDisc = getDiscString();
        String strSet = String.valueOf(number);
        // Follows the same rule as setTrackNumber, so "1/2" with 2 gives "2/2", but only the
        // string is passed to native code.
        if (!TextUtils.isEmpty(strDisc)) {
            int si = strDisc.indexOf("/");
            if (si != -1)
                strSet += strDisc.substring(si);
        }

        setDiscString(strSet);
    }

    private native void nativeCreate();
    private native void nativeDispose();
    private native String getDiscString();
    private native String getTrackString();

    public native void open(String filePath);
    public native void setAlbum(String album);
    public native void setAlbumArtist(String albumArtist);
    public native void setArtist(String artist);
    public native void setComposer(String composer);
    public native void setGenre(String genre);
    public native void setRating(int rating);
    public native void setTitle(String title);
    public native void setYear(int year);
    public native boolean save();

    private native void setDiscString(String disc);
    private native void setTrack(String strTrack, int number);
}
