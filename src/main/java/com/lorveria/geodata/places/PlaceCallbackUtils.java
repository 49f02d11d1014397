/*
 * Stateless checks behind PlaceCallbackManager: whether processing is enabled, which config a fix
 * enters or leaves, whether a callback is due, and how a newly added config merges with stored
 * ones. Home and work positions come from the VisitSummary, while custom places carry their own
 * coordinates and radius. When no stored home or work config exists for a transition, a default
 * one sized by the remote maximum distance is used instead. Remote settings are read from
 * RemoteParameters on each call.
 */
package com.lorveria.geodata.places;

import static com.lorveria.geodata.places.SPTPlaceCallbackConfig.PlaceTransition.ENTER;
import static com.lorveria.geodata.places.SPTPlaceCallbackConfig.PlaceTransition.EXIT;
import static com.lorveria.geodata.places.SPTPlaceCallbackConfig.PlaceType.HOME;
import static com.lorveria.geodata.places.SPTPlaceCallbackConfig.PlaceType.WORK;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorveria.geodata.model.LocationFix;
import com.lorveria.geodata.places.SPTPlaceCallbackConfig.ConfAction;
import com.lorveria.geodata.places.SPTPlaceCallbackConfig.PlaceTransition;
import com.lorveria.geodata.places.SPTPlaceCallbackConfig.PlaceType;
import com.lorveria.helper.LogManager;
import com.lorveria.metadata.config.RemoteParameters;
import com.lorveria.metadata.config.beacon.PlaceSettings;
import com.lorveria.visits.model.VisitSummary;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlaceCallbackUtils {
    static boolean canProcess(Context context){
        boolean activated = RemoteParameters.factory.getInstance(context).getTrackingSettings().isPlaceActivated();
        boolean startExpected = PlaceCallbackHelper.shouldStart(context);
        return activated && startExpected;
    }

    @Nullable
    static SPTPlaceCallbackConfig findConfigWithinRange(@NonNull Context context, LocationFix location, CopyOnWriteArrayList<SPTPlaceCallbackConfig> customConfigs) {
        // A null location or list gives null.
        if (location != null && customConfigs != null) {
            for (SPTPlaceCallbackConfig conf : customConfigs) {
                if (conf == null) {
                    continue;
                }
                // Wraps the config's centre in a Location so LocationFix can measure the distance;
                // the provider string is only a label.
                Location customLoc = new Location("Dummy Provider");
                customLoc.setLatitude(conf.latitude);
                customLoc.setLongitude(conf.longitude);
                LocationFix loc = new LocationFix(context, customLoc);
                // The fix must be strictly closer than the config's radius. The first match in
                // list order wins, whatever its transition, so earlier configs take priority where
                // places overlap.
                if (location.distanceTo(loc) < conf.distance) {
                    return conf;
                }
            }
        }
        return null;
    }

    @Nullable
    static SPTPlaceCallbackConfig findHomeWorkConfig(Context context, LocationFix location, VisitSummary visitSummaryModel, PlaceType target, PlaceTransition transition, CopyOnWriteArrayList<SPTPlaceCallbackConfig> filteredConfigs) {
        SPTPlaceCallbackConfig returnConfig = null;
        float distance;
        switch (target) {
            case HOME:
                // visitSummaryModel is dereferenced and must be non-null; with no known home the
                // result is null.
                if (visitSummaryModel.getHome() != null) {
                    if(hasConfig(HOME, transition, filteredConfigs)){
                        // Only the first matching configuration is evaluated
                        for(SPTPlaceCallbackConfig conf : filteredConfigs){
                            if (conf.getType() != HOME || conf.getTransition() != transition) {
                                continue;
                            }
                            distance = visitSummaryModel.getHome().distanceTo(location);
                            // isWithinDistance treats a distance of -1 as outside, so an unknown
                            // distance can satisfy EXIT but never ENTER.
                            boolean within = PlaceCallbackUtils.isWithinDistance(context, distance, conf.distance);
                            // EXIT returns the config when the fix is outside, ENTER when it is
                            // inside; otherwise the result stays null.
                            if(transition == EXIT && !within){
                                returnConfig = conf;
                            }
                            if(transition == ENTER && within){
                                returnConfig = conf;
                            }
                            break;
                        }
                    }else{
                        // With no stored config for this type and transition, a default with the
                        // remote maximum radius decides. It is returned but never stored.
                        SPTPlaceCallbackConfig conf = createDefaultConfig(context, transition, target);
                        boolean within = isWithinDistance(context, visitSummaryModel.getHome().distanceTo(location), conf.distance);
                        if(transition == PlaceTransition.EXIT && !within){
                            returnConfig = conf;
                        }
                        if(transition == PlaceTransition.ENTER && within){
                            returnConfig = conf;
                        }
                    }
                }
                break;
            case WORK:
                // Same steps as HOME, measured from the work position.
                if (visitSummaryModel.getWork() != null) {
                    if(hasConfig(WORK, transition, filteredConfigs)){
                        // Only the first matching configuration is evaluated
                        for(SPTPlaceCallbackConfig conf : filteredConfigs){
                            if (conf.getType() != WORK || conf.getTransition() != transition) {
                                continue;
                            }
                            distance = visitSummaryModel.getWork().distanceTo(location);
                            boolean within = PlaceCallbackUtils.isWithinDistance(context, distance, conf.distance);
                            if(transition == EXIT && !within){
                                returnConfig = conf;
                            }
                            if(transition == ENTER && within){
                                returnConfig = conf;
                            }
                            break;
                        }
                    }else{
                        SPTPlaceCallbackConfig conf = createDefaultConfig(context, transition, target);
                        boolean within = isWithinDistance(context, visitSummaryModel.getWork().distanceTo(location), conf.distance);
                        if(transition == PlaceTransition.EXIT && !within){
                            returnConfig = conf;
                        }
                        if(transition == PlaceTransition.ENTER && within){
                            returnConfig = conf;
                        }
                    }
                }
                break;
        }
        return returnConfig;
    }

    private static SPTPlaceCallbackConfig createDefaultConfig(Context context, PlaceTransition transition, PlaceType target){
        SPTPlaceCallbackConfig config = SPTPlaceCallbackConfig.getDefaultConfig();
        // The default radius is the remote maximum distance.
        config.distance = RemoteParameters.factory.getInstance(context).getTrackingSettings().getDistanceMax();
        config.setType(target);
        config.setTransition(transition);
        return config;
    }

    static boolean hasConfig(PlaceType type, PlaceTransition transition, CopyOnWriteArrayList<SPTPlaceCallbackConfig> configs){
        // True at the first config with this type and transition; an empty list gives false.
        for(SPTPlaceCallbackConfig conf : configs){
            if (conf.getType() != type || conf.getTransition() != transition) {
                continue;
            }
            return true;
        }
        return false;
    }

    @Nullable
    static SPTPlaceCallbackConfig findMatchingConfig(CopyOnWriteArrayList<SPTPlaceCallbackConfig> configs, SPTPlaceCallbackConfig conf) {
        for (SPTPlaceCallbackConfig existing : configs) {
            // Uses the same matching rule as findConfigAction, so the entry removed on UPDATE is
            // the one compared. The id counts only for CUSTOM.
            if (existing.getType() == conf.getType() && existing.getTransition() == conf.getTransition()
                && (conf.getType() != PlaceType.CUSTOM || existing.getId() == conf.getId())) {
                return existing;
            }
        }
        return null;
    }

    static boolean shouldCallback(SPTPlaceCallbackConfig conf, PlaceState state, boolean isCustom,
        CopyOnWriteArrayList<SPTPlaceCallbackConfig> filteredConfigs) {
        if (!isCustom && !containsConfig(conf, filteredConfigs)) {
            LogManager.debug("PlaceCallbackUtils", "Callback wasn't set for filtered places");
            return false;
        }
        // With no stored date the gap stays 0, which passes only if minHoursBetweenEvents is
        // negative.
        long timeSinceLastEvent = 0;
        if (state.lastEventDate != null) {
            timeSinceLastEvent = new Date().getTime() - state.lastEventDate.getTime();
        }
        LogManager.debug("PlaceCallbackUtils", "TimeSinceLastEvent: " + timeSinceLastEvent / (1000 * 60 * 60) +
            ", While min is: " + conf.minHoursBetweenEvents * 60 * 60 * 1000);
        // Example: minHoursBetweenEvents of 12 needs more than 43,200,000 ms, so an event 10 hours
        // ago (36,000,000 ms) blocks the callback.
        return timeSinceLastEvent > conf.minHoursBetweenEvents * (60 * 60 * 1000L);
    }

    private static boolean containsConfig(SPTPlaceCallbackConfig conf, CopyOnWriteArrayList<SPTPlaceCallbackConfig> configs) {
        if (configs.size() == 0) {
            return false;
        }
        for (SPTPlaceCallbackConfig existing : configs) {
            // Matches on type and transition only, not on id, radius or hours.
            if (conf.transition == existing.transition && conf.type == existing.type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares 2 configuration and states how to handle them. Should be
     * used once a configuration with the same type and transition has been
     * found. This method is used to determine if the arrived conf is a
     * correct change that should be applied, if it's a duplicate config and
     * as such should be ignored, or if it's a new configuration that the
     * helper has no knowledge of.
     *
     * @param newConf The new PlaceCallbackConfig to compare.
     * @param oldConf The old PlaceCallbackConfig to compare to.
     * @return An Action to be taken.
     */
    private static ConfAction compareConfigs(@NonNull SPTPlaceCallbackConfig newConf,
        @NonNull SPTPlaceCallbackConfig oldConf) {
        // Only compare the configs if they have the same type and transition.
        if (newConf.type == PlaceType.CUSTOM && newConf.id != oldConf.id) {
            return ConfAction.ADD;
        }
        // Distance and coordinates are not compared, so a config that differs only in those yields
        // IGNORE and is not stored.
        boolean oldTimeFrame = newConf.afterHourOfTheDay == oldConf.afterHourOfTheDay; // false if changes
        oldTimeFrame = oldTimeFrame && newConf.beforeHourOfTheDay == oldConf.beforeHourOfTheDay;
        if (newConf.minHoursBetweenEvents != oldConf.minHoursBetweenEvents || !oldTimeFrame) {

            // Changes to any of the 3 triggers in this class will trigger an 'UPDATE'
            return ConfAction.UPDATE;
        } else {
            return ConfAction.IGNORE;
        }
    }

    static boolean isDifferentType(PlaceType currentType, PlaceType newType) {
        // From HOME or WORK only another type counts as different. From NONE or CUSTOM every type
        // counts, including another CUSTOM place.
        switch (currentType) {
            case HOME:
                if (newType != PlaceType.HOME) return true;
                break;
            case WORK:
                if (newType != PlaceType.WORK) return true;
                break;
            default:
                return true;
        }
        return false;
    }

    static boolean isWithinDistance(Context context, float distance, @Nullable Integer customDistance) {
        if (distance == -1) {
            // A distance of -1 never counts as within range
            return false;
        }
        PlaceSettings settings = RemoteParameters.factory.getInstance(context).getTrackingSettings();
        // A null custom distance falls back to the remote maximum. The comparison is strict, so a
        // fix exactly on the radius is not within it.
        int max = customDistance == null ? settings.getDistanceMax() : customDistance;
        return distance < max;
    }

    static boolean isInTimeSlot(SPTPlaceCallbackConfig conf) {
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY); // 0-23
        LogManager.debug("PlaceCallbackUtils", "currentHour: " + currentHour +
            " conf.beforeHourOfTheDay: " +
            conf.beforeHourOfTheDay +
            ", conf.afterHourOfTheDay: " +
            conf.afterHourOfTheDay);
        // The two bounds are joined by OR, so before 8 and after 18 allow the hours 0 to 7 and 18
        // to 23.
        return currentHour < conf.beforeHourOfTheDay || currentHour >= conf.afterHourOfTheDay;
    }

    @Nullable
    static SPTPlaceCallbackConfig findCustomConfigOutside(@NonNull Context context, int customPlaceId, LocationFix location, CopyOnWriteArrayList<SPTPlaceCallbackConfig> customConfigs) {
        if (location != null && customConfigs != null) {
            for (SPTPlaceCallbackConfig conf : customConfigs) {
                if (conf == null) {
                    continue;
                }
                // Only configs of the place currently held are checked.
                if (customPlaceId != conf.id) {
                    continue;
                }
                Location customLoc = new Location("Dummy Provider");
                customLoc.setLatitude(conf.latitude);
                customLoc.setLongitude(conf.longitude);
                LocationFix loc = new LocationFix(context, customLoc);
                // The fix must be strictly farther than the radius. A fix exactly on the radius
                // counts neither as outside here nor as inside in findConfigWithinRange.
                if (location.distanceTo(loc) > conf.distance) {
                    return conf;
                }
            }
        }
        return null;
    }

    /**
     * The first entry with the same type and transition (and, for custom places, the same id)
     * decides the action. With no such entry the result is ADD.
     */
    static ConfAction findConfigAction(@NonNull CopyOnWriteArrayList<SPTPlaceCallbackConfig> configs,
                                       @NonNull SPTPlaceCallbackConfig config) {
        for (SPTPlaceCallbackConfig existing : configs) {
            if (config.transition == existing.transition && config.type == existing.type
                && (config.type != PlaceType.CUSTOM || config.id == existing.id)) {
                return compareConfigs(config, existing);
            }
        }
        return SPTPlaceCallbackConfig.ConfAction.ADD;
    }
}
