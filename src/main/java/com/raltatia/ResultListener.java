/*
 * Callback for Task2 outcomes: a plain result, a result with a backoff flag, or an error. The
 * nested helper routes a plain result through the flagged form.
 */
package com.raltatia;

import org.jetbrains.annotations.NotNull;

public interface ResultListener {
    void onResult(@NotNull Task2 t);

    void onResultWithFlag(@NotNull Task2 t, boolean supportBackoff);

    void onError(@NotNull Task2 t);

    final class ResultListenerDefaults {
        // Always reports with the flag cleared.
        public static void onResultDefaults(ResultListener resultListener, Task2 task2, boolean flag, int mask, Object obj) {
            resultListener.onResultWithFlag(task2, false);
        }
    }
}
