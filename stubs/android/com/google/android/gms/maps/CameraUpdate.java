/* Stand-in for the Google Maps SDK's CameraUpdate (play-services-maps needs the Play services
 * app): a camera move, worked out against the map it is applied to (made by CameraUpdateFactory). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move { CameraPosition apply(GoogleMap map); }

    final Move move;

    CameraUpdate(Move move) { this.move = move; }
}
