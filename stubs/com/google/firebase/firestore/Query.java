// Stand-in for Cloud Firestore (not served here): the documents of a collection, optionally filtered by
// whereEqualTo.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String path;
    final List<Object[]> filters;

    Query(FirebaseFirestore firestore, String path, List<Object[]> filters) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
    }

    public FirebaseFirestore getFirestore() {
        return firestore;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> next = new ArrayList<>(filters);
        next.add(new Object[] { field, value });
        return new Query(firestore, path, next);
    }

    /**
     * Both orderBy forms and limit return this query unchanged, so results are neither sorted by
     * the field nor cut to a count, unlike Cloud Firestore.
     */
    public Query orderBy(String field) {
        return this;
    }

    public Query orderBy(String field, Direction direction) {
        return this;
    }

    public Query limit(long limit) {
        return this;
    }

    Map<String, Map<String, Object>> matching() {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : firestore.store.list(path).entrySet()) {
            boolean ok = true;
            for (Object[] f : filters) {
                Object v = e.getValue().get((String) f[0]);
                if (v instanceof Number && f[1] instanceof Number) ok &= ((Number) v).doubleValue() == ((Number) f[1]).doubleValue();
                else ok &= v == null ? f[1] == null : v.equals(f[1]);
            }
            if (ok) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    QuerySnapshot snapshot(Map<String, Map<String, Object>> previous) {
        Map<String, Map<String, Object>> now = matching();
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        List<DocumentChange> changes = new ArrayList<>();
        int index = 0;
        for (Map.Entry<String, Map<String, Object>> e : now.entrySet()) {
            QueryDocumentSnapshot doc = new QueryDocumentSnapshot(firestore.document(e.getKey()), e.getValue());
            docs.add(doc);
            Map<String, Object> before = previous == null ? null : previous.get(e.getKey());
            if (before == null) changes.add(new DocumentChange(DocumentChange.Type.ADDED, doc, -1, index));
            else if (!before.equals(e.getValue())) changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, doc, index, index));
            index++;
        }
        if (previous != null) {
            for (Map.Entry<String, Map<String, Object>> e : previous.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    // A removed document gets old index -1 here, whereas Cloud Firestore gives its
                    // position in the previous snapshot.
                    changes.add(new DocumentChange(DocumentChange.Type.REMOVED, new QueryDocumentSnapshot(firestore.document(e.getKey()), e.getValue()), -1, -1));
                }
            }
        }
        return new QuerySnapshot(this, docs, changes);
    }

    public Task<QuerySnapshot> get() {
        // The task is already complete when returned, whereas Cloud Firestore completes it later,
        // once the read finishes.
        return Tasks.forResult(snapshot(null));
    }

    public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        final Query query = this;
        LocalStore.Listening l = new LocalStore.Listening(firestore.store, path) {
            private Map<String, Map<String, Object>> last = null;

            @Override
            void deliver() {
                QuerySnapshot s = query.snapshot(last == null ? new LinkedHashMap<String, Map<String, Object>>() : last);
                last = query.matching();
                listener.onEvent(s, null);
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
}
