/*
 * Handles remote playback control requests for one media route: each request is dispatched by its
 * action to a handler that works on a PlaybackSession and answers through the router callback.
 * Most handlers compare the request's session ID with the session's current one before acting, and
 * replies carry bundles of session and item status. Status also goes out asynchronously through
 * PendingIntents: item updates go to the receiver stored on each item whenever the session reports
 * a change, and session updates go to the receiver saved by START_SESSION until END_SESSION clears
 * it.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

public abstract class BaseRouteController extends MediaRouteProvider.RouteController {
    private final Context context;
    protected final String routeId;
    /**
     * One session per route controller, shared by every handler here and by the listeners that
     * subclasses add.
     */
    protected final PlaybackSession session = new PlaybackSession("mrp");

    /**
     * Session status receiver saved by the latest START_SESSION. It is null before that and after
     * END_SESSION, which makes sendSessionStatus do nothing.
     */
    private PendingIntent sessionUpdateReceiver;

    public BaseRouteController(Context context, String routeId) {
        this.context = context;
        this.routeId = routeId;
        // Forwards each item status change to that item's own receiver; a session reset sends
        // nothing.
        this.session.addListener(new PlaybackSession.Listener() {
            @Override
            public void onItemStatusChanged(RemotePlaybackItem item) {
                notifyItemStatus(item);
            }

            @Override
            public void onSessionReset() {}
        });
    }

    @Override
    public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
        boolean res = false;
        String action = intent.getAction();
        if (intent.hasCategory("android.media.intent.category.REMOTE_PLAYBACK")) {
            if (action.equals("android.media.intent.action.PLAY")) {
                res = handlePlay(intent, callback);
            } else if (action.equals("android.media.intent.action.ENQUEUE")) {
                res = handleEnqueue(intent, callback);
            } else if (action.equals("android.media.intent.action.REMOVE")) {
                res = handleRemove(intent, callback);
            } else if (action.equals("android.media.intent.action.SEEK")) {
                res = handleSeek(intent, callback);
            } else if (action.equals("android.media.intent.action.GET_STATUS")) {
                res = handleGetStatus(intent, callback);
            } else if (action.equals("android.media.intent.action.PAUSE")) {
                res = handlePause(intent, callback);
            } else if (action.equals("android.media.intent.action.RESUME")) {
                res = handleResume(intent, callback);
            } else if (action.equals("android.media.intent.action.STOP")) {
                res = handleStop(intent, callback);
            } else if (action.equals("android.media.intent.action.START_SESSION")) {
                res = handleStartSession(intent, callback);
            } else if (action.equals("android.media.intent.action.GET_SESSION_STATUS")) {
                res = handleGetSessionStatus(intent, callback);
            } else if (action.equals("android.media.intent.action.END_SESSION")) {
                res = handleEndSession(intent, callback);
            }
        }
        return res;
    }

    private boolean handlePlay(Intent intent, MediaRouter.ControlRequestCallback callback) {
        // A missing session ID is accepted, and a different one is rejected. An existing session
        // is stopped first; the item is then enqueued through handleEnqueue, which repeats the
        // session check.
        String sid = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
        if (sid != null && !sid.equals(session.getSessionId())) {
            Log.d("BaseRouteController", "handlePlay fails because of bad sid=" + sid);
            return false;
        }
        if (session.hasSession()) {
            session.stop();
        }
        return handleEnqueue(intent, callback);
    }

    private boolean handleEnqueue(Intent intent, MediaRouter.ControlRequestCallback callback) {
        String sid = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
        if (sid != null && !sid.equals(session.getSessionId())) {
            Log.d("BaseRouteController", "handleEnqueue fails because of bad sid=" + sid);
            return false;
        }

        // A URI is required; without one the request is not handled and the callback is not
        // answered.
        Uri uri = intent.getData();
        if (uri == null) {
            Log.d("BaseRouteController", "handleEnqueue fails because of bad uri=" + uri);
            return false;
        }

        boolean playItem = intent.getAction().equals("android.media.intent.action.ENQUEUE");
        String mime = intent.getType();
        // The starting position defaults to 0 when the extra is absent.
        long position = intent.getLongExtra("android.media.intent.extra.ITEM_POSITION", 0);
        Bundle metadata = intent.getBundleExtra("android.media.intent.extra.ITEM_METADATA");
        Bundle headers = intent.getBundleExtra("android.media.intent.extra.HTTP_HEADERS");
        PendingIntent statusUpdateReceiver = intent.getParcelableExtra("android.media.intent.extra.ITEM_STATUS_UPDATE_RECEIVER");

        // Header values are copied into a plain String map before the item is enqueued.
        HashMap<String, String> headerMap = new HashMap<String, String>();
        Bundle httpHeaders = intent.getParcelableExtra("android.media.intent.extra.HTTP_HEADERS");
        if (httpHeaders != null) {
            for (String key : httpHeaders.keySet()) {
                headerMap.put(key, (String)httpHeaders.get(key));
            }
        }

        // Once the URI check has passed, the request counts as handled even if enqueue returns
        // null; that failure reaches the caller only through onError. On success the reply carries
        // the item's session ID, item ID and status.
        RemotePlaybackItem item = session.enqueue(uri, headerMap, mime, metadata, position, statusUpdateReceiver);
        if (callback != null) {
            if (item != null) {
                Bundle bundle = new Bundle();
                bundle.putString("android.media.intent.extra.SESSION_ID", item.getSessionId());
                bundle.putString("android.media.intent.extra.ITEM_ID", item.getItemId());
                bundle.putBundle("android.media.intent.extra.ITEM_STATUS", item.getStatus().asBundle());
                callback.onResult(bundle);
            } else {
                callback.onError("Failed to open " + uri.toString(), null);
            }
        }
        return true;
    }

    private boolean handleRemove(Intent intent, MediaRouter.ControlRequestCallback callback) {
        boolean res = false;
        String sid = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
        // Unlike PLAY and ENQUEUE, REMOVE needs an explicit session ID that matches; a missing or
        // stale one returns false without answering the callback.
        if (sid != null && sid.equals(session.getSessionId())) {
            String iid = intent.getStringExtra("android.media.intent.extra.ITEM_ID");
            RemotePlaybackItem item = session.remove(iid);
            if (callback != null) {
                if (item != null) {
                    Bundle bundle = new Bundle();
                    bundle.putBundle("android.media.intent.extra.ITEM_STATUS", item.getStatus().asBundle());
                    callback.onResult(bundle);
                } else {
                    callback.onError("Failed to remove, sid=" + sid + ", iid=" + iid, null);
                }
            }
            res = (item != null);
        }
        return res;
    }

    private boolean handleSeek(Intent intent, MediaRouter.ControlRequestCallback callback) {
        boolean res = false;
        String sid = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
        if (sid != null && sid.equals(session.getSessionId())) {
            String iid = intent.getStringExtra("android.media.intent.extra.ITEM_ID");
            // Example: a request with no ITEM_POSITION extra seeks item iid to position 0.
            long pos = intent.getLongExtra("android.media.intent.extra.ITEM_POSITION", 0);
            RemotePlaybackItem item = session.seek(iid, pos);
            if (callback != null) {
                if (item != null) {
                    Bundle bundle = new Bundle();
                    bundle.putBundle("android.media.intent.extra.ITEM_STATUS", item.getStatus().asBundle());
                    callback.onResult(bundle);
                } else {
                    callback.onError("Failed to seek, sid=" + sid + ", iid=" + iid + ", pos=" + pos, null);
                }
            }
            res = (item != null);
        }
        return res;
    }

    private boolean handleGetStatus(Intent intent, MediaRouter.ControlRequestCallback callback) {
        String sid = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
        String iid = intent.getStringExtra("android.media.intent.extra.ITEM_ID");
        // The lookup uses the item ID only; the session ID appears only in the error message.
        RemotePlaybackItem item = session.getItemStatus(iid);
        if (callback != null) {
            if (item != null) {
                Bundle bundle = new Bundle();
                bundle.putBundle("android.media.intent.extra.ITEM_STATUS", item.getStatus().asBundle());
                callback.onResult(bundle);
            } else {
                callback.onError("Failed to get status, sid=" + sid + ", iid=" + iid, null);
            }
        }
        return (item != null);
    }

    private boolean handlePause(Intent intent, MediaRouter.ControlRequestCallback callback) {
        String sid = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
        // isCurrentSession decides both the reply and the return value. The result bundle holds
        // the session status for sid and the current item's status, and the session status is also
        // pushed to the registered receiver.
        boolean isCurrentSession = (sid != null && sid.equals(session.getSessionId()));
        session.pause();
        if (callback != null) {
            if (isCurrentSession) {
                RemotePlaybackItem item = session.getCurrentItem();
                if (item != null) {
                    Bundle bundle = new Bundle();
                    bundle.putBundle("android.media.intent.extra.SESSION_STATUS", session.getSession(sid).asBundle());
                    bundle.putBundle("android.media.intent.extra.ITEM_STATUS", item.getStatus().asBundle());
                    callback.onResult(bundle);
                }
                sendSessionStatus(sid);
            } else {
                callback.onError("Failed to pause, sid=" + sid, null);
            }
        }
        return isCurrentSession;
    }

    private boolean handleResume(Intent intent, MediaRouter.ControlRequestCallback callback) {
        String sid = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
        // Follows the same pattern as handlePause, with session.resume in place of pause.
        boolean isCurrentSession = (sid != null && sid.equals(session.getSessionId()));
        session.resume();
        if (callback != null) {
            if (isCurrentSession) {
                RemotePlaybackItem item = session.getCurrentItem();
                if (item != null) {
                    Bundle bundle = new Bundle();
                    bundle.putBundle("android.media.intent.extra.SESSION_STATUS", session.getSession(sid).asBundle());
                    bundle.putBundle("android.media.intent.extra.ITEM_STATUS", item.getStatus().asBundle());
                    callback.onResult(bundle);
                }
                sendSessionStatus(sid);
            } else {
                callback.onError("Failed to resume, sid=" + sid, null);
            }
        }
        return isCurrentSession;
    }

    private boolean handleStop(Intent intent, MediaRouter.ControlRequestCallback callback) {
        String sid = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
        // Success needs a session ID that matches; the reply is an empty bundle, followed by a
        // session status push.
        boolean success = (sid != null && sid.equals(session.getSessionId()));
        session.stop();
        if (callback != null) {
            if (success) {
                callback.onResult(new Bundle());
                sendSessionStatus(sid);
            } else {
                callback.onError("Failed to stop, sid=" + sid, null);
            }
        }
        return success;
    }

    private boolean handleStartSession(Intent intent, MediaRouter.ControlRequestCallback callback) {
        // A new session is started without looking at any session ID in the request. The reply
        // holds the new ID and its status. The receiver from the request is saved after that, and
        // sendSessionStatus then sends it the initial status.
        String sid = session.startSession();
        if (callback != null) {
            if (sid != null) {
                Bundle bundle = new Bundle();
                bundle.putString("android.media.intent.extra.SESSION_ID", sid);
                bundle.putBundle("android.media.intent.extra.SESSION_STATUS", session.getSession(sid).asBundle());
                callback.onResult(bundle);
                sessionUpdateReceiver = intent.getParcelableExtra("android.media.intent.extra.SESSION_STATUS_UPDATE_RECEIVER");
                sendSessionStatus(sid);
            } else {
                callback.onError("Failed to start session.", null);
            }
        }
        return (sid != null);
    }

    private boolean handleGetSessionStatus(Intent intent, MediaRouter.ControlRequestCallback callback) {
        String sid = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
        MediaSessionStatus sessionInfo = session.getSession(sid);
        if (callback != null) {
            if (sessionInfo != null) {
                Bundle bundle = new Bundle();
                bundle.putBundle("android.media.intent.extra.SESSION_STATUS", session.getSession(sid).asBundle());
                callback.onResult(bundle);
            } else {
                callback.onError("Failed to get session status, sid=" + sid, null);
            }
        }
        return (sessionInfo != null);
    }

    private boolean handleEndSession(Intent intent, MediaRouter.ControlRequestCallback callback) {
        String sid = intent.getStringExtra("android.media.intent.extra.SESSION_ID");
        boolean success = false;
        // Ending needs a matching session ID and session.canEnd(). The reply's status is built new
        // rather than read from the session. The final session status is pushed before the
        // receiver is cleared, so the receiver still gets it.
        if (sid != null && sid.equals(session.getSessionId()) && session.canEnd()) {
            success = true;
        }
        if (callback != null) {
            if (success) {
                Bundle bundle = new Bundle();
                MediaSessionStatus status = new MediaSessionStatus.Builder(1).build();
                bundle.putBundle("android.media.intent.extra.SESSION_STATUS", status.asBundle());
                callback.onResult(bundle);
                sendSessionStatus(sid);
                sessionUpdateReceiver = null;
            } else {
                callback.onError("Failed to end session, sid=" + sid, null);
            }
        }
        return success;
    }

    private void notifyItemStatus(RemotePlaybackItem item) {
        // A null item stands for the session's current item. Nothing is sent when there is no item
        // or the item carries no receiver, and a cancelled receiver is only logged.
        if (item == null) {
            item = session.getCurrentItem();
        }
        if (item != null) {
            PendingIntent sender = item.getStatusUpdateReceiver();
            if (sender != null) {
                Intent intent = new Intent();
                intent.putExtra("android.media.intent.extra.SESSION_ID", item.getSessionId());
                intent.putExtra("android.media.intent.extra.ITEM_ID", item.getItemId());
                intent.putExtra("android.media.intent.extra.ITEM_STATUS", item.getStatus().asBundle());
                try {
                    sender.send(context, 0, intent);
                } catch (PendingIntent.CanceledException e) {
                    Log.d("BaseRouteController", routeId + ": Failed to send status update!");
                }
            }
        }
    }

    private void sendSessionStatus(String sid) {
        // Does nothing until START_SESSION has stored a receiver. The status sent is read from the
        // session for sid at the time of sending.
        if (sessionUpdateReceiver != null) {
            Intent intent = new Intent();
            intent.putExtra("android.media.intent.extra.SESSION_ID", sid);
            intent.putExtra("android.media.intent.extra.SESSION_STATUS", session.getSession(sid).asBundle());
            try {
                sessionUpdateReceiver.send(context, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                Log.d("BaseRouteController", routeId + ": Failed to send session status update!");
            }
        }
    }
}
