// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), which is not served here.
// Accounts are the device's accounts of type "com.google" (AccountManager); the sign-in screen is the
// system account chooser. A signed-in account gets a local ID token "local:<e-mail>", which the Firebase
// Auth and GoogleAuthUtil stand-ins accept. Nothing leaves the device.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public final class GoogleSignIn {
    static final String ACCOUNT_TYPE = "com.google";
    private static final String PREFS = "google_sign_in";
    private static final String KEY_ACCOUNT = "account";
    static Context appContext = null;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return getClient((Context) activity, options);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(appContext, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String name = prefs(context).getString(KEY_ACCOUNT, null);
        // A saved name that is no longer on the device yields null, though the preference stays.
        return name != null && deviceHasAccount(context, name) ? accountFor(name) : null;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || name.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        // Without an earlier getClient, appContext is null, so the name is neither checked against
        // the device nor saved, and getLastSignedInAccount keeps returning null.
        if (appContext != null) {
            if (!deviceHasAccount(appContext, name)) {
                return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED)));
            }
            prefs(appContext).edit().putString(KEY_ACCOUNT, name).apply();
        }
        return Tasks.forResult(accountFor(name));
    }

    static Task<GoogleSignInAccount> silentSignIn(Context context) {
        GoogleSignInAccount account = getLastSignedInAccount(context);
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(account);
    }

    static void signOut(Context context) {
        prefs(context).edit().remove(KEY_ACCOUNT).apply();
    }

    static boolean deviceHasAccount(Context context, String name) {
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(name)) return true;
        }
        return false;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static GoogleSignInAccount accountFor(String email) {
        int at = email.indexOf('@');
        String displayName = at > 0 ? email.substring(0, at) : email;
        // The ID is the hex hash code of the lower-cased address, so case variants of one address
        // share it.
        return new GoogleSignInAccount(3, Integer.toHexString(email.toLowerCase().hashCode()), "local:" + email, email,
                displayName, null, null, Long.MAX_VALUE / 1000, email, new ArrayList<Scope>(), displayName, null);
    }
}
