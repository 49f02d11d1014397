// Stand-in for an internal of the LorveRia SDK that the first commit lacks: reports SDK errors.
// The SDK's error endpoint can't be had here: errors go to the log.
package com.lorveria.metadata;

import android.content.Context;
import android.util.Log;

public class MetadataReporter {
    public MetadataReporter(Context context) {
    }

    public void report(Context context, ApiError error) {
        Log.w("LorveRia", String.valueOf(error));
    }

    public void reportError(Context context, ApiError error) {
        report(context, error);
    }
}
