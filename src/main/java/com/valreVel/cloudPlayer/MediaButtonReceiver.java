/*
 * Forwards hardware media-button presses to the player's media session. When a media-button intent
 * with a key event arrives, onReceive obtains the shared MediaSessionConnection and registers a
 * MediaKeyObserver on its connected LiveData. The observer delivers the key only once the
 * connection reports true, so a press that arrives before the session is connected waits until
 * then. Any other intent is only logged.
 */
package com.valreVel.cloudPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.lifecycle.MutableLiveData;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import unnamed.Function1Observer;
import unnamed.Logger;
import unnamed.MediaSessionConnection;

import androidx.lifecycle.Observer;

public final class MediaButtonReceiver extends BroadcastReceiver {

    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Only intents whose action is the media-button action and that carry a key event are
        // handled; a null intent falls to the log branch.
        if (intent != null && Intrinsics.areEqual(Intent.ACTION_MEDIA_BUTTON,
                intent.getAction()) && intent.hasExtra(Intent.EXTRA_KEY_EVENT)
        ) {
            KeyEvent keyEvent = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
            MediaSessionConnection mediaSessionConnection = MediaSessionConnection.Companion.obtain(context);
            // The observer is kept in a shared reference holder so that MediaKeyObserver can read
            // back the same reference later and unregister itself from the LiveData.
            Ref.ObjectRef observer = new Ref.ObjectRef();
            observer.element = null;
            observer.element = new MediaKeyObserver(mediaSessionConnection, observer, keyEvent);
            MutableLiveData<Boolean> data = mediaSessionConnection.getConnected();
            Function1 observerFunction = (Function1)observer.element;
            if (observerFunction == null) {
                Intrinsics.throwUninitializedPropertyAccessException("observer");
            }

            // observeForever is not tied to a lifecycle, so the registration stays until the
            // observer removes itself.
            data.observeForever((Observer) (observerFunction != null ? new Function1Observer(observerFunction)
                    : observerFunction));
        } else {
            Logger.log("MediaButtonReceiver", "Ignore unsupported intent: " + intent);
        }
    }

    static public final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
