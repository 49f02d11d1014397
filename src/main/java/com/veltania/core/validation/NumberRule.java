/*
 * Runtime-visible field annotation describing a numeric check: a NumberType, a required order,
 * optional gt, lt and eq bounds, and a message resource id.
 */
package com.veltania.core.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NumberRule {
    NumberType type();

    int order();

    double gt() default Double.MAX_VALUE;

    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative, so this default
     * sits just above zero.
     */
    double lt() default Double.MIN_VALUE;

    double eq() default Double.MAX_VALUE;

    int messageResourceId() default 0;

    enum NumberType {
        INTEGER, LONG, FLOAT, DOUBLE
    }
}
