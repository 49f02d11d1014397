package com.raltatia.sdk.framework;

import android.content.Context;

import com.raltatia.SdkContextProvider;
import com.raltatia.TimeUtils;

public final class SDKStandard$StopCollectionTask implements Runnable {
    public SDKStandard$StopCollectionTask(Context context) {
        this.context = context;
    }

    public final Context context;

    @Override
    public void run() {
        try {
            SdkContextProvider.setCollectionEnabled(this.context, false);
            if (com.raltatia.sdk.framework.SDKStandard.isServiceRunning(this.context, true, true)) {
                TimeUtils.setServiceRunning(this.context, false);
                if (CollectionState.appContext != null) {
                    CollectionScheduler.stop(true, false);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
