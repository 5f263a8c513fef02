/*
 * Provides shared executors for coroutines, background work and main-thread work, each created
 * once when the class initializes. Callers pass Kotlin functions, which are wrapped in
 * ActionRunnable before submission. Background tasks share one thread, while immediate and delayed
 * main-thread tasks are posted to a Handler on the main Looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class Dispatchers {
    /**
     * Zero core threads and a SynchronousQueue mean each task is handed straight to an idle thread
     * or a new thread is started for it; idle threads exit after 60 seconds, so the pool can
     * shrink to none.
     */
    private static final CoroutineDispatcher dispatcher = ExecutorsKt.from(new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<>()));
    /**
     * One worker thread, so tasks passed to runInBackground run one at a time in submission order.
     */
    private static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    // Runs work on the main looper.
    private static final class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }

        public final void postDelayed(Function0<Unit> command, long delay) {
            handler.postDelayed(new ActionRunnable(command), delay);
        }
    }

    public static final CoroutineDispatcher getDispatcher() {
        return dispatcher;
    }

    public static final ExecutorService getSingleThreadExecutor() {
        return singleThreadExecutor;
    }

    public static final void runInBackground(Function0<Unit> f) {
        singleThreadExecutor.execute(new ActionRunnable(f));
    }

    private static final MainThreadExecutor mainThreadExecutor = new MainThreadExecutor();

    public static final void runOnMain(Function0<Unit> f) {
        mainThreadExecutor.execute(new ActionRunnable(f));
    }

    public static final void runOnMainDelayed(long delay, Function0<Unit> f) {
        mainThreadExecutor.postDelayed(f, delay);
    }
}
