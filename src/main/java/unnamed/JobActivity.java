package unnamed;

import android.os.Bundle;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;

/**
 * Activity that acts as a coroutine scope whose job lasts from onCreate to onDestroy.
 */
public abstract class JobActivity extends BasePlayerActivity implements CoroutineScope {
    private ira job;

    @Override
    public CoroutineContext getCoroutineContext() {
        ira currentJob = this.job;
        // Only valid between onCreate and onDestroy; the job is null before onCreate.
        return currentJob.plus(iql.b());
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.job = ird.a(null, 1, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ira currentJob = this.job;
        // Cancels the job, and with it coroutines still running in this scope.
        currentJob.l();
    }
}
