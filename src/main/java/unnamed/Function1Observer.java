package unnamed;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

/**
 * Lets a Kotlin function observe LiveData from Java. Two wrappers of the same function are equal,
 * so removeObserver with a new wrapper removes the one that was added.
 */
public final class Function1Observer implements Observer<Object> {
    private final Function1 function;

    public Function1Observer(Function1 function) {
        this.function = function;
    }

    @Override
    public void onChanged(Object value) {
        function.invoke(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Function1Observer && ((Function1Observer) o).function.equals(function);
    }

    @Override
    public int hashCode() {
        return function.hashCode();
    }
}
