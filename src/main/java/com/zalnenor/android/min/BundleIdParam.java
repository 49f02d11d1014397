/*
 * A value source named "BUNDLE_ID" whose value comes from the given package-name provider.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

public class BundleIdParam extends ValueSource {
    public BundleIdParam(@NonNull ValueProvider<String> packageName) {
        super("BUNDLE_ID", packageName);
    }
}
