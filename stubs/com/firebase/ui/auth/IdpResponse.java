// Stand-in for FirebaseUI Auth (not served here): the result of the sign-in screen. Reading it signs the
// chosen account in to the Firebase Auth stand-in, as FirebaseUI has done by the time it returns.
package com.firebase.ui.auth;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

public class IdpResponse {
    private final String email;
    private final FirebaseUiException error;

    private IdpResponse(String email, FirebaseUiException error) {
        this.email = email;
        this.error = error;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) return null;
        String email = resultIntent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null || email.isEmpty()) {
            return new IdpResponse(null, new FirebaseUiException(ErrorCodes.UNKNOWN_ERROR, "no account chosen"));
        }
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("local:" + email, null));
        return new IdpResponse(email, null);
    }

    public String getEmail() {
        return email;
    }

    public String getProviderType() {
        return AuthUI.GOOGLE_PROVIDER;
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public FirebaseUiException getError() {
        return error;
    }
}
