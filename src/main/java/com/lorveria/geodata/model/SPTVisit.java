/*
 * Models one stay at a place: a position with accuracy, arrival and departure times, an optional
 * type and rank, consent flags and the location fixes seen during the stay. toJson serializes it
 * with an event id that buildEventId derives from position, accuracy and arrival, so the same stay
 * always yields the same id for a given app version. matchesFilter classifies the stay as Home or
 * Work using a TimeWindow built from arrival and departure and, for Work, hour ranges from remote
 * settings. Copies made with the copy constructor can share their location list with the source.
 */
package com.lorveria.geodata.model;

import android.content.Context;
import android.location.Location;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.lorveria.helper.AppInfoHelper;
import com.lorveria.helper.DateFormatHelper;
import com.lorveria.helper.LogManager;
import com.lorveria.metadata.config.RemoteParameters;
import com.lorveria.metadata.config.beacon.FilterPreferences;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the basic unit of storage for geofencing.
 */

public class SPTVisit implements ConsentedJsonItem, Serializable {

    /**
     * single place visit (home, work...)
     */
    private double longitude, latitude;
    /**
     * In meters when taken from a LocationFix accuracy by copyPositionFrom.
     */
    private double accuracy;
    /**
     * Epoch milliseconds; 0 means unset, which formatArrival and TimeWindow.of both treat
     * specially.
     */
    private long arrival, departure;
    private int typeRank;
    private String type = "";
    private boolean consentMedia, consentData;
    private ArrayList<LocationFix> locations;

    @Override
    public boolean consentMedia() {
        return this.consentMedia;
    }


    @Override
    public boolean consentData() {
        return this.consentData;
    }

    /**
     * filter visits
     */
    @Keep
    public enum SPTVisitFilter {
        None,
        Home,
        Work
    }

    /**
     * Public constructor
     */
    public SPTVisit() {
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.accuracy = 0.0;
        this.arrival = 0;
        this.departure = 0;
        // Starts at -1 so a fresh visit serializes without typeRank; type stays empty and is
        // likewise omitted.
        this.typeRank = -1;
        this.locations = new ArrayList<LocationFix>();
    }

    /**
     * Copy constructor
     *
     * @param visit           the source visit
     * @param newLocationList create a new location list if `true`, just keep a reference to the source visit locations otherwise
     */
    public SPTVisit(SPTVisit visit, boolean newLocationList) {
        this.latitude = visit.latitude;
        this.longitude = visit.longitude;
        this.accuracy = visit.accuracy;
        this.arrival = visit.arrival;
        this.departure = visit.departure;
        this.type = visit.type;
        this.typeRank = visit.typeRank;
        this.consentData = visit.consentData;
        this.consentMedia = visit.consentMedia;
        // With false, both visits hold the same list, so a fix added through one is seen by the
        // other.
        if (newLocationList) {
            this.locations = new ArrayList<LocationFix>();
        } else {
            this.locations = visit.locations;
        }
    }

    /**
     * @return the visit's last locations fix timestamp
     */
    public long getLastLocationTime() {
        // Assumes fixes are appended in time order; an empty list yields 0, the same value as an
        // unset timestamp.
        if (this.locations.size() < 1) {
            return 0;
        }
        LocationFix lastLoc = this.locations.get(this.locations.size() - 1);
        return lastLoc.getTime();
    }

    /** return a string describing the visit arrival date (see {@link DateFormatHelper#timestampWithZoneFormat}). */
    private String formatArrival() {
        if (this.arrival == 0) {
            return null;
        }
        return DateFormatHelper.timestampWithZoneFormat.format(this.arrival);
    }


    /**
     * Copy the position and accuracy of a location fix into the visit.
     */
    public void copyPositionFrom(@Nullable LocationFix location) {
        if (location == null) {
            return;
        }
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.accuracy = location.getAccuracy();
    }



    /**
     * Compute a deterministic SPTVisit event id based on its area and arrival time.
     */
    public String buildEventId(String appVersion){
        // Accuracy enters as the raw double and a null arrival as the text "null", so visits at
        // the same spot with no arrival and the same version share one id.
        String id = AppInfoHelper.hash(appVersion+";"+this.getLatitude()+";"+this.getLongitude()+";"+this.getAccuracy()+";"+this.formatArrival());
        return id;
    }

    /**
     * Transform the visit into a Location object.
     */
    public Location toLocation() {
        Location l = new Location("");
        l.setLatitude(this.latitude);
        l.setLongitude(this.longitude);
        return l;
    }

    @Override
    public JSONObject toJson(String appVersion) {
        final SimpleDateFormat format = DateFormatHelper.timestampWithZoneFormat;
        JSONObject json = null;
        try {
            json = new JSONObject();
            // Unlike formatArrival, a 0 arrival or departure here is formatted as the epoch date
            // rather than skipped.
            json.put("localArrival", format.format(new Date(this.getArrival())));
            json.put("localDeparture", format.format(new Date(this.getDeparture())));
            // Duration is the millisecond difference as a string, e.g. arrival 1000 and departure
            // 3601000 give "3600000".
            json.put("duration",String.valueOf(this.getDeparture()-this.getArrival()));
            json.put("latitude", this.getLatitude());
            json.put("longitude",this.getLongitude());
            json.put("accuracy", Math.round(this.getAccuracy()));
            json.put("eventId",this.buildEventId(appVersion));
            json.put("consentMedia",this.consentMedia());
            json.put("consentData",this.consentData());

            if (this.getTypeRank() >= 0) {
                json.put("typeRank", this.getTypeRank());
            }

            if (this.getType() != null && this.getType().length() > 0) {
                json.put("type", this.getType());
            }

            // locationsAsJson skips null entries, so the array can be shorter than the list.
            if (this.getLocations() != null && this.getLocations().size() > 0) {
                json.put("locations", locationsAsJson());
            }

            return json;
        } catch (JSONException e) {
            LogManager.error("SPTVisit", "Could't get SPTVisit asJson: " + e);
            return null;
        }
    }

    private JSONArray locationsAsJson(){
        JSONArray jsonLocations = new JSONArray();

        for(LocationFix location : this.locations){
            if(location!=null){
                jsonLocations.put(location.toJson());
            }
        }

        return jsonLocations;

    }

    /**
     * Determine whether the visit matches the workday or home filter.
     */

    public boolean matchesFilter(Context context , SPTVisitFilter filter) {
        // TimeWindow.of returns null only when both times are 0; if just one is 0 the other is
        // used for both ends, which makes the window same-day with zero duration.
        TimeWindow tw = TimeWindow.of(this.arrival, this.departure);
        boolean daysflags = false;
        boolean lastsMoreThanOneHour = false;
        boolean result = false;

        if (tw != null) {
            daysflags = tw.isSameDay();
            lastsMoreThanOneHour = tw.durationMillis() > 60 * 60 * 1000;
        }

        switch (filter) {
            case Home: {
                if (tw != null) {
                    // Home means arrival and departure fall on different calendar days, e.g. 20:00
                    // one evening to 08:00 the next morning.
                    result = !daysflags;
                }
                break;
            }

            case Work: {
                if (tw == null) {
                    break;
                }

                // Recurses once with Home; since Home is true exactly when the window spans days,
                // this is the negation of daysflags.
                boolean isHome = this.matchesFilter(context, SPTVisitFilter.Home);
                // Passes if the days from arrival to departure overlap Monday through Friday, or
                // the window lasts over a week.
                boolean calenderWorkDay = tw.matchesWeekdays(Calendar.MONDAY, Calendar.FRIDAY);
                boolean calenderMinutesWorkDay = false;
                boolean calendarWorkTime = false;
                boolean calendarHomeTime = false;

                FilterPreferences config = RemoteParameters.factory.get(context).getLocationSettings();
                // Two configurable hour ranges; both ends must fall inside the same range, where a
                // range also admits exactly its end hour at minute 0, so with 8 to 18 a stay from
                // 09:00 to 18:00 matches but 09:00 to 18:05 does not.
                calendarWorkTime = tw.matchesHourMinute(config.getWorkFilterSimpleRangeStart1(), config.getWorkFilterSimpleRangeEnd1()) ||
                        tw.matchesHourMinute(config.getWorkFilterSimpleRangeStart2(), config.getWorkFilterSimpleRangeEnd2());

                // Alternative test: the arrival hour must lie in the start range and the departure
                // hour in the end range, each bounded the same way.
                calendarHomeTime = tw.matchesStartAndEndHours(config.getHomeFilterRangeStartMin(), config.getHomeFilterRangeStartMax(),
                        config.getHomeFilterRangeEndMin(), config.getHomeFilterRangeEndMax());

                calenderMinutesWorkDay = (calendarWorkTime || calendarHomeTime);

                // All five conditions must hold; a same-day weekday stay from 09:00 to 17:30
                // matches when one work range is 8 to 18, since it lasts 8.5 hours.
                result = !isHome && calenderWorkDay && daysflags && calenderMinutesWorkDay && lastsMoreThanOneHour;
                break;
            }
            // None leaves result false.
            default: {

            }
        }

        return result;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public long getArrival() {
        return arrival;
    }

    public void setArrival(long arrival) {
        this.arrival = arrival;
    }

    public long getDeparture() {
        return departure;
    }

    public void setDeparture(long departure) {
        this.departure = departure;
    }

    public double getLatitude() {
        return latitude;
    }


    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getTypeRank() {
        return typeRank;
    }

    public void setTypeRank(int typeRank) {
        this.typeRank = typeRank;
    }


    public void setConsentMedia(boolean consentMedia) {
        this.consentMedia = consentMedia;
    }

    public void setConsentData(boolean consentData) {
        this.consentData = consentData;
    }


    /**
     * Stores the list itself, so later changes by the caller show up in this visit.
     */
    public void setLocations(ArrayList<LocationFix> locations) {
        this.locations = locations;
    }

    public ArrayList<LocationFix> getLocations() {
        return locations;
    }

}
