// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: the SDK's collection
// service. The measurement engine is not rebuilt: the service marks collection as running while it is
// started and stops when asked.
package com.raltatia.sdk.framework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.raltatia.SdkStatus;

public class AnaSDKService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SdkStatus.collecting = CollectionState.dataCollectionEnabled;
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        SdkStatus.collecting = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
