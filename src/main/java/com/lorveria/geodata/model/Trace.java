/*
 * Records a trip as an ordered list of location fixes framed by an optional start visit and end
 * visit. The visits are stored as copies with fresh empty location lists, while setEndVisit
 * appends the end visit's first fix to the trace's own list. Consent flags are read from the first
 * fix. filterTraces decides which traces in a batch are kept, keeping a final unfinished one only
 * while its newest fix is recent.
 */
package com.lorveria.geodata.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorveria.helper.LogManager;
import com.lorveria.metadata.config.RemoteParameters;
import com.lorveria.metadata.session.SessionData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A trace is an object the models a trip between two visits. Generally a trace is started by a startVisit
 * and ended by an endVisit.
 */
public class Trace implements Serializable,ConsentedJsonItem {
    private SPTVisit startVisit =  null;
    private SPTVisit endVisit   =  null;
    /**
     * Public and mutable; addLocation recreates it if it was set to null, but the other methods
     * call it directly.
     */
    public  ArrayList<LocationFix> locations;

    public Trace(){
        this.locations = new ArrayList<LocationFix>();
    }

    public void addLocation(LocationFix location){
        if(this.locations==null){
            this.locations =  new ArrayList<LocationFix>();
        }
        this.locations.add(location);
    }

    public void setStartVisit(@NonNull SPTVisit startVisit){
        // Copying with an empty list keeps the visit's own fixes out of the trace payload and out
        // of later changes to the source.
        this.startVisit = new SPTVisit(startVisit,true);
    }

    public @Nullable LocationFix getLastLocation(){
        if(this.locations.size() == 0){
            return null;
        }
        return this.locations.get(this.locations.size() - 1);
    }

    public JSONArray locationsAsJson(){
        JSONArray jsonLocations = new JSONArray();

        for(LocationFix location : this.locations){
            if(location!=null){
                jsonLocations.put(location.toJson());
            }
        }

        return jsonLocations;

    }

    public void setEndVisit(@NonNull SPTVisit endVisit) {
        this.endVisit = new SPTVisit(endVisit, true);
        ArrayList<LocationFix> endVisitLocations = endVisit.getLocations();
        if (endVisitLocations.size() > 0) {
            // Only the first fix of the end visit joins the trace, so the trip's last point is the
            // end visit's first recorded fix.
            this.locations.add(endVisitLocations.get(0));
        }
    }

    @Nullable
    public SPTVisit getEndVisit(){
        return this.endVisit;
    }

    @Nullable
    public SPTVisit getStartVisit(){
        return this.startVisit;
    }

    /**
     * A missing visit is written as an empty string, not omitted and not JSON null.
     */
    @Nullable
    @Override
    public JSONObject toJson(String appVersion) {
        SPTVisit start = this.getStartVisit(), end = this.getEndVisit();
        JSONObject json = null;

        try {
            json = new JSONObject();
            json.put("startVisit", (start != null ? start.toJson(appVersion) : ""));
            json.put("endVisit", (end != null ? end.toJson(appVersion) : ""));
            json.put("locations",locationsAsJson());
            return json;
        } catch (JSONException e) {
            LogManager.error("SptTrace", "Couldn't get SPTTraces asJson: " + e);
            return null;
        }
    }

    /**
     * An empty trace reports no consent; otherwise the first fix's flags stand for the whole
     * trace.
     */
    @Override
    public boolean consentMedia() {
        if(this.locations.size() == 0) {
            return false;
        }
        return this.locations.get(0).consentMedia();
    }

    @Override
    public boolean consentData() {
        if(this.locations.size() == 0) {
            return false;
        }
        return this.locations.get(0).consentData();
    }

    public static ArrayList<ConsentedJsonItem> filterTraces(Context context, ArrayList<ConsentedJsonItem> traces){

        if(traces == null){
            return new ArrayList<ConsentedJsonItem>();
        }


        ArrayList<ConsentedJsonItem> filteredList = new ArrayList<ConsentedJsonItem>();

        for (int i=0, len=traces.size(); i<len; i++) {
            // Every item is cast to Trace, so the list must hold only traces.
            Trace trace = (Trace)traces.get(i);

            // Without a start visit a trace is kept only if it has an end visit; null items are
            // dropped.
            if(trace == null || trace.getStartVisit() == null){
                if(trace != null && trace.getEndVisit() != null){
                    filteredList.add(trace);
                }
                continue;
            }

            // Any trace with a start visit is kept unless it is the last item; the last one is
            // kept only when it has no end visit yet and its newest fix passes the age check
            // below.
            if (i != len -1) {
                filteredList.add(trace);
            } else if (trace.getEndVisit() == null){
                SessionData sessionData =RemoteParameters.factory.get(context).getEventStore();
                Long timeToFlush = sessionData.getStartTimeMillis();
                // The stored value is taken as a count of minutes and converted to milliseconds.
                Long resendTimeIntervalMillis = TimeUnit.MINUTES.toMillis(timeToFlush);
                LocationFix lastLoc = trace.getLastLocation();
                // The last fix must be younger than twice the interval, which is 3,600,000 ms
                // for a value of 30.
                if (lastLoc != null && System.currentTimeMillis() - lastLoc.getTime() < 2 * resendTimeIntervalMillis) {
                    filteredList.add(trace);
                }
            }
        }
        return filteredList;
    }

}
