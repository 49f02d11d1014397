package com.raltatia.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltatia.LogLevel;
import com.raltatia.TimeUtils;
import com.raltatia.SdkContextProvider;
import com.raltatia.DeviceChecks;
import com.raltatia.Logger2;
import com.raltatia.ConfigStore;
import com.raltatia.CollectionResetter;

public final class SDKStandard$SetIdTask implements Runnable {
    public SDKStandard$SetIdTask(Context context, String value) {
        this.context = context;
        this.value = value;
    }

    public final Context context;
    public final String value;

    @Override
    public void run() {
        try {
            if (!TimeUtils.toBoolean(ConfigStore.getInstance(this.context).getIdFlag(), false) && DeviceChecks.shouldReset()) {
                CollectionResetter.Actions.reset(this.context);
            } else {
                SharedPreferences.Editor editor = this.context.getSharedPreferences(SdkContextProvider.getDefaultPrefsName(this.context), 0).edit();
                editor.putString("app_config0", this.value);
                editor.commit();
            }
        } catch (Exception e) {
            int low = LogLevel.WARNING.low;
            Logger2.log(low, "TUDeviceInfo", "Set ID Failed " + e.getMessage(), e);
        }
    }
}
