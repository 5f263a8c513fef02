/*
 * Lets a Kotlin one-argument function act as a LiveData `Observer`, passing each value to it and
 * requiring a non-null result.
 */
package unnamed;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ValueListenerAdapter implements Observer {
    private final Function1 function;

    public ValueListenerAdapter(Function1 function) {
        this.function = function;
    }

    @Override
    public final void onChanged(Object p1) {
        Object obj = this.function.invoke(p1);
        Intrinsics.checkNotNullExpressionValue(obj, "invoke(...)");
    }
}
