/* Stand-in for the Google Maps SDK's MarkerOptions (play-services-maps needs the Play services
 * app): a marker's settings; the stand-in Marker keeps its state in its own copy. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f, anchorV = 1f, alpha = 1f, zIndex;
    private boolean visible = true;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public MarkerOptions alpha(float alpha) { this.alpha = alpha; return this; }
    public MarkerOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public MarkerOptions visible(boolean visible) { this.visible = visible; return this; }

    public LatLng getPosition() { return position; }
    public BitmapDescriptor getIcon() { return icon; }
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
    public float getAlpha() { return alpha; }
    public float getZIndex() { return zIndex; }
    public boolean isVisible() { return visible; }

    /**
     * Not in the public class: a copy made through the setters, so changing the copy leaves these
     * options alone; position and icon are shared.
     */
    MarkerOptions copy() {
        return new MarkerOptions().position(position).icon(icon).anchor(anchorU, anchorV).alpha(alpha).zIndex(zIndex).visible(visible);
    }
}
