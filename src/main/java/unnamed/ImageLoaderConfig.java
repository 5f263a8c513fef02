/*
 * Immutable settings made by Builder. The builder starts from one thread and zeros, clamps two of
 * its values as they are set, and build() copies every value into package-private final fields
 * that ImageLoader reads.
 */
package unnamed;

import android.content.Context;

/**
 * Settings of an ImageLoader: worker threads, retries per task, timeout in seconds and the
 * number of finished task keys remembered.
 */
public final class ImageLoaderConfig {
    final Context context;
    final int threadCount;
    final int maxRetries;
    final int timeoutSeconds;
    final int maxCacheSize;

    private ImageLoaderConfig(Builder b) {
        context = b.context;
        threadCount = b.threadCount;
        maxRetries = b.maxRetries;
        timeoutSeconds = b.timeoutSeconds;
        maxCacheSize = b.maxCacheSize;
    }

    public static final class Builder {
        private final Context context;
        private int threadCount = 1;
        private int maxRetries = 0;
        private int timeoutSeconds = 0;
        private int maxCacheSize = 0;

        public Builder(Context context) {
            // Stores the application context when there is one, so the config keeps an
            // app-lifetime context rather than the one passed in.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder threadCount(int count) {
            // Kept at 1 or more because ImageLoader hands this to Executors.newFixedThreadPool,
            // which throws for 0 or less; threadCount(0) gives 1.
            threadCount = Math.max(1, count);
            return this;
        }

        public Builder maxRetries(int retries) {
            // A negative count becomes 0, and with 0 a task's first failure goes straight to
            // onError.
            maxRetries = Math.max(0, retries);
            return this;
        }

        public Builder timeout(int seconds) {
            timeoutSeconds = seconds;
            return this;
        }

        public Builder maxCacheSize(int size) {
            maxCacheSize = size;
            return this;
        }

        public ImageLoaderConfig build() {
            return new ImageLoaderConfig(this);
        }
    }
}
