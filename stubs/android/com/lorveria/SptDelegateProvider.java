// Stand-in for an internal of the LorveRia SDK that the first commit lacks: the delegate the host app
// registers for the SDK's relaunch and geofence events. This app registers none, so there is none to give.
package com.lorveria;

import android.content.Context;

public final class SptDelegateProvider {
    private static Object delegate;

    private SptDelegateProvider() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getDelegate(Context context) {
        return (T) delegate;
    }
}
