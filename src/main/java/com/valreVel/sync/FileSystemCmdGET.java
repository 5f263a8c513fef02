/*
 * Sends a file from the app storage directory, named by the "path" query parameter, after checking
 * that the resolved path stays inside that directory and is readable. A "Range: bytes=start-end"
 * header becomes an offset and a length for FileEntity, which streams the data. While it streams,
 * a listener resets the service's ping timeout at most every two seconds if the service is syncing
 * with this client. requiresAuthentication demands a token.
 */
package com.valreVel.sync;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

import unnamed.PathUtil;
import unnamed.FileUtils;
import unnamed.NetworkUtils;
import unnamed.WriteListener;

public class FileSystemCmdGET {

    public static boolean supportsMethod(String method) {
        return method.equals("GET");
    }

    public static void execute(HttpRequest request, HttpResponse response, HttpContext context, boolean isAuthenticated) {

        Map<String, String> queryParams = NetworkUtils.parseQueryString(request.getRequestLine().getUri());

        if (!queryParams.containsKey("path")) {
            response.setStatusCode(400);
            response.setReasonPhrase("Provide a path to get");
            return;
        }

        String pathParam = queryParams.get("path");

        // Dropping a leading slash makes "/a.txt" and "a.txt" name the same file.
        if (pathParam.startsWith("/")) {
            pathParam = pathParam.substring(1);
        }

        // A ".valreVel/" prefix loses its dot, so ".valreVel/x" is served from "valreVel/x".
        if (pathParam.startsWith(".valreVel/")) {
            pathParam = pathParam.substring(1);
        }

        SyncService service = (SyncService) context.getAttribute("service");
        Context applicationContext = service.getApplicationContext();

        File storageDir = FileUtils.getAppStorageDir(applicationContext);
        File fileToSend = new File(storageDir, pathParam);

        // Canonical paths resolve ".." segments and symbolic links, so a request like "../x" fails
        // this check and gets 404.
        if (!isInsideDirectory(storageDir, fileToSend)) {
            Log.d("FileSystemCmdGET", "file not found: " + fileToSend.getPath());
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            return;
        }

        if (!fileToSend.exists() || !fileToSend.canRead()) {
            Log.d("FileSystemCmdGET", "file not found: " + fileToSend.getPath());
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            return;
        }

        final String remoteAddress = (String) context.getAttribute("RemoteAddress");

        // onRequestStart runs only after the file checks have passed.
        service.onRequestStart(context);

        long start = 0;
        long length = 0;

        Header[] rangeHeaders = request.getHeaders("Range");
        if (rangeHeaders != null && rangeHeaders.length > 0) {
            Header rangeHeader = rangeHeaders[0];
            if (rangeHeader != null) {
                String rangeValue = rangeHeader.getValue();
                if (rangeValue != null && rangeValue.startsWith("bytes=")) {
                    if (rangeValue.length() > 6) {
                        String rangeSubstring = rangeValue.substring(6);
                        // Examples: "bytes=100-199" gives start 100 and length 100; "bytes=100-"
                        // splits to one element, so the length runs to the end of the file;
                        // "bytes=-500" has an empty first element, which throws, so the whole file
                        // is sent.
                        String[] byteRanges = rangeSubstring.split("-");
                        if (byteRanges.length >= 1) {
                            try {
                                // Values outside int range also throw NumberFormatException and
                                // fall back to the whole file.
                                start = Integer.valueOf(byteRanges[0]);
                                if (byteRanges.length == 2) {
                                    int end = Integer.valueOf(byteRanges[1]);
                                    length = end - start + 1;
                                } else {
                                    length = fileToSend.length() - start;
                                }
                            } catch (NumberFormatException ex) {
                                // bad range format - fall back to 0
                                Log.e("FileSystemCmdGET", "couldn't parse range bytes", ex);
                                start = 0;
                                length = 0;
                            }
                        }
                    }
                }
            }
        }

        final SyncService finalService = service;
        String mimeType = PathUtil.getDefaultMimeType(fileToSend.getName());
        FileEntity entity = new FileEntity(fileToSend, mimeType, start, length);

        entity.setProgressListener(new WriteListener() {

            private long lastReport = System.currentTimeMillis();

            @Override
            public void onWrite(int bytesWritten, byte[] buffer) {
                long current = System.currentTimeMillis();
                // Limits the check to once per two seconds of wall time, however many chunks are
                // written in between.
                if (current - lastReport > 2 * 1000) {
                    if (finalService.isSyncingWith(remoteAddress)) {
                        finalService.resetPingTimeout();
                    }
                    lastReport = System.currentTimeMillis();
                }
            }
        });

        response.setEntity(entity);

        // Any nonzero parsed length answers 206, even a range that covers the whole file; no range
        // answers 200.
        if (length != 0) {
            response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
        } else {
            response.setStatusCode(HttpStatus.SC_OK);
        }
    }

    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator stops a sibling such as "storage2" from matching the base
            // "storage".
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return filePath.startsWith(basePath);
        } catch (IOException ex) {
            Log.e("FileSystemCmdGET", "couldn't resolve path", ex);
            return false;
        }
    }

    public static boolean requiresAuthentication() {
        return true;
    }

}
