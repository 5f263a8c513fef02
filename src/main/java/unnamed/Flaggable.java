package unnamed;

import kotlin.jvm.internal.Intrinsics;

import com.valreVel.providers.NGMediaStore;

/**
 * Interface for entries that report a source type and a pinned flag, and that can turn these into
 * a flag bit set through the nested helper.
 */
public interface Flaggable {

    Boolean getPinned();

    int getType();

    final class Flags {
        // Bit 2 marks a non-local source, bit 4 marks a pinned entry.
        public static int computeFlags(Flaggable flaggable) {
            int i;
            if (flaggable.getType() > NGMediaStore.SourceType.Local.getVal()) {
                i = 2;
            } else {
                i = 0;
            }
            // A null or false pinned flag counts as not pinned; a non-local pinned entry yields 6
            // and a local unpinned one yields 0.
            return Intrinsics.areEqual(flaggable.getPinned(), (Object) true) ? i | 4 : i;
        }
    }

}
