/*
 * Collects the service's view of the asking client into a string map, serializes it to XML in
 * memory, and only then attaches it, so a serialization failure can still be answered with 500 and
 * no body. The client address from the HttpContext selects the cancel time and the Syncing flag;
 * the other values are the same for every client.
 */
package com.valreVel.sync;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.HttpContext;
import org.xmlpull.v1.XmlSerializer;

import unnamed.XmlMapWriter;

/**
 * /sync/STATUS: the server's state for the asking client, as Properties XML: start time of the
 * server, last change of the device name and of the passcode, the time this client's sync was
 * cancelled on the device, and battery state. Times that were never set are left out.
 */
public class SyncCmdSTATUS {

    public static boolean supportsMethod(String method) {
        return method.equals("GET");
    }

    public static void execute(HttpRequest request, HttpResponse response, HttpContext context, boolean isAuthenticated) {
        SyncService service = (SyncService) context.getAttribute("service");
        String remoteAddress = (String) context.getAttribute("RemoteAddress");

        // A Hashtable rejects null values, which is why the optional times go through putIfSet.
        Hashtable<String, String> properties = new Hashtable<String, String>();
        putIfSet(properties, "ServerStartTime", service.getServerStartTime());
        putIfSet(properties, "DeviceNameChangeTime", service.getDeviceNameChangeTime());
        putIfSet(properties, "PasscodeChangeTime", service.getPasscodeChangeTime());
        putIfSet(properties, "CancelTime", service.getCancelTime(remoteAddress));
        // True only when the asking client is the one syncing, not merely when some sync is
        // running.
        properties.put("Syncing", String.valueOf(service.isSyncingWith(remoteAddress)));
        properties.put("BatteryLevel", String.valueOf(service.getBatteryLevel()));
        properties.put("BatteryLow", String.valueOf(service.isBatteryLow()));
        properties.put("Plugged", String.valueOf(service.isPlugged()));

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(stream, "UTF-8");
            xmlSerializer.startDocument("UTF-8", true);
            XmlMapWriter.writeMap(properties, "Properties", "Property", xmlSerializer);
            xmlSerializer.endDocument();
        } catch (IOException ex) {
            Log.e("SyncCmdSTATUS", "error writing xml", ex);
            response.setStatusCode(500);
            response.setReasonPhrase("Problem encoding XML response");
            return;
        }

        // The whole document goes out as one byte array, so its length is known before sending.
        ByteArrayEntity entity = new ByteArrayEntity(stream.toByteArray());
        entity.setContentType("text/xml; charset=UTF-8");
        response.setEntity(entity);
        response.setStatusCode(200);
    }

    /**
     * Leaves the key out when the value is null; an empty string is still stored.
     */
    private static void putIfSet(Hashtable<String, String> map, String key, String value) {
        if (value != null) map.put(key, value);
    }

    public static boolean requiresAuthentication() {
        return true;
    }

}
