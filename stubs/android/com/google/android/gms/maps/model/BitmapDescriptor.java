/* Stand-in for the Google Maps SDK's BitmapDescriptor (play-services-maps needs the Play services
 * app): holds its own copy of a marker image, so callers may recycle theirs. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) { this.bitmap = bitmap; }

    /** Stand-in internal: the image the stand-in map view draws. */
    public Bitmap getBitmap() { return bitmap; }
}
