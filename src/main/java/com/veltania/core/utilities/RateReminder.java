/*
 * Decides whether to prompt the user to rate the app, keeping a Rate record as JSON in preferences
 * under the key "rate". isRatingRequired reads that record, counts its own calls until seven have
 * passed, and respects a postponed reminder date. rateLater and rateNow each overwrite the record
 * with a fresh Rate, so afterwards isRatingRequired sees only the reminder date or rating date
 * they set, and the earlier use count is gone.
 */
package com.veltania.core.utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.veltania.adnow.utilities.Helper;
import com.veltania.adnow.utilities.PreferenceHelper;
import com.veltania.core.entities.Rate;

import java.util.Date;

import org.json.JSONException;

public class RateReminder {
    public static boolean isRatingRequired() {
        String jsonString = PreferenceHelper.loadString("rate");
        Rate rate = null;
        boolean result = false;
        try {
            rate = Rate.fromJson(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Missing or unparsable JSON falls back to a fresh Rate, so a read failure never stops the
        // check.
        if (rate == null) {
            rate = new Rate();
        }

        Date rateDate = rate.getDate();
        if (rateDate != null) {
            // the user has already rated
            result = false;
        } else {
            if (rate.getReminderDate() != null) {
                long diff = Helper.getElapsedDays(rate.getReminderDate(), new Date());
                if (diff >= 0) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                // With stored counts 0 to 6, each call saves the count plus one and returns false;
                // from 7 onward every call returns true without saving.
                if (rate.getUseCount() < 7) {
                    // increment usage count
                    rate.setUseCount(rate.getUseCount() + 1);
                    try {
                        PreferenceHelper.saveString("rate", rate.toJsonObject().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    result = false;
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    public static void rateLater() {
        Rate rate = new Rate();
        rate.setReminderDate(Helper.addDays(new Date(), 15));
        try {
            PreferenceHelper.saveString("rate", rate.toJsonObject().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void rateNow(Activity activity) {
        Rate rate = new Rate();
        rate.setDate(new Date());
        rate.setVersion(Helper.getVersionAndCode());
        try {
            PreferenceHelper.saveString("rate", rate.toJsonObject().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The rating is recorded before the store is opened, so it counts as done even when no
        // activity handles the market link.
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (activity.getPackageManager()
                .queryIntentActivities(intent, 0)
                .size() > 0) {
            activity.startActivity(intent);
        }
    }
}
