/*
 * Reports a storage property as plain text for a case-insensitive "name" parameter: the free or
 * total bytes of the app storage volume, or a hex hash of its FAT volume id. The dispatcher lets
 * every request through, and execute checks the token itself for every property except "volumeid".
 * getVolumeId gives other code the same value without a request.
 */
package com.valreVel.sync;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

import unnamed.CryptoUtils;
import unnamed.PathUtil;
import unnamed.FileUtils;
import unnamed.NetworkUtils;

public class FileSystemCmdGETPROP {

    public static boolean supportsMethod(String method) {
        return method.equals("GET");
    }

    public static void execute(HttpRequest request, HttpResponse response, HttpContext context, boolean isAuthenticated) {

        Map<String, String> queryParams = NetworkUtils.parseQueryString(request.getRequestLine().getUri());

        if (!queryParams.containsKey("name")) {
            response.setStatusCode(400);
            response.setReasonPhrase("No property name was provided. Add a name parameter");
            return;
        }

        String nameParam = queryParams.get("name").toLowerCase(Locale.ENGLISH);
        SyncService service = (SyncService) context.getAttribute("service");

        if (FileSystemCmdGETPROP.authenticationRequiredForProperty(nameParam)) {
            // The flag passed in by the dispatcher is replaced by a fresh check of the request's
            // token.
            isAuthenticated = AuthUtils.isAuthenticated(request, service);
            if (!isAuthenticated) {
                response.setStatusCode(403);
                return;

            }
        }

        Context applicationContext = service.getApplicationContext();

        String property = getProperty(applicationContext, nameParam);
        if (property == null) {
            response.setStatusCode(400);
            response.setReasonPhrase("No such property.");
            return;
        }

        try {
            StringEntity entity = new StringEntity(property, "UTF-8");
            response.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            Log.e("FileSystemCmdGETPROP", "encoding error", e);
            response.setStatusCode(500);
            response.setReasonPhrase("Problem encoding response");
            return;
        }

        response.setStatusCode(200);
    }

    private static boolean authenticationRequiredForProperty(String name) {
        boolean requiresAuth = true;
        // Only "volumeid" is open. Every other name, known or not, needs a token, so an unknown
        // name sent without a token gets 403 before it could get the 400 for a missing property.
        if (name.equals("volumeid")) {
            requiresAuth = false;
        }
        return requiresAuth;
    }

    private static String getProperty(Context context, String name) {

        if (name.equals("freecapacity")) {
            // Sizes are returned as the decimal text of the numbers reported for the storage path.
            return String.valueOf(PathUtil.bytesFreeOnStorage(FileUtils.getAppStorageDir(context).getPath()));
        } else if (name.equals("totalcapacity")) {
            return String.valueOf(PathUtil.totalBytesOfStorage(FileUtils.getAppStorageDir(context).getPath()));
        } else if (name.equals("volumeid")) {
            int volumeId = FileUtils.getFatVolumeId(FileUtils.getAppStorageDir(context).getPath());
            ByteBuffer b = ByteBuffer.allocate(4);
            // ByteBuffer writes big-endian, so 0x12345678 becomes 12 34 56 78; the next step
            // reorders it to 78 56 34 12 before hashing.
            b.putInt(volumeId);
            byte[] result = b.array();
            // reverse to little-endian byte order
            result = new byte[]{result[3], result[2], result[1], result[0]};
            // The hash covers those four bytes, so the result depends on their order.
            return CryptoUtils.hashToHex(result);
        }

        return null;
    }

    public static String getVolumeId(Context context) {
        return getProperty(context, "volumeid");
    }

    public static boolean requiresAuthentication() {
        return false;
    }

}
