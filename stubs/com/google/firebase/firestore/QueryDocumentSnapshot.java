// Stand-in for Cloud Firestore (not served here): a document in a query result (it always exists).
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(DocumentReference ref, Map<String, Object> data) {
        super(ref, data);
    }

    @Override
    public Map<String, Object> getData() {
        return super.getData();
    }
}
