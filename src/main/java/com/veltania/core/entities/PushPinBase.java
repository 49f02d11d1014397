/*
 * Keeps a pin's location, its state set and a map from event names to listener lists. setState is
 * the only place in this class that fires an event.
 */
package com.veltania.core.entities;

import android.location.Location;

import com.veltania.core.events.EventListener;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

/**
 * A pin on the map: its location, its state, and listeners for its named events. Setting the
 * state fires "stateChanged", even when the same set is assigned again after a change in place.
 */
public abstract class PushPinBase {
    private Location location;
    /**
     * Starts as an empty set, so getState() returns null only after setState has been given null.
     */
    private EnumSet<PushPinState> state = EnumSet.noneOf(PushPinState.class);
    private final HashMap<String, List<EventListener>> listeners = new HashMap<>();

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Where the pin is drawn; the pin's own location unless a subclass places it elsewhere.
     */
    public Location getMapLocation() {
        return location;
    }

    public EnumSet<PushPinState> getState() {
        return state;
    }

    public void setState(EnumSet<PushPinState> state) {
        // The caller's set is stored as given, not copied. Later changes made through either
        // reference show here without any event until setState runs again.
        this.state = state;
        fire("stateChanged");
    }

    public void addListener(String event, EventListener listener) {
        List<EventListener> list = listeners.get(event);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(event, list);
        }
        // The same listener can be added twice, and it is then called twice per event.
        list.add(listener);
    }

    public void removeListener(String event, EventListener listener) {
        List<EventListener> list = listeners.get(event);
        if (list != null) {
            // List.remove drops only the first match, and a list emptied this way stays in the
            // map.
            list.remove(listener);
        }
    }

    private void fire(String event) {
        List<EventListener> list = listeners.get(event);
        if (list == null) {
            return;
        }
        // A copy, because a listener may remove itself while the event is handed on.
        for (EventListener listener : new ArrayList<>(list)) {
            listener.onEvent();
        }
    }
}
