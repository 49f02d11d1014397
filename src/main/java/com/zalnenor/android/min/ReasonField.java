/*
 * Supplies the REASON text as "1", "2" or "3" for those reason codes, and null for any other or
 * missing code.
 */
package com.zalnenor.android.min;

import androidx.annotation.Nullable;

public class ReasonField extends TextValueProvider {

    public ReasonField(@Nullable Integer reason) {
        super("REASON",toReasonString(reason));
    }

    public static String toReasonString(@Nullable Integer reason) {
        return reason != null && (reason == 2 || reason == 1
                || reason == 3) ? reason.toString() : null;
    }

}
