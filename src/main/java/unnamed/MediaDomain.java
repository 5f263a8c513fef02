package unnamed;

import android.content.Context;
import android.support.v4.media.RatingCompat;

/**
 * A source of playable items (the media library, podcasts, radio, plain files). Queues keep only
 * an item id and the domain's class name; the domain is rebuilt by reflection with its
 * (Context) constructor and turns the id back into a PlayableItem. Each domain also stores what
 * playback learns about its items: duration, position, speed, rating and play count. The base
 * stores nothing and answers false.
 */
public abstract class MediaDomain {
    protected final Context context;
    protected final Context mContext;

    public MediaDomain(Context context) {
        this.context = context;
        this.mContext = context;
    }

    public Context getContext() {
        return context;
    }

    /** Builds the item for an id; domains that build items from a URI override createItem. */
    public PlayableItem getItem(Object id) {
        return createItem(id);
    }

    public PlayableItem createItem(Object item) {
        return null;
    }

    public boolean setDuration(Object id, long duration) {
        return false;
    }

    public float getPlaybackSpeed(Object id) {
        return 1.0f;
    }

    public boolean setPlaybackSpeed(Object id, float speed) {
        return false;
    }

    /** -1 when no position is stored. */
    public long getPlayPosition(Object id) {
        return -1L;
    }

    public boolean setPlayPosition(Object id, long position) {
        return false;
    }

    public boolean setRating(Object id, RatingCompat rating) {
        return false;
    }

    public boolean incrementPlayCount(Object id) {
        return false;
    }
}
