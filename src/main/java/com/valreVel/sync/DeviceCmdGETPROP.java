/*
 * Serves one device property as plain text, named by a case-insensitive "name" query parameter.
 * "devicename" comes from the service's TXT record map and "batterylevel" from the service's
 * battery reading. Unknown names and a missing parameter get 400. The class opts out of the
 * dispatcher's token gate and has a per-property hook instead, which as written requires a token
 * for none of the properties.
 */
package com.valreVel.sync;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

import unnamed.NetworkUtils;

public class DeviceCmdGETPROP {

    public static boolean supportsMethod(String method) {
        return method.equals("GET");
    }

    public static void execute(HttpRequest request, HttpResponse response, HttpContext context, boolean isAuthenticated) {

        Map<String, String> queryParams = NetworkUtils.parseQueryString(request.getRequestLine().getUri());

        if (!queryParams.containsKey("name")) {
            response.setStatusCode(400);
            response.setReasonPhrase("Provide a name parater");
            return;
        }

        // Lower-casing with a fixed locale lets "DeviceName" and "devicename" both match.
        String nameParam = queryParams.get("name").toLowerCase(Locale.ENGLISH);

        SyncService service = (SyncService) context.getAttribute("service");

        // isAuthenticated is the dispatcher's token check, passed in rather than computed again
        // here.
        if (DeviceCmdGETPROP.authenticationRequiredForProperty(nameParam)) {
            if (!isAuthenticated) {
                response.setStatusCode(403);
                return;
            }
        }

        String property = getProperty(nameParam, service);
        if (property == null) {
            Log.d("DeviceCmdGETPROP", "no value for property: " + nameParam);
            response.setStatusCode(400);
            response.setReasonPhrase("Property doesn't exist");
            return;
        }

        try {
            StringEntity entity = new StringEntity(property, "UTF-8");
            response.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            Log.e("DeviceCmdGETPROP", "encoding error", e);
            response.setStatusCode(500);
            response.setReasonPhrase("Error encoding response");
            return;
        }

        response.setStatusCode(200);
    }

    private static String getProperty(String name, SyncService service) {

        if (name.equals("devicename")) {
            Hashtable<String, String> props = service.buildTxtRecords();
            return props.get("DeviceName");
        } else if (name.equals("batterylevel")) {
            Float batteryLevel = service.getBatteryLevel();
            // String.valueOf on a null Float yields the text "null" rather than null, so this
            // branch never reaches the 400 below.
            return String.valueOf(batteryLevel);
        }

        return null;
    }

    private static boolean authenticationRequiredForProperty(String name) {
        boolean requiresAuth = false;

        return requiresAuth;
    }

    public static boolean requiresAuthentication() {
        return false;
    }

}
