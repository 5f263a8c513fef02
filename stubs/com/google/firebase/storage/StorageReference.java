// Stand-in for Cloud Storage for Firebase (not served here): a place for a file.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public String getPath() {
        return "/" + path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public FirebaseStorage getStorage() {
        return storage;
    }

    /**
     * The copy finishes before this returns, so the task is already complete; a Cloud Storage
     * upload runs in the background and reports progress.
     */
    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask(this);
        File target = new File(storage.root, path);
        long bytes = 0;
        try {
            target.getParentFile().mkdirs();
            try (InputStream in = new java.io.FileInputStream(uri.getPath()); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    bytes += n;
                }
            }
            task.source.setResult(task.new TaskSnapshot(bytes));
        } catch (Exception e) {
            task.source.setException(new StorageException(e.toString(), e));
        }
        return task;
    }

    /** Copies the stored file to the destination; fails when nothing is stored at this path. */
    public com.google.android.gms.tasks.Task<Void> getFile(File destination) {
        File source = new File(storage.root, path);
        try (InputStream in = new java.io.FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return com.google.android.gms.tasks.Tasks.forResult(null);
        } catch (Exception e) {
            return com.google.android.gms.tasks.Tasks.forException(new StorageException(e.toString(), e));
        }
    }

    public com.google.android.gms.tasks.Task<Void> delete() {
        // This succeeds even when nothing is stored at this path, whereas Cloud Storage fails the
        // task with an object-not-found error.
        new File(storage.root, path).delete();
        return com.google.android.gms.tasks.Tasks.forResult(null);
    }
}
