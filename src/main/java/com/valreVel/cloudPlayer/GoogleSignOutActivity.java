/*
 * Signs out of Google Sign-In and then out of Firebase. The activity finishes with RESULT_OK on
 * success, or 2 when the Google sign-out task fails. If a Firebase user exists at creation, an
 * auth-state listener finishes the activity once the current user becomes null, which is how the
 * later auth.signOut() call ends the screen. With no Firebase user, the Google sign-out callback
 * finishes directly. The listener is removed in onDestroy.
 */
package com.valreVel.cloudPlayer;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import unnamed.BaseActivity;

public class GoogleSignOutActivity extends BaseActivity {
    private FirebaseAuth auth = null;
    private FirebaseAuth.AuthStateListener authListener = null;
    private View progressView = null;

    @LayoutRes
    @Override
    public int getLayoutResId() {
        return R.layout.simple_frame_layout;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressView = findViewById(android.R.id.progress);
        // Built like the sign-in screen's options, so the client signs out the same kind of
        // session.
        final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        auth = FirebaseAuth.getInstance();
        // The listener is attached only when a Firebase user exists; with none, the sign-out
        // callback finishes the activity itself.
        if (auth.getCurrentUser() != null) {
            authListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    if (firebaseAuth.getCurrentUser() == null) {
                        finishWithResult(true);
                    }
                }
            };
            auth.addAuthStateListener(authListener);
        }
        final GoogleSignInClient signInClient = GoogleSignIn.getClient(this, gso);
        final Task<Void> signOutTask = signInClient.signOut();
        signOutTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // The completion of this Firebase sign-out is reported through authListener,
                    // not here.
                    if (auth.getCurrentUser() != null) {
                        auth.signOut();
                    } else {
                        finishWithResult(true);
                    }
                } else {
                    finishWithResult(false);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (authListener != null) {
            auth.removeAuthStateListener(authListener);
        }
    }

    private void finishWithResult(final boolean signOutResult) {
        progressView.setVisibility(View.GONE);
        // 2 marks failure, the same error code the sign-in screen uses.
        setResult(signOutResult ? RESULT_OK : 2);
        finish();
    }
}
