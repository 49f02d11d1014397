/*
 * Runtime-visible field annotation with a required order, trimming on by default, and an optional
 * message resource id defaulting to 0.
 */
package com.veltania.core.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Required {
    int order();

    boolean trim() default true;

    int messageResourceId() default 0;
}
