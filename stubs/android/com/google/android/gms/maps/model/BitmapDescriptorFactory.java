/* Stand-in for the Google Maps SDK's BitmapDescriptorFactory (play-services-maps needs the Play
 * services app): copies the given bitmap into a BitmapDescriptor. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    /**
     * Only fromBitmap is here; the SDK factory also has defaultMarker, fromResource, fromAsset and
     * others.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image.copy(image.getConfig() != null ? image.getConfig() : Bitmap.Config.ARGB_8888, false));
    }
}
