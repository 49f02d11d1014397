/*
 * Turns location fixes into enter and exit broadcasts for home, work and custom places.
 * onLocationUpdate checks the gates in PlaceCallbackUtils and lazily reloads persisted state.
 * processLocationChange then looks for an exit from the current place, and only after enough fixes
 * outside it does it look for entry into another place. Each detected transition goes through
 * sendCallbackIfNeeded, which applies per-transition throttling and the time slot before a local
 * broadcast is sent. Home and work configs live in filteredConfigs and all others in
 * customConfigs; both, together with the current place, are mirrored through PlaceCallbackHelper
 * so a new instance can pick them up.
 */
package com.lorveria.geodata.places;

import static com.lorveria.geodata.places.SPTPlaceCallbackConfig.PlaceTransition.ENTER;
import static com.lorveria.geodata.places.SPTPlaceCallbackConfig.PlaceTransition.EXIT;
import static com.lorveria.geodata.places.SPTPlaceCallbackConfig.PlaceType.HOME;
import static com.lorveria.geodata.places.SPTPlaceCallbackConfig.PlaceType.NONE;
import static com.lorveria.geodata.places.SPTPlaceCallbackConfig.PlaceType.WORK;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorveria.geodata.model.LocationFix;
import com.lorveria.geodata.places.SPTPlaceCallbackConfig.ConfAction;
import com.lorveria.geodata.places.SPTPlaceCallbackConfig.PlaceTransition;
import com.lorveria.geodata.places.SPTPlaceCallbackConfig.PlaceType;
import com.lorveria.helper.LogManager;
import com.lorveria.metadata.config.RemoteParameters;
import com.lorveria.metadata.config.beacon.PlaceSettings;
import com.lorveria.visits.model.VisitSummary;

import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlaceCallbackManager {

  private final static String TAG = "PlaceCallbackManager";

  @Nullable
  private LocationFix lastLocation;
  /**
   * Home and work configs, keyed by type and transition.
   */
  private CopyOnWriteArrayList<SPTPlaceCallbackConfig> filteredConfigs = new CopyOnWriteArrayList<>();
  /**
   * Configs of every other type, keyed by type, transition and id.
   */
  private CopyOnWriteArrayList<SPTPlaceCallbackConfig> customConfigs = new CopyOnWriteArrayList<>();
  /**
   * Place the user is currently held in; NONE before loading and after leaving a place without
   * entering another.
   */
  private SPTPlaceCallbackConfig.PlaceType currentType = SPTPlaceCallbackConfig.PlaceType.NONE;
  /**
   * Id of the config that set the current place; 0 when the user is in no place.
   */
  private int customPlaceId = 0;
  /**
   * Weighted count of fixes seen outside the current place. It is a float because inaccurate fixes
   * add less than one. It is kept only in memory, so a new instance starts from zero.
   */
  private float outsideCount = 0;

  public void onLocationUpdate(Context context, LocationFix location, VisitSummary visitSummaryModel){
    // Stops unless the remote place feature is on and the stored start flag is true.
    if (!PlaceCallbackUtils.canProcess(context)) {
      return;
    }
    LogManager.debug(TAG, "Received a new location to process");
    loadState(context);
    // Only fixes that changed the place are remembered. Fixes still inside, or only counted toward
    // leaving, keep the earlier lastLocation.
    if(processLocationChange(context, location, visitSummaryModel)){
      this.lastLocation = location;
      PlaceCallbackHelper.saveLastLocation(context, location);
    }
  }

  /**
   * Stores whether the manager should process incoming locations
   *
   * @param shouldStart should be true if you want incoming locations
   *                    to be processed
   */
  public void setShouldStart(Context context, boolean shouldStart) {
    PlaceCallbackHelper.setShouldStart(context, shouldStart);
  }

  /**
   * Add the given configuration to the internal data, making sure no
   * configuration overlap or get duplicated.
   *
   * @param config A PlaceCallbackConfig to be added to the internal saved configurations.
   */
  public void addConfig(Context context, SPTPlaceCallbackConfig config) {
    if (config == null) {
      return;
    }
    // Adding any non-null config re-enables processing, even if it was stopped before.
    this.setShouldStart(context, true);
    // HOME and WORK go to the filtered list; every other type, NONE included, goes to the custom
    // list.
    boolean useRegular =
        config.getType() == HOME ||
            config.getType() == WORK;
    if (useRegular) {
      addOrUpdateFilterConfig(context, config);
    } else {
      addOrUpdateCustomConfig(context, config);
    }
  }

  /**
   * Returns true in case we know with certitude that the user is
   * located in the given place.
   *
   * @param targetType Place type you want to check
   * @return True if user is located in the target place.
   */
  public boolean isInPlace(SPTPlaceCallbackConfig.PlaceType targetType) {
    // Reads only the in-memory type, so before the first processed update it reports NONE whatever
    // is stored.
    return currentType == targetType;
  }

  private void loadState(Context context){
    // Loads everything at once on the first use. Later calls keep the in-memory copies, which
    // addConfig refreshes from storage when it merges.
    if(lastLocation == null) {
      LogManager.debug(TAG, "Initializing PlaceCallbacks Manager");
      this.lastLocation = PlaceCallbackHelper.getLastLocation(context);
      this.customPlaceId = PlaceCallbackHelper.getCustomPlaceId(context);
      this.currentType = PlaceCallbackHelper.getLastLocationFilter(context);
      this.filteredConfigs = PlaceCallbackHelper.getFilteredConfigs(context);
      this.customConfigs = PlaceCallbackHelper.getCustomConfigs(context);
    }
  }

  private boolean checkEnteredPlace(Context context, LocationFix location, VisitSummary visitSummary){
    Boolean isNewPlace = false;
    SPTPlaceCallbackConfig enteredConfig = findEnterConfig(context, location, visitSummary);
    // isDifferentType accepts any match when the current place is NONE or CUSTOM. When the current
    // place is HOME or WORK, a match of that same type is not treated as new.
    if(enteredConfig != null && PlaceCallbackUtils.isDifferentType(currentType, enteredConfig.getType())){
      isNewPlace = true;
      // findConfigWithinRange can return an EXIT custom config, which still moves the current
      // place but sends nothing. The id check also skips a callback for a config whose id is the
      // one already held.
      if(enteredConfig.getTransition() == ENTER && enteredConfig.getId() != customPlaceId) {
        sendCallbackIfNeeded(context, enteredConfig);
      }
      // Runs even when no callback is sent, so the following fixes look for the exit of this
      // place.
      setCurrentPlace(context, enteredConfig.getType(), enteredConfig.getId());
    }
    if(!isNewPlace){
      LogManager.debug(TAG, "We didn't enter a new place");
    }
    return isNewPlace;
  }

  /**
   * Sends callback for the given config if needed. Alerts all registered
   * lstners if necessary
   *
   * @param conf A PlaceCallbackConfig in which to search if we need to send a callback
   */
  private void sendCallbackIfNeeded(Context context, @NonNull SPTPlaceCallbackConfig conf) {
    PlaceState state = PlaceCallbackHelper.getState(context, conf.getType(), conf.getTransition());
    // A fresh PlaceState carries the epoch as its last event, so the minimum-gap check in
    // shouldCallback passes.
    if(state == null){
      state = new PlaceState();
    }
    // Non-custom configs must also be present in filteredConfigs. Default configs built by
    // PlaceCallbackUtils are never stored there, so they never broadcast; they only raise
    // ignoredCount while inside the time slot.
    boolean shallCallback = PlaceCallbackUtils.shouldCallback(conf, state,
        conf.getType() == PlaceType.CUSTOM, filteredConfigs);
    boolean inTimeSlot = PlaceCallbackUtils.isInTimeSlot(conf);
    LogManager.debug(TAG, "Shall callback: " + shallCallback + ", timeSlot ok: " + inTimeSlot);
    if (shallCallback && inTimeSlot) {
      // Only custom places carry an id in the broadcast.
      Integer id = (conf.getType() == PlaceType.CUSTOM) ? conf.id : null;
      sendPlaceBroadcast(context, conf.getType(), conf.getTransition(), id);
      state.lastEventDate = new Date();
      state.ignoredCount = 0;
      PlaceCallbackHelper.saveState(context, state, conf.getType(), conf.getTransition());
    }else if (inTimeSlot) {
      state.ignoredCount++;
      PlaceCallbackHelper.saveState(context, state, conf.getType(), conf.getTransition());
    }
  }

  private boolean processLocationChange(Context context, LocationFix location, VisitSummary visitSummary) {
    SPTPlaceCallbackConfig exitedConfig = findExitConfig(context, location, visitSummary);
    // Work is done only when the user is in no place, or when the exit lookup reports this fix as
    // outside the current place. Otherwise the fix is inside, and the outside count restarts
    // below.
    if (currentType == PlaceType.NONE || exitedConfig != null) {
      boolean newLocation = true;
      if (currentType != PlaceType.NONE) {
        LogManager.debug(TAG, "Last location was a meaningful place, let's make sure we exit it");
        // Leaving needs several outside fixes. Until updateOutsideCount reaches the remote
        // minimum, the place is kept and false is returned, so this fix is not saved.
        if (updateOutsideCount(context, location.getAccuracy())) {
          return false;
        }
        // findCustomConfigOutside matches on id only and can return an ENTER config; that still
        // ends the stay in the place but sends no exit callback.
        if(exitedConfig.getTransition() == EXIT) {
          sendCallbackIfNeeded(context, exitedConfig);
        }
        LogManager.debug(TAG, "Now let's see if we entered a new place");
        // findEnterConfig still sees the old type here, so leaving HOME looks for WORK or a custom
        // place, not for HOME again.
        if (!checkEnteredPlace(context, location, visitSummary)) {
          LogManager.debug(TAG, "We didn't, let's set PlaceType to NONE");
          setCurrentPlace(context, NONE, 0);
        }
      } else {
        LogManager.debug(TAG, "Last Location was none, let's see if we entered a new place...");
        newLocation = checkEnteredPlace(context, location, visitSummary);
      }
      // True after an exit even when no new place was entered, so the fix is saved as
      // lastLocation.
      return newLocation;
    }
    LogManager.debug(TAG, "The processed location did not trigger any callback");
    // A single fix back inside wipes out any partial progress toward leaving.
    outsideCount = 0;
    return false;
  }

  /**
   * Keeps memory and storage in step; loadState reads both of these values back.
   */
  private void setCurrentPlace(Context context, SPTPlaceCallbackConfig.PlaceType newType, int customPlaceId){
    LogManager.debug(TAG, "We are now considered in: " + newType + " and id: " + customPlaceId);
    this.currentType = newType;
    this.customPlaceId = customPlaceId;
    PlaceCallbackHelper.saveLastLocationFilter(context, newType);
    PlaceCallbackHelper.saveCustomPlaceId(context, customPlaceId);
  }

  @Nullable
  private SPTPlaceCallbackConfig findExitConfig(Context context, LocationFix location, VisitSummary visitSummaryModel){
    SPTPlaceCallbackConfig exitedConfig = null;
    // NONE has no place to leave, so the result stays null.
    switch (currentType) {
      case HOME:
      case WORK:
        exitedConfig = PlaceCallbackUtils.findHomeWorkConfig(context, location, visitSummaryModel, currentType, EXIT, filteredConfigs);
        break;
      case CUSTOM:
        // Matched by the stored custom id, with any transition.
        exitedConfig = PlaceCallbackUtils.findCustomConfigOutside(context, customPlaceId, location, customConfigs);
    }
    return exitedConfig;
  }

  @Nullable
  private SPTPlaceCallbackConfig findEnterConfig(Context context, LocationFix location, VisitSummary visitSummaryModel){
    SPTPlaceCallbackConfig enteredConfig = null;
    // The current type is never searched again. From HOME, WORK is tried and then custom places;
    // from WORK, HOME and then custom places; from NONE or CUSTOM the order is HOME, WORK, then
    // custom places.
    switch (currentType) {
      case HOME:
        enteredConfig = PlaceCallbackUtils.findHomeWorkConfig(context, location, visitSummaryModel, WORK, ENTER, filteredConfigs);
        if (enteredConfig == null) {
          enteredConfig = PlaceCallbackUtils.findConfigWithinRange(context, location, customConfigs);
        }
        break;
      case WORK:
        enteredConfig = PlaceCallbackUtils.findHomeWorkConfig(context, location, visitSummaryModel, HOME, ENTER, filteredConfigs);
        if (enteredConfig == null) {
          enteredConfig = PlaceCallbackUtils.findConfigWithinRange(context, location, customConfigs);
        }
        break;
      case NONE:
      case CUSTOM:
        enteredConfig = PlaceCallbackUtils.findHomeWorkConfig(context, location, visitSummaryModel, HOME, ENTER, filteredConfigs);
        if (enteredConfig == null) {
          enteredConfig = PlaceCallbackUtils.findHomeWorkConfig(context, location, visitSummaryModel, WORK, ENTER, filteredConfigs);
        }
        if (enteredConfig == null) {
          enteredConfig = PlaceCallbackUtils.findConfigWithinRange(context, location, customConfigs);
        }
    }
    return enteredConfig;
  }

  private void addOrUpdateFilterConfig(Context context, SPTPlaceCallbackConfig conf) {
    // The stored list, not the in-memory one, is the base for the merge, and the result replaces
    // both.
    filteredConfigs = PlaceCallbackHelper.getFilteredConfigs(context);
    // IGNORE leaves storage untouched, UPDATE replaces the entry with the same type and
    // transition, and ADD appends.
    ConfAction action = PlaceCallbackUtils.findConfigAction(filteredConfigs, conf);
    if (action == ConfAction.IGNORE) {
      return;
    } else if (action == ConfAction.UPDATE) {
      SPTPlaceCallbackConfig old = PlaceCallbackUtils.findMatchingConfig(filteredConfigs, conf);
      filteredConfigs.remove(old);
    }
    LogManager.debug(TAG, "Setting new configuration for filter " + conf.type.toString() + " with transition: " + conf.transition.toString());
    filteredConfigs.add(conf);
    PlaceCallbackHelper.saveFilteredConfigs(context, filteredConfigs);
  }

  private void addOrUpdateCustomConfig(Context context, SPTPlaceCallbackConfig conf) {
    // Same merge as addOrUpdateFilterConfig, but custom entries also match on id, so each custom
    // place keeps one entry per transition.
    customConfigs = PlaceCallbackHelper.getCustomConfigs(context);
    ConfAction action = PlaceCallbackUtils.findConfigAction(customConfigs, conf);
    if (action == ConfAction.IGNORE) {
      return;
    } else if (action == ConfAction.UPDATE) {
      SPTPlaceCallbackConfig old = PlaceCallbackUtils.findMatchingConfig(customConfigs, conf);
      customConfigs.remove(old);
    }
    LogManager.debug(TAG, "Setting new configuration for custom " + conf.type.toString());
    customConfigs.add(conf);
    PlaceCallbackHelper.saveCustomConfigs(context, customConfigs);
  }

  private void sendPlaceBroadcast(Context context, PlaceType type, PlaceTransition transition, @Nullable Integer customId) {
    LogManager.debug(TAG, "Sending a Broadcast because the user " + transition + "S " + type + " place");
    Intent intent = new Intent();

    // NONE gets no spt_type extra. The enum values go in as Serializable extras.
    switch (type) {
      case HOME:
        intent.putExtra("spt_type", HOME);
        break;
      case WORK:
        intent.putExtra("spt_type", WORK);
        break;
      case CUSTOM:
        intent.putExtra("spt_type", SPTPlaceCallbackConfig.PlaceType.CUSTOM);
        // customId is non-null only for CUSTOM, as set by sendCallbackIfNeeded.
        intent.putExtra("spt_id", customId);
        break;
    }
    intent.putExtra("spt_transition", transition);
    intent.setAction("com.singlespot.broadcast.PLACE_CALLBACK");
    // Delivered only within this app's process through LocalBroadcastManager.
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Returns true while the user should still count as inside the current place.
   */
  private boolean updateOutsideCount(Context context, float accuracy) {
    PlaceSettings settings = RemoteParameters.factory.getInstance(context).getTrackingSettings();
    int locationsOutsideCount = settings.getMinLocationsOutside();
    // Fixes at or below the accuracy threshold count as one; worse fixes count 100 divided by
    // their accuracy. With a minimum of 3 and fixes at 200 m above the threshold, each adds 0.5,
    // so six such fixes are needed.
    if (accuracy <= settings.getMinAccThreshold()) {
      outsideCount++;
    } else {
      outsideCount += 1.f / accuracy * 100;
    }
    if (outsideCount < locationsOutsideCount) {
      LogManager.debug(TAG, "Location is still inside " + currentType + ": mLocationsOutsidePlaceCount = " + outsideCount);
      return true;
    }
    LogManager.debug(TAG, "Place was reset, we're considered outside: " + currentType.toString());
    // Reset so the next stay starts counting from zero.
    outsideCount = 0;
    return false;
  }
}
