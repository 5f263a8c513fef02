package com.amazon.whisperlink.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Documentation annotations about threading. */
public class Concurrency {

    /** The field is read and written only while holding the named lock. */
    @Documented
    @Retention(RetentionPolicy.CLASS)
    public @interface GuardedBy {
        String value();
    }

    /** Instances may be used from several threads at once. */
    @Documented
    @Retention(RetentionPolicy.CLASS)
    public @interface ThreadSafe {
    }
}
