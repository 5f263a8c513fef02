package com.valreVel.cloudPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the system's media session service, which Robolectric lacks: a framework
 * MediaController in this process reaches the player service's session (commands, media buttons and play), as
 * the app's MediaSessionConnection needs. Used with @Config(shadows = {ShadowSessionController.class,
 * ShadowSessionController.Transport.class}) after {@link #connect}.
 */
@Implements(MediaController.class)
public class ShadowSessionController extends ShadowMediaController {
    private static MediaSession.Callback session;

    /** What the system does for the app's media browser: binds it to this service and its session. */
    public static void connect(AudioPlayerService service) {
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
                .setComponent(new ComponentName(service, AudioPlayerService.class));
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        Object callback = ReflectionHelpers.getField(service, "sessionCallback");
        session = ReflectionHelpers.getField(callback, "mCallbackFwk");
    }

    @Implementation
    protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
        new Handler(Looper.getMainLooper()).post(() -> session.onCommand(command, args, cb));
    }

    @Implementation
    protected boolean dispatchMediaButtonEvent(KeyEvent event) {
        new Handler(Looper.getMainLooper()).post(() -> session.onMediaButtonEvent(
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event)));
        return true;
    }

    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @Implementation
        protected void play() {
            new Handler(Looper.getMainLooper()).post(() -> session.onPlay());
        }

        @Implementation
        protected void pause() {
            new Handler(Looper.getMainLooper()).post(() -> session.onPause());
        }

        @Implementation
        protected void skipToNext() {
            new Handler(Looper.getMainLooper()).post(() -> session.onSkipToNext());
        }

        @Implementation
        protected void setRating(android.media.Rating rating) {
            new Handler(Looper.getMainLooper()).post(() -> session.onSetRating(rating));
        }
    }
}
