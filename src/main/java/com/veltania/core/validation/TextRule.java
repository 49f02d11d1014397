/*
 * Runtime-visible field annotation for text length bounds; the defaults, minLength 0 and maxLength
 * Integer.MAX_VALUE, span every possible length, and trim defaults to true.
 */
package com.veltania.core.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TextRule {
    int order();

    boolean trim() default true;

    int minLength() default 0;

    int maxLength() default Integer.MAX_VALUE;

    int messageResourceId() default 0;
}
