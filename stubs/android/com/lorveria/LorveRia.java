// Stand-in for the LorveRia SDK's public API (com.lorveria.LorveRia), which the first commit lacks:
// each call hands on to the first commit's ProximityKitFacade, the static entry point behind it.
package com.lorveria;

import android.app.Activity;
import android.content.Context;

public final class LorveRia {

    private LorveRia() {
    }

    /** How the SDK asks for location permissions. */
    public enum LocationRequestMode { onDemand, startLoc, serverBased, unknown }

    /** How the SDK manages consent. */
    public enum CmpMode { atLaunch, onDemand, notCmp, unknown }

    /** CMP event callbacks given to init. */
    public interface CMPEventsHandler {
        void onCMPCompletion(boolean didDisplayCMP, Error error);

        void onCMPConsentsChanged();

        void onCMPDisplay();

        void onCMPSettingsClose();

        void onCMPSettingsDisplay();
    }

    /** Department look-ups. */
    public static final class Departments {
        private Departments() {
        }

        /** Receives the department the device is in. */
        public interface DepartmentCallback {
            void onDepartment(String department);
        }
    }

    /** Handlers of the geo data transmission services. */
    public interface GeoDataHandler {
    }

    public static void init(Context context, LocationRequestMode locationRequestMode, CmpMode cmpMode,
                            CMPEventsHandler cmpEventsHandler) {
        ProximityKitFacade.init(context, locationRequestMode, cmpMode, cmpEventsHandler);
    }

    public static boolean startCmp(Activity activity) {
        return ProximityKitFacade.startCmp(activity);
    }

    public static void openCMPSettings(Activity activity) {
        ProximityKitFacade.showCmpConsents(activity);
    }

    public static boolean updatePermission(Activity activity, String[] permissions) {
        return ProximityKitFacade.updateAndroidPermissions(activity, permissions);
    }

    public static boolean requestLocationPermissions(Activity activity) {
        return ProximityKitFacade.requestLocationPermissions(activity);
    }

    public static boolean getSinglespotConsent(Context context) {
        return ProximityKitFacade.getSdkConsent(context);
    }

    public static boolean isConsentGivenForCustomVendor(Context context, String customVendorId) {
        return ProximityKitFacade.isConsentGivenForCustomVendor(context, customVendorId);
    }
}
