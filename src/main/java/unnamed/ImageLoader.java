package unnamed;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs ImageTasks on a small thread pool, retrying a failed task as long as the task asks for it
 * and the configured retry count allows, waiting a little longer after each failure.
 */
public final class ImageLoader {
    private static final String TAG = "ImageLoader";
    private final ImageLoaderConfig config;
    private final ExecutorService executor;

    public ImageLoader(ImageLoaderConfig config) {
        this.config = config;
        this.executor = Executors.newFixedThreadPool(config.threadCount);
    }

    public void enqueue(final ImageTask task) {
        task.attach(config.context);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int failures = 0;
                while (true) {
                    try {
                        task.execute();
                        break;
                    } catch (Throwable t) {
                        failures++;
                        Log.w(TAG, "task failed (" + failures + ")", t);
                        if (failures > config.maxRetries || task.onRetry(t, failures, config.maxRetries) != ErrorAction.RETRY) {
                            task.onError(failures, t);
                            break;
                        }
                        try {
                            Thread.sleep(1000L * failures);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                task.onFinished();
            }
        });
    }
}
