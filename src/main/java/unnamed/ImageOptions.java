package unnamed;

/**
 * Per-task options of the ImageLoader; flags is a bit set the loader passes through unchanged.
 */
public final class ImageOptions {
    private final int flags;

    public ImageOptions(int flags) {
        this.flags = flags;
    }

    public ImageOptions build() {
        return this;
    }

    public int getFlags() {
        return flags;
    }
}
