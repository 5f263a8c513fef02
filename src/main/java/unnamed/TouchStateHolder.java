package unnamed;

/**
 * A list row that shows its own drag state: told when a drag or swipe picks it up and when it is
 * let go (see HolderAwareTouchCallback and the play-queue drag handling).
 */
public interface TouchStateHolder {
    void onItemSelected();

    void onItemClear();
}
