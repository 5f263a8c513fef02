// Stand-in for Cloud Firestore (not served here): a collection of documents.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.UUID;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, new ArrayList<Object[]>());
    }

    public String getId() {
        return LocalStore.idOf(path);
    }

    public String getPath() {
        return path;
    }

    public DocumentReference getParent() {
        String parent = LocalStore.parentOf(path);
        return parent.isEmpty() ? null : new DocumentReference(firestore, parent);
    }

    public DocumentReference document() {
        // Ids are 20 hex characters, while the SDK's are 20 random letters and digits.
        return document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path + "/" + LocalStore.normalize(documentPath));
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document();
        firestore.store.set(ref.path, LocalStore.toData(data), false);
        return Tasks.forResult(ref);
    }
}
