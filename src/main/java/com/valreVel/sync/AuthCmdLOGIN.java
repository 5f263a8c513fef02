/*
 * Handles a pairing login. The client sends the passcode hash as a Base64 "password" query
 * parameter, and on a match it gets the stored auth token back as the response body and the
 * service is marked paired. Mismatches are counted in static fields that every request shares
 * under attemptLock, and five in a row lock all logins out for 30 seconds. The class declares no
 * requiresAuthentication, so the dispatcher runs it with or without a valid token.
 */
package com.valreVel.sync;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

import unnamed.NetworkUtils;

public class AuthCmdLOGIN {

    private static final int MAX_FAILED_ATTEMPTS = 5;
    private static final long LOCKOUT_MILLIS = 30000;
    private static final Object attemptLock = new Object();
    private static int failedAttempts = 0;
    /**
     * Elapsed-realtime instant before which every login gets 403, even with the right password; 0
     * means no lockout is in force.
     */
    private static long lockoutUntil = 0;

    public static boolean supportsMethod(String method) {
        return method.equals("GET");
    }

    public static void execute(HttpRequest request, HttpResponse response, HttpContext context, boolean isAuthenticated) {

        Map<String, String> queryParams = NetworkUtils.parseQueryString(request.getRequestLine().getUri());

        if (!queryParams.containsKey("password")) {
            response.setStatusCode(400);
            return;
        }

        byte[] decodedPassword;
        try {
            // Malformed Base64 throws IllegalArgumentException and is answered with 400 before any
            // attempt is counted.
            decodedPassword = Base64.decode(queryParams.get("password"), Base64.DEFAULT);
        } catch (IllegalArgumentException ex) {
            response.setStatusCode(400);
            return;
        }

        SyncService service = (SyncService) context.getAttribute("service");
        byte[] expectedPasscode = Base64.decode(service.getPasscodeHash(), Base64.DEFAULT);

        // The lockout check, the comparison and the counter update all happen under one lock, so
        // concurrent requests see and bump one consistent count.
        synchronized (attemptLock) {
            long now = SystemClock.elapsedRealtime();
            if (now < lockoutUntil) {
                response.setStatusCode(403);
                return;
            }

            boolean isEqual = Arrays.equals(expectedPasscode, decodedPassword);

            if (!isEqual) {
                failedAttempts++;
                // Example: the fifth mismatch sets lockoutUntil to now + 30000 and resets the
                // count to 0, so five more failures are needed after the lockout ends.
                if (failedAttempts >= MAX_FAILED_ATTEMPTS) {
                    lockoutUntil = now + LOCKOUT_MILLIS;
                    failedAttempts = 0;
                }
                response.setStatusCode(403);
                return;
            }
            // A successful login clears the failure streak.
            failedAttempts = 0;
        }

        String token = AuthUtils.getToken(service);
        try {
            StringEntity entity = new StringEntity(token, "UTF-8");
            response.setEntity(entity);
        } catch (UnsupportedEncodingException ex) {
            response.setStatusCode(500);
            Log.e("AuthCmdLOGIN", "encoding error", ex);
            return;
        }

        response.setStatusCode(200);

        service.markPaired();
    }

}
