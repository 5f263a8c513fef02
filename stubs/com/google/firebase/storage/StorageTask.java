// Stand-in for Cloud Storage for Firebase (not served here): a transfer, as a Task of its snapshot.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

/**
 * Only the Task methods are delegated; this class has no cancel, pause, resume, progress listener
 * or getSnapshot, which the Cloud Storage StorageTask offers.
 */
public abstract class StorageTask<R> extends Task<R> {
    final TaskCompletionSource<R> source = new TaskCompletionSource<>();

    private Task<R> task() {
        return source.getTask();
    }

    @Override
    public boolean isComplete() { return task().isComplete(); }

    @Override
    public boolean isSuccessful() { return task().isSuccessful(); }

    @Override
    public boolean isCanceled() { return task().isCanceled(); }

    @Override
    public R getResult() { return task().getResult(); }

    @Override
    public <X extends Throwable> R getResult(Class<X> exceptionType) throws X { return task().getResult(exceptionType); }

    @Override
    public Exception getException() { return task().getException(); }

    @Override
    public Task<R> addOnSuccessListener(OnSuccessListener<? super R> listener) { task().addOnSuccessListener(listener); return this; }

    @Override
    public Task<R> addOnSuccessListener(Executor executor, OnSuccessListener<? super R> listener) { task().addOnSuccessListener(executor, listener); return this; }

    @Override
    public Task<R> addOnSuccessListener(Activity activity, OnSuccessListener<? super R> listener) { task().addOnSuccessListener(activity, listener); return this; }

    @Override
    public Task<R> addOnFailureListener(OnFailureListener listener) { task().addOnFailureListener(listener); return this; }

    @Override
    public Task<R> addOnFailureListener(Executor executor, OnFailureListener listener) { task().addOnFailureListener(executor, listener); return this; }

    @Override
    public Task<R> addOnFailureListener(Activity activity, OnFailureListener listener) { task().addOnFailureListener(activity, listener); return this; }

    @Override
    public Task<R> addOnCompleteListener(OnCompleteListener<R> listener) { task().addOnCompleteListener(listener); return this; }

    @Override
    public Task<R> addOnCompleteListener(Executor executor, OnCompleteListener<R> listener) { task().addOnCompleteListener(executor, listener); return this; }

    @Override
    public Task<R> addOnCompleteListener(Activity activity, OnCompleteListener<R> listener) { task().addOnCompleteListener(activity, listener); return this; }
}
