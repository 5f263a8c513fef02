/*
 * Record for a folder: a required name, plus an optional id, parent id and pinned flag. The mask
 * constructor can default every field except the name, which FolderItem relies on for its
 * placeholder. Equality, hashing and the text form use all four fields.
 */
package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Folder {
    private Long id;
    private final String name;
    private final Long parentId;
    private final Boolean pinned;

    /**
     * Only name is checked; a null name throws at once, while id, parentId and pinned may be null.
     */
    public Folder(Long id, String name, Long parentId, Boolean pinned) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.pinned = pinned;
    }

    // Each bit set in the mask replaces the matching argument with its default value.
    public Folder(Long id, String name, Long parentId, Boolean pinned, int mask, DefaultConstructorMarker marker) {
        // Only bits 1 (id), 4 (parentId) and 8 (pinned) are honoured; name always passes through.
        // FolderItem passes 13 = 1 + 4 + 8 with an empty name, so everything else becomes null.
        this((mask & 1) != 0 ? (Long) null : id, name, (mask & 4) != 0 ? (Long) null : parentId, (mask & 8) != 0 ? (Boolean) null : pinned);
    }

    public final Long getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final Long getParentId() {
        return this.parentId;
    }

    public final Boolean getPinned() {
        return this.pinned;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Folder) {
                Folder folder = (Folder) obj;
                // parentId is compared null-safely, so two top-level folders with a null parent
                // match on that field.
                if (Intrinsics.areEqual(this.id, folder.id) && Intrinsics.areEqual((Object) this.name, (Object) folder.name) && Intrinsics.areEqual(this.parentId, folder.parentId) && Intrinsics.areEqual(this.pinned, folder.pinned)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Chain over id, name, parentId and pinned with 31 multipliers; each null field adds 0.
     */
    public int hashCode() {
        Long l = this.id;
        int i = 0;
        int hashCode = (l != null ? l.hashCode() : 0) * 31;
        String str = this.name;
        int hashCode2 = (hashCode + (str != null ? str.hashCode() : 0)) * 31;
        Long l2 = this.parentId;
        int hashCode3 = (hashCode2 + (l2 != null ? l2.hashCode() : 0)) * 31;
        Boolean bool = this.pinned;
        if (bool != null) {
            i = bool.hashCode();
        }
        return hashCode3 + i;
    }

    public String toString() {
        return "Folder(id=" + this.id + ", name=" + this.name + ", parentId=" + this.parentId + ", pinned=" + this.pinned + ")";
    }
}
