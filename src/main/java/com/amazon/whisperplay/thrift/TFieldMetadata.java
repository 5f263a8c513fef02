package com.amazon.whisperplay.thrift;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a plain Java object as a thrift field for MarshalHelper: its field id, and the
 * index of its flag in the object's boolean __isset_vector (-1 when it has none).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TFieldMetadata {

    short id();

    int isSetIndex() default -1;
}
