/*
 * Joins framework MediaController and MediaSession objects under Robolectric through static maps
 * keyed by the identity of a session token's binder. The Session shadow registers a session once
 * its callback is set. It passes each new playback state or metadata to publish(), which records
 * it, copies it into every controller built for that token and posts the matching callbacks to the
 * main looper; release() removes the session. A controller built later picks up the last recorded
 * state and metadata in its constructor. Controller calls and transport controls go through
 * dispatch(), which calls the session's own dispatch methods by reflection. All maps are guarded
 * by the sessions lock and must be emptied by reset() before each test.
 */
package com.valreVel.cloudPlayer;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.ResultReceiver;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the system's media session service, which Robolectric lacks (registered for every run in
 * robolectric.properties): a framework MediaController built from a session's token reaches that session
 * (commands, media buttons, transport controls arrive at its callback on its handler), and the session's
 * metadata and playback state, and their changes, reach the controllers of its token.
 */
@Implements(MediaController.class)
public class ShadowSessionController extends ShadowMediaController {
    /** The sessions, their last state and metadata, and their controllers, by the binder of the session's token. */
    private static final Map<Object, MediaSession> sessions = new IdentityHashMap<>();
    /**
     * Keyed by binder identity like the sessions map; entries stay after a session's release.
     */
    private static final Map<Object, PlaybackState> states = new IdentityHashMap<>();
    private static final Map<Object, MediaMetadata> metadatas = new IdentityHashMap<>();
    /**
     * Every controller built for a token, in construction order.
     */
    private static final Map<Object, List<ShadowSessionController>> controllers = new IdentityHashMap<>();

    /**
     * The binder of this controller's token, the key for all of its lookups and dispatches.
     */
    private Object binder;

    @Implementation
    protected void __constructor__(Context context, MediaSession.Token token) {
        super.__constructor__(context, token);
        binder = token.getBinder();
        // Registering and copying the saved state under one lock means a publish cannot land
        // between the two and be missed.
        synchronized (sessions) {
            controllers.computeIfAbsent(binder, b -> new ArrayList<>()).add(this);
            // Either value is null when the session has published none yet.
            setPlaybackState(states.get(binder));
            setMetadata(metadatas.get(binder));
        }
    }

    /** Forgets the sessions of an earlier test (called before each test: Robolectric resets only its own shadows). */
    public static void reset() {
        // Clears all four maps under the same lock the other methods use.
        synchronized (sessions) {
            sessions.clear();
            states.clear();
            metadatas.clear();
            controllers.clear();
        }
    }

    /** What the system hands the session for a call of this controller (posted to its callback's handler). */
    private static void dispatch(Object binder, String method, ClassParameter<?>... args) {
        MediaSession session;
        synchronized (sessions) {
            // Only the lookup is locked; the session itself is called outside the lock.
            session = sessions.get(binder);
        }
        // A call for a session that has no callback set yet, or that was released, is dropped.
        if (session == null) return;
        ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
        // Prepends a RemoteUserInfo naming this app's package, pid and uid as the caller, ahead of
        // the call's own arguments.
        all[0] = ClassParameter.from(RemoteUserInfo.class, new RemoteUserInfo(
                RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid()));
        System.arraycopy(args, 0, all, 1, args.length);
        // Calls the named MediaSession method by reflection, matched by name and parameter types;
        // a name or signature that does not exist fails here.
        ReflectionHelpers.callInstanceMethod(MediaSession.class, session, method, all);
    }

    @Implementation
    protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
        dispatch(binder, "dispatchCommand", ClassParameter.from(String.class, command),
                ClassParameter.from(Bundle.class, args), ClassParameter.from(ResultReceiver.class, cb));
    }

    @Implementation
    protected boolean dispatchMediaButtonEvent(KeyEvent event) {
        dispatch(binder, "dispatchMediaButton", ClassParameter.from(Intent.class,
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event)));
        // Reports the button as handled even when no session receives it.
        return true;
    }

    /**
     * Hands the session's state or metadata to the controllers of its token and their callbacks (on the main
     * thread); a released session leaves them with onSessionDestroyed.
     */
    private static void publish(MediaSession session, PlaybackState state, MediaMetadata metadata, boolean released) {
        Object binder = session.getSessionToken().getBinder();
        List<ShadowSessionController> listening;
        synchronized (sessions) {
            // A released session is removed, so later commands to its token are dropped; its last
            // state and metadata stay recorded.
            if (released) sessions.remove(binder);
            else sessions.put(binder, session);
            if (state != null) states.put(binder, state);
            if (metadata != null) metadatas.put(binder, metadata);
            // Copied so the controllers are updated outside the lock.
            listening = new ArrayList<>(controllers.getOrDefault(binder, new ArrayList<>()));
        }
        for (ShadowSessionController controller : listening) {
            // The controller's own state changes at once, while its callbacks run only when the
            // main looper next runs posted tasks.
            if (state != null) controller.setPlaybackState(state);
            if (metadata != null) controller.setMetadata(metadata);
            new Handler(Looper.getMainLooper()).post(() -> {
                // Copied so a callback that unregisters itself during the loop does not break the
                // iteration.
                for (MediaController.Callback callback : new ArrayList<>(controller.getCallbacks())) {
                    if (state != null) callback.onPlaybackStateChanged(state);
                    if (metadata != null) callback.onMetadataChanged(metadata);
                    if (released) callback.onSessionDestroyed();
                }
            });
        }
    }

    /** The session's side: where the system keeps its callback, state and metadata. */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession real;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // Runs the framework's real setCallback, then publishes with no state so the session
            // becomes reachable from its controllers.
            reflector(SessionReflector.class, real).setCallback(callback, handler);
            publish(real, null, null, false);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            // The new state goes only through publish(); the framework's own method is not called.
            publish(real, state, null, false);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            publish(real, null, metadata, false);
        }

        @Implementation
        protected void release() {
            // The real release runs first, then the controllers are told the session is gone.
            reflector(SessionReflector.class, real).release();
            publish(real, null, null, true);
        }
    }

    @ForType(MediaSession.class)
    private interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void release();
    }

    /** The controller's transport controls reach the session as the system delivers them. */
    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @RealObject
        private MediaController.TransportControls real;

        private void send(String method, ClassParameter<?>... args) {
            // Reads the MediaController that owns this TransportControls from the inner instance's
            // reference to its outer object.
            MediaController controller = ReflectionHelpers.getField(real, "this$0");
            dispatch(controller.getSessionToken().getBinder(), method, args);
        }

        @Implementation
        protected void play() {
            send("dispatchPlay");
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            send("dispatchPlayFromMediaId", ClassParameter.from(String.class, mediaId), ClassParameter.from(Bundle.class, extras));
        }

        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            send("dispatchPlayFromSearch", ClassParameter.from(String.class, query), ClassParameter.from(Bundle.class, extras));
        }

        @Implementation
        protected void skipToQueueItem(long id) {
            // skipToQueueItem arrives at the session as dispatchSkipToItem.
            send("dispatchSkipToItem", ClassParameter.from(long.class, id));
        }

        @Implementation
        protected void pause() {
            send("dispatchPause");
        }

        @Implementation
        protected void stop() {
            send("dispatchStop");
        }

        @Implementation
        protected void seekTo(long position) {
            send("dispatchSeekTo", ClassParameter.from(long.class, position));
        }

        @Implementation
        protected void fastForward() {
            send("dispatchFastForward");
        }

        @Implementation
        protected void rewind() {
            send("dispatchRewind");
        }

        @Implementation
        protected void skipToNext() {
            // The session-side names differ from the controller's here: skipToNext becomes
            // dispatchNext, and skipToPrevious becomes dispatchPrevious.
            send("dispatchNext");
        }

        @Implementation
        protected void skipToPrevious() {
            send("dispatchPrevious");
        }

        @Implementation
        protected void setRating(Rating rating) {
            send("dispatchRate", ClassParameter.from(Rating.class, rating));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            send("dispatchCustomAction", ClassParameter.from(String.class, action), ClassParameter.from(Bundle.class, args));
        }
    }
}
