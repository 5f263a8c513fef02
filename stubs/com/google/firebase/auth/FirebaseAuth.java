// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which is not served here.
// Nobody is signed in at first. A Google credential from the Google Sign-In stand-in signs in the
// account it names (uid made from the e-mail address); signOut() signs out. State lives in this process.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FirebaseUser currentUser = null;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Only Google credentials work here; the SDK also takes e-mail, phone and other provider
        // credentials, which this stub rejects as invalid.
        if (!(credential instanceof GoogleAuthCredential)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "unsupported credential"));
        }
        String email = ((GoogleAuthCredential) credential).getEmail();
        if (email == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "the ID token names no account"));
        }
        String displayName = ((GoogleAuthCredential) credential).getDisplayName();
        if (displayName == null) displayName = email.indexOf('@') > 0 ? email.substring(0, email.indexOf('@')) : email;
        final FirebaseUser user = new FirebaseUser(email, displayName);
        setCurrentUser(user);
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public void signOut() {
        setCurrentUser(null);
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void setCurrentUser(FirebaseUser user) {
        final List<AuthStateListener> toCall;
        synchronized (this) {
            currentUser = user;
            // Listeners are copied under the lock, so one removed before the post runs is still
            // called for this change.
            toCall = new ArrayList<>(listeners);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AuthStateListener listener : toCall) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }
}
