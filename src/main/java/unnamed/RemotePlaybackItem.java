/*
 * Holds one remote playback item. The request fields are fixed at construction, and the reported
 * state, position and duration change afterwards. Each of those three setters raises the version
 * only when the new value differs, so comparing a saved version with getVersion shows whether
 * anything was reported. The timestamp starts at construction and setTimestamp replaces it without
 * touching the version. getStatus turns the current state, position, duration and timestamp into a
 * new MediaItemStatus.
 */
package unnamed;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.mediarouter.media.MediaItemStatus;

import java.util.HashMap;

/**
 * One item played on a remote route: what was asked for (URI, type, metadata, headers, start
 * position, status receiver) and what the device last reported (state, position, duration). The
 * version changes whenever a reported value changes, so callers can tell a real update.
 */
public class RemotePlaybackItem {
    private final String sessionId;
    private final String itemId;
    private final Uri uri;
    private final HashMap<String, String> httpHeaders;
    private final String type;
    private final Bundle metadata;
    private final PendingIntent statusUpdateReceiver;
    /**
     * An item stays pending until a state is reported.
     */
    private int playbackState = MediaItemStatus.PLAYBACK_STATE_PENDING;
    private long position;
    private long duration = 0;
    private long timestamp;
    private int version = 0;

    public RemotePlaybackItem(String sessionId, String itemId, Uri uri, HashMap<String, String> httpHeaders, String type,
            Bundle metadata, long position, PendingIntent statusUpdateReceiver) {
        this.sessionId = sessionId;
        this.itemId = itemId;
        this.uri = uri;
        this.httpHeaders = httpHeaders;
        this.type = type;
        // A null bundle becomes an empty one, so getMetadata never returns null.
        this.metadata = metadata != null ? metadata : new Bundle();
        this.position = position;
        this.statusUpdateReceiver = statusUpdateReceiver;
        // Time since boot, which does not jump when the wall clock is changed.
        this.timestamp = SystemClock.elapsedRealtime();
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getItemId() {
        return itemId;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * This returns the stored map itself, so any change a caller makes is seen here too.
     */
    public HashMap<String, String> getHttpHeaders() {
        return httpHeaders;
    }

    public String getType() {
        return type;
    }

    public Bundle getMetadata() {
        return metadata;
    }

    public PendingIntent getStatusUpdateReceiver() {
        return statusUpdateReceiver;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void setPlaybackState(int playbackState) {
        if (this.playbackState != playbackState) {
            this.playbackState = playbackState;
            // Setting the same state twice raises the version once: from 0 to 1, and then it stays
            // 1.
            version++;
        }
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        if (this.position != position) {
            this.position = position;
            version++;
        }
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        if (this.duration != duration) {
            this.duration = duration;
            version++;
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        // A new timestamp alone leaves the version as it was.
        this.timestamp = timestamp;
    }

    public int getVersion() {
        return version;
    }

    public MediaItemStatus getStatus() {
        // A new status object is built on every call.
        return new MediaItemStatus.Builder(playbackState)
                .setContentPosition(position)
                .setContentDuration(duration)
                .setTimestamp(timestamp)
                .build();
    }

    @Override
    public String toString() {
        return "MediaItem4{sid=" + sessionId + ", iid=" + itemId + ", uri=" + uri + ", state=" + playbackState
                + ", pos=" + position + "/" + duration + "}";
    }
}
