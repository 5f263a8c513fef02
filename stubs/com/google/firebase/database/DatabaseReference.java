// Stand-in for Firebase Realtime Database (not served here): a place in the in-process tree.
package com.google.firebase.database;

import java.util.Map;
import java.util.UUID;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, LocalTree.join(path, pathString));
    }

    public DatabaseReference push() {
        // Keys are 20 random hex characters, not the SDK's time-ordered push IDs, so they do not
        // sort by creation time.
        return child(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
    }

    public String getKey() {
        int slash = path.lastIndexOf('/');
        return path.isEmpty() ? null : path.substring(slash + 1);
    }

    public DatabaseReference getParent() {
        if (path.isEmpty()) return null;
        int slash = path.lastIndexOf('/');
        return new DatabaseReference(database, slash < 0 ? "" : path.substring(0, slash));
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference(database, "");
    }

    public com.google.android.gms.tasks.Task<Void> setValue(Object value) {
        database.tree.set(path, value);
        // The returned task is already complete, while the SDK's completes only when the server
        // confirms the write.
        return com.google.android.gms.tasks.Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        database.tree.set(path, value);
        complete(listener);
    }

    public com.google.android.gms.tasks.Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    public com.google.android.gms.tasks.Task<Void> updateChildren(Map<String, Object> update) {
        for (Map.Entry<String, Object> e : update.entrySet()) database.tree.set(LocalTree.join(path, e.getKey()), e.getValue());
        return com.google.android.gms.tasks.Tasks.forResult(null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        updateChildren(update);
        complete(listener);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }

    private void complete(final CompletionListener listener) {
        if (listener == null) return;
        database.tree.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    @Override
    public String toString() {
        return "local:/" + path;
    }
}
