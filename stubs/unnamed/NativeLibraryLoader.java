// Stand-in for the app's loader of its native media libraries (the FFmpeg-based demuxer and tag
// reader, the ALAC codec and the SuperSound DSP). Those .so files are not in the tree and cannot
// be had, so the loader reports them as not loaded and the app takes its Java fallbacks.
package unnamed;

public final class NativeLibraryLoader {
    private static final UnsatisfiedLinkError loadError =
            new UnsatisfiedLinkError("native media libraries are not available");

    private NativeLibraryLoader() {
    }

    public static boolean load() {
        return false;
    }

    public static boolean isLoaded() {
        return false;
    }

    public static boolean isAvailable() {
        return false;
    }

    public static Throwable getLoadError() {
        return loadError;
    }
}
