/*
 * Checks a placement's stored cooldown record; the given store must be a CooldownStore, because
 * isAvailable casts it.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

/**
 * Checks the placement cooldown data stored by the SDK.
 */
public class CooldownChecker {

    public final CooldownStore2 cooldownStore;

    public CooldownChecker(CooldownStore2 cooldownStore) {
        this.cooldownStore = cooldownStore;
    }

    public boolean isAvailable(@NonNull String placementId) {
        Optionals.requireValue(placementId, "placement ID must not be null");
        CooldownRecord cd = ((CooldownStore) cooldownStore).getCooldown(placementId);
        // Returns true only for mode 1 with a time still in the future; a missing record gives
        // false.
        return cd != null && cd.mode == 1 && cd.time > System.currentTimeMillis();
    }

}
