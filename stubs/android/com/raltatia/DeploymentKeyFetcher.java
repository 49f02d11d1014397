// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: asks for the
// deployment key of an API key. The SDK's key server can't be had here, so each request ends unanswered
// (success false), which SDKStandard's KeyResultReceiver retries and then gives up.
package com.raltatia;

import android.content.Context;
import android.content.Intent;

public final class DeploymentKeyFetcher {
    public static volatile String requestState = "";

    private DeploymentKeyFetcher() {
    }

    public static void fetch(Context context, String apiKey, String deploymentKey) {
        requestState = "REQUESTED";
        KeyRequestResult result = new KeyRequestResult(context, deploymentKey, apiKey, null, null, null, null);
        Intent intent = new Intent("tusdk_14").putExtra("tusdk_15", result);
        LocalBroadcastDispatcher.getInstance(context).sendBroadcast(intent);
    }
}
