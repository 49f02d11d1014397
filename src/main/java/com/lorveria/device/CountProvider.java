/*
 * Declares a single contract for reporting an integer count.
 */
package com.lorveria.device;

public interface CountProvider {
    int getCount();
}
