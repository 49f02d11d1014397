// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: the collection
// state shared by SDKStandard and its tasks.
package com.raltatia.sdk.framework;

import android.content.Context;

public final class CollectionState {
    public static volatile boolean dataCollectionEnabled;
    public static volatile Context appContext;
    public static volatile String resettableId;

    private CollectionState() {
    }
}
