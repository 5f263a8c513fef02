package unnamed;

import com.valreVel.providers.NGMediaStore;

/**
 * A row of a song or video list: its id, local file, source and pinned state.
 */
public interface MediaFileRow extends Identifiable {
    long getId();

    String getLocalPath();

    int getSourceType();

    Boolean isPinned();

    final class DefaultImpls {
        private DefaultImpls() {
        }

        /**
         * The row flags the item's menu and checkDataUseForFlags read: 1 for a local file, 2 for a
         * non-local source, 4 for a pinned item.
         */
        public static int getSortKey(MediaFileRow item) {
            int key = (item.getLocalPath() != null ? 1 : 0) | (item.getSourceType() > NGMediaStore.SourceType.Local.getVal() ? 2 : 0);
            return Boolean.TRUE.equals(item.isPinned()) ? key | 4 : key;
        }
    }
}
