/*
 * Callback that waits for the media session connection and then sends one key event through it.
 * MediaButtonReceiver registers it on the connection's connected LiveData and passes in the shared
 * reference holding this observer. On the first true value it unregisters itself through that
 * holder and dispatches the key event to the session controller.
 */
package com.valreVel.cloudPlayer;

import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;

import androidx.lifecycle.MutableLiveData;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import unnamed.Function1Observer;
import unnamed.MediaSessionConnection;

import androidx.lifecycle.Observer;

final class MediaKeyObserver extends Lambda implements Function1 {

    final MediaSessionConnection mediaSessionConnection;
    final Ref.ObjectRef observer;
    final KeyEvent keyEvent;

    @Override
    public Object invoke(Object value) {
        this.dispatchMediaKey((Boolean)value);
        return Unit.INSTANCE;
    }

    public final void dispatchMediaKey(Boolean isConnected) {
        // False or null values are ignored, so the observer keeps waiting until the connection
        // reports true.
        if (Intrinsics.areEqual(isConnected, Boolean.valueOf(true))) {
            MutableLiveData<Boolean> data = this.mediaSessionConnection.getConnected();
            Function1 observerFunction = (Function1)this.observer.element;
            if (observerFunction == null) {
                Intrinsics.throwUninitializedPropertyAccessException("observer");
            }

            data.removeObserver((Observer) (observerFunction != null ? new Function1Observer(observerFunction)
                    : observerFunction));
            MediaControllerCompat compat = mediaSessionConnection.getController();
            // With no controller the key event is dropped without a retry, since the observer has
            // already been removed at this point.
            if (compat != null) {
                compat.dispatchMediaButtonEvent(keyEvent);
            }
        }
    }

    MediaKeyObserver(
            MediaSessionConnection mediaSessionConnection,
            Ref.ObjectRef observer,
            KeyEvent keyEvent
    ) {
        // Arity 1: invoke receives the single LiveData value.
        super(1);
        this.mediaSessionConnection = mediaSessionConnection;
        this.observer = observer;
        this.keyEvent = keyEvent;
    }
}
