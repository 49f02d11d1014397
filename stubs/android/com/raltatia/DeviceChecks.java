// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: device checks
// before an id is stored.
package com.raltatia;

public final class DeviceChecks {
    private DeviceChecks() {
    }

    /** Without the collection consent no id is kept. */
    public static boolean shouldReset() {
        return !CollectionConsent.collectionConsentGiven;
    }
}
