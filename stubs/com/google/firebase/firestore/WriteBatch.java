// Stand-in for Cloud Firestore (not served here): writes applied together on commit().
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class WriteBatch {
    private final List<Runnable> writes = new ArrayList<>();

    public WriteBatch set(final DocumentReference ref, final Object data) {
        writes.add(new Runnable() { public void run() { ref.set(data); } });
        return this;
    }

    public WriteBatch set(final DocumentReference ref, final Object data, final SetOptions options) {
        writes.add(new Runnable() { public void run() { ref.set(data, options); } });
        return this;
    }

    public WriteBatch delete(final DocumentReference ref) {
        writes.add(new Runnable() { public void run() { ref.delete(); } });
        return this;
    }

    public Task<Void> commit() {
        // Writes run one after another, not atomically as a Cloud Firestore batch is, and the
        // returned task is already complete.
        for (Runnable r : writes) r.run();
        writes.clear();
        return Tasks.forResult(null);
    }
}
