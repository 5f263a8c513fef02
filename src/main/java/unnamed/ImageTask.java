package unnamed;

import android.content.Context;

import java.io.IOException;

/**
 * A unit of background image work run by an ImageLoader. execute() does the work; on a failure
 * onRetry decides whether it runs again, and onError/onFinished report the outcome.
 */
public abstract class ImageTask {
    private final ImageOptions options;
    private Context context;

    protected ImageTask(ImageOptions options) {
        this.options = options;
    }

    void attach(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public ImageOptions getOptions() {
        return options;
    }

    public abstract void execute() throws IOException;

    public ErrorAction onRetry(Throwable throwable, int failureCount, int maxRetryCount) {
        return failureCount < maxRetryCount ? ErrorAction.RETRY : ErrorAction.CANCEL;
    }

    public void onError(int failureCount, Throwable throwable) {
    }

    public void onFinished() {
    }
}
