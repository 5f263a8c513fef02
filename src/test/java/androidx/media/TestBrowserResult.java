package androidx.media;

/** Collects what a MediaBrowserServiceCompat sends for one onLoadChildren/onSearch request (test helper). */
public class TestBrowserResult<T> extends MediaBrowserServiceCompat.Result<T> {
    public volatile T sent;
    public volatile boolean done;

    public TestBrowserResult() {
        super("test");
    }

    @Override
    void onResultSent(T result) {
        sent = result;
        done = true;
    }
}
