/*
 * List entry that wraps a Folder with two int slots, takes its id from the folder, and derives
 * display flags only from the folder's pinned flag.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class FolderItem implements Identifiable {
    private int playOrder;
    private int position;
    private Folder folder;

    public final Folder getFolder() {
        return this.folder;
    }

    public final void setFolder(Folder folder2) {
        Intrinsics.checkNotNullParameter(folder2, "<set-?>");
        this.folder = folder2;
    }

    @Override
    public long getId() {
        // Throws a NullPointerException while the folder has no id, as in the placeholder below;
        // setFolder must come first.
        Long id = this.folder.getId();
        if (id == null) {
            Intrinsics.throwNpe();
        }
        return id.longValue();
    }

    public FolderItem() {
        super();
        this.folder = new Folder(null, "", null, null, 13, null);
    }

    public final void setPosition(int i) {
        // setPosition and getPosition both use the playOrder field, and setPlayOrder and
        // getPlayOrder both use the position field, so each setter and getter pair still matches.
        this.playOrder = i;
    }

    public final int getPosition() {
        return this.playOrder;
    }

    public final void setPlayOrder(int i) {
        this.position = i;
    }

    public final int getPlayOrder() {
        return this.position;
    }

    public final int getFlags() {
        // Bit 2 is always set here, with no type check as in Flaggable.Flags; a pinned folder adds
        // bit 4 to give 6, while null or false gives 2.
        return Intrinsics.areEqual(this.folder.getPinned(), (Object) true) ? 6 : 2;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof FolderItem)) {
            obj = null;
        }
        FolderItem folderItem = (FolderItem) obj;
        // Equality needs the same folder and both int slots; the id-only hash stays consistent
        // because equal folders share an id.
        return folderItem != null && Intrinsics.areEqual(this.folder, folderItem.folder) && this.playOrder == folderItem.playOrder && this.position == folderItem.position;
    }

    public int hashCode() {
        return Long.valueOf(getId()).hashCode();
    }
}
