/*
 * Declares a wait keyed by a non-null token that can be interrupted and returns a boolean outcome.
 */
package com.raltatia;

import org.jetbrains.annotations.NotNull;

public interface ConditionWaiter {

    boolean await(@NotNull String token) throws InterruptedException;
}
