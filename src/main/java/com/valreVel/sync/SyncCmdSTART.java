package com.valreVel.sync;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

/**
 * /sync/START: the client at the request's address begins a sync. Refused while another client
 * syncs, and while the battery is low and the device is not plugged in.
 */
public class SyncCmdSTART {

    public static boolean supportsMethod(String method) {
        return method.equals("POST") || method.equals("GET");
    }

    public static void execute(HttpRequest request, HttpResponse response, HttpContext context, boolean isAuthenticated) {
        SyncService service = (SyncService) context.getAttribute("service");
        String remoteAddress = (String) context.getAttribute("RemoteAddress");

        if (service.isSyncing() && !service.isSyncingWith(remoteAddress)) {
            response.setStatusCode(HttpStatus.SC_CONFLICT);
            response.setReasonPhrase("Another sync is running");
            return;
        }

        if (service.isBatteryLow() && !service.isPlugged()) {
            response.setStatusCode(HttpStatus.SC_SERVICE_UNAVAILABLE);
            response.setReasonPhrase("Battery low");
            return;
        }

        if (!service.isSyncingWith(remoteAddress)) {
            service.onSyncStart(remoteAddress);
        } else {
            service.resetPingTimeout();
        }
        response.setStatusCode(HttpStatus.SC_OK);
    }

    public static boolean requiresAuthentication() {
        return true;
    }

}
