/*
 * Keeps the consent flow's state between launches: the raw consents list, the refusal time, the
 * launch counter, whether consent was asked, the request date, and the version and language.
 * getInstance reads the object stored under "SPTCmpState", or makes a new one. It then runs two
 * migrations from legacy keys, which overwrite the loaded fields. setRefusal, markAsked and
 * incrementLaunchCount persist at once; the plain setters need a later save call.
 */
package com.lorveria.cmp.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorveria.helper.ConsentsListUtils;
import com.lorveria.helper.LogManager;
import com.lorveria.helper.SharedPrefHelper;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CmpState {

    /**
     * Raw JSON text that getConsentsJson parses.
     */
    public String consentsList;
    /**
     * Epoch milliseconds of the last refusal; null after a grant or when none was recorded.
     */
    public Long refusalDate = null;
    public int launchCount;

    public boolean consentAsked = false;

    public Long consentRequestDate = null;

    private String consentVersion;
    public String lastConsentListVersion = null;
    private String consentLanguage;
    
    /**
     * The values copied here reach the "SPTCmpState" key only on the next save. An empty legacy
     * object returns early without removing the key, so the check runs again on every load. If a
     * legacy key is missing, the getter throws and the fields after it are not assigned, but the
     * key is still removed.
     */
    private void loadState(Context context) {

        final String POPUP_STATE_KEY = "SPT_POPUP_STATE";
        if (SharedPrefHelper.containsKey(POPUP_STATE_KEY, context)) {
            // migrate the legacy popup state
            JSONObject oldState = SharedPrefHelper.getJSONObject(context, POPUP_STATE_KEY);
            if (oldState.length() == 0) {
                return;
            }

            try {
                this.consentRequestDate = Long.valueOf(oldState.getLong("sptConsentRequestDate"));
                this.lastConsentListVersion = oldState.getString("lastConsentListVersion");
                this.consentAsked = oldState.getBoolean("consentHasAlreadyBeenAsked");
            } catch (JSONException e) {
                LogManager.logIfInternalEnabled("SPTCmpState", Arrays.toString(e.getStackTrace()), LogManager.Level.ERROR);
            }

            // remove the key to avoid future unnecessary check
            context.getSharedPreferences("LorveRiaPreferences", Context.MODE_PRIVATE).edit().remove(POPUP_STATE_KEY).apply();
        }
    }


    /**
     * The migrations run after the stored object is read, so legacy values take priority over the
     * saved ones.
     */
    public static CmpState getInstance(Context context) {
     
        CmpState state = SharedPrefHelper.getObject(context, "SPTCmpState", CmpState.class);
        if (state == null) {
            state = new CmpState();
        }

        state.loadConsentsList(context);
        state.loadState(context);

        return state;

    }

    public void setRefusal(Context context, boolean granted) {
        // A grant clears the date; a refusal stamps the current time in milliseconds.
        this.refusalDate = granted ? null : Long.valueOf(new Date().getTime());
        save(context);
    }

    public String getConsentVersion() {
        return this.consentVersion;
    }

    /**
     * The launch counter restarts from zero after each prompt. The request date is set only once,
     * so a second call keeps the first timestamp.
     */
    public void markAsked(Context context) {
        this.consentAsked = true;
        setLaunchCount(0);
        if (this.consentRequestDate == null) {
            Date now = new Date();
            setConsentRequestDate(Long.valueOf(now.getTime()));
        }
        save(context);
    }

    /**
     * If the text is null or invalid, the error is logged and a null object is passed on to
     * simplifyConsentsList.
     */
    public JSONObject getConsentsJson() {
        JSONObject consentsJson = null;

        try {
            consentsJson = new JSONObject(this.consentsList);
        } catch (Exception e) {
            LogManager.logIfInternalEnabled("SPTCmpState", Arrays.toString(e.getStackTrace()), LogManager.Level.ERROR);
        }

        consentsJson = ConsentsListUtils.simplifyConsentsList(consentsJson);
        return consentsJson;
    }

    public void setConsentVersion(String consentVersion) {
        this.consentVersion = consentVersion;
    }

    public void setConsentRequestDate(Long consentRequestDate) {
        this.consentRequestDate = consentRequestDate;
    }

    public void save(Context context) {
        SharedPrefHelper.storeObjectAsJson(context, "SPTCmpState", this);
    }

    /**
     * Moves the legacy string out of the default preferences and deletes the old key, so this
     * happens at most once.
     */
    private void loadConsentsList(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        
        // migrate the legacy consents list
        String oldKey = "SPTConsents_list";
        if (preferences.contains(oldKey)) {
            this.consentsList = preferences.getString(oldKey, "");
            preferences.edit().remove("SPTConsents_list").apply();
        }
    }

    public void setLaunchCount(int launchCount) {
        this.launchCount = launchCount;
    }

    /**
     * Adds one and saves at once, for example going from 2 to 3 stored.
     */
    public void incrementLaunchCount(Context context) {
        this.launchCount += 1;
        save(context);
    }

    public int getLaunchCount() { 
        return this.launchCount; 
    }

    public void setLastConsentListVersion(String lastConsentListVersion) {
        this.lastConsentListVersion = lastConsentListVersion;
    }

    public String getConsentLanguage() {
        return this.consentLanguage;
    }

    public void setConsentLanguage(String consentLanguage) {
        this.consentLanguage = consentLanguage;
    }

}
