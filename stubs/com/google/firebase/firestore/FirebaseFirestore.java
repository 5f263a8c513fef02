// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which is not served here.
// Documents live in this process (see LocalStore): writes are stored, reads and snapshot listeners see
// them. Nothing leaves the device.
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    final LocalStore store = new LocalStore();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, LocalStore.normalize(collectionPath));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, LocalStore.normalize(documentPath));
    }

    public WriteBatch batch() {
        return new WriteBatch();
    }
}
