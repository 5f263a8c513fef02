package unnamed;

import com.valreVel.providers.NGMediaStore;

/**
 * A row of a song or video list: its id, local file, source and pinned state.
 */
public interface MediaItem3 extends Identifiable {
    long getId();

    String getLocalPath();

    int getSourceType();

    Boolean isPinned();

    final class DefaultImpls {
        private DefaultImpls() {
        }

        /**
         * The same bits as Flaggable.Flags: 2 for a non-local source, 4 for a pinned item.
         */
        public static int getSortKey(MediaItem3 item) {
            int key = item.getSourceType() > NGMediaStore.SourceType.Local.getVal() ? 2 : 0;
            return Boolean.TRUE.equals(item.isPinned()) ? key | 4 : key;
        }
    }
}
