// Stand-in for Firebase Authentication (not served here): a Google credential. The ID tokens of the
// Google Sign-In stand-in read "local:<e-mail>[|<display name>]"; any other token names no account.
package com.google.firebase.auth;

public class GoogleAuthCredential extends AuthCredential {
    private final String idToken;
    private final String accessToken;

    GoogleAuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }

    @Override
    public String getProvider() {
        return GoogleAuthProvider.PROVIDER_ID;
    }

    String getEmail() {
        if (idToken == null || !idToken.startsWith("local:")) return null;
        String rest = idToken.substring(6);
        int bar = rest.indexOf('|');
        String email = bar >= 0 ? rest.substring(0, bar) : rest;
        return email.isEmpty() ? null : email;
    }

    String getDisplayName() {
        if (idToken == null) return null;
        int bar = idToken.indexOf('|');
        return bar >= 0 ? idToken.substring(bar + 1) : null;
    }
}
