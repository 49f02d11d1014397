/*
 * Looks up the advertising ID and the ad-tracking flag on a background thread and hands both to a
 * callback on the main thread. doInBackground sets the flag in a field and returns the ID, or null
 * on any caught failure, and onPostExecute then passes the result and the flag together to the
 * listener.
 */
package com.lorveria.device;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.VisibleForTesting;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.lorveria.helper.LogManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
public class FetchGaidTask extends AsyncTask<String, Integer, String> {

    /**
     * Held weakly so a pending lookup does not keep the context alive.
     */
    private WeakReference<Context> contextRef;
    /**
     * Written by doInBackground and read in onPostExecute; it stays false when the lookup fails or
     * returns no info.
     */
    private boolean isAdTrackingEnabled = false;
    private GaidCallback listener;

    FetchGaidTask(Context context, GaidCallback listener) {
        this.listener = listener;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected String doInBackground(String... voids) {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(contextRef.get().getApplicationContext());
            if (adInfo != null){
                // value to return
                String advertisingId = adInfo.getId();
                // adTracking flag is the inverse of "limitTracking"
                isAdTrackingEnabled = !adInfo.isLimitAdTrackingEnabled();
                return advertisingId;
            }

        } catch (IOException e){
            LogManager.logIfInternalEnabled("FetchGAIDTask", "Internal Exception while fetching Gaid", LogManager.Level.WARNING);
        } catch (GooglePlayServicesNotAvailableException e){
            LogManager.logIfInternalEnabled("FetchGAIDTask", "GPServices not Available while fetching Gaid", LogManager.Level.WARNING);
        } catch (GooglePlayServicesRepairableException e){
            LogManager.logIfInternalEnabled("FetchGAIDTask", "Internal Exception while fetching Gaid", LogManager.Level.WARNING);
        }
        // else return null : default GAID fills
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread; result is null whenever the lookup failed.
        listener.onGaidFetched(result, isAdTrackingEnabled);
    }

    public interface GaidCallback {
        public void onGaidFetched(String gaid, boolean isAdTrackingEnabled);
    }
}
