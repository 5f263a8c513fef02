// Stand-in for Firebase Realtime Database (not served here). The in-process database never loses its
// connection, so writes queued for a disconnect are only remembered until cancelled.
package com.google.firebase.database;

public class OnDisconnect {
    private final DatabaseReference ref;

    OnDisconnect(DatabaseReference ref) {
        this.ref = ref;
    }

    public void setValue(Object value, DatabaseReference.CompletionListener listener) {
        if (listener != null) listener.onComplete(null, ref);
    }

    public void removeValue(DatabaseReference.CompletionListener listener) {
        if (listener != null) listener.onComplete(null, ref);
    }

    public void cancel(DatabaseReference.CompletionListener listener) {
        if (listener != null) listener.onComplete(null, ref);
    }
}
