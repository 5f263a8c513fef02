/*
 * Holds the pairing secrets in the private "AuthUtils" shared preferences: a five-digit passcode
 * and a random token, each created on first read and kept until resetPasscode removes them. A
 * request is authenticated by comparing the token it presents with getToken. Clients see the
 * passcode only as a Base64 hash from getEncodedPasscode, and the device count follows the
 * PairingCompleted flag.
 */
package com.valreVel.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

import unnamed.AppPrefs;
import unnamed.CryptoUtils;
import unnamed.NetworkUtils;
import unnamed.PackageUtils;

public final class AuthUtils {

    public static boolean isAuthenticated(HttpRequest request, Context context) {

        String tokenHeader = null;
        // A "token" query parameter takes precedence over the X-valreVel-Token header, and only
        // the first such header is read; with neither present the result is false.
        Map<String, String> queryParams = NetworkUtils.parseQueryString(request.getRequestLine().getUri());

        if (queryParams.containsKey("token")) {
            String queryToken = queryParams.get("token");
            tokenHeader = queryToken;
        } else {
            Header[] headers = request.getHeaders("X-valreVel-Token");
            if (headers != null && headers.length != 0) {
                Header firstToken = headers[0];
                if (firstToken != null) {
                    tokenHeader = firstToken.getValue();
                }
            }
        }

        boolean isAuthenticated = false;

        if (tokenHeader != null) {
            // getToken creates and stores a token if none exists yet, so this comparison always
            // has a stored value to compare against.
            isAuthenticated = tokenHeader.equals(AuthUtils.getToken(context));
            if (!isAuthenticated) {
                if (PackageUtils.isDebuggable(context)) {
                    isAuthenticated = tokenHeader.equals("DEBUG");
                }
            }
        }

        return isAuthenticated;
    }

    public static String getEncodedPasscode(Context context) {
        // The hash is taken over the decimal digits; for example, passcode 48213 hashes the five
        // bytes of "48213".
        String passcode = String.valueOf(AuthUtils.getPasscode(context));
        return CryptoUtils.hashToBase64Alt(passcode.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static int getPasscode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AuthUtils", Context.MODE_PRIVATE);

        int passcode = 0;

        boolean contains = preferences.contains("passcode");

        if (contains) {
            passcode = preferences.getInt("passcode", 0);
            // A stored 0 is treated as missing and replaced with a fresh passcode.
            if (passcode != 0) {
                return passcode;
            }
        }

        // five-digit passcode
        SecureRandom random = new SecureRandom();
        int max = 100000;
        int min = 10000;
        // nextInt(90000) gives 0..89999, so adding 10000 yields 10000..99999, which always has
        // five digits.
        passcode = random.nextInt(max - min) + min;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("passcode", passcode);
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // value for the next read.
        editor.apply();

        return passcode;
    }

    public static void resetPasscode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AuthUtils", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        boolean hasPasscode = preferences.contains("passcode");
        if (hasPasscode) {
            editor.remove("passcode");
        }
        boolean hasToken = preferences.contains("token");
        if (hasToken) {
            editor.remove("token");
        }
        editor.apply();
        // Clearing the flag drops getDeviceCount back to 0 until a client logs in again with the
        // new passcode.
        AppPrefs.putBoolean(context, "PairingCompleted", false);

        SyncService.startSyncService(context);
    }

    /** Devices paired with the current passcode: one once a client has logged in, else none. */
    public static int getDeviceCount(Context context) {
        return AppPrefs.getBoolean(context, "PairingCompleted", false) ? 1 : 0;
    }

    public static String getToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AuthUtils", Context.MODE_PRIVATE);
        boolean containsToken = preferences.contains("token");
        if (containsToken) {
            String token = preferences.getString("token", null);
            if (token != null) {
                return token;
            }
        }

        // 16 random bytes encode to 22 Base64 characters with padding and line wrapping turned
        // off.
        byte[] tokenBytes = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(tokenBytes);

        String token = Base64.encodeToString(tokenBytes, Base64.NO_WRAP | Base64.NO_PADDING);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", token);
        editor.apply();

        return token;
    }
}
