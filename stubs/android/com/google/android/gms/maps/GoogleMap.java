/* Stand-in for the Google Maps SDK's GoogleMap (play-services-maps needs the Play services app,
 * which Robolectric lacks). It records instead of rendering: markers, polylines, the camera, the
 * style and the listeners. Camera moves take effect at once and then report the camera idle on the
 * main looper; the projection follows the camera; a tap on a marker in the map view clicks it. Its
 * view (MapSurface) draws the markers and lines on a plain background, no tiles. */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {
    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    final Map<Polyline, PolylineOptions> polylines = new LinkedHashMap<>();
    private final MapSurface view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), Projection.MIN_ZOOM, 0, 0);
    private MapStyleOptions mapStyle;
    private boolean myLocationEnabled;
    private boolean idlePending;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(MapSurface view) { this.view = view; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view::invalidate);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, view::invalidate);
        view.invalidate();
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition c = update.move.apply(this);
        camera = new CameraPosition(c.target, Math.max(Projection.MIN_ZOOM, Math.min(Projection.MAX_ZOOM, c.zoom)), c.tilt, c.bearing);
        view.invalidate();
        if (!idlePending) {
            idlePending = true;
            mainHandler.post(() -> {
                idlePending = false;
                if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
            });
        }
    }

    /** No animation: the camera is moved at once. */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public CameraPosition getCameraPosition() { return camera; }

    public Projection getProjection() { return new Projection(camera, viewWidth(), viewHeight(), density()); }

    public UiSettings getUiSettings() { return uiSettings; }

    public boolean setMapStyle(MapStyleOptions style) {
        // The style is stored without being parsed and is always reported as applied; the real map
        // returns false when the style JSON cannot be parsed.
        mapStyle = style;
        return true;
    }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        myLocationEnabled = enabled;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { onCameraIdleListener = listener; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }

    int viewWidth() { return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels; }

    int viewHeight() { return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels; }

    float density() { return view.getResources().getDisplayMetrics().density; }

    /** A tap on the view: the top visible marker under it is clicked; unhandled, the camera centres on it. */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        List<Map.Entry<Marker, MarkerOptions>> entries = new ArrayList<>(markers.entrySet());
        entries.sort((a, b) -> Float.compare(b.getValue().getZIndex(), a.getValue().getZIndex()));
        for (Map.Entry<Marker, MarkerOptions> entry : entries) {
            MarkerOptions m = entry.getValue();
            Bitmap icon = m.getIcon() != null ? m.getIcon().getBitmap() : null;
            // A marker with no icon bitmap cannot be tapped here, though the real map draws it
            // with its default pin, which can be tapped.
            if (!m.isVisible() || icon == null) continue;
            Point p = projection.toScreenLocation(m.getPosition());
            float left = p.x - m.getAnchorU() * icon.getWidth(), top = p.y - m.getAnchorV() * icon.getHeight();
            if (x >= left && x < left + icon.getWidth() && y >= top && y < top + icon.getHeight()) {
                // An unhandled click only moves the camera here; the real map also opens the
                // marker's info window.
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(entry.getKey()))
                    animateCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
                return;
            }
        }
    }
}
