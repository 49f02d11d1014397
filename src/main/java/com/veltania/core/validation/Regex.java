/*
 * Runtime-visible field annotation holding a pattern, given inline or by resource id, with
 * trimming on by default and an optional message resource id.
 */
package com.veltania.core.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Regex {
    int order();

    String pattern() default ".";

    int patternResId() default 0;

    boolean trim() default true;

    int messageResourceId() default 0;
}
