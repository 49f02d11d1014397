/*
 * Coordinates the consent screen: it fetches the server consent configuration, decides whether the
 * screen may be shown, shows it and stores the user's choices. requestCmpApi posts the current
 * consents, and a response goes to onGetCmpResponse, which stores the server config and consents
 * and then calls startCmp as an atLaunch display when the context is an Activity. startCmp runs
 * canDisplayCmp's ordered checks and then either calls showCmp or reports completion to the events
 * handler and the listener. When the page returns a choice, saveCmpConsents writes it into the
 * shared CmpState and ConsentsManager and schedules a debounced upload through postCmpData. The
 * config field may be null until a server response fills it, and pendingOnDemand carries an early
 * onDemand request over to the next startCmp call.
 */
package com.lorveria.cmp;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.lorveria.LorveRia;
import com.lorveria.cmp.model.CmpConfig;
import com.lorveria.cmp.model.CmpState;
import com.lorveria.cmp.view.CmpManager2;
import com.lorveria.consents.ConsentsManager;
import com.lorveria.device.DeviceDataManager;
import com.lorveria.device.SdkConfigState;
import com.lorveria.helper.ConsentsListUtils;
import com.lorveria.helper.LogManager;
import com.lorveria.metadata.ApiError;
import com.lorveria.network.ApiManager;
import com.lorveria.network.Debouncer;
import com.lorveria.network.callback.NetworkListener;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CmpManager
{

    /**
     * Starting debounce window of five seconds for consent uploads; scheduleCmpRequest sets the
     * delay again before each debounce.
     */
    private static final long DEBOUNCE_DELAY_MILLIS = 5 * 1000;
    /**
     * Optional app-facing callbacks. Direct calls on it are guarded by null checks, but showCmp
     * passes it on to CmpManager2 as is, null included.
     */
    public  LorveRia.CMPEventsHandler cmpEventsHandler;
    /**
     * Consent page configuration, loaded from storage at construction and then replaced or updated
     * in place by each server response. Later code allows it to be null, and canDisplayCmp refuses
     * any display while it is.
     */
    public CmpConfig config;
    public final CmpState cmpData;
    public final ConsentsManager consentsManager;
    private final ApiManager requestSender;
    private final CmpListener listener;
    /**
     * Written by scheduleCmpRequest and read only when the debounced upload runs, so an upload
     * uses the value from the latest call.
     */
    private boolean forceRefresh = false;
    /**
     * Rate-limits consent uploads by debouncing calls to sendCmpData.
     */
    private final Debouncer delayedRunner = new Debouncer(DEBOUNCE_DELAY_MILLIS);

    // Honor an onDemand CMP request that was issued before the server config arrived.
    private boolean pendingOnDemand = false;

    @Keep
    public enum CmpDisplayType {
        atLaunch,
        onDemand,
        settings;

        public String stringRepresentation() {
            switch (this) {
                case atLaunch : return "atLaunch";
                case onDemand: return "onDemand";
                case settings: return "settings";
            }
            // Unreachable for the three constants; Java still needs a return after a switch that
            // has no default.
            return "!valid CmpDisplayType";
        }
    }


    /**
     * config holds whatever CmpConfig.retrieved returns, and cmpData is the shared CmpState
     * instance, so other holders of that instance see the same state.
     */
    public CmpManager(Context context, ConsentsManager consentsManager, ApiManager requestSender, CmpListener listener)
    {

        LogManager.logIfInternalEnabled("CmpManager", "CmpManager init", LogManager.Level.DEBUG);
        this.consentsManager = consentsManager;
        this.config = CmpConfig.retrieved(context);
        this.cmpData = CmpState.getInstance(context);
        this.requestSender = requestSender;
        this.listener = listener;
    }

    // *********************************************************************
    // *************************** REQUEST *********************************
    // *********************************************************************


    private void sendCmpData(Context context)
    {
        this.postCmpData(context);
    }

    /**
     * Builds the upload body from the current CmpState and IAB data and posts it for the current
     * consent page. forceRefresh comes from the most recent scheduleCmpRequest call.
     */
    private void postCmpData(Context context)
    {
        JSONObject params = CmpRequestsBuilder.buildPostConsentsParams(context,
                consentsManager.getCmpManager(), cmpData);

        // Nothing is posted when no body could be built.
        if (params == null) {
            LogManager.logIfInternalEnabled("CmpManager", "Couldn't properly create JSON to store cmp data on the server", LogManager.Level.DEBUG);
            return;
        }

        // config is dereferenced here, so an upload requires a config to be loaded or received
        // first.
        final String[] consentPageIds = {this.config.getConsentPageId()};

        // The callback sets cmpData's refusal flag to true when the server returns data, and to
        // false on completion or failure.
        this.requestSender.postConsents(context, params, consentPageIds, this.forceRefresh, new NetworkListener() {
            @Override
            public void onData(Context context, JSONObject root) {
                cmpData.setRefusal(context, true);
            }

            @Override
            public void onComplete(Context context) {
                cmpData.setRefusal(context, false);
            }

            @Override
            public void onFailure(Context context, ApiError error) {
                cmpData.setRefusal(context, false);
            }
        });
    }

    /**
     * Data goes to onGetCmpResponse. A completion without data takes the failure path: the attempt
     * date is stored, an unsuccessful completion is reported, and any pending onDemand request is
     * dropped.
     */
    private NetworkListener createGetCmpCallback(){
        return new NetworkListener() {
            @Override
            public void onData(Context context, JSONObject root) {
                onGetCmpResponse(context, root);
            }

            @Override
            public void onComplete(Context context) {
                onFailure(context, null);
            }

            @Override
            public void onFailure(Context context, ApiError error) {
                // Couldn't fetch CMP config: remember the attempt date
                CmpStore.INSTANCE.setLastAttemptDate(context, new Date().getTime());
                // The events handler is told when one is set; the listener always is.
                if (cmpEventsHandler != null) {
                    cmpEventsHandler.onCMPCompletion(false, new Error("[LorveRia] Cannot receive Cmp Configuration"));
                }
                listener.onCompletion(context);
                // There was an onDemand CMP started but we didn't yet have a valid CMP config
                // We won't launch it since we couldn't retrieve the server configuration
                pendingOnDemand = false;
            }
        };
    }



    // *********************************************************************
    // ********************** CMP REQUEST PROCESSING ***********************
    // *********************************************************************


    /*
        Updates the stored consents list and IAB consent string from the server response.
     */
    private void updateConsentsFromResponse(Context context, JSONObject root)
    {
        // Both values default to null, so a response without a key clears the stored consents list
        // and passes a null consent string onward.
        String consentString = null;
        String consentList = null;

        // If reading the list throws, a consent string already read is kept and the list stays
        // null.
        try {
            if (root.has("iab_consent_string")) {
                consentString = root.getString("iab_consent_string");
            }

            if (root.has("consents_list")) {
                consentList = root.getJSONObject("consents_list").toString();
            }
        } catch (JSONException e){
            LogManager.logIfInternalEnabled("CmpManager", "Could not updateConsentsFromGetCmpResponse: " + e, LogManager.Level.ERROR);
        }

        this.cmpData.consentsList = consentList;
        this.cmpData.save(context);

        // Update IAB data
        if (this.config == null || !this.config.getConsentStringLocked()) {
            this.consentsManager.saveConsentString(consentString, context);
        }
        // This runs whether or not the consent string is locked, and it uses the same list that
        // may be null.
        CmpStore.storeCmpConsents(context, consentList, this.consentsManager);
    }


    /**
     * A response that CmpConfig.fromJSON cannot parse leaves the current config untouched.
     * Otherwise a missing config is replaced by the parsed one, and an existing one is updated in
     * place from the same JSON. Either way the result is then persisted.
     */
    private void updateServerConsentConfig(Context context, JSONObject root)
    {
        LogManager.logIfInternalEnabled("CmpManager", " *************** Update Server Consent Config ***************** : ", LogManager.Level.DEBUG);
        CmpConfig serverConsentConfiguration = CmpConfig.fromJSON(root);
        LogManager.logIfInternalEnabled("CmpManager", "    - serverConsentConfiguration != null : "+(serverConsentConfiguration != null), LogManager.Level.DEBUG);

        if (serverConsentConfiguration == null){
            return;
        }

        if (this.config == null) {
            this.config = serverConsentConfiguration;
        } else {
            this.config.updateFromJSON(root);
        }

        this.config.save(context);
    }

    /**
     * Does nothing when context is null, the CMP feature is off, or CmpUtils says no fetch is due.
     * Otherwise it posts the page id (null before any config) and the stored consents through the
     * apiManager argument, not the requestSender field.
     */
    public void requestCmpApi(Context context, final ApiManager apiManager)
    {
        if (context != null && SdkConfigState.isCmpEnabled(context)) {

            if (!CmpUtils.INSTANCE.shouldGetCmp(context)) {
                return;
            }

            LogManager.logIfInternalEnabled("CmpManager", "getCmpApi", LogManager.Level.DEBUG);

            String consentPageId = null;

            if (this.config != null) {
                consentPageId = this.config.getConsentPageId();
            }

            JSONObject consentsList = this.cmpData.getConsentsJson();

            apiManager.postConsent(
                    context,
                    CmpRequestsBuilder.buildCmpParams(context, this.consentsManager.getCmpManager(), consentPageId, consentsList),
                    createGetCmpCallback()
            );
        }
    }



    // *********************************************************************
    // *************************** DISPLAY *********************************
    // *********************************************************************



    /**
     * Checks whether the CMP may be displayed for the given display type.
     */
    private boolean canDisplayCmp(Activity activity, CmpDisplayType displayType)
    {
        // Checks run in a fixed order and the first one that decides wins: SDK active, CMP
        // enabled, activity and config present, no screen already running, then the mode rules for
        // each display type. After that, a user with no consent set gets true and a settings
        // request gets true. Otherwise the page id must have changed, a prior ask needs
        // shouldRetryCmp, and the config must be valid and still ask for consent.
        LogManager.logIfInternalEnabled("CmpManager", " -> For display type  : "+displayType.stringRepresentation(), LogManager.Level.DEBUG);
        // Read once up front and used both by the mode rules and by the early true for users who
        // have not yet consented.
        boolean hasValidSessionId = this.consentsManager.consentState.isConsentSet();

        if (!DeviceDataManager.isActive(activity)) {
            // SDK is NOT enabled
            LogManager.logIfInternalEnabled("CmpManager", "    - NOT SDK enabled => FALSE", LogManager.Level.DEBUG);
            return false;
        }

        if (!SdkConfigState.isCmpEnabled(activity)) {
            // Spt Proximitykit is not a CMP !
            LogManager.logIfInternalEnabled("CmpManager", "    - NOT Is CMP => FALSE", LogManager.Level.DEBUG);
            return false;
        }

        if (activity == null) {
            LogManager.logIfInternalEnabled("CmpManager", "    - Activity == null => FALSE", LogManager.Level.DEBUG);
            return false;
        }


        if (this.config == null) {
            LogManager.logIfInternalEnabled("CmpManager", "    - CMP conf == null => FALSE", LogManager.Level.DEBUG);
            return false;
        }

        if (CmpManager2.getInstance().isActivityRunning()) {
            LogManager.logIfInternalEnabled("CmpManager", "    - CMP already displaying => FALSE", LogManager.Level.DEBUG);
            return false;
        }

        // onDemand is refused unless the mode is onDemand. It is also refused when consent exists
        // and the config no longer asks for it.
        if (displayType == CmpDisplayType.onDemand) {
            if ( !(SdkConfigState.getCmpMode(activity) == LorveRia.CmpMode.onDemand) || ( hasValidSessionId && !this.config.getShouldAskConsent() )) {
                LogManager.logIfInternalEnabled("CmpManager", "    - Demand CMP but not mode onDemand => FALSE", LogManager.Level.DEBUG);
                return false;
            }
        } else if (displayType == CmpDisplayType.atLaunch) {
            // atLaunch display requires the atLaunch mode, unless no consent is set yet
            if (!(SdkConfigState.getCmpMode(activity) == LorveRia.CmpMode.atLaunch) && !hasValidSessionId) {
                // For example, an atLaunch request in onDemand mode with consent already set is
                // not refused here. It falls through to the page id, retry and config checks
                // below.
                LogManager.logIfInternalEnabled("CmpManager", "    - at launch but not mode atLaunch && no retry since no consents yet => FALSE", LogManager.Level.DEBUG);
                return false;
            }
        }

        // If consent not already set
        if (!hasValidSessionId) {
            // No Consent set
            LogManager.logIfInternalEnabled("CmpManager", "    - Consent not set => TRUE ", LogManager.Level.DEBUG);
            return true;
        }

        if (displayType == CmpDisplayType.settings) {
            LogManager.logIfInternalEnabled("CmpManager", "    - settings => TRUE", LogManager.Level.DEBUG);
            return true;
        }

        // From here on, consent exists and the type is atLaunch or onDemand, so an unchanged
        // consent page id blocks asking again.
        if ( !CmpUtils.isConsentPageIdChanged(this.config, this.cmpData)) {
            LogManager.logIfInternalEnabled("CmpManager", "    - The ConsentPageId did not change => FALSE ", LogManager.Level.DEBUG);
            return false;
        }

        // Based on user action, do not reask consent
        if (this.cmpData.consentAsked  && !this.shouldRetryCmp() ) {
            // If consent already asked and not retry already filled => noCMP display
            LogManager.logIfInternalEnabled("CmpManager", "    - Consent already asked && Retry CMP not fulfilled => FALSE ", LogManager.Level.DEBUG);
            return false;
        }

        // If Consent config content is non-sense
        if (!this.config.checkConsentConfigContentOk()) {
            LogManager.logIfInternalEnabled("CmpManager", "    - isConsentConfigContent not OK => FALSE ", LogManager.Level.DEBUG);
            return false;
        }


        if (!this.config.getShouldAskConsent()) {
            LogManager.logIfInternalEnabled("CmpManager", "    - NOT shouldAskConsent => FALSE ", LogManager.Level.DEBUG);
            return false;
        }

        return true;
    }

    // Rate-limit the new cmp data requests to avoid overcalling.

    public void scheduleCmpRequest(Context context, boolean forceRefresh) {

        // Stored on the instance rather than captured by the Runnable.
        this.forceRefresh = forceRefresh;
        // The delay is set to 5 milliseconds on every call before debouncing.
        this.delayedRunner.setDelayMillis(5);
        // The upload runs later with the context captured here.
        Runnable r = () -> sendCmpData(context);
        this.delayedRunner.debounce(r);
    }

    /**
     * Dedicated cleanup only of consent CMP data
     */
    public void resetCmpData(Context context)
    {
        // A launch is counted only while consentAsked is set. The count feeds the launch threshold
        // in shouldRetryCmp.
        if (this.cmpData.consentAsked) {
            this.cmpData.incrementLaunchCount(context);
        }
    }

    /**
     * Builds a consents list from earlier vendor and purpose data only when no list is stored yet.
     * An existing non-empty list, or both inputs null, leaves everything unchanged.
     */
    public void migrateCmp(Context context, @Nullable JSONObject vendors, @Nullable JSONObject purposes)
    {

        String consentsList = this.cmpData.consentsList;
        LogManager.logIfInternalEnabled("CMP Migration", "********* Migrate Cmp *************", LogManager.Level.INFO);
        LogManager.logIfInternalEnabled("CMP Migration", " - Consent list existing -> return", LogManager.Level.INFO);

        if (consentsList != null && !consentsList.isEmpty()) {
            return;
        }

        LogManager.logIfInternalEnabled("CMP Migration", consentsList, LogManager.Level.VERBOSE);


        LogManager.logIfInternalEnabled("CMP Migration", "Previous purpose", LogManager.Level.INFO);
        LogManager.logIfInternalEnabled("CMP Migration", purposes != null ? purposes.toString() : " -- No --", LogManager.Level.INFO);
        LogManager.logIfInternalEnabled("CMP Migration", "Previous vendors", LogManager.Level.INFO);
        LogManager.logIfInternalEnabled("CMP Migration", vendors != null ? vendors.toString() : " -- No --", LogManager.Level.INFO);

        if (vendors == null && purposes == null) {
            return;
        }

        // Building Consents List
        JSONObject consentsListJSON = ConsentsListUtils.buildConsentsPayload(vendors, purposes);

        this.consentsManager.updateStoredSinglespotConsent(context);
        this.cmpData.consentsList = consentsListJSON.toString();
        this.cmpData.save(context);
    }


    /**
     * An onDemand request that arrives before any config sets pendingOnDemand and returns false
     * without reporting completion. The next call then runs as onDemand whatever type it asked
     * for. Returns true only when showCmp was called.
     */
    public boolean startCmp(Activity activity, CmpDisplayType displayType) {

        boolean cmpStarted = false;

        if (config == null && displayType == CmpDisplayType.onDemand) {
            LogManager.logIfInternalEnabled("CmpManager", "StartCmp wa called but we're waiting for Server consent config", LogManager.Level.DEBUG);
            pendingOnDemand = true;
            return false;
        }

        // For example, the atLaunch call made by onGetCmpResponse after the config arrives turns
        // into the waiting onDemand display.
        if (pendingOnDemand) {
            displayType = CmpDisplayType.onDemand;
            pendingOnDemand = false;
        }

        if (canDisplayCmp(activity, displayType)) {
            this.showCmp(activity, displayType);
            cmpStarted = true;
        } else if (displayType != CmpDisplayType.settings) {
            // Not displaying the CMP: report completion right away
            if (cmpEventsHandler != null)
                cmpEventsHandler.onCMPCompletion(false, null);
            this.listener.onCompletion(activity);
        }

        // A settings display that is refused returns false without notifying the events handler or
        // the listener.
        return cmpStarted;
    }


    // ********************* CMP API CALLBACKS *****************************



    private void onGetCmpResponse(Context context, JSONObject jsonData){

        // Updating sync date
        CmpStore.INSTANCE.setLastSuccessDate(context, (new Date()).getTime());

        // Config is updated before consents so that updateConsentsFromResponse reads the new lock
        // setting. An empty body still updates the success date and still leads to the atLaunch
        // check below.
        if (jsonData.length() > 0) {
            this.updateServerConsentConfig(context, jsonData);
            this.updateConsentsFromResponse(context, jsonData);
            // Stores the result of isConsentGranted, computed after the new consents were saved.
            this.consentsManager.setSinglespotConsent(context, ConsentsManager.isConsentGranted(context));
        }

        if (context instanceof Activity) {
            // when getting CMP from API, we want it to state that it's at launch in order to
            // apply any consent retries condition (time, launches)
            this.startCmp((Activity)context, CmpDisplayType.atLaunch);
        }
    }

    // *********************************************************************
    // *************************** PRIVATE METHODS *************************
    // *********************************************************************



    private boolean shouldRetryCmp()
    {
        // Returns true when either threshold is reached. One is the launch count (reset to 0 on
        // save, raised by resetCmpData) at or above the config's min launches. The other is time
        // since the consent request date above the config's min days. For example, min days 7 and
        // a request 8 days ago give 691,200,000 ms against 604,800,000 ms, so it retries even with
        // zero launches.
        LogManager.Level level = LogManager.Level.DEBUG;
        LogManager.logIfInternalEnabled("CmpManager", "    - Check Retry CMP Conditions ", level);

        boolean isOverLaunchesThreshold;
        boolean isOverDaysThreshold;

        Long consentRequestDate = this.consentsManager.consentState.getConsentRequestDate();
        // With no request date the elapsed time stays 0, which never exceeds a minimum of zero or
        // more days.
        long lastSessionMillis = 0;

        if (consentRequestDate != null) {
            lastSessionMillis = (new Date()).getTime() - this.consentsManager.consentState.getConsentRequestDate();
        }
        long minHoursForTimeConstrain = 0;

        if (this.config != null) {
            // Holds milliseconds; TimeUnit.DAYS.toMillis turns 1 day into 86,400,000.
            minHoursForTimeConstrain = TimeUnit.DAYS.toMillis(this.config.getMinDays());
        }

        isOverLaunchesThreshold = this.cmpData.getLaunchCount() >= this.config.getMinLaunches();
        isOverDaysThreshold = lastSessionMillis > minHoursForTimeConstrain;

        LogManager.logIfInternalEnabled("CmpManager", "        - isOverLaunchesThreshold   : "+isOverLaunchesThreshold+" ("+this.cmpData.getLaunchCount()+" / "+this.config.getMinLaunches()+")", level);
        LogManager.logIfInternalEnabled("CmpManager", "        - isOverDaysThreshold       : "+isOverDaysThreshold+" ("+((lastSessionMillis / (1000 * 3600))+"h / "+minHoursForTimeConstrain / (1000 * 3600))+"h)", level);

        return isOverLaunchesThreshold || isOverDaysThreshold;
    }

    private void showCmp(Context context, CmpDisplayType displayType)
    {
        // The state is marked as asked before the page starts. The listener is attached after
        // start and receives the page's choice.
        boolean fromSettings = displayType == CmpDisplayType.settings;

        // Mark that a consent screen was shown
        this.cmpData.markAsked(context);

        CmpManager2.getInstance().start(context, fromSettings, this.cmpData.consentsList, this.config, this.cmpEventsHandler);
        // Routes the page's choice back into this manager, using the context captured at display
        // time for saveCmpConsents. A page error (reported by CmpManager2) saves nothing.
        CmpManager2.getInstance().setListener(new CmpManager2.CmpListener() {
            @Override
            public void onAction(String consentString, String consentsList,
                                        String consentLanguage, String consentVersion,
                                        boolean fromSettings)
            {
                CmpManager.this.saveCmpConsents(context, consentsList, consentString, consentLanguage, consentVersion, fromSettings);

            }

            // The page id and action callback is ignored here.
            @Override
            public void onAction(Context context, String consentPageId, String action, boolean fromSettings) {
            }
        });
    }

    private void saveCmpConsents(Context context,
                                 String consentsList,
                                 String consentString,
                                 String consentLanguage,
                                 String consentVersion,
                                 boolean fromSettings)
    {

        // The app listener is told of the update before any of it is stored.
        this.listener.onConsentsUpdated(context, fromSettings);

        // The same timestamp goes into CmpState and into the consent state, and shouldRetryCmp
        // measures elapsed days from it. Resetting the launch count starts the launch threshold
        // over.
        long consentRequestDate = new Date().getTime();
        this.cmpData.setConsentLanguage(consentLanguage);
        this.cmpData.setConsentVersion(consentVersion);
        this.cmpData.consentsList = consentsList;
        this.cmpData.consentAsked = true;
        this.cmpData.setConsentRequestDate(consentRequestDate);
        this.consentsManager.consentState.setConsentRequestDate(consentRequestDate);
        this.consentsManager.consentState.save(context);
        this.cmpData.setLaunchCount(0);

        if (!fromSettings) { // Do not save this version if the user interacts with a screen coming from the settings
            this.cmpData.setLastConsentListVersion(this.config.getConsentPageId());
        }

        // CmpState is saved once, after all its fields are set.
        this.cmpData.save(context);

        if (this.config == null || !this.config.getConsentStringLocked()) {
            this.consentsManager.saveConsentString(consentString, context);
        }

        CmpStore.storeCmpConsents(context, consentsList, this.consentsManager);
        if (cmpEventsHandler != null)
            cmpEventsHandler.onCMPConsentsChanged();
        // Queues the debounced upload; a save that came from settings sets forceRefresh.
        this.scheduleCmpRequest(context, fromSettings);
    }

    /**
     * Updates the request date, launch count, list and version in CmpState only, then stores the
     * consents and schedules an upload the same way saveCmpConsents does.
     */
    private void saveConsentsFromSettings(Context context,
                                          String consentsList,
                                          String consentVersion,
                                          boolean fromSettings)
    {
        long consentRequestDate = System.currentTimeMillis();

        this.cmpData.setConsentRequestDate(consentRequestDate);
        this.cmpData.setLaunchCount(0);

        this.cmpData.consentsList = consentsList;
        this.cmpData.setConsentVersion(consentVersion);

        if (!fromSettings) { // Do not save this version if the user interacts with a screen coming from the settings
            this.cmpData.setLastConsentListVersion(this.config.getConsentPageId());
        }

        CmpStore.storeCmpConsents(context, consentsList, this.consentsManager);
        this.scheduleCmpRequest(context, fromSettings);
    }
}
