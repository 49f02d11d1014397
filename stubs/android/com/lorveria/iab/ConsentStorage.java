// Stand-in for an internal of the LorveRia SDK that the first commit lacks: the base of the
// consent stores, over the app's default SharedPreferences (the IAB keys CMPs write there).
package com.lorveria.iab;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ConsentStorage {
    /** Whether the user is subject to the GDPR, as a CMP sets it. */
    public enum SubjectToGdpr { CMPGDPRUnknown, CMPGDPRDisabled, CMPGDPREnabled }

    protected static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
