/*
 * Reports a timestamp in milliseconds and a duration in whole seconds.
 */
package com.lorveria.metadata.session;

public interface SessionTimer {

    long getTimestampMillis();
    int getDurationSeconds();

}
