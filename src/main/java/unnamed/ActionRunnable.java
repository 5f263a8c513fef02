/*
 * Wraps a Kotlin Function0 so Java executors and handlers can run it, discarding its result.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

// Adapts a function object to Runnable.
final class ActionRunnable implements Runnable {
    private final Function0 action;

    ActionRunnable(Function0 action) {
        this.action = action;
    }

    @Override
    public final void run() {
        action.invoke();
    }
}
