package unnamed;

/** What an ImageLoader does after a task failed: run it again or give up. */
public enum ErrorAction {
    RETRY,
    CANCEL
}
