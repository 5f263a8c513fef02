// Stand-in for Cloud Storage for Firebase (not served here): an upload.
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    private final StorageReference ref;

    UploadTask(StorageReference ref) {
        this.ref = ref;
    }

    /**
     * This snapshot lacks getMetadata and the upload session URI that Cloud Storage's upload
     * snapshot provides.
     */
    public class TaskSnapshot {
        private final long bytes;

        TaskSnapshot(long bytes) {
            this.bytes = bytes;
        }

        public long getBytesTransferred() {
            return bytes;
        }

        public long getTotalByteCount() {
            return bytes;
        }

        public StorageReference getStorage() {
            return ref;
        }
    }
}
