/*
 * Shared completion listener for cloud metadata writes: it logs a failed task's exception under
 * FirebaseHelper's tag and ignores successful ones.
 */
package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class SaveMetadataListener<TResult> implements OnCompleteListener<Void> {
    public static final SaveMetadataListener INSTANCE = new SaveMetadataListener();

    @Override
    public final void onComplete(Task<Void> task) {
        if (!task.isSuccessful()) {
            Logger.error(FirebaseHelper.Companion.getTag(), "error saving metadata to cloud", (Throwable) task.getException());
        }

    }
}
