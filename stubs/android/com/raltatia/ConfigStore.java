// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: the SDK's stored
// configuration flags.
package com.raltatia;

import android.content.Context;

public final class ConfigStore {
    private final Context context;

    private ConfigStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ConfigStore getInstance(Context context) {
        return new ConfigStore(context);
    }

    public String getIdFlag() {
        return context.getSharedPreferences("TUConfigurationV2", 0).getString("idFlag", null);
    }
}
