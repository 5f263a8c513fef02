// Stand-in for Google Sign-In (play-services-auth, not served here): see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[] { GoogleSignIn.ACCOUNT_TYPE },
                null, null, null, null);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        return GoogleSignIn.silentSignIn(context);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signOut(context);
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        // Same as signOut here, and nothing is revoked, unlike the SDK, which also withdraws
        // granted scopes.
        GoogleSignIn.signOut(context);
        return Tasks.forResult(null);
    }
}
