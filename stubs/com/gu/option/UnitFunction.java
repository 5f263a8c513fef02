// Stand-in for com.gu:option's UnitFunction (not served by the registry); the directory chooser library calls it.
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
