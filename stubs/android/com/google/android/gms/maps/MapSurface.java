/* Part of the Google Maps stand-in (not an SDK class): the plain view SupportMapFragment shows. It
 * draws the stand-in GoogleMap's lines and visible markers where the projection puts them, on a
 * flat background (no tiles), and passes taps on to the map. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

final class MapSurface extends View {
    GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MapSurface(Context context) {
        super(context);
        setBackgroundColor(0xffe8e6df);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) return;
        Projection projection = map.getProjection();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(255);
        for (PolylineOptions line : map.polylines.values()) {
            Path path = new Path();
            for (LatLng latLng : line.getPoints()) {
                Point p = projection.toScreenLocation(latLng);
                if (path.isEmpty()) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
        List<MarkerOptions> markers = new ArrayList<>(map.markers.values());
        markers.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        for (MarkerOptions m : markers) {
            Bitmap icon = m.getIcon() != null ? m.getIcon().getBitmap() : null;
            // A marker with no icon is skipped here, whereas the Maps SDK draws its default pin
            // for one.
            if (!m.isVisible() || icon == null) continue;
            Point p = projection.toScreenLocation(m.getPosition());
            paint.setAlpha(Math.round(255 * Math.max(0f, Math.min(1f, m.getAlpha()))));
            canvas.drawBitmap(icon, p.x - m.getAnchorU() * icon.getWidth(), p.y - m.getAnchorV() * icon.getHeight(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No gesture pans or zooms this view, unlike the SDK map; every finger lift is passed to
        // map.onTap, even at the end of a drag.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && map != null) {
            map.onTap(event.getX(), event.getY());
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() { return super.performClick(); }
}
