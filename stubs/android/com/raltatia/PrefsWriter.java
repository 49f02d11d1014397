// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: writes SDK
// state values to the SDK's preferences.
package com.raltatia;

import android.content.Context;

public final class PrefsWriter {
    private PrefsWriter() {
    }

    public static void putString(Context context, String key, String value) {
        SdkContextProvider.putString(context, null, key, value);
    }

    public static String getSdkState(Context context) {
        return SdkContextProvider.getString(context, null, "tut_sdk_state");
    }
}
