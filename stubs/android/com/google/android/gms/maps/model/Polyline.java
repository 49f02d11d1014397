/* Stand-in for the Google Maps SDK's Polyline (play-services-maps needs the Play services app): a
 * line on the stand-in GoogleMap, which holds it until remove(). */
package com.google.android.gms.maps.model;

import java.util.Map;

public final class Polyline {
    private final Map<Polyline, PolylineOptions> owner;
    private final Runnable onChange;

    /** Stand-in internal: made by GoogleMap.addPolyline, which passes its line table. */
    public Polyline(PolylineOptions options, Map<Polyline, PolylineOptions> owner, Runnable onChange) {
        this.owner = owner;
        this.onChange = onChange;
        // Kept uncopied, so later edits to the options show here, unlike in the SDK.
        owner.put(this, options);
    }

    public void remove() {
        if (owner.remove(this) != null) onChange.run();
    }
}
