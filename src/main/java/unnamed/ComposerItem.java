package unnamed;

import kotlin.jvm.internal.Intrinsics;

/**
 * List entry that wraps a Composer with a play order, a position and a type. Its id and pinned
 * flag come from the composer, while its type is its own, and getFlags combines the two through
 * Flaggable.Flags.
 */
public final class ComposerItem implements Identifiable, Flaggable {
    private int playOrder;
    private int position;
    private int type;
    private Composer composer;

    public int getFlags() {
        // The type being above the Local source value gives bit 2, and a pinned composer adds bit
        // 4.
        return Flaggable.Flags.computeFlags(this);
    }

    public final Composer getComposer() {
        return this.composer;
    }

    public final void setComposer(Composer composer2) {
        Intrinsics.checkNotNullParameter(composer2, "<set-?>");
        this.composer = composer2;
    }

    @Override
    public long getId() {
        // Throws a NullPointerException while the composer has no id, which is the case for the
        // constructor's placeholder; setComposer must come first.
        Long id = this.composer.getId();
        if (id == null) {
            Intrinsics.throwNpe();
        }
        return id.longValue();
    }

    @Override
    public Boolean getPinned() {
        return this.composer.getPinned();
    }

    public ComposerItem() {
        super();
        // Mask 25 defaults id, dateAdded and pinned, so the placeholder has a null id and pinned
        // flag, empty names and the current time.
        this.composer = new Composer(null, "", "", null, null, 25, null);
    }

    public final void setPlayOrder(int i) {
        this.playOrder = i;
    }

    public final int getPlayOrder() {
        return this.playOrder;
    }

    public final void setPosition(int i) {
        this.position = i;
    }

    public final int getPosition() {
        return this.position;
    }

    public void setType(int i) {
        this.type = i;
    }

    @Override
    public int getType() {
        return this.type;
    }

    public boolean equals(Object obj) {
        ComposerItem composerItem = null;
        if (!(obj instanceof ComposerItem)) {
            obj = composerItem;
        }
        ComposerItem composerItem2 = (ComposerItem) obj;
        // All four of composer, playOrder, position and type must match, while the hash uses the
        // id only; equal composers share an id, so the two stay consistent.
        return composerItem2 != null && Intrinsics.areEqual((Object) this.composer, (Object) composerItem2.composer) && this.playOrder == composerItem2.playOrder && this.position == composerItem2.position && this.type == composerItem2.type;
    }

    public int hashCode() {
        return Long.valueOf(getId()).hashCode();
    }
}
