package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the caller's thread on a shared background pool.
 */
public final class AsyncUtils {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private AsyncUtils() {
    }

    public static void runAsync(Runnable task) {
        EXECUTOR.execute(task);
    }
}
