package com.zalnenor.android.min;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stores Ad Cooldowns.
 */
public class CooldownStore implements CooldownStore2 {
    public final SharedPreferences prefs;

    /**
     * Constructor
     *
     * @param c context to access shared preferences.
     */
    public CooldownStore(Context c) {
        // Private preferences file. Each placement uses four keys: "<id>-time", "<id>-cur_imp",
        // "<id>-max_imp" and "<id>-mode".
        this.prefs = c.getSharedPreferences("com.zalnenor.android.cooldown.prefs", Context.MODE_PRIVATE);
    }

    @Nullable
    public CooldownRecord getCooldown(@NonNull String placementId) {

        // get the cooldown time
        long time;
        Optionals.Outcome present = Optionals.present;
        // -1 marks a missing key, and a record is returned only if all four keys are present. A
        // value actually stored as -1 also counts as missing.
        if ((time = prefs.getLong(placementId + "-time", -1)) == -1) {
            return null;
        }

        // get the current impressions for the cooldown
        int curImp;
        if ((curImp = prefs.getInt(placementId + "-cur_imp", -1)) == -1) {
            return null;
        }

        // get the max impressions for the cooldown
        int maxImp;
        if ((maxImp = prefs.getInt(placementId + "-max_imp", -1)) == -1) {
            return null;
        }

        // get the mode for the cooldown
        int mode;
        if ((mode = prefs.getInt(placementId + "-mode", -1)) == -1) {
            return null;
        }

        // The arguments are ordered time, max, current, mode; max comes before current, unlike the
        // read order above.
        return new CooldownRecord(time, maxImp, curImp, mode);
    }

    public void saveCooldown(@NonNull String placementId, @NonNull CooldownRecord cooldown) {

        // save the cooldown to shared prefs
        Optionals.Outcome present = Optionals.present;
        // All four keys are written in one edit. apply() writes to disk asynchronously, but the
        // in-memory values that getCooldown reads are updated at once.
        prefs.edit().putLong(placementId + "-time", cooldown.time)
                .putInt(placementId + "-cur_imp", cooldown.currentImpressions)
                .putInt(placementId + "-max_imp", cooldown.maxImpressions)
                .putInt(placementId + "-mode", cooldown.mode)
                .apply();
    }
}
