/*
 * Abstract player that builds items from links, opens and controls them, and fills their status
 * and details; subclasses implement every operation, while the base keeps the listener and maps
 * activate onto setPlaying.
 */
package unnamed;

/**
 * Player abstraction that fills RemotePlaybackItem status and details for its caller; the listener is told
 * about state changes, completion and status updates.
 */
public abstract class PlaybackController {
    /**
     * Null until setListener is called; a later call replaces it.
     */
    protected PlaybackListener listener;

    public abstract RemotePlaybackItem createItem(String link);
    public abstract void openItem(RemotePlaybackItem item);
    public abstract void openItemWithAutoplay(RemotePlaybackItem item, boolean autoplay);
    public abstract int getDuration();
    public abstract void setState(int state);
    public abstract void setProperty(String key, Object value);
    public abstract void fillItemStatus(RemotePlaybackItem item);
    public abstract void stop();
    public abstract void release();
    public abstract void resume();
    public abstract void pause();
    public abstract void fillItemDetails(RemotePlaybackItem item);
    public abstract void setPlaying(boolean playing);
    public abstract boolean isActive();
    public abstract boolean isSeekable();

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public interface PlaybackListener {
        void onStateChanged();
        void onCompletion();

        void onStatusUpdated();
    }

    /**
     * Only forwards to setPlaying(true), so its effect is whatever the subclass does there.
     */
    public void activate() {
        setPlaying(true);
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void onReset() {

    }
}
