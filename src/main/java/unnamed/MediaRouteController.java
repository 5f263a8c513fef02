/*
 * Turns MediaRouter remote-playback control intents into calls on abstract playback operations and
 * keeps the single current item they act on. A play intent builds a new RemotePlaybackItem with a
 * random item id, loads it, and returns its ids and status. Seek and status requests must name
 * that item id, while pause, resume and stop act whatever the id. Subclasses call
 * notifyStatusChanged after a state change, which refreshes the item and pushes its status to the
 * client's PendingIntent.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouter;

public abstract class MediaRouteController extends MediaRouteProvider.RouteController {
    private final Context context;
    protected final String routeId;
    /**
     * The item from the latest play request; it is null until the first play.
     */
    private RemotePlaybackItem currentRequest;


    public MediaRouteController(Context context, String routeId) {
        this.context = context;
        this.routeId = routeId;
    }

    /**
     * Intents outside the remote-playback category, or with any other action, return false and are
     * left unhandled.
     */
    @Override
    public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
        String action = intent.getAction();
        boolean handled = false;

        if (intent.hasCategory("android.media.intent.category.REMOTE_PLAYBACK")) {
            if (action.equals("android.media.intent.action.PLAY")) {
                handled = handlePlay(intent, callback);
            }
            else if (action.equals("android.media.intent.action.SEEK")) {
                handled = handleSeek(intent, callback);
            }
            else if (action.equals("android.media.intent.action.GET_STATUS")) {
                handled = handleGetStatus(intent, callback);
            }
            else if (action.equals("android.media.intent.action.PAUSE")) {
                handled = handlePause(intent, callback);
            }
            else if (action.equals("android.media.intent.action.RESUME")) {
                handled = handleResume(intent, callback);
            }
            else if (action.equals("android.media.intent.action.STOP")) {
                handled = handleStop(intent, callback);
            }
        }

        return handled;
    }

    private boolean handlePlay(Intent intent, MediaRouter.ControlRequestCallback callback) {
        Uri uri = intent.getData();
        // Without a data URI the request is unhandled and currentRequest is kept.
        if (uri == null) {
            Log.d("MyRouteController", "handlePlay null uri");
            return false;
        }

        String type = intent.getType();
        // Defaults to 0 when the extra is absent.
        long position = intent.getLongExtra("android.media.intent.extra.ITEM_POSITION", 0);
        Bundle metadata = intent.getBundleExtra("android.media.intent.extra.ITEM_METADATA");
        intent.getBundleExtra("android.media.intent.extra.HTTP_HEADERS");
        PendingIntent receiver = intent.getParcelableExtra("android.media.intent.extra.ITEM_STATUS_UPDATE_RECEIVER");

        HashMap<String, String> httpHeaders = new HashMap<String, String>();
        Bundle b = intent.getParcelableExtra("android.media.intent.extra.HTTP_HEADERS");
        if (b != null) {
            for (String key : b.keySet()) {
                // Each header value is cast to String as it is copied into the map.
                httpHeaders.put(key, (String) b.get(key));
            }
        }

        // The session id is empty and the item id is a fresh random UUID. Each play therefore
        // replaces the current item, and item ids from earlier plays no longer match for seek or
        // status.
        currentRequest = new RemotePlaybackItem("",
                UUID.randomUUID().toString(),
                uri,
                httpHeaders,
                type,
                metadata,
                position,
                receiver
        );
        // load runs before the result is built, so the returned status reflects whatever load set
        // on the item.
        load(currentRequest);

        if (callback != null) {
            Bundle result = new Bundle();
            result.putString("android.media.intent.extra.SESSION_ID", currentRequest.getSessionId());
            result.putString("android.media.intent.extra.ITEM_ID", currentRequest.getItemId());
            result.putBundle("android.media.intent.extra.ITEM_STATUS", currentRequest.getStatus().asBundle());
            callback.onResult(result);
        }
        return true;
    }

    private boolean handleSeek(Intent intent, MediaRouter.ControlRequestCallback callback) {
        String itemId = intent.getStringExtra("android.media.intent.extra.ITEM_ID");

        // A seek before any play, or for any other item id, is reported as unhandled.
        if (currentRequest == null || !currentRequest.getItemId().equals(itemId)) {
            return false;
        }

        long position = intent.getLongExtra("android.media.intent.extra.ITEM_POSITION", 0);
        if (seek(currentRequest, position)) {
            if (callback != null) {
                Bundle result = new Bundle();
                result.putBundle("android.media.intent.extra.ITEM_STATUS", currentRequest.getStatus().asBundle());
                callback.onResult(result);
            }
        }
        else {
            if (callback != null) {
                callback.onError("failed to seek", null);
            }
        }
        // Once the id matches, the request counts as handled even when the seek fails; the failure
        // goes to the callback instead.
        return true;
    }

    private boolean handleGetStatus(Intent intent, MediaRouter.ControlRequestCallback callback) {
        String itemId = intent.getStringExtra("android.media.intent.extra.ITEM_ID");

        if (currentRequest == null || !currentRequest.getItemId().equals(itemId)) {
            return false;
        }

        // The status is refreshed from the subclass before it is returned.
        updateStatus(currentRequest);
        if (callback != null) {
            Bundle result = new Bundle();
            result.putBundle("android.media.intent.extra.ITEM_STATUS", currentRequest.getStatus().asBundle());
            callback.onResult(result);
        }
        return true;
    }

    private boolean handlePause(Intent intent, MediaRouter.ControlRequestCallback callback) {
        pause();
        // Before any play no result is sent, yet the request still counts as handled.
        if (callback != null && currentRequest != null) {
            Bundle result = new Bundle();
            result.putBundle("android.media.intent.extra.ITEM_STATUS", currentRequest.getStatus().asBundle());
            callback.onResult(result);
        }
        return true;
    }

    private boolean handleResume(Intent intent, MediaRouter.ControlRequestCallback callback) {
        play();
        if (callback != null && currentRequest != null) {
            Bundle result = new Bundle();
            result.putBundle("android.media.intent.extra.ITEM_STATUS", currentRequest.getStatus().asBundle());
            callback.onResult(result);
        }
        return true;
    }

    private boolean handleStop(Intent intent, MediaRouter.ControlRequestCallback callback) {
        stop();
        if (callback != null) {
            // Stop answers with an empty bundle and no item status.
            callback.onResult(new Bundle());
        }
        return true;
    }

    protected void notifyStatusChanged() {
        if (currentRequest == null) {
            return;
        }

        // The version is compared before and after updateStatus. An unchanged version means
        // nothing is sent and the timestamp is left alone.
        int version = currentRequest.getVersion();
        updateStatus(currentRequest);
        if (currentRequest.getVersion() == version) {
            return;
        }

        currentRequest.setTimestamp(SystemClock.elapsedRealtime());
        sendStatusUpdate();
    }

    private void sendStatusUpdate() {
        // Updates are dropped when the play intent carried no receiver.
        PendingIntent receiver = currentRequest.getStatusUpdateReceiver();
        if (receiver == null) {
            return;
        }

        Intent intent = new Intent();
        // The client drops status updates whose session id does not match the one the play result gave.
        intent.putExtra("android.media.intent.extra.SESSION_ID", currentRequest.getSessionId());
        intent.putExtra("android.media.intent.extra.ITEM_ID", currentRequest.getItemId());
        intent.putExtra("android.media.intent.extra.ITEM_STATUS", currentRequest.getStatus().asBundle());
        try {
            receiver.send(context, 0, intent);
        }
        catch (PendingIntent.CanceledException e) {
            // A cancelled receiver is logged and the update is not retried.
            Log.e("MyRouteController", routeId + ": failed to send status update", e);
        }
    }

    /**
     * Called from handlePlay with the freshly built item; it should set the item's initial
     * position and state, since these are returned at once.
     */
    abstract void load(RemotePlaybackItem request);

    /**
     * Copies the subclass's current position and state into the item. It is used both for
     * GET_STATUS and for change detection in notifyStatusChanged.
     */
    abstract void updateStatus(RemotePlaybackItem request);

    /**
     * The result chooses between a status result and an error on the seek callback.
     */
    abstract boolean seek(RemotePlaybackItem request, long position);

    abstract void pause();

    abstract void play();

    abstract void stop();
}
