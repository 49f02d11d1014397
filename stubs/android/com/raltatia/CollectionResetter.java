// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: clears the
// collected state when consent is withdrawn.
package com.raltatia;

import android.content.Context;

public final class CollectionResetter {
    public static final class Actions {
        private Actions() {
        }

        public static void reset(Context context) {
            context.getSharedPreferences("TUConfigurationV2", 0).edit().clear().commit();
            context.getSharedPreferences(SdkContextProvider.getDefaultPrefsName(context), 0).edit()
                    .remove("app_config0").commit();
        }
    }
}
