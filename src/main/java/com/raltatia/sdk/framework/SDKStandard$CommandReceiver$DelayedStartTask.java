package com.raltatia.sdk.framework;

import android.content.Context;

public final class SDKStandard$CommandReceiver$DelayedStartTask implements Runnable {

    public final boolean isDeploymentKey;
    public final String apiKey;
    public final String referrer;
    public final Context context;

    public SDKStandard$CommandReceiver$DelayedStartTask(boolean isDeploymentKey, String apiKey, String referrer, Context context) {
        this.isDeploymentKey = isDeploymentKey;
        this.apiKey = apiKey;
        this.referrer = referrer;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            if (!this.isDeploymentKey) {
                com.raltatia.sdk.framework.SDKStandard.startWithApiKey(this.apiKey, this.referrer, this.context);
            } else {
                com.raltatia.sdk.framework.SDKStandard.startIfAllowed(this.context, this.apiKey);
            }
        } catch (Exception ex) {
        }
    }
}
