// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which is not served here.
// The database is a JSON tree kept in this process (see LocalTree): writes are stored, reads and listeners
// see them. Nothing leaves the device.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    final LocalTree tree = new LocalTree();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, LocalTree.normalize(path));
    }

    public void setPersistenceEnabled(boolean enabled) {
    }

    public void goOnline() {
    }

    public void goOffline() {
    }
}
