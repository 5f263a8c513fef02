// Stand-in for Cloud Firestore (not served here): local writes are applied at once, so nothing is pending.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    static final SnapshotMetadata LOCAL = new SnapshotMetadata();

    public boolean hasPendingWrites() {
        return false;
    }

    public boolean isFromCache() {
        return false;
    }
}
