/*
 * Forwards media-control requests (play, pause, stop, previous, next, seek) to one registered
 * listener and logs each call. processMessage maps integer codes 1 to 6 onto those same methods,
 * so both entry points end at the listener. A listener must be set through setMediaServiceListener
 * first. Until then, every command only logs an error and does nothing.
 */
package com.amazon.whisperlink.media;

import com.amazon.whisperlink.mediaservice.MediaService;
import com.amazon.whisperlink.services.DefaultService;
import com.amazon.whisperlink.util.Log;

import java.util.Map;

public abstract class BaseMediaService extends DefaultService implements MediaService.Iface {
    private static final String TAG = "BaseMediaService";
    /**
     * The only receiver of commands. It stays null until a non-null listener is registered and is
     * never cleared afterwards.
     */
    private BaseMediaServiceListener mHandler;

    protected BaseMediaService(String uuid) {
        super(uuid);
    }

    @Override
    public void nextMedia() {
        Log.debug(TAG, "nextMedia");
        if (this.mHandler != null) {
            this.mHandler.onNext();
        } else {
            Log.error(TAG, "BaseMediaServiceListener is null");
        }
    }

    @Override
    public void pause() {
        Log.debug(TAG, "pause");
        if (this.mHandler != null) {
            this.mHandler.onPause();
        } else {
            Log.error(TAG, "BaseMediaServiceListener is null");
        }
    }

    @Override
    public void play() {
        Log.debug(TAG, "play");
        if (this.mHandler != null) {
            this.mHandler.onPlay();
        } else {
            Log.error(TAG, "BaseMediaServiceListener is null");
        }
    }

    @Override
    public void previousMedia() {
        Log.debug(TAG, "prevMedia");
        if (this.mHandler != null) {
            this.mHandler.onPrev();
        } else {
            Log.error(TAG, "BaseMediaServiceListener is null");
        }
    }

    @Override
    public void processMessage(int type, Map<String, String> timestamp) {
        String timestampStr = null;
        Log.debug(TAG, "processMessage, type=" + type);
        // Codes outside 1 to 6 match no branch, so they are ignored after the debug log.
        if (type == 1) {
            play();
        } else if (type == 2) {
            pause();
        } else if (type == 3) {
            stop();
        } else if (type == 4) {
            previousMedia();
        } else if (type == 5) {
            nextMedia();
        } else if (type == 6) {
            // A seek needs a "current_position" entry holding a decimal long; for example, "15000"
            // becomes seekTo(15000). A null map or a missing key does nothing.
            if (timestamp != null && timestamp.containsKey("current_position")) {
                try {
                    timestampStr = timestamp.get("current_position");
                    seekTo(Long.parseLong(timestampStr));
                } catch (NumberFormatException e) {
                    Log.error(TAG, "Can't seek to timestamp=" + timestampStr, e);
                }
            }
        }
    }

    @Override
    public void seekTo(long timestamp) {
        Log.debug(TAG, "seekTo");
        if (this.mHandler != null) {
            this.mHandler.onSeekTo(timestamp);
        } else {
            Log.error(TAG, "BaseMediaServiceListener is null");
        }
    }

    public void setMediaServiceListener(BaseMediaServiceListener handler) {
        // A null argument is rejected, so any listener already set is kept.
        if (handler != null) {
            this.mHandler = handler;
        } else {
            Log.error(TAG, "BaseMediaServiceListener is null");
        }
    }

    @Override
    public void stop() {
        Log.debug(TAG, "stop");
        if (this.mHandler != null) {
            this.mHandler.onStop();
        } else {
            Log.error(TAG, "BaseMediaServiceListener is null");
        }
    }
}
