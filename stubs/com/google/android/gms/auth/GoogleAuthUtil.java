// Stand-in for play-services-auth-base's GoogleAuthUtil (not served here). There is no Google token
// server: for an account of type "com.google" on the device it hands out local tokens ("local:<e-mail>"
// for an ID-token audience scope, "local:<e-mail>:<scope>" for OAuth scopes), which only this host's
// stand-in servers accept; any other account name gets a GoogleAuthException.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        return getToken(context, account.name, scope, null);
    }

    public static String getToken(Context context, Account account, String scope, Bundle extras) throws IOException, GoogleAuthException {
        return getToken(context, account.name, scope, extras);
    }

    @Deprecated
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        return getToken(context, accountName, scope, null);
    }

    @Deprecated
    public static String getToken(Context context, String accountName, String scope, Bundle extras) throws IOException, GoogleAuthException {
        if (accountName == null || scope == null) throw new IllegalArgumentException("account name and scope are required");
        boolean known = false;
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) known = true;
        }
        if (!known) throw new GoogleAuthException("BadUsername");
        if (scope.startsWith("audience:")) return "local:" + accountName;
        return "local:" + accountName + ":" + scope;
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }

    @Deprecated
    public static void invalidateToken(Context context, String token) {
    }
}
