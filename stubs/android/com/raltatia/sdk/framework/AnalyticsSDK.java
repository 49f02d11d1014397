// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: the interface of the
// core SDK object, which the first commit's SDKStandard implements.
package com.raltatia.sdk.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public interface AnalyticsSDK {
    String VERSION_13 = "13";

    void initialize(Context context, String apiKey) throws TUException;

    void setConfig(SDKConfig config) throws TUException;

    void setStringParameter(String value, Context context);

    void stopDataCollection(Context context);

    void userConsent(Context context, boolean collectionConsentGiven);

    void startDataCollection(Context context);

    String getRunningState(Context context);

    boolean registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter);

    boolean unRegisterReceiver(Context context, BroadcastReceiver receiver);

    String getResettableId(Context context);

    Boolean isDataCollectionEnabled(Context context);
}
