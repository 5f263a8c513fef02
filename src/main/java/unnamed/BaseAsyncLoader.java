package unnamed;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/** Background loader base: subclasses load in loadInBackground and deliver through deliverResult. */
public abstract class BaseAsyncLoader<D> extends AsyncTaskLoader<D> {

    public BaseAsyncLoader(Context context) {
        super(context);
    }
}
