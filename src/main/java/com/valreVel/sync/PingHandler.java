package com.valreVel.sync;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * /ping: a syncing client pings to keep its sync alive. A ping from the client that runs the
 * current sync restarts the 60-second ping window.
 */
public class PingHandler implements HttpRequestHandler {

    public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context) {
        SyncService service = (SyncService) context.getAttribute("service");

        if (!AuthUtils.isAuthenticated(request, service)) {
            response.setStatusCode(HttpStatus.SC_FORBIDDEN);
            return;
        }

        String remoteAddress = (String) context.getAttribute("RemoteAddress");
        if (service.isSyncingWith(remoteAddress)) {
            service.resetPingTimeout();
        }

        response.setStatusCode(HttpStatus.SC_OK);
    }
}
