// Stand-in for the zalnenor ad SDK's screen option annotation, which the first commit lacks.
package com.zalnenor.android;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FeedAdOptions {
    boolean preventPlayback() default false;
}
