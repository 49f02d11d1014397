// Stand-in for an internal of the LorveRia SDK that the first commit lacks: gives the app set id.
// The app set id comes from Google Play services, which the SDK can't reach here: the default id is given.
package com.lorveria.device;

import android.content.Context;

import java.util.function.Consumer;

public class AppSetIdProvider {
    public void fetchAppSetId(Context context, Consumer<String> callback) {
        callback.accept(DeviceData.UUID_DEFAULT);
    }
}
