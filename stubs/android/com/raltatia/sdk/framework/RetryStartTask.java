// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: asks again for a
// deployment key after a failed request.
package com.raltatia.sdk.framework;

import com.raltatia.DeploymentKeyFetcher;
import com.raltatia.KeyRequestResult;
import com.raltatia.SdkContextProvider;

final class RetryStartTask implements Runnable {
    private final KeyRequestResult request;

    RetryStartTask(KeyRequestResult request) {
        this.request = request;
    }

    @Override
    public void run() {
        int attempts = SDKStandard.getRetryAttempts(request.context);
        SdkContextProvider.putString(request.context, null, "GetDKFromKeyRetryAttempts", String.valueOf(attempts + 1));
        DeploymentKeyFetcher.fetch(request.context, request.apiKey, request.deploymentKey);
    }
}
