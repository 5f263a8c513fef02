package unnamed;

import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.valreVel.providers.NGPodcastStore;

/** Reads of a session's playback state that account for the time since it was reported. */
public final class PlaybackStates {
    private PlaybackStates() {
    }

    /**
     * The position now: while playing, the reported position moved on by the time elapsed since
     * the report at the reported speed. 0 for a null state.
     */
    public static long getPosition(PlaybackStateCompat state) {
        if (state == null) return 0;
        long position = state.getPosition();
        if (state.getState() == PlaybackStateCompat.STATE_PLAYING && state.getLastPositionUpdateTime() > 0) {
            long elapsed = SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime();
            position += (long) (elapsed * state.getPlaybackSpeed());
        }
        return Math.max(0, position);
    }

    /**
     * The speed set: the service puts it in the state's extras ("Speed") in every state, as the
     * state's own speed is 0 unless playing. 1.0 when there is no state.
     */
    public static float getSpeed(PlaybackStateCompat state) {
        return state != null && state.getExtras() != null ? state.getExtras().getFloat("Speed", 1f) : 1f;
    }

    /**
     * A podcast episode: its media id is the podcast store's authority, a colon and the episode id.
     * The player shows replay and forward in place of previous and next for these.
     */
    public static boolean isFlagged(MediaMetadataCompat metadata) {
        String mediaId = metadata != null ? metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) : null;
        return mediaId != null && mediaId.startsWith(NGPodcastStore.AUTHORITY + ":");
    }
}
