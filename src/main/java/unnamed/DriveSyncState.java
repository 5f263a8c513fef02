package unnamed;

import android.util.Pair;

import java.util.HashMap;
import java.util.List;

/**
 * Container class for all state fields used in syncing google drive-based cloud store.
 */
public class DriveSyncState<T, Z> {
    /**
     * Maps item ids to their name and parent id.
     */
    // itemid -> (name, parentId) // parentid is null if there is no parent link
    public HashMap<String, Pair<String, String>> parentLinks = null;

    /**
     * List of items that were added or modified since a past snapshot using the fetchChanges method.
     */
    public List<T> items = null;

    /**
     * List of removed item ids, from file list or trash
     */
    public List<String> removedIds = null;

    /**
     * Token indicating last change snapshot, for use with fetchChanges method.
     */
    // if null, assume full list fetch, else, pick up from the last changeId
    public Z changeId = null;

    /**
     * Next page link for use with fetchChanges method.
     */
    // continue from the last fetch
    public String nextLink = null;

    /**
     * Indicates whether this state contains a next page link.
     * @return If this object has a next page link.
     */
    public boolean hasNextLink() {
        return (nextLink != null);
    }

    /**
     * Builds a path from a file id's parent links, with the root name stripped, or null if none.
     */
    public static String buildPath(HashMap<String, Pair<String, String>> parentLinks,
                                   String fileId, String rootname) {
        String fullPath = "";
        Pair<String, String> parent;

        // Ends at the first id with no entry, so every id along the chain must be cached for the
        // full path to be built.
        while ((parent = parentLinks.get(fileId)) != null) {
            fullPath = ('/' + parent.first) + fullPath;

            // get parent of parent
            // null if no parent yet
            fileId = parent.second;
        }

        // no links found for the id
        if (fullPath.length() == 0) {
            return null;
        }

        if (rootname != null && fullPath.startsWith('/' + rootname)) {
            // Drops the slash and the root name, leaving the path's own leading slash.
            fullPath = fullPath.substring(rootname.length() + 1);

            // in case we're at root
            if (fullPath.length() == 0) {
                fullPath = "/";
            }
        }

        return fullPath;
    }

    /**
     * Builds a path from a file id's parent links, with the root name stripped, or null if none.
     */
    protected String buildPathFrom(String fileId, String rootname) {
        return buildPath(this.parentLinks, fileId, rootname);
    }

    /**
     * Builds a path from a file id's parent links, or null if none.
     * Override to build a path.
     */
    public String getPath(String fileId) {
        // default impl
        return buildPathFrom(fileId, null);
    }
}
