/*
 * Reads IAB TCF consent values from SharedPreferences and turns them into a consent string and a
 * YES, NO or MAYBE state. Listeners added through addListener share one SharedPreferences change
 * listener. That shared listener is registered on the first addListener and unregistered when the
 * last listener is removed. It fires the listeners only for the four TCF keys, and only once the
 * consent data is complete. The preferences object is fetched from the provider on every call.
 */
package com.zalnenor.android.min;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

public class PreferenceStoreImpl implements PreferenceSource {

    @NonNull
    public final ValueProvider<SharedPreferences> preferencesProvider;
    /**
     * When no consent data exists yet, true yields MAYBE and false yields YES.
     */
    public final boolean fallbackAllowed;

    @NonNull
    public final Set<Runnable> listeners;
    @Nullable
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    public PreferenceStoreImpl(@NonNull ValueProvider<SharedPreferences> src,
                               boolean useFallback) {
        preferencesProvider = src;
        fallbackAllowed = useFallback;
        listeners = new HashSet<>();
        preferenceListener = null;
    }

    @Override
    @Nullable
    public ConsentInfo getConsentString() {
        java.lang.String  tcString = preferencesProvider.get().getString("IABTCF_TCString", null);
        // gdprApplies defaults to 0 here, so a missing key gives consent info with GDPR not
        // applying, while a missing TC string gives null.
        return tcString != null ? new TcfConsentInfo(tcString,  preferencesProvider.get().getInt("IABTCF_gdprApplies", 0) == 1) : null;
    }

    @Override
    public ConsentState getConsentStatus() {
        SharedPreferences prefs = preferencesProvider.get();
        if (hasConsentData(prefs)) {
            boolean forbidden = hasConsentData(prefs) &&
                    prefs.getInt("IABTCF_gdprApplies",-1) == 1;

            // The result is NO only when GDPR applies and neither the vendor consent string nor
            // the legitimate-interest string has the checked bit set. Either bit alone gives YES,
            // and gdprApplies 0 always gives YES.
            if (forbidden && !hasVendorConsentBit(
                    prefs, "IABTCF_VendorConsents") &&
                    !hasVendorConsentBit(
                            prefs, "IABTCF_VendorLegitimateInterests")) {
                return ConsentState.NO;
            } else {
                return ConsentState.YES;
            }
        } else { // no consent string available yet
            if (fallbackAllowed) {
                return ConsentState.MAYBE;
            } else {
                return ConsentState.YES;
            }
        }
    }

    /**
     * Consent data counts as complete when gdprApplies is 0, or when it is set to another value
     * and all three TCF strings exist. A missing gdprApplies (-1) never counts as complete.
     */
    public final boolean hasConsentData(SharedPreferences prefs) {
        int gdprApplies = prefs.getInt("IABTCF_gdprApplies",-1);
        // if gdpr is not applicable => then we have consent implicitly
        return gdprApplies == 0 ||
                // otherwise all TCF keys must be set
                (gdprApplies != -1 &&
                        prefs.getString("IABTCF_VendorConsents",null) != null &&
                        prefs.getString("IABTCF_VendorLegitimateInterests",null) != null &&
                        prefs.getString("IABTCF_TCString",null) != null);
    }

    public final boolean hasVendorConsentBit(@NonNull SharedPreferences prefs, @NonNull String key) {
        String info = prefs.getString(key, null);
        // A string shorter than 781 characters has no character at index 780 and counts as no
        // consent; otherwise only a "1" at that index counts.
        if (info == null || info.length() < 781) {
            return false;
        }
        return "1".equals(info.substring(780, 781));
    }

    @Override public void removeListener(@NonNull Runnable listener) {
        SharedPreferences prefs = null;
        listeners.remove(listener);

        // The shared preferences listener is removed only when the last runnable leaves the set.
        if (listeners.isEmpty() && preferenceListener != null) {
            prefs = preferencesProvider.get();
            prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
            preferenceListener = null;
        }
    }

    @Override public void addListener(@NonNull Runnable listener) {
        final SharedPreferences prefs;
        listeners.add(listener);

        // Registration happens once, on the first listener. Because HashSet ignores a duplicate
        // runnable, a single removeListener call is enough to remove it.
        if (preferenceListener == null) {
            preferenceListener = this::onPreferenceChanged;
            prefs = preferencesProvider.get();
            prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        }
    }

    public final void onPreferenceChanged(SharedPreferences preferences, String key) {
        // A null key, which Android passes when preferences are cleared, is skipped. Changes are
        // also ignored until the consent data is complete, so a partly written TCF record does not
        // notify listeners.
        if (key == null || !hasConsentData(preferences)) {
            return;
        }
        switch (key) {
            case "IABTCF_TCString":
            case "IABTCF_gdprApplies":
            case "IABTCF_VendorConsents":
            case "IABTCF_VendorLegitimateInterests":
                for (Runnable it : listeners) {
                    it.run();
                }
                break;
        }
    }
}
