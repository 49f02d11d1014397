package com.lorveria;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorveria.LorveRia.CmpMode;
import com.lorveria.LorveRia.LocationRequestMode;
import com.lorveria.consents.ConsentsManager;
import com.lorveria.device.DeviceDataManager;
import com.lorveria.device.SdkConfigState;
import com.lorveria.geodata.places.SPTPlaceCallbackConfig;
import com.lorveria.helper.LogManager;
import com.lorveria.iab.ConsentStorage;
import com.lorveria.iab.IabConsent;
import com.lorveria.locdialog.LocDialogFacade;
import com.lorveria.toolbox.SPTExtraIds;

import org.json.JSONObject;

/**
 * Static entry point behind the public API. All state lives in the static proximityManager, which
 * only initWithConfig assigns, and only for a non-null context. Most methods here return quietly
 * or return false/"" until that has happened.
 */
public class ProximityKitFacade {

    private static final String SDK_TAG = "ProximityKit";

    /**
     * Null until the first init with a non-null context. Later inits replace it with whatever
     * ProximityManager.getInstance returns for the new context.
     */
    private static ProximityManager proximityManager;

    /**
     * Location dialog taken from the ProximityManager at init.
     */
    @Nullable
    public static LocDialogFacade locationDialog = null;

    /**
     * checks the context is not passed as null and the SDK is initialised.
     *
     * @param context the Context object acquired from the APP
     * @return Boolean: True if the context is null or the SDK is not initialised, False otherwise
     */
    public static boolean isInvalidContext(@Nullable Context context) {
        // A null context is refused first, so the init check below never sees a null context.
        if (context == null) {
            LogManager.error(SDK_TAG, "The context is null, ignoring request");
            return true;
        }

        // An uninitialised SDK is also reported as an invalid context. This makes every method
        // guarded by this check a no-op before init.
        if (proximityManager == null) {
            LogManager.error(SDK_TAG, "Your context is null, ignoring request");
            return true;
        }
        return false;
    }

    /**
     * initializes the SDK and sets the possible runtime permissions callbacks (see SDK config param 'LocationRequestMode')
     *
     * @param activity the Activity object acquired from the APP
     * @param locationRequestMode param that indicates the behaviour of the SDK to manage location permissions.
     * If Server Based is used, the activity shall be passed as context to this method.
     *                            Possible values: onDemand, startLoc, serverBased
     * @param cmpMode param to indicate how the consent is managed in the SDK
     * @param cmpEventsHandler param that contains CMP event callbacks
     */
    public static synchronized void init(Context activity, LorveRia.LocationRequestMode locationRequestMode, LorveRia.CmpMode cmpMode, LorveRia.CMPEventsHandler cmpEventsHandler) {
        // All init variants funnel into initWithConfig with null migration configs, so no consent
        // migration ever runs from these entry points.
        initWithConfig(activity, locationRequestMode, cmpMode, cmpEventsHandler, null, null);
    }

    /**
     * initialize the SDK without a callback handler for events
     *
     * @param context the Context object acquired from the APP
     * @param locationRequestMode param that indicates the behaviour of the SDK to manage location permissions.
     * If Server Based is used, the activity shall be passed as context to this method.
     *                            Possible values: onDemand, startLoc, serverBased
     *
     * @param cmpMode param to indicate how the consent is managed in the SDK
     */
    public static synchronized void initWithoutHandler(Context context, LorveRia.LocationRequestMode locationRequestMode, LorveRia.CmpMode cmpMode) {
        ProximityKitFacade.initWithConfig(context, locationRequestMode, cmpMode, null, null, null);
    }

    /**
     * initializes the SDK in onDemand location request mode, without CMP
     *
     * @param context the Context object acquired from the APP
     */
    public static synchronized void initOnDemand(Context context) {
        ProximityKitFacade.initWithConfig(context, LorveRia.LocationRequestMode.onDemand, LorveRia.CmpMode.notCmp, null, null, null);
    }

    /**
     * initializes the SDK and sets the possible runtime permissions callbacks (see SDK config param 'LocationRequestMode')
     *
     * @param context the Context object acquired from the APP
     * @param locationRequestMode param that indicates the behaviour of the SDK to manage location permissions.
     * If Server Based is used, the activity shall be passed as context to this method.
     *                            Possible values: onDemand, startLoc, serverBased
     * @param cmpEventsHandler param that contains CMP event callbacks
     * @param cmpConfig JSON containing the consent config to migrate
     *                             (NOTE: only used if the SDK is used as CMP)
     * @param advertConfig second JSON config to migrate
     */
    public static synchronized void initWithConfig(final Context context, LocationRequestMode locationRequestMode, final LorveRia.CmpMode cmpMode, final LorveRia.CMPEventsHandler cmpEventsHandler,
                                                   @Nullable JSONObject cmpConfig, @Nullable JSONObject advertConfig) {
        // Returns before anything is stored. A null context leaves the stored modes, the manager
        // and the dialog exactly as they were.
        if (context == null) return;

        // Modes are persisted before the manager is obtained. They stay stored even if a later
        // step throws.
        applyInitSettings(context, locationRequestMode, cmpMode);

        // Must come before updateLocationDialog and migrateCmpConfig. Both dereference
        // proximityManager, which is still null on the first init.
        proximityManager = ProximityManager.getInstance(context);
        // Refreshed on every init so the public field follows the current manager rather than one
        // from an earlier init.
        updateLocationDialog();

        // erase config if needed (triggered by consents migration feature)
        migrateCmpConfig(context, cmpConfig, advertConfig, cmpMode);

        // A null handler does not clear a handler set by an earlier init; only a non-null one
        // replaces it.
        if (cmpEventsHandler != null) proximityManager.setCmpEventsHandler(cmpEventsHandler);
    }

    /**
     * updates the location Dialog
     */
    private static void updateLocationDialog() {
        // Copies the reference at this moment. If the manager later swaps its locDialog, this
        // field keeps the old one until the next init.
        locationDialog = proximityManager.locDialog;
    }

    /**
     * stores the init settings (location request mode and CMP mode) in the SDK config.
     */
    private static void applyInitSettings(final Context context, LocationRequestMode locationRequestMode, final LorveRia.CmpMode cmpMode) {
        // Any mode other than notCmp marks the user as subject to GDPR. notCmp never resets it, so
        // a value stored by an earlier CMP init stays.
        if (context == null) return;

        // a CMP mode is set: the user is marked as subject to GDPR
        if (cmpMode != CmpMode.notCmp) new IabConsent().setSubjectToGdpr(ConsentStorage.SubjectToGdpr.CMPGDPREnabled, context);

        // check settings related to CMP display
        if (!(context instanceof Activity)) {
            // not having the activity can impact the displays of permissions and/or consent dialog ; show warnings
            boolean isServerBasedMode = locationRequestMode == LocationRequestMode.serverBased;
            // Only a warning: init still goes on and the modes are still stored, but serverBased
            // cannot show permission dialogs without an Activity.
            if (isServerBasedMode) LogManager.warning(SDK_TAG, "An activity shall be passed as context in init methods if 'LocationRequestMode.serverBased' is used !!! Location permissions won't be requested");
            boolean isAsLaunch = cmpMode == CmpMode.atLaunch;

            // Same for atLaunch: the consent dialog needs an Activity, and init does not fail
            // without one.
            if (isAsLaunch) LogManager.warning(SDK_TAG, "An activity shall be passed as context in init methods if 'CmpMode.atLaunch' is used !!! Consents won't be requested");
        }


        // Stored even when the warnings above fired. Later reads such as
        // requestBackgroundLocPermission see these values, not the init arguments.
        SdkConfigState.setLocationRequestMode(context, locationRequestMode);
        SdkConfigState.setCmpMode(context, cmpMode);

    }

    /**
     * method that is called by the APP when the APP MUST deactivate the SDK
     */
    static void deactivate(Context context) {
        LogManager.debug(SDK_TAG, "Calling deactivate");
        // After init the flag goes through the manager. Before init it is written straight to
        // device storage so it already applies when init happens. The context must be non-null on
        // both paths.
        if (proximityManager != null) {
            proximityManager.setActive(context, false);
        } else {
            DeviceDataManager.setActive(false, context.getApplicationContext());
        }
    }

    /**
     * method that is called by the APP when the APP MUST activate the SDK
     */
    static void activate(Context context) {
        LogManager.debug(SDK_TAG, "Calling activate");
        // Mirrors deactivate: before init the flag is persisted directly through
        // DeviceDataManager.
        if(proximityManager != null) {
            proximityManager.setActive(context, true);
        } else {
            DeviceDataManager.setActive(true, context.getApplicationContext());
        }
    }

    /**
     * gets the state of deactivation of the SDK
     *
     * @param ctx: your app's Context
     *
     * @return return true if activated
     */
    static boolean isActivated(final Context ctx) {
        LogManager.debug(SDK_TAG, "Calling isActivated");
        // Reads the stored flag directly, so it answers before init too. Needs a non-null context.
        return DeviceDataManager.isActive(ctx.getApplicationContext());
    }

    /**
     * sets the extra ids.
     *
     * @param appContext: Application context
     * @param ids:        SPTExtraIds object
     */
    static void setExtraIds(Context appContext, SPTExtraIds ids) {
        // A null ids object is ignored rather than passed on.
        if (isInvalidContext(appContext) || ids == null) {
            return;
        }

        proximityManager.setExtraIds(appContext, ids);
    }

    /**
     * sets the department change callback
     *
     * @param appContext  Application context
     * @param callbackId the value passed to the department change callback
     */
    static void setDepartmentChangeCallback(Context appContext, int callbackId) {
        if (isInvalidContext(appContext)) {
            return;
        }
        LogManager.debug(SDK_TAG, "Calling setDepartmentChangeCallback");
        proximityManager.setDepartmentChangeCallback(appContext, callbackId);
    }

    /**
     * starts the permission dialog to get permission from the end user.
     *
     * @param activity: client app main activity
     */
    static boolean requestPermissions(Activity activity) {
        if (isInvalidContext(activity))
            return false;
        return proximityManager.requestPermissions(activity);
    }

    /**
     * updates the Android permissions of the SDK.
     *
     * @param activity: client app main activity
     * @param perms: the permissions
     */
    static boolean updateAndroidPermissions(final Activity activity, @NonNull final String[] perms) {
        // Checks only for init. The activity is passed on as given, even if null.
        if (proximityManager == null) {
            LogManager.warning(SDK_TAG, "updatePermission called before initialisation");
            return false;
        } else {
            proximityManager.updateAndroidPermissions(activity, perms);
            LogManager.debug(SDK_TAG, "Calling updateAndroidPermissions");
            return true;
        }
    }

    /**
     * starts the location permission dialog to get permission from the end user.
     *
     * @param activity: client app main activity
     */
    static boolean requestLocationPermissions(final Activity activity) {
        // A null activity gets the same "before initialisation" warning as an uninitialised SDK.
        if (proximityManager == null || activity == null) {
            LogManager.warning(SDK_TAG, "requestLocationPermissions called before initialisation");
            return false;
        }

        LogManager.debug(SDK_TAG, "Calling requestLocationPermissions");
        return proximityManager.requestLocationPermissions(activity);
    }

    /**
     * requests the background location permission
     * Not available in ServerBased mode
     *
     * @param activity the current activity of your app
     */
    static boolean requestBackgroundLocPermission(final Activity activity) {
        // The mode check runs before the init check. The stored mode is read even before init, so
        // serverBased is reported in either case.
        LocationRequestMode mode = SdkConfigState.getLocationRequestMode(activity);
        if (mode == LocationRequestMode.serverBased) {
            LogManager.warning(SDK_TAG, "The SDK config is set to ServerBased");
            return false;
        } else if (proximityManager == null || activity == null) {
            LogManager.warning(SDK_TAG, "requestLocationPermissions called before initialisation");
            return false;
        }

        LogManager.debug(SDK_TAG, "Calling requestBackgroundLocPermission");
        return proximityManager.requestBackgroundLocPermission(activity);
    }

    /**
     * API method:
     * Sets the Geo data consent
     *
     * @param pContextApp the application Context of your app
     * @param isConsented the boolean representing the consent given by the user
     * @return true if the consent is set (false before init or if the SDK is used as CMP)
     */
    static boolean setGeoDataConsent(Context pContextApp, boolean isConsented) {
        // Null context: nothing is stored.
        if (pContextApp == null)
            return false;

        // Before init the value is kept in the pre-init consent holder. The method still returns
        // false, so false does not mean the value was dropped.
        if (proximityManager == null) {
            ConsentsManager.getPreInitConsent().setGeoDataConsent(isConsented);
            return false;
        }

        // When the SDK acts as CMP, the consents come from the CMP flow and this setter is
        // refused.
        if (SdkConfigState.isCmpEnabled(pContextApp)) {
            Log.d(SDK_TAG, " - setGeoDataConsent can only be called if LorveRia is not used as CMP");
            return false;
        }

        LogManager.debug(SDK_TAG, "Calling setGeoDataConsent as: " + isConsented);
        // Written straight to the IAB consent storage, not through the manager.
        new IabConsent().setGeoDataConsent(isConsented, pContextApp);
        return true;
    }

    /**
     * API method:
     * Gets the Geo data consent
     *
     * @param pContextApp the application Context of your app
     * @return true if the consent is given
     */
    static boolean getGeoDataConsent(Context pContextApp) {
        if (pContextApp == null)
            return false;
        LogManager.debug(SDK_TAG, "Calling getGeoDataConsent");
        return ConsentsManager.hasGeoMediaConsent(pContextApp);
    }

    /**
     * API method:
     * Sets the Geo media consent
     *
     * @param pContextApp the application Context of your app
     * @param isConsented the boolean representing the consent given by the user
     * @return true if the consent is set (false before init or if the SDK is used as CMP)
     */
    static boolean setGeoMediaConsent(Context pContextApp, boolean isConsented) {
        if (pContextApp == null)
            return false;
        // Same pre-init rule as setGeoDataConsent: the value is kept but false is returned.
        if (proximityManager == null) {
            ConsentsManager.getPreInitConsent().setGeoMediaConsent(isConsented);
            return false;
        }

        if (SdkConfigState.isCmpEnabled(pContextApp)) {
            Log.d("LorveRia", " - setGeoMediaConsent can only be called if LorveRia is not used as CMP");
            return false;
        }

        LogManager.debug(SDK_TAG, "Calling setGeoMediaConsent as: " + isConsented);
        // Still stored after the warning. It only flags that a TCF v2 CMP may override what this
        // sets.
        LogManager.warning(SDK_TAG, "Warning: If your CMP provider is using IABTcf v2, this function will have no effect on the sdk behavior");
        new IabConsent().setGeoMediaConsent(isConsented, pContextApp);
        return true;
    }

    /**
     * API method:
     * gets the Geo media consent of the user
     *
     * @param pContextApp the application Context of your app
     * @return true if the consent is given
     */
    static boolean getGeoMediaConsent(Context pContextApp) {
        if (pContextApp == null)
            return false;
        LogManager.debug(SDK_TAG, "Calling getGeoMediaConsent");
        return ConsentsManager.checkPurposeConsents(pContextApp);
    }

    /**
     * API method:
     * Sets the SDK consent
     *
     * @param pContextApp the application Context of your app
     * @param isConsented the boolean representing the consent given by the user
     * @return true if the consent is set (false before init or if the SDK is used as CMP)
     */
    static boolean setSdkConsent(Context pContextApp, boolean isConsented) {
        if (pContextApp == null)
            return false;
        // Same pre-init rule as the other consent setters: kept, but false is returned.
        if (proximityManager == null) {
            ConsentsManager.getPreInitConsent().setSdkConsent(isConsented);
            return false;
        }

        if (SdkConfigState.isCmpEnabled(pContextApp)) {
            Log.d(SDK_TAG, "-setSinglespotConsent can only be called if LorveRia is not used as CMP");
            return false;
        }

        LogManager.debug(SDK_TAG, "Calling setSinglespotConsent as: " + isConsented);
        // Unlike the geo setters, this one goes through the manager rather than writing IabConsent
        // directly.
        proximityManager.setSdkConsent(pContextApp, isConsented);
        return true;
    }

    /**
     * API method:
     * gets the SDK consent of the user
     *
     * @param pContextApp the application Context of your app
     * @return true if the consent is given
     */
    static boolean getSdkConsent(Context pContextApp) {
        if (pContextApp == null)
            return false;
        LogManager.debug(SDK_TAG, "Calling getSinglespotConsent");
        return ConsentsManager.hasSdkConsent(pContextApp);
    }

    /**
     * API method:
     * shows the current CMP consents
     *
     * @param pContextApp the application Context of your app
     */
    static void showCmpConsents(Context pContextApp) {
        if (isInvalidContext(pContextApp))
            return;
        proximityManager.showCmpConsents(pContextApp);
    }

    /**
     * API method:
     * starts the CMP process
     *
     * @param pContextApp the current Activity of your app
     * @return false if the SDK is not initialised or the CMP could not be started
     */
    static boolean startCmp(Activity pContextApp) {
        LogManager.debug(SDK_TAG, "Calling startCmp");
        if (isInvalidContext(pContextApp))
            return false;
        return proximityManager.startCmp(pContextApp);
    }

    /**
     * migrates a previous consents config into the SDK (only when the SDK is used as CMP)
     *
     * @param pContextApp  your app's Context
     * @param cmpConfig    the consent config to migrate
     * @param advertConfig the second config to migrate
     * @param cmpMode      the CMP mode of the SDK
     */
    private static void migrateCmpConfig(final Context pContextApp, @Nullable final JSONObject cmpConfig, @Nullable final JSONObject advertConfig, LorveRia.CmpMode cmpMode) {
        if (pContextApp == null)
            return;
        // Both configs are needed. If either one is null the migration is skipped silently, with
        // no warning.
        if (advertConfig != null
                && cmpConfig != null) {
            // Migration only applies in a CMP mode. With notCmp, non-null configs are ignored
            // after the warning.
            if(cmpMode != LorveRia.CmpMode.notCmp) {
                proximityManager.migrateCmpConfig(pContextApp, cmpConfig, advertConfig);
            }
            else {
                LogManager.warning(SDK_TAG, "Call confCmpMigration only if ExampleCo is used as CMP");
            }
        }

    }

    /**
     * API method:
     * Gets the IAB GDPR consent for a unique Vendor
     *
     * @param pContextApp the application Context of your app
     * @param iabVendorId the IAB vendor id
     * @return true if the consent is given
     */
    public static boolean isConsentGivenForIABVendor(Context pContextApp, int iabVendorId) {
        if (pContextApp == null)
            return false;
        LogManager.debug(SDK_TAG, "Calling isConsentGivenForIABVendor for IABVendor: " + iabVendorId);
        // Checks the legitimate-interest vendor bit. isIabVendorConsentGiven checks the consent
        // vendor bit of the same string.
        return ConsentsManager.hasVendorLegitimateBit(iabVendorId, new IabConsent().getConsentString(pContextApp));
    }

    /**
     * API method
     * Returns if a given vendor has a consent
     * @param vendorId the IAB vendor id
     * @return true if the vendor has a consent
     */
    public static boolean isIabVendorConsentGiven(Context appContext, int vendorId) {
        if (appContext == null) return false;
        LogManager.debug(SDK_TAG, "Calling isConsentGivenForIABVendor for IABVendor: " + vendorId);
        return ConsentsManager.hasVendorBit(vendorId, new IabConsent().getConsentString(appContext));
    }

    /**
     * API method
     * Returns if a given id has a consent bit in the IAB consent string
     * @param iabVendorId the IAB id
     * @return true if the consent bit is set
     */
    public static boolean isConsentGivenForIABVendorId(Context appContext, int iabVendorId) {
        if (appContext == null)
            return false;
        LogManager.debug(SDK_TAG, "Calling isConsentGivenForIABPurpose for IABPurpose: " + iabVendorId);
        // Checks the consent bit for the given id in the stored consent string.
        return ConsentsManager.hasConsentBit(iabVendorId, new IabConsent().getConsentString(appContext));
    }


    /**
     * API method:
     * Gets the IAB GDPR consent for a unique Purpose
     *
     * @param pContextApp the application Context of your app
     * @param iabPurposeId the IAB purpose id
     * @return true if the consent is given
     */

    public static boolean isConsentGivenForIABPurpose(Context pContextApp, int iabPurposeId) {
        if (pContextApp == null)
            return false;
        LogManager.debug(SDK_TAG, "Calling isConsentGivenForIABPurpose for IABPurpose: " + iabPurposeId);
        // Checks the legitimate-interest bit for the purpose. isIabPurposeConsentGiven checks the
        // consent bit instead.
        return ConsentsManager.hasLegitimateInterestBit(iabPurposeId, new IabConsent().getConsentString(pContextApp));
    }

    /**
     * API method
     * Returns if a given purpose has a consent
     * @param iabPurposeId the IAB purpose id
     * @return true if the purpose has a consent
     */
    public static boolean isIabPurposeConsentGiven(Context appContext, int iabPurposeId) {
        if (appContext == null)
            return false;
        LogManager.debug(SDK_TAG, "Calling isConsentGivenForIABPurpose for IABPurpose: " + iabPurposeId);
        return ConsentsManager.hasPurposeConsent(iabPurposeId, new IabConsent().getConsentString(appContext));
    }


    /**
     * API method:
     * Gets the IAB GDPR consent for a unique Purpose Stack
     *
     * @param pContextApp the application Context of your app
     * @param iabPurposeStackId the IAB purpose stack id
     * @return true if the consent is given
     */
    public static boolean isConsentGivenForPurposeStack(final Context pContextApp, final int iabPurposeStackId) {
        if (pContextApp == null || proximityManager == null)
            return false;
        LogManager.debug(SDK_TAG, "Calling isConsentGivenForPurposeStack for IABPurposeStack: " + iabPurposeStackId);
        return proximityManager.isConsentGivenForPurposeStack(pContextApp, iabPurposeStackId);
    }

    /**
     * API method:
     * Gets the IAB GDPR vendors consents
     *
     * @param pContextApp the application Context of your app
     * @return a string representing the vendors consent
     */
    public static String getIABParsedVendorConsents(Context pContextApp) {
        // A null context yields an empty string rather than null. getIABParsedPurposeConsents and
        // getIABConsentString follow the same rule.
        if (pContextApp == null)
            return "";

        LogManager.debug(SDK_TAG, "Calling getIABParsedVendorConsents");
        return new IabConsent().getParsedVendorConsents(pContextApp);
    }

    /**
     * API method:
     * Gets the IAB GDPR consent for a pre-defined custom Purpose
     *
     * @param pContextApp    the application Context of your app
     * @param customPurposeId the custom purpose id
     * @return true if the consent is given
     */
    static boolean isConsentGivenForCustomPurpose(Context pContextApp, String customPurposeId) {
        if (pContextApp == null)
            return false;
        LogManager.debug(SDK_TAG, "Calling isConsentGivenForCustomPurpose for purpose: " + customPurposeId);
        return new IabConsent().isCustomPurposeConsentGiven(customPurposeId, pContextApp);
    }

    /**
     * API method:
     * Gets the IAB GDPR consent for a pre-defined custom vendor
     *
     * @param pContextApp    the application Context of your app
     * @param customVendorId the custom vendor id
     * @return true if the consent is given
     */
    static boolean isConsentGivenForCustomVendor(Context pContextApp, String customVendorId) {
        if (pContextApp == null)
            return false;
        LogManager.debug(SDK_TAG, "Calling isConsentGivenForCustomVendor for vendor: " + customVendorId);
        return new IabConsent().isCustomVendorConsentGiven(customVendorId, pContextApp);
    }

    /**
     * API method:
     * Gets the IAB GDPR purpose consents
     *
     * @param pContextApp the application Context of your app
     * @return a string representing the purposes consent
     */
    public static String getIABParsedPurposeConsents(Context pContextApp) {
        if (pContextApp == null)
            return "";
        LogManager.debug(SDK_TAG, "Calling getIABParsedPurposeConsents");
        return new IabConsent().getParsedPurposeConsents(pContextApp);
    }

    /**
     * API method:
     * Gets the IAB GDPR consent string
     *
     * @param pContextApp your application Context
     * @return the consent string as a String object
     */
    public static String getIABConsentString(Context pContextApp) {
        if (pContextApp == null)
            return "";
        LogManager.debug(SDK_TAG, "Calling getIABConsentString");
        return new IabConsent().getConsentString(pContextApp);
    }

    /**
     * API method
     * @param ctx the application context of your app
     * @return true if the user is subject to the GDPR restrictions
     */
    public static boolean isSubjectToGDPR(Context ctx) {
        LogManager.debug(SDK_TAG, "Calling isSubjectToGDPR");
        if(ctx == null) return  false;
        // Only CMPGDPREnabled counts. Every other stored value, including one never set, answers
        // false.
        switch (new IabConsent().getSubjectToGdpr(ctx)) {
            case CMPGDPREnabled: return true;
            default: return false;
        }
    }

    /**
     * API method:
     * Checks if a user is at a place of the given type
     *
     * @param place: the place type we are looking for
     */
    static boolean isAtPlace(SPTPlaceCallbackConfig.PlaceType place) {
        // No context is needed here, so only the init state is checked.
        if (proximityManager == null)
            return false;
        LogManager.debug(SDK_TAG, "Calling isAtPlace: " + place.toString());
        return proximityManager.isAtPlace(place);
    }

    /**
     * API method:
     * Checks if a place callback is available for the given place type
     *
     * @param activity the application Context of your app
     * @param place    the place type we are looking for
     */
    static boolean isPlaceCallbackAvailable(Context activity, SPTPlaceCallbackConfig.PlaceType place) {
        if (isInvalidContext(activity))
            return false;

        LogManager.debug(SDK_TAG, "Calling isPlaceCallbackAvailable: " + place.toString());
        return proximityManager.isPlaceCallbackAvailable(activity, place);
    }

    /**
     * sets the callback config for entering home
     *
     * @param context           the application Context of your app
     * @param receiver the configuration of the callback (the default config is used if null)
     */
    static void setEnterHomeCallback(Context context, @Nullable SPTPlaceCallbackConfig receiver) {
        if (isInvalidContext(context))
            return;
        LogManager.debug(SDK_TAG, "Calling setEnterHomeCallback");

        // A caller-supplied config is changed in place: its transition and type are overwritten
        // before it is registered.
        SPTPlaceCallbackConfig customCallbackReceiver = receiver;
        if (customCallbackReceiver == null)
            customCallbackReceiver = SPTPlaceCallbackConfig.getDefaultConfig();

        // The transition and type are fixed by the method name, whatever the config held before.
        customCallbackReceiver.setTransition(SPTPlaceCallbackConfig.PlaceTransition.ENTER);
        customCallbackReceiver.setType(SPTPlaceCallbackConfig.PlaceType.HOME);

        proximityManager.setPlaceCallback(context, customCallbackReceiver);
    }

    /**
     * sets the callback config for leaving home
     *
     * @param context           the application Context of your app
     * @param receiver the configuration of the callback (the default config is used if null)
     */
    static void setExitHomeCallback(Context context, @Nullable SPTPlaceCallbackConfig receiver) {
        if (isInvalidContext(context))
            return;

        LogManager.debug(SDK_TAG, "Calling setExitHomeCallback");
        SPTPlaceCallbackConfig customCallbackReceiver = receiver;
        if (customCallbackReceiver == null)
            customCallbackReceiver = SPTPlaceCallbackConfig.getDefaultConfig();

        // Same pattern as setEnterHomeCallback, with the EXIT transition.
        customCallbackReceiver.setTransition(SPTPlaceCallbackConfig.PlaceTransition.EXIT);
        customCallbackReceiver.setType(SPTPlaceCallbackConfig.PlaceType.HOME);

        proximityManager.setPlaceCallback(context, customCallbackReceiver);
    }

    /**
     * sets the callback config for entering work
     *
     * @param context           the application Context of your app
     * @param receiver the configuration of the callback (the default config is used if null)
     */
    static void setEnterWorkCallback(Context context, @Nullable SPTPlaceCallbackConfig receiver) {
        if (isInvalidContext(context))
            return;
        LogManager.debug(SDK_TAG, "Calling setEnterWorkCallback");

        SPTPlaceCallbackConfig customCallbackReceiver = receiver;
        if (customCallbackReceiver == null)
            customCallbackReceiver = SPTPlaceCallbackConfig.getDefaultConfig();

        // Same pattern as the home callbacks, with the WORK type.
        customCallbackReceiver.setTransition(SPTPlaceCallbackConfig.PlaceTransition.ENTER);
        customCallbackReceiver.setType(SPTPlaceCallbackConfig.PlaceType.WORK);

        proximityManager.setPlaceCallback(context, customCallbackReceiver);
    }

    /**
     * sets the callback config for leaving work
     *
     * @param context           the application Context of your app
     * @param receiver the configuration of the callback (the default config is used if null)
     */
    static void setExitWorkCallback(Context context, @Nullable SPTPlaceCallbackConfig receiver) {
        if (isInvalidContext(context))
            return;
        LogManager.debug(SDK_TAG, "Calling setExitWorkCallback");

        SPTPlaceCallbackConfig customCallbackReceiver = receiver;
        if (customCallbackReceiver == null)
            customCallbackReceiver = SPTPlaceCallbackConfig.getDefaultConfig();

        // Same pattern, with EXIT and WORK.
        customCallbackReceiver.setTransition(SPTPlaceCallbackConfig.PlaceTransition.EXIT);
        customCallbackReceiver.setType(SPTPlaceCallbackConfig.PlaceType.WORK);

        proximityManager.setPlaceCallback(context, customCallbackReceiver);

    }

    /**
     * sets the callback config for a custom place (keeps the transition of the config, sets the type to CUSTOM)
     *
     * @param context           the application Context of your app
     * @param receiver the configuration of the callback (the default config is used if null)
     */
    static void setCustomPlaceCallback(Context context, @Nullable SPTPlaceCallbackConfig receiver) {
        if (isInvalidContext(context))
            return;
        LogManager.debug(SDK_TAG, "Calling setCustomPlaceCallback");

        SPTPlaceCallbackConfig customCallbackReceiver = receiver;
        if (customCallbackReceiver == null)
            customCallbackReceiver = SPTPlaceCallbackConfig.getDefaultConfig();

        // An id of 0 only triggers a warning. The callback is still registered.
        if (customCallbackReceiver.getId() == 0)
            Log.w(SDK_TAG, "No id set for PlaceCallback");

        // Sets the transition to its own value, so the caller's choice of ENTER or EXIT is kept.
        // Only the type is forced to CUSTOM.
        customCallbackReceiver.setTransition(customCallbackReceiver.getTransition());
        customCallbackReceiver.setType(SPTPlaceCallbackConfig.PlaceType.CUSTOM);

        proximityManager.setPlaceCallback(context, customCallbackReceiver);

    }

    /**
     * registers a local BroadcastReceiver, which gets notified when a place callback is fired
     *
     * @param appContext: Application context
     * @param receiver:    receiver to notify.
     */
    static void registerPlaceBroadcastReceiver(Context appContext, final BroadcastReceiver receiver) {
        if (isInvalidContext(appContext) || receiver == null)
            return;
        LogManager.debug(SDK_TAG, "Calling registerPlaceBroadcastReceiver");

        IntentFilter intentFilter = new IntentFilter();
        // The action string must match the one used when place callbacks are broadcast, or the
        // receiver never fires.
        intentFilter.addAction("com.singlespot.broadcast.PLACE_CALLBACK");

        // LocalBroadcastManager only delivers broadcasts sent inside this app process.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, intentFilter);

    }

    /**
     * registers a local BroadcastReceiver, which gets notified when a department callback is fired
     *
     * @param appContext: Application context
     * @param receiver:    receiver to notify.
     */
    static void registerDepartmentBroadcastReceiver(Context appContext, final BroadcastReceiver receiver) {
        if (isInvalidContext(appContext) || receiver == null)
            return;
        LogManager.debug(SDK_TAG, "Calling registerDepartmentBroadcastReceiver");

        IntentFilter intentFilter = new IntentFilter();
        // Must match the action used for department callbacks, just as the place action above
        // must.
        intentFilter.addAction("com.singlespot.broadcast.DEPARTMENT_CALLBACK");

        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, intentFilter);
    }

    /**
     * register to local channels broadcasts
     *
     * @param context   the application context
     * @param receiver: the broadcast receiver
     */
    static void registerLocalChannelsListener(Context context, BroadcastReceiver receiver) {
        // Needs no init. It goes through ProximityManager.getInstance instead of the static field
        // and does not set that field.
        if (context == null || receiver == null)
            return;

        LogManager.debug(SDK_TAG, "Calling registerLocalChannelsListener");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SPTLocalChannels.BROADCAST_ACTION_KEY);
        // Registration comes first, so the receiver is already listening when the refresh below
        // runs.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);

        ProximityManager.getInstance(context).refreshLocalChannels(context);
    }

    /**
     * get the local channels the user is in (as a callback)
     *
     * @param context          the application context
     * @param callback         the callback
     */
    static void getLocalChannels (Context context, SPTLocalChannels.Callback callback) {
        if (context == null)
            return;
        LogManager.debug(SDK_TAG, "Calling getLocalChannels");
        // Like registerLocalChannelsListener, this works before init because it obtains the
        // manager itself.
        ProximityManager.getInstance(context).getLocalChannels(context, callback);
    }

    /**
     * gets the department (as a callback)
     *
     * @param context  the application context
     * @param callback: the callback
     */
    public static void getDepartment(Context context, LorveRia.Departments.DepartmentCallback callback) {
        // A null callback is ignored, so the manager is never asked for a department with no one
        // to answer.
        if (isInvalidContext(context) || callback == null) return;
        LogManager.debug(SDK_TAG, "Calling getDepartment");
        proximityManager.getDepartment(context, callback);
    }

    /**
     * sets the handlers for the GeoDataTransmission services
     *
     * @param handlers: the object containing all the Handlers
     */
    static synchronized void setGeoDataHandlers(final LorveRia.GeoDataHandler handlers) {
        // Null handlers get the same "before initialisation" warning as an uninitialised SDK, and
        // nothing is changed.
        if (proximityManager != null && handlers != null) {
            LogManager.verbose(SDK_TAG, "Calling setGeoDataHandlers");
            proximityManager.setGeoDataHandler(handlers);
        } else {
            LogManager.warning("LorveRia", "setGeoDataHandlers() called before SDK Initialisation.");
        }
    }
}
