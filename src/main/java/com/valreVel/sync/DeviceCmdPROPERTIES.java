/*
 * Returns the service's whole TXT record map as an indented UTF-8 XML document. XmlMapWriter
 * writes the map under a "Properties" root with "Property" as the entry element name. The document
 * is built fully in memory and sent as a byte entity, and no token is needed.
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

public class DeviceCmdPROPERTIES {

    public static boolean supportsMethod(String method) {
        return method.equals("GET");
    }

    public static void execute(HttpRequest request, HttpResponse response, HttpContext context, boolean isAuthenticated) {

        SyncService service = (SyncService) context.getAttribute("service");

        Hashtable<String, String> stringProperties = service.buildTxtRecords();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xmlSerializer.setOutput(stream, "UTF-8");
            // The second argument writes standalone="yes" into the XML declaration.
            xmlSerializer.startDocument("UTF-8", true);

            XmlMapWriter.writeMap(stringProperties, "Properties", "Property", xmlSerializer);

            // endDocument closes any tags still open and flushes the serializer, so the stream is
            // complete only after this call.
            xmlSerializer.endDocument();
        } catch (IOException ex) {
            Log.e("DeviceCmdPROPERTIES", "error writing xml", ex);
            response.setStatusCode(500);
            response.setReasonPhrase("Problem encoding XML response");
            return;
        }

        byte[] xmlBytes = stream.toByteArray();
        ByteArrayEntity entity = new ByteArrayEntity(xmlBytes);
        entity.setContentType("text/xml; charset=UTF-8");
        response.setEntity(entity);
        response.setStatusCode(200);
    }

    public static boolean requiresAuthentication() {
        return false;
    }

}
