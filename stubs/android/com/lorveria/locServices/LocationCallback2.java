// Stand-in for an internal of the LorveRia SDK that the first commit lacks: what LocationReceiver and the
// location managers hand each accepted fix to (ProximityManager).
package com.lorveria.locServices;

import android.content.Context;
import android.location.Location;

public interface LocationCallback2 {
    void onLocationReceived(Context context, Location location);
}
