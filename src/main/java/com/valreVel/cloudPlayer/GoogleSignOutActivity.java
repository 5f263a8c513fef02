package com.valreVel.cloudPlayer;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;

import unnamed.BaseActivity;
import unnamed.GoogleSignIn;
import unnamed.GoogleSignInClient;
import unnamed.OnCompleteListener;
import unnamed.Task;

public class GoogleSignOutActivity extends BaseActivity {
    private FirebaseAuth auth = null;
    private FirebaseAuth.a authListener = null;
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
        final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.f)
                .a("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .b()
                .d();
        // The listener is added only when a user is signed in; it finishes once Firebase reports
        // no current user.
        auth = FirebaseAuth.getInstance();
        if (auth.a() != null) {
            authListener = new FirebaseAuth.a() {
                @Override
                public void a(@NonNull FirebaseAuth firebaseAuth) {
                    if (firebaseAuth.a() == null) {
                        finishWithResult(true);
                    }
                }
            };
            auth.a(authListener);
        }
        final GoogleSignInClient signInClient = GoogleSignIn.a(this, gso);
        final Task<Void> signOutTask = signInClient.c();
        signOutTask.a(new OnCompleteListener<Void>() {
            @Override
            public void a(@NonNull Task<Void> task) {
                if (task.b()) {
                    // After the Google sign-out, Firebase sign-out triggers the listener, which
                    // finishes; with no Firebase user it finishes at once.
                    if (auth.a() != null) {
                        auth.e();
                    } else {
                        finishWithResult(true);
                    }
                } else {
                    // Failure sets result 2, matching the sign-in error code.
                    finishWithResult(false);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removed only if it was added in onCreate.
        if (authListener != null) {
            auth.b(authListener);
        }
    }

    private void finishWithResult(final boolean signOutResult) {
        progressView.setVisibility(View.GONE);
        setResult(signOutResult ? RESULT_OK : 2);
        finish();
    }
}
