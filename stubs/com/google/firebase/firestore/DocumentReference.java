// Stand-in for Cloud Firestore (not served here): one document.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return LocalStore.idOf(path);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference getParent() {
        return new CollectionReference(firestore, LocalStore.parentOf(path));
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + LocalStore.normalize(collectionPath));
    }

    public Task<Void> set(Object data) {
        firestore.store.set(path, LocalStore.toData(data), false);
        return Tasks.forResult(null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        firestore.store.set(path, LocalStore.toData(data), options != null && options.merge);
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> data) {
        if (firestore.store.get(path) == null) {
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND));
        }
        // Keys are stored as given, so a dotted key makes a top-level field whose name has dots,
        // rather than updating a nested field as the SDK does.
        firestore.store.set(path, data, true);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        firestore.store.delete(path);
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        // The task is already complete, while the SDK's completes after the read.
        return Tasks.forResult(new DocumentSnapshot(this, firestore.store.get(path)));
    }

    public ListenerRegistration addSnapshotListener(final EventListener<DocumentSnapshot> listener) {
        final DocumentReference ref = this;
        LocalStore.Listening l = new LocalStore.Listening(firestore.store, LocalStore.parentOf(path)) {
            @Override
            void deliver() {
                listener.onEvent(new DocumentSnapshot(ref, firestore.store.get(path)), null);
            }
        };
        firestore.store.listen(l);
        final LocalStore.Listening first = l;
        firestore.store.post(new Runnable() {
            @Override
            public void run() {
                first.deliver();
            }
        });
        return l;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
