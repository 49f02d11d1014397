/* Stand-in for the Google Maps SDK's Marker (play-services-maps needs the Play services app): a
 * marker on the stand-in GoogleMap, which holds it until remove(). Changes redraw the map view. */
package com.google.android.gms.maps.model;

import java.util.Map;

/**
 * The SDK Marker has many more methods, such as setPosition, getId and showInfoWindow; this one
 * has only those shown.
 */
public final class Marker {
    private final MarkerOptions state;
    private final Map<Marker, MarkerOptions> owner;
    private final Runnable onChange;
    private Object tag;

    /** Stand-in internal: made by GoogleMap.addMarker, which passes its marker table. */
    public Marker(MarkerOptions options, Map<Marker, MarkerOptions> owner, Runnable onChange) {
        this.state = options.copy();
        this.owner = owner;
        this.onChange = onChange;
        owner.put(this, state);
    }

    public LatLng getPosition() { return state.getPosition(); }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public void setIcon(BitmapDescriptor icon) { state.icon(icon); onChange.run(); }
    public boolean isVisible() { return state.isVisible(); }
    public void setVisible(boolean visible) { state.visible(visible); onChange.run(); }
    public float getAlpha() { return state.getAlpha(); }
    public void setAlpha(float alpha) { state.alpha(alpha); onChange.run(); }

    public void remove() {
        if (owner.remove(this) != null) onChange.run();
    }
}
