/*
 * Answers 200 whatever the service state, so a repeated or stray STOP is harmless, and only the
 * syncing client's request reaches onSyncStop.
 */
package com.valreVel.sync;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

/** /sync/STOP: the client that runs the current sync ends it. */
public class SyncCmdSTOP {

    public static boolean supportsMethod(String method) {
        return method.equals("POST") || method.equals("GET");
    }

    public static void execute(HttpRequest request, HttpResponse response, HttpContext context, boolean isAuthenticated) {
        SyncService service = (SyncService) context.getAttribute("service");
        String remoteAddress = (String) context.getAttribute("RemoteAddress");

        // A request from any other address, or one made when no sync runs, changes nothing.
        if (service.isSyncingWith(remoteAddress)) {
            service.onSyncStop();
        }
        response.setStatusCode(HttpStatus.SC_OK);
    }

    public static boolean requiresAuthentication() {
        return true;
    }

}
