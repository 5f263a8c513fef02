/*
 * Accepts an upload only after it has a path, a body, and a target inside the app storage
 * directory that is not a directory; a failed check answers at once, and the service never hears
 * of the request. Past the checks, the copy is bracketed by write-start and write-end calls to the
 * service, and onFilePut follows only a complete write.
 */
package com.valreVel.sync;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

import unnamed.FileUtils;
import unnamed.NetworkUtils;
import unnamed.PathUtil;

/**
 * /sync/PUT?path=...: stores the request body as a file under the app storage directory (the
 * same paths /fs/GET serves), then hands it to the library. A write of the sync database holds
 * back the end of the sync until it is complete.
 */
public class SyncCmdPUT {

    public static boolean supportsMethod(String method) {
        return method.equals("PUT") || method.equals("POST");
    }

    public static void execute(HttpRequest request, HttpResponse response, HttpContext context, boolean isAuthenticated) {
        Map<String, String> queryParams = NetworkUtils.parseQueryString(request.getRequestLine().getUri());

        if (!queryParams.containsKey("path")) {
            response.setStatusCode(400);
            response.setReasonPhrase("Provide a path to put");
            return;
        }
        if (!(request instanceof HttpEntityEnclosingRequest)) {
            response.setStatusCode(400);
            response.setReasonPhrase("No content");
            return;
        }

        String pathParam = queryParams.get("path");
        // A leading slash is removed, then a leading ".valreVel/" loses its first character, e.g.
        // "/.valreVel/x.db" becomes "valreVel/x.db".
        if (pathParam.startsWith("/")) {
            pathParam = pathParam.substring(1);
        }
        if (pathParam.startsWith(".valreVel/")) {
            pathParam = pathParam.substring(1);
        }

        SyncService service = (SyncService) context.getAttribute("service");
        String remoteAddress = (String) context.getAttribute("RemoteAddress");

        File storageDir = FileUtils.getAppStorageDir(service.getApplicationContext());
        File target = new File(storageDir, pathParam);
        // Checked before any directory is created or the service is told, so a refused path leaves
        // nothing on disk and starts no request.
        if (!isInsideDirectory(storageDir, target) || target.isDirectory()) {
            response.setStatusCode(HttpStatus.SC_FORBIDDEN);
            return;
        }

        service.onRequestStart(context);

        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
        boolean success = false;
        // Paired with onDatabaseWriteEnd in the finally below, which runs whether the copy
        // succeeds or throws, with success telling the two outcomes apart.
        service.onDatabaseWriteStart(target);
        try {
            InputStream in = entity.getContent();
            OutputStream out;
            try {
                out = new FileOutputStream(target);
            } catch (IOException ex) {
                // Closes the request stream before rethrowing, because the inner finally that
                // closes both streams has not been entered yet.
                in.close();
                throw ex;
            }
            try {
                byte[] buf = new byte[64 * 1024];
                long lastReport = System.currentTimeMillis();
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    long now = System.currentTimeMillis();
                    // About every two seconds, and only while this client runs the current sync,
                    // the ping timeout is reset so it keeps being pushed back during a long
                    // upload; the check runs only after a read returns.
                    if (now - lastReport > 2000) {
                        if (service.isSyncingWith(remoteAddress)) service.resetPingTimeout();
                        lastReport = now;
                    }
                }
                success = true;
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException ex) {
            Log.e("SyncCmdPUT", "error writing " + target.getPath(), ex);
        } finally {
            service.onDatabaseWriteEnd(target, success);
        }

        if (!success) {
            // A failed copy can leave a partial file, which is deleted before the 500 answer.
            target.delete();
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            response.setReasonPhrase("Error writing file");
            return;
        }

        service.onFilePut(remoteAddress, target.getPath(), PathUtil.getMimeType(target.getName(), null));
        response.setStatusCode(HttpStatus.SC_CREATED);
    }

    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            // The trailing separator makes the prefix test match whole path segments: with base
            // /data/app, /data/appx/f fails, and so does the base directory itself.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException ex) {
            // A path that cannot be resolved counts as outside, which execute answers with 403.
            return false;
        }
    }

    public static boolean requiresAuthentication() {
        return true;
    }

}
