/*
 * Builds the JSON bodies for the two consent requests: the configuration fetch sent by
 * requestCmpApi and the consent upload sent by postCmpData. Both combine IAB data read from the
 * ConsentSource with stored values, and JSON errors are logged rather than thrown.
 */
package com.lorveria.cmp;

import android.content.Context;

import com.lorveria.cmp.model.CmpState;
import com.lorveria.helper.DateFormatHelper;
import com.lorveria.helper.LogManager;
import com.lorveria.iab.ConsentSource;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CmpRequestsBuilder
{
    /**
     * A JSONException stops filling at the failing key and returns the partly filled object.
     * org.json removes a key put with a null value, so a null consentPageId or consentsList is
     * simply absent.
     */
    static JSONObject buildCmpParams(Context context,
                                     ConsentSource iabConsentSource,
                                     String consentPageId,
                                     JSONObject consentsList)
    {

        JSONObject nationParams = new JSONObject();

        try {
            nationParams.put("consentPageId", consentPageId);
            nationParams.put("iabConsentString", iabConsentSource.getConsentString(context));
            nationParams.put("iabParsedPurposes", iabConsentSource.getParsedPurposes(context));
            nationParams.put("iabParsedVendors", iabConsentSource.getParsedVendors(context));
            nationParams.put("consentList", consentsList);
            // The default locale's toString, such as en_US.
            nationParams.put("preferredLanguage", Locale.getDefault().toString());
        } catch (JSONException e){
            LogManager.logIfInternalEnabled("CmpRequestsBuilder", "Couldn't build CmpParams: " + e, LogManager.Level.ERROR);
        }

        return nationParams;
    }

    /**
     * Returns null only if the try fails before the object is created. A null cmpState yields a
     * body with only displayedAt. The stored consent language goes under actions and the consent
     * version under finalAction.
     */
    static JSONObject buildPostConsentsParams(Context context,
                                              ConsentSource iabConsentSource,
                                              CmpState cmpState
                                              )
    {
        JSONObject nationParams = null;

        try {
            nationParams = new JSONObject();

            if (cmpState != null) {
                nationParams.put("actions", cmpState.getConsentLanguage());
                // The consents object is sent as a JSON string inside the body, not as a nested
                // object.
                nationParams.put("consents", cmpState.getConsentsJson().toString());
                nationParams.put("iabConsentString", iabConsentSource.getConsentString(context));
                nationParams.put("iabParsedPurposes", iabConsentSource.getParsedPurposes(context));
                nationParams.put("iabParsedVendors", iabConsentSource.getParsedVendors(context));
                nationParams.put("finalAction", cmpState.getConsentVersion());
            }

            Date date = new Date();

            nationParams.put(
                    "displayedAt", DateFormatHelper.timestampFormat.format(date)
            );
        } catch (JSONException e){
            LogManager.logIfInternalEnabled("CmpRequestsBuilder", "Couldn't build postConsents params: " + e, LogManager.Level.ERROR);
        }

        return nationParams;
    }
}
