package unnamed;

// Adapts a function object to Runnable.
final class ActionRunnable implements Runnable {
    private final imi action;

    ActionRunnable(imi action) {
        this.action = action;
    }

    /**
     * Each run calls the wrapped action once; anything it throws reaches the executing thread.
     */
    @Override
    public final void run() {
        action.a();
    }
}
