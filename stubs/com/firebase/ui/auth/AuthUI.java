// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth), whose Firebase dependencies are not
// served here. The sign-in screen is the system account chooser (accounts of type "com.google"); the
// chosen account is signed in to the Firebase Auth stand-in when the result is read (IdpResponse).
package com.firebase.ui.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

/**
 * Providers, logo, theme, terms, privacy link and Smart Lock settings have no effect here, unlike
 * in FirebaseUI; signOut only signs out of Firebase Auth, at once, and returns a finished task,
 * whereas FirebaseUI also signs out of Google and Smart Lock.
 */
public class AuthUI {
    public static final String EMAIL_PROVIDER = "password";
    public static final String PHONE_VERIFICATION_PROVIDER = "phone";
    public static final String GOOGLE_PROVIDER = "google.com";

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static final class IdpConfig {
        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static final class Builder {
            private final String providerId;

            public Builder(String providerId) {
                this.providerId = providerId;
            }

            public IdpConfig build() {
                return new IdpConfig(providerId);
            }
        }
    }

    public final class SignInIntentBuilder {
        private final List<IdpConfig> providers = new ArrayList<>();

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            providers.addAll(idpConfigs);
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            return this;
        }

        public SignInIntentBuilder setTosUrl(String tosUrl) {
            return this;
        }

        public SignInIntentBuilder setPrivacyPolicyUrl(String privacyPolicyUrl) {
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public Intent build() {
            return AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" },
                    null, null, null, null);
        }
    }
}
