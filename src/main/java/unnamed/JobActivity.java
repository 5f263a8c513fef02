/*
 * Gives a player activity a coroutine scope on the main dispatcher. Its job is created in onCreate
 * and cancelled in onDestroy, so coroutines launched from the scope are cancelled with the
 * activity. getCoroutineContext depends on onCreate having run first.
 */
package unnamed;

import android.os.Bundle;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

public abstract class JobActivity extends BasePlayerActivity implements CoroutineScope {
    private Job job;

    @Override
    public CoroutineContext getCoroutineContext() {
        Job currentJob = this.job;
        return currentJob.plus(Dispatchers.getMain());
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.job = JobKt.Job(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Job currentJob = this.job;
        currentJob.cancel((CancellationException) null);
    }
}
