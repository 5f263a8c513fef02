/*
 * Serializable base for a playback queue that stores optional repeat and shuffle settings, posts
 * queue events to a listener on a Handler, and saves itself to or restores itself from a private
 * app file. Navigation methods return empty defaults (null or false) for subclasses to override.
 * The base advance only posts a queue-finished event when asked to play. Every mutable field is
 * read and written under mLock. setContext must be called before saveToFile, and events are
 * dropped unless setEventListener has supplied both a handler and a listener.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import unnamed.PlayableItem;

public abstract class PlayQueue implements Serializable {

    /**
     * Callbacks never run inline: each is posted to the handler given to setEventListener, so they
     * run on that handler's thread.
     */
    public interface PlayQueueListener {
        void onStateChanged(int why, boolean play);

        void onQueueChanged();

        void onQueueEmpty();

        void onQueueFinished();
    }

    private static final long serialVersionUID = 0L;
    /**
     * Guards every mutable field below; because custom serialization never writes it, readObject
     * has to create a new one.
     */
    protected Object mLock = new Object();
    protected Context mContext = null;

    // event stuff
    private Handler mEventHandler = null;
    /**
     * Events are posted only while both the handler and this listener are non-null; clearing
     * either one silences all notifications.
     */
    private PlayQueueListener mEventListener = null;

    // persistent variables:
    private Integer mRepeatMode = null;
    /**
     * Null means the user never chose a value, which is kept distinct from an explicit false and
     * written as -1 when serialized.
     */
    private Boolean mShuffleEnabled = null;

    public void setContext(Context context) {
        synchronized (mLock) {
            mContext = context;
        }
    }

    public void setEventListener(Handler handler, PlayQueueListener listener) {
        synchronized (mLock) {
            mEventHandler = handler;
            mEventListener = listener;
        }
    }

    /**
     * The listener is copied inside the lock, so an event that is already posted still reaches the
     * listener that was current when it was posted, even if setEventListener is called again.
     */
    protected void postStateChanged(final int state, final boolean notifyListeners) {
        synchronized (mLock) {
            if (mEventHandler != null && mEventListener != null) {
                final PlayQueueListener listener = mEventListener;
                mEventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStateChanged(state, notifyListeners);
                    }
                });
            }
        }
    }

    protected void notifyQueueEmpty() {
        synchronized (mLock) {
            if (mEventHandler != null && mEventListener != null) {
                final PlayQueueListener listener = mEventListener;
                mEventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueueEmpty();
                    }
                });
            }
        }
    }

    protected void notifyQueueChanged() {
        synchronized (mLock) {
            if (mEventHandler != null && mEventListener != null) {
                final PlayQueueListener listener = mEventListener;
                mEventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueueChanged();
                    }
                });
            }
        }
    }

    /**
     * Delivered to the listener as onQueueFinished.
     */
    protected void notifyPlaybackStopped() {
        synchronized (mLock) {
            if (mEventHandler != null && mEventListener != null) {
                final PlayQueueListener listener = mEventListener;
                mEventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueueFinished();
                    }
                });
            }
        }
    }

    public PlayableItem getCurrentItem() {
        return null;
    }

    public PlayableItem getNextItem() {
        return null;
    }

    public boolean canSkipNext() {
        return false;
    }

    public boolean canSkipPrevious() {
        return false;
    }

    public boolean hasPrevious() {
        return false;
    }

    public boolean hasNext() {
        return false;
    }

    /**
     * The base queue has no next item, so it always returns false; with playNow true it reports
     * the queue as finished.
     */
    public boolean advance(int why, boolean playNow) {
        if (playNow) {
            notifyPlaybackStopped();
        }
        return false;
    }

    public boolean skipNext(boolean playNow) {
        // Passes 2 as the reason code, so a skip reaches advance the same way as any other
        // advance.
        return advance(2, playNow);
    }

    /**
     * playNow is false, so the base advance posts no finished event.
     */
    public boolean skipNextSilently() {
        return skipNext(false);
    }

    //
    // shuffle and repeat support
    //
    public boolean supportsRepeat() {
        return false;
    }

    /**
     * An unset mode reads as 0.
     */
    public int getRepeatMode() {
        synchronized (mLock) {
            return mRepeatMode == null ? 0 : mRepeatMode;
        }
    }

    /**
     * Any value other than 3 is stored unchanged, with no range check, and storing any value
     * clears the unset state.
     */
    public void setRepeatMode(int mode) {
        synchronized (mLock) {
            // mode 3 is stored as mode 2
            mRepeatMode = (mode == 3) ? 2 : mode;
        }
    }

    public boolean isRepeatModeUnset() {
        synchronized (mLock) {
            return mRepeatMode == null;
        }
    }

    public boolean supportsShuffle() {
        return false;
    }

    public boolean isShuffleEnabled() {
        synchronized (mLock) {
            return mShuffleEnabled == null ? false : mShuffleEnabled;
        }
    }

    /**
     * Trace: unset with false stores false and returns false; unset with true sees
     * isShuffleEnabled() false, stores true and returns true; true with true returns false. The
     * nested call relocks mLock, which works because Java monitors are reentrant.
     */
    public boolean setShuffleEnabled(boolean enabled) {
        synchronized (mLock) {
            // an unset value may be set to disabled, which is not reported as a change
            if (mShuffleEnabled == null && !enabled) {
                mShuffleEnabled = false;
                return false;
            }
            // only report a change if needed
            if (isShuffleEnabled() != enabled) {
                mShuffleEnabled = enabled;
                return true;
            }
        }
        return false;
    }

    public boolean isShuffleUnset() {
        synchronized (mLock) {
            return mShuffleEnabled == null;
        }
    }

    /**
     * Writes only two ints (-1 for unset, and 1 or 0 for shuffle); context, handler and listener
     * are never written.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        synchronized (mLock) {
            out.writeInt(mRepeatMode == null ? -1 : mRepeatMode);
            out.writeInt(mShuffleEnabled == null ? -1 : (mShuffleEnabled ? 1 : 0));
        }
    }

    /**
     * Reads in the same order as writeObject. Field initializers do not run for a deserialized
     * Serializable class, so mLock would be null without the first line. After a restore, context
     * and listener are null until they are set again.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        mLock = new Object();
        int intValue;
        intValue = in.readInt();
        if (intValue != -1) {
            mRepeatMode = intValue;
        }
        intValue = in.readInt();
        if (intValue != -1) {
            mShuffleEnabled = (intValue != 0);
        }
    }

    /**
     * Serializes the whole object, subclass state included, into the private file "PlayQueue",
     * replacing any earlier copy. It returns true only when writeObject completes; failures are
     * logged and give false, and the finally block still closes both streams after the return.
     */
    public boolean saveToFile() {
        if (mContext == null) {
            throw new IllegalStateException("setContext must be called before saveToFile");
        }
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = mContext.openFileOutput("PlayQueue", 0);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(this);
            return true;
        } catch (Exception e) {
            Log.e("PlayQueue", "saveToFile error", e);
        } finally {
            // The object stream is closed before the file stream it wraps, and errors on close are
            // ignored so they cannot change the result.
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    public static boolean deleteSavedQueue(Context context) {
        // Returns false when no saved file exists.
        return context.getFileStreamPath("PlayQueue").delete();
    }

    /**
     * Returns null when no file exists (silently) or when reading or the cast fails (logged). The
     * restored queue needs setContext and setEventListener before saving or notifying.
     */
    public static PlayQueue restoreFromFile(Context context) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = context.openFileInput("PlayQueue");
            ois = new ObjectInputStream(fis);
            return (PlayQueue) ois.readObject();
        } catch (FileNotFoundException e) {
            // no saved queue
        } catch (Exception e) {
            Log.e("PlayQueue", "restoreFromFile error", e);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    public boolean skipPrevious() {
        return false;
    }

}
