/*
 * Keeps one route's remote-playback session and item queue in step with its PlaybackController:
 * enqueue, remove, seek, pause and resume update the queue or paused flag, then ask the controller
 * to act, and the controller's callbacks refresh the head item and notify listeners. With a
 * controller that is not seekable only the head is handed over, and the next item is opened once
 * the head finishes or is removed.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.app.PendingIntent;
import android.util.Log;

import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaSessionStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The remote-playback session of one route: its id, its queue of items (the first one is the one
 * playing) and the paused flag. Requests go to the route's PlaybackController; what the controller
 * reports comes back through PlaybackListener and is passed on to the listeners.
 */
public class PlaybackSession implements PlaybackController.PlaybackListener {
    /**
     * Hears of each item status change the controller reports, and of each stop, which empties the
     * queue.
     */
    public interface Listener {
        void onItemStatusChanged(RemotePlaybackItem item);

        void onSessionReset();
    }

    private final String name;
    private final List<Listener> listeners = new ArrayList<Listener>();
    private final List<RemotePlaybackItem> queue = new ArrayList<RemotePlaybackItem>();
    private PlaybackController controller;
    /**
     * Bumped only when a session starts from none, so ids run "1", "2", ...; an id from an earlier
     * session never matches again, while item ids restart at "1" per session.
     */
    private int sessionCounter = 0;
    private int itemCounter = 0;
    private boolean sessionValid = false;
    /**
     * Survives an empty queue, so an item enqueued while paused starts in the paused state; stop
     * clears it.
     */
    private boolean paused = false;

    public PlaybackSession(String name) {
        this.name = name;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** The controller that plays this session's items; it reports back to the session. */
    public void addListener(PlaybackController controller) {
        this.controller = controller;
        controller.setListener(this);
    }

    public String getSessionId() {
        return sessionValid ? Integer.toString(sessionCounter) : null;
    }

    public boolean hasSession() {
        return sessionValid;
    }

    /**
     * While a session is active this keeps the same id and item numbering.
     */
    public String startSession() {
        if (!sessionValid) {
            sessionCounter++;
            itemCounter = 0;
            sessionValid = true;
        }
        return getSessionId();
    }

    /** Ends the session; false when there was none. */
    public boolean canEnd() {
        // Stopping cancels every queued item and resets listeners; the counter stays, so the next
        // session gets a new id.
        if (!sessionValid) {
            return false;
        }
        stop();
        sessionValid = false;
        return true;
    }

    public MediaSessionStatus getSession(String sid) {
        // A null or outdated id reports invalidated; the paused flag is reported either way.
        int state = (sid != null && sid.equals(getSessionId()))
                ? MediaSessionStatus.SESSION_STATE_ACTIVE : MediaSessionStatus.SESSION_STATE_INVALIDATED;
        return new MediaSessionStatus.Builder(state).setQueuePaused(paused).build();
    }

    public RemotePlaybackItem getCurrentItem() {
        return queue.isEmpty() ? null : queue.get(0);
    }

    public RemotePlaybackItem enqueue(Uri uri, HashMap<String, String> headers, String mime, Bundle metadata, long position,
            PendingIntent receiver) {
        if (controller == null) {
            return null;
        }
        // Only a controller that can queue takes a second item.
        if (!queue.isEmpty() && !controller.isSeekable()) {
            return null;
        }
        startSession();
        RemotePlaybackItem item = new RemotePlaybackItem(getSessionId(), Integer.toString(++itemCounter), uri, headers, mime,
                metadata, position, receiver);
        item.setPlaybackState(paused ? MediaItemStatus.PLAYBACK_STATE_PAUSED : MediaItemStatus.PLAYBACK_STATE_PENDING);
        queue.add(item);
        // Only the head is opened; later items, which exist only with a seekable controller, just
        // get their details filled in.
        if (queue.size() == 1) {
            controller.openItem(item);
        } else {
            controller.fillItemDetails(item);
        }
        return item;
    }

    public RemotePlaybackItem remove(String iid) {
        RemotePlaybackItem item = find(iid);
        if (item == null) {
            return null;
        }
        boolean current = item == getCurrentItem();
        // A seekable controller is told of any removed item by id; otherwise only removing the
        // head stops playback.
        if (controller.isSeekable()) {
            controller.createItem(iid);
        } else if (current) {
            controller.stop();
        }
        queue.remove(item);
        item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_CANCELED);
        // The new head was never handed to a non-seekable controller, so it must be opened here.
        if (current && !queue.isEmpty() && !controller.isSeekable()) {
            controller.openItem(queue.get(0));
        }
        return item;
    }

    public RemotePlaybackItem seek(String iid, long position) {
        RemotePlaybackItem item = getCurrentItem();
        // Only the head can be sought; any other id gives null.
        if (item == null || !item.getItemId().equals(iid)) {
            return null;
        }
        item.setPosition(position);
        controller.fillItemStatus(item);
        return item;
    }

    public RemotePlaybackItem getItemStatus(String iid) {
        RemotePlaybackItem item = find(iid);
        if (item != null && item == getCurrentItem()) {
            // Refreshes the head's status without autoplay; other items come back as they are.
            controller.openItemWithAutoplay(item, false);
        }
        return item;
    }

    public void pause() {
        if (!sessionValid) {
            return;
        }
        paused = true;
        // The controller is told only when there is a head item.
        if (getCurrentItem() != null) {
            controller.pause();
        }
    }

    public void resume() {
        if (!sessionValid) {
            return;
        }
        paused = false;
        if (getCurrentItem() != null) {
            controller.resume();
        }
    }

    public void stop() {
        if (controller != null) {
            controller.stop();
        }
        for (RemotePlaybackItem item : queue) {
            item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_CANCELED);
        }
        queue.clear();
        paused = false;
        // The session stays valid; only canEnd invalidates it.
        for (Listener l : listeners) {
            l.onSessionReset();
        }
    }

    private RemotePlaybackItem find(String iid) {
        for (RemotePlaybackItem item : queue) {
            if (item.getItemId().equals(iid)) {
                return item;
            }
        }
        return null;
    }

    private void notifyItem(RemotePlaybackItem item) {
        for (Listener l : listeners) {
            l.onItemStatusChanged(item);
        }
    }

    @Override
    public void onCompletion() {
        RemotePlaybackItem item = getCurrentItem();
        if (item == null) {
            return;
        }
        Log.d("PlaybackSession", name + ": finished " + item.getItemId());
        // The head is refreshed through the controller before it is marked finished, dropped and
        // reported to listeners once more.
        controller.openItemWithAutoplay(item, false);
        item.setPlaybackState(MediaItemStatus.PLAYBACK_STATE_FINISHED);
        queue.remove(0);
        notifyItem(item);
        // Example: queue [1, 2] on a non-seekable controller; item 1 finishes and is dropped, then
        // item 2 is opened.
        if (!queue.isEmpty() && !controller.isSeekable()) {
            controller.openItem(queue.get(0));
        }
    }

    @Override
    public void onStateChanged() {
        RemotePlaybackItem item = getCurrentItem();
        if (item != null) {
            // Unlike onStatusUpdated, this re-reads the head's status from the controller before
            // notifying.
            controller.openItemWithAutoplay(item, false);
            notifyItem(item);
        }
    }

    @Override
    public void onStatusUpdated() {
        RemotePlaybackItem item = getCurrentItem();
        if (item != null) {
            notifyItem(item);
        }
    }
}
