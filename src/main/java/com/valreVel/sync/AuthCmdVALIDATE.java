/*
 * Lets a client test its token. requiresAuthentication returns true, so the dispatcher answers 403
 * to a bad token, and execute, which only sets 200, runs only for a valid one.
 */
package com.valreVel.sync;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

public class AuthCmdVALIDATE {

    public static boolean supportsMethod(String method) {
        return method.equals("GET");
    }

    public static void execute(HttpRequest request, HttpResponse response, HttpContext context, boolean isAuthenticated) {
        response.setStatusCode(200);
    }

    public static boolean requiresAuthentication() {
        return true;
    }

}
