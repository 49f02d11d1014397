/* Stand-in for play-services-base's GoogleApiAvailability (it looks for the Play services app,
 * which Robolectric lacks): reports Play services as available, so there is never anything to make
 * available. ConnectionResult comes from the served play-services-basement. */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {}

    public static GoogleApiAvailability getInstance() { return INSTANCE; }

    public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }

    public Task<Void> makeGooglePlayServicesAvailable(Activity activity) { return Tasks.forResult(null); }
}
