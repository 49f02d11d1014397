/*
 * Holds a latitude/longitude pair in degrees plus a JSON object that mirrors it, and measures
 * straight-line distances to other positions. syncJson copies the current coordinates into that
 * JSON object, so coordinates should be set before syncing. Every distanceTo overload funnels into
 * the GeoPoint version, which delegates to Android Location for a result in meters.
 */
package com.lorveria.geodata.model;

import android.location.Location;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoPoint implements Serializable {
    private double latitude = 0.0,longitude = 0.0;
    private JSONObject json = new JSONObject();


    public void setJson(JSONObject json) {
        this.json = json;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Writes each coordinate only when its key is missing or holds another value, then returns the
     * same object held in the field. If getDouble throws because a key holds a non-numeric value,
     * the exception is printed and the later key is left untouched: a bad "longitude" also skips
     * the latitude update.
     */
    public JSONObject syncJson(){

        try{
            if(!json.has("longitude")){
                json.put("longitude",this.longitude);
            }else if(json.getDouble("longitude")!=this.longitude){
                json.put("longitude",this.longitude);
            }
            if(!json.has("latitude")){
                json.put("latitude",this.latitude);
            }else if(json.getDouble("latitude")!=this.latitude){
                json.put("latitude",this.latitude);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Non-null unless setJson was given null.
     */
    @Nullable
    public JSONObject getJson(){
        return this.json;
    }

    public GeoPoint(){

    }



    /**
     * Copies the fix coordinates into a throwaway GeoPoint so the distance math stays in one
     * method.
     */
    public float distanceTo(LocationFix location){
        GeoPoint geoPosition = new GeoPoint();
        geoPosition.setLatitude(location.getLatitude());
        geoPosition.setLongitude(location.getLongitude());
        return this.distanceTo(geoPosition);
    }

    public float distanceTo(SPTVisit visit){
        GeoPoint geoPosition = new GeoPoint();
        geoPosition.setLatitude(visit.getLatitude());
        geoPosition.setLongitude(visit.getLongitude());
        return this.distanceTo(geoPosition);
    }

    public float distanceTo(GeoPoint geoPosition){
        Location thisLocation = new Location("");
        thisLocation.setLatitude(this.latitude);
        thisLocation.setLongitude(this.longitude);

        Location otherLocation = new Location("");
        otherLocation.setLatitude(geoPosition.latitude);
        otherLocation.setLongitude(geoPosition.longitude);

        float distance = thisLocation.distanceTo(otherLocation);
        return distance;
    }


    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLatitude(){
        return latitude;
    }

    public double getLongitude(){
        return longitude;
    }
}
