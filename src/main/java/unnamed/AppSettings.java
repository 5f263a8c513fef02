/*
 * Wraps one private SharedPreferences file, opened once in the constructor, and exposes typed
 * getters and setters over it. Each setter commits through apply(), so the write finishes in the
 * background while later reads on this object already see the new value. The four view-mode flags
 * fall back to SettingsUtils.getDefaultToListView until the user stores a choice. The inner
 * SortingStore reads a sort order for an item type together with a reverse flag that is stored
 * separately for each order value.
 */
package unnamed;

import kotlin.Pair;

import android.content.Context;
import android.content.SharedPreferences;

/** Helper class for accessing application settings */
public final class AppSettings {
    private final Context context;
    private final SharedPreferences prefs;

    public AppSettings(Context context) {
        this.context = context;

        // Mode 0 is Context.MODE_PRIVATE; the file name comes from getPrefsName, so it depends
        // only on the package name.
        SharedPreferences prefs = this.context.getSharedPreferences(getPrefsName(this.context), 0);
        this.prefs = prefs;
    }

    private final String getPrefsName(Context $receiver) {
        String name = $receiver.getPackageName();
        // The substring keeps the period, so a package "a.b.player" gives ".player"; a name
        // without any period is used whole.
        int lastPeriod = name.lastIndexOf(".");
        if (lastPeriod != -1)
            name = name.substring(lastPeriod);
        return name;
    }

    // region [Views]

    public final boolean isAlbumsListView() {
        // A stored value always wins; the context-dependent default applies only while the key is
        // absent.
        return prefs.getBoolean(albumsViewKey, SettingsUtils.getDefaultToListView(context));
    }

    public final void setAlbumsListView(boolean value) {
        prefs.edit().putBoolean(albumsViewKey, value).apply();
    }

    public final boolean isArtistsListView() {
        return prefs.getBoolean(artistsViewKey, SettingsUtils.getDefaultToListView(context));
    }

    public final void setArtistsListView(boolean value) {
        prefs.edit().putBoolean(artistsViewKey, value).apply();
    }

    public final boolean isVideosListView() {
        return prefs.getBoolean(videosViewKey, SettingsUtils.getDefaultToListView(context));
    }

    public final void setVideosListView(boolean value) {
        prefs.edit().putBoolean(videosViewKey, value).apply();
    }

    public final boolean isPlaylistsListView() {
        return prefs.getBoolean(playlistsViewKey, SettingsUtils.getDefaultToListView(context));
    }

    public final void setPlaylistsListView(boolean value) {
        prefs.edit().putBoolean(playlistsViewKey, value).apply();
    }

    // endregion

    // region [Navigation]

    public final boolean isNavigationItemSet() {
        // Stored as an int rather than a boolean, so only exactly 1 reads as true; 0, 2 or a
        // missing key all read false.
        return prefs.getInt(navigationItemKey, 0) == 1;
    }

    public final void setNavigationItemSet(boolean value) {
        prefs.edit().putInt(navigationItemKey, value ? 1 : 0).apply();
    }

    // endregion

    // region [Artwork]

    public final boolean getRememberShuffle() {
        // Reads and writes the "RetryPendingArtwork" key, defaulting to false when unset.
        return prefs.getBoolean(retryArtworkKey, false);
    }

    public final void setRememberShuffle(boolean value) {
        prefs.edit().putBoolean(retryArtworkKey, value).apply();
    }

    // endregion

    // region [Views]

    private final String albumsViewKey = "AlbumsListView";
    private final String artistsViewKey = "ArtistsListView";
    private final String videosViewKey = "VideosListView";
    private final String playlistsViewKey = "PlaylistsListView";

    // endregion

    // region [Navigation]

    private final String navigationItemKey = "NavigationItem";

    // endregion

    // region [Artwork]

    private final String retryArtworkKey = "RetryPendingArtwork";

    // endregion

    public final SortingStore getSortingStore() {
        // Returns the single instance created with this object, so all callers share it.
        return sortingStore;
    }

    /**
     * SortingStore is an inner class, so it reads through this object's prefs.
     */
    private final SortingStore sortingStore = new SortingStore();

    // region [Sorting]

    public final class SortingStore {
        /** Fetch sorting order for the item type and returns it along with its reverse order */
        public final Pair<Integer, Boolean> loadSorting(String s) {
            // For s = "Albums" the order key is "AlbumsSorting".
            String key = s + "Sorting";
            // Returning null rather than a default order lets callers tell "never saved" apart
            // from a saved order 0.
            if (!prefs.contains(key))
                return null;

            int order = prefs.getInt(key, 0);
            // The reverse flag is keyed per order value, e.g. order 3 uses
            // "AlbumsSorting-ReverseOrder-3", so each order keeps its own direction and an unsaved
            // direction reads false.
            String reverseKey = key + "-ReverseOrder-" + order;
            boolean reverseOrder = prefs.getBoolean(reverseKey, false);

            return new Pair<>(order, reverseOrder);
        }
    }

    // endregion
}
