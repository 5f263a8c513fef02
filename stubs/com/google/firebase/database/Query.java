// Stand-in for Firebase Realtime Database (not served here): a read of one place in the tree, optionally
// its children filtered by orderByChild(..).equalTo(..).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final String path;
    String orderByChild = null;
    Object equalTo = null;
    boolean filtered = false;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    private Query copyQuery() {
        Query q = new Query(database, path);
        q.orderByChild = orderByChild;
        q.equalTo = equalTo;
        q.filtered = filtered;
        return q;
    }

    public Query orderByChild(String child) {
        Query q = copyQuery();
        q.orderByChild = child;
        return q;
    }

    /**
     * Children keep insertion order, while the SDK sorts them by key.
     */
    public Query orderByKey() {
        return copyQuery();
    }

    public Query equalTo(String value) {
        return filter(value);
    }

    public Query equalTo(boolean value) {
        return filter(value);
    }

    public Query equalTo(double value) {
        return filter(LocalTree.toTree(value));
    }

    /**
     * The limit is ignored and all children are returned, while the SDK returns at most that many
     * from the start.
     */
    public Query limitToFirst(int limit) {
        return copyQuery();
    }

    /**
     * The limit is ignored here too, while the SDK keeps the last children.
     */
    public Query limitToLast(int limit) {
        return copyQuery();
    }

    private Query filter(Object value) {
        Query q = copyQuery();
        q.equalTo = value;
        q.filtered = true;
        return q;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    @SuppressWarnings("unchecked")
    DataSnapshot snapshot() {
        Object value = database.tree.get(path);
        // equalTo filters only after orderByChild, and matches are not sorted by that child as the
        // SDK sorts them.
        if (filtered && orderByChild != null && value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                Object child = e.getValue() instanceof Map ? ((Map<String, Object>) e.getValue()).get(orderByChild) : null;
                if (equalTo == null ? child == null : equalTo.equals(child)) out.put(e.getKey(), e.getValue());
            }
            value = out.isEmpty() ? null : out;
        }
        return new DataSnapshot(getRef(), value);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = snapshot();
        database.tree.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Registration r = new Registration(this, listener);
        database.tree.register(r);
        post(r);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Registration r = new Registration(this, listener);
        database.tree.register(r);
        post(r);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.tree.unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.tree.unregister(listener);
    }

    private void post(final Registration r) {
        database.tree.post(new Runnable() {
            @Override
            public void run() {
                r.deliver();
            }
        });
    }

    /** A listener on a query; child listeners are told what changed since the last delivery. */
    static final class Registration {
        final Query query;
        final Object listener;
        private Map<String, DataSnapshot> lastChildren = new LinkedHashMap<>();

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        void deliver() {
            DataSnapshot snapshot = query.snapshot();
            if (listener instanceof ValueEventListener) {
                ((ValueEventListener) listener).onDataChange(snapshot);
                return;
            }
            ChildEventListener l = (ChildEventListener) listener;
            Map<String, DataSnapshot> now = new LinkedHashMap<>();
            String previous = null;
            List<String> order = new ArrayList<>();
            for (DataSnapshot child : snapshot.getChildren()) {
                now.put(child.getKey(), child);
                order.add(child.getKey());
            }
            for (String key : lastChildren.keySet()) {
                if (!now.containsKey(key)) l.onChildRemoved(lastChildren.get(key));
            }
            for (String key : order) {
                DataSnapshot child = now.get(key);
                DataSnapshot before = lastChildren.get(key);
                if (before == null) l.onChildAdded(child, previous);
                else if (!String.valueOf(before.getValue()).equals(String.valueOf(child.getValue()))) l.onChildChanged(child, previous);
                previous = key;
            }
            lastChildren = now;
        }
    }
}
