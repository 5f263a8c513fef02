package com.amazon.whisperlink.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Documents that a parameter, field or result may be null. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Nullable {
}
