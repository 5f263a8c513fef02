package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Work put off until the network state next changes (for example a request that failed while
 * offline); the Wi-Fi receiver flushes it on every change.
 */
public final class PendingWork {
    private static final List<Runnable> pending = new ArrayList<>();

    private PendingWork() {
    }

    public static void add(Runnable work) {
        synchronized (pending) {
            pending.add(work);
        }
    }

    /** Runs and forgets everything that was put off; a failing job is logged and skipped. */
    public static void flush() {
        List<Runnable> work;
        synchronized (pending) {
            work = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable runnable : work) {
            try {
                runnable.run();
            } catch (Exception e) {
                Log.e("PendingWork", "pending work failed", e);
            }
        }
    }
}
