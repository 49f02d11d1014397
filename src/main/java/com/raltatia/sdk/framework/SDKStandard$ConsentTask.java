package com.raltatia.sdk.framework;

import android.content.Context;

import com.raltatia.PrefsWriter;
import com.raltatia.ViewHandle;
import com.raltatia.Observable;
import com.raltatia.CollectionResetter;

public final class SDKStandard$ConsentTask implements Runnable {

    public final Context context;
    public final boolean consented;

    public SDKStandard$ConsentTask(Context context, boolean collectionConsentGiven) {
        this.context = context;
        consented = collectionConsentGiven;
    }

    @Override
    public void run() {
        try {
            PrefsWriter.putString(context, "TNAT_SDK_AutomationConfiguration.wasCollectionConsentGiven", Observable.of(consented ? 3 : 2));
            ViewHandle.collectionConsentGiven = consented;
            if (!consented) {
                CollectionResetter.Actions.reset(context);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
