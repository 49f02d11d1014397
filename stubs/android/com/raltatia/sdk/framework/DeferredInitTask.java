// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: the start that
// SDKStandard's InitTask defers on API 26 and above.
package com.raltatia.sdk.framework;

import android.content.Context;

final class DeferredInitTask implements Runnable {
    private final SDKStandard sdk;
    private final boolean isDeploymentKey;
    private final String apiKey;
    private final Context context;

    DeferredInitTask(SDKStandard sdk, boolean isDeploymentKey, String apiKey, Context context) {
        this.sdk = sdk;
        this.isDeploymentKey = isDeploymentKey;
        this.apiKey = apiKey;
        this.context = context;
    }

    @Override
    public void run() {
        if (isDeploymentKey) SDKStandard.startIfAllowed(context, apiKey);
        else SDKStandard.startWithApiKey(apiKey, sdk.config.getReferrer(), context);
    }
}
