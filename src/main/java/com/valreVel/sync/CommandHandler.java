/*
 * Dispatches HTTP requests to command classes found by reflection. The last path segment,
 * upper-cased and prefixed, names a class in this package, and that class's static supportsMethod,
 * optional requiresAuthentication and execute are called in that order. The token is checked once
 * up front through AuthUtils, and the result both drives the authentication gate and is passed
 * into execute so that a command can decide per parameter. Each failure before execute ends the
 * request with a status and a reason phrase, and exceptions from execute become 500.
 */
package com.valreVel.sync;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class CommandHandler implements HttpRequestHandler {

    /**
     * Text placed between the package name and the upper-cased command to form the class name.
     */
    private final String commandPrefix;

    public CommandHandler(String commandPrefix) {
        super();
        this.commandPrefix = commandPrefix;
    }

    public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context) {

        SyncService service = (SyncService) context.getAttribute("service");

        boolean isAuthenticated = AuthUtils.isAuthenticated(request, service);

        RequestLine rLine = request.getRequestLine();
        String requestMethod = rLine.getMethod().toUpperCase(Locale.ENGLISH);
        String requestUri = rLine.getUri();

        // The query string is cut first so that a slash inside it is not taken as a path
        // separator; for example, "/x/list?path=a/b" yields "list".
        int queryStartIndex = requestUri.indexOf('?');
        if (queryStartIndex != -1) {
            requestUri = requestUri.substring(0, queryStartIndex);
        }

        int pathStartIndex = requestUri.lastIndexOf('/');
        if (pathStartIndex != -1) {
            requestUri = requestUri.substring(pathStartIndex + 1);
        }
        String command = requestUri;

        // A URI that ends in "/" leaves an empty command here.
        if (command.length() == 0) {
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
            response.setReasonPhrase("No command found");
            return;
        }

        {
            String actionIndicator = "handling request: " + rLine.getUri();
            Log.d("CommandHandler", actionIndicator);
        }

        // command classes live in this package, named prefix + command
        Package currentPackage = CommandHandler.this.getClass().getPackage();
        String classBase = currentPackage.getName();
        // For example, with prefix "FileSystemCmd" and command "list", this resolves
        // com.valreVel.sync.FileSystemCmdLIST.
        String className = classBase + "." + this.commandPrefix + command.toUpperCase(Locale.ENGLISH);
        Class<?> commandClass;

        try {
            commandClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e("CommandHandler", "error finding cmd class", e);
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
            response.setReasonPhrase("Couldn't find the specified command");
            return;
        }

        try {
            boolean supportsMethod = false;
            Class<?>[] params = {String.class};
            // getDeclaredMethod finds only methods declared on the class itself, and invoke with a
            // null receiver needs them to be static; if the method is missing, the catch answers
            // 500.
            Method method = commandClass.getDeclaredMethod("supportsMethod", params);
            Object retval = method.invoke(null, requestMethod);
            // Any non-Boolean return leaves supportsMethod false, so the request is rejected with
            // 400.
            if (retval instanceof Boolean) {
                supportsMethod = (boolean) ((Boolean) retval);
            }
            if (!supportsMethod) {
                String errorMsg = "class " + className + " does not support method " + requestMethod;
                Log.d("CommandHandler", errorMsg);
                response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
                response.setReasonPhrase(className + " can not use HTTP method " + requestMethod);
                return;
            }
        } catch (Exception e) {
            Log.e("CommandHandler", "unknown error", e);
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            response.setReasonPhrase("Unexpected exception while handling cmd");
            return;
        }

        try {
            // A class without requiresAuthentication throws NoSuchMethodException here, which the
            // empty catch swallows, so that command runs whether or not the token was valid, as
            // AuthCmdLOGIN does.
            Method authenticationMethod = commandClass.getDeclaredMethod("requiresAuthentication");
            Object retval = authenticationMethod.invoke(null);
            if (!(retval instanceof Boolean)) {
                // non-fatal error
                Log.e("CommandHandler", "unexpected return value from requiresAuthentication");
            } else {
                boolean requiresAuthentication = (boolean) ((Boolean) retval);
                if (requiresAuthentication) {
                    if (!isAuthenticated) {
                        Log.e("CommandHandler", "request is not authenticated (invalid token)");
                        response.setStatusCode(HttpStatus.SC_FORBIDDEN);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // don't handle. this is not a requirement for a command
        }

        try {
            Class<?>[] params = {HttpRequest.class, HttpResponse.class, HttpContext.class, boolean.class};
            Method method = commandClass.getDeclaredMethod("execute", params);
            // invoke wraps an exception thrown by execute in InvocationTargetException, and the
            // catch turns it into a 500 that replaces whatever status execute had set.
            method.invoke(null, request, response, context, isAuthenticated);
        } catch (Exception e) {
            Log.e("CommandHandler", "error executing cmd", e);
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            response.setReasonPhrase("Unexpected exception while handling cmd");
            return;
        }
    }

}
