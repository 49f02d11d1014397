/* Stand-in for MPAndroidChart's LineChart (MPAndroidChart is not served): a plain view that keeps
 * the LineData it is given and draws it simply, scaled to fit: grid lines and end labels of the
 * enabled axes, each line with its circles and values, the legend, the description, and the marker
 * at the point selected by a tap (or highlightValue). No zooming or scrolling. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

public class LineChart extends View {
    private static final ValueFormatter PLAIN = new ValueFormatter() {};

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private String noDataText = "No data";
    private MarkerView marker;
    private Highlight highlight;
    // The last drawing's plot area and value ranges, for taps.
    private float left, top, right, bottom, minX, maxX, minY, maxY;

    public LineChart(Context context) { super(context); }

    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public LineChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public LineData getData() { return data; }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    /** Removes the data; the no-data text shows. */
    public void clear() { setData(null); }

    /** Shows all the data (the stand-in is never zoomed). */
    public void fitScreen() { invalidate(); }

    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    public Description getDescription() { return description; }

    public Legend getLegend() { return legend; }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public MarkerView getMarker() { return marker; }

    public void setMarker(MarkerView marker) { this.marker = marker; }

    /** Selects a point (null: none); the marker is drawn there. */
    public void highlightValue(Highlight highlight) {
        this.highlight = highlight;
        invalidate();
    }

    private boolean hasEntries() {
        if (data == null) return false;
        for (LineDataSet set : data.getDataSets()) if (set.getEntryCount() > 0) return true;
        return false;
    }

    private float px(float dp) { return dp * getResources().getDisplayMetrics().density; }

    private void text(ComponentBase component) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(component.getTextColor());
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, component.getTextSize(), getResources().getDisplayMetrics()));
    }

    private static String label(AxisBase axis, float value) {
        return (axis.getValueFormatter() != null ? axis.getValueFormatter() : PLAIN).getFormattedValue(value);
    }

    private float x(float value) { return maxX > minX ? left + (value - minX) / (maxX - minX) * (right - left) : (left + right) / 2; }

    private float y(float value) { return maxY > minY ? bottom - (value - minY) / (maxY - minY) * (bottom - top) : (top + bottom) / 2; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasEntries()) {
            if (noDataText != null && !noDataText.isEmpty()) {
                // The no-data text takes the description's colour and size here; MPAndroidChart
                // draws it with its own paint, set by setNoDataTextColor.
                text(description);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }
            return;
        }
        minX = minY = Float.POSITIVE_INFINITY;
        maxX = maxY = Float.NEGATIVE_INFINITY;
        for (LineDataSet set : data.getDataSets())
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        float pad = px(8);
        text(axisLeft);
        float leftLabels = axisLeft.isEnabled() ? Math.max(paint.measureText(label(axisLeft, minY)), paint.measureText(label(axisLeft, maxY))) + pad : 0;
        text(axisRight);
        float rightLabels = axisRight.isEnabled() ? Math.max(paint.measureText(label(axisRight, minY)), paint.measureText(label(axisRight, maxY))) + pad : 0;
        text(xAxis);
        float xLabels = xAxis.isEnabled() ? paint.getTextSize() + pad : 0;
        text(legend);
        float legendRow = legend.isEnabled() ? paint.getTextSize() + pad : 0;
        left = pad + leftLabels;
        right = getWidth() - pad - rightLabels;
        top = pad;
        bottom = getHeight() - pad - xLabels - legendRow;

        paint.setStrokeWidth(px(0.5f));
        if (xAxis.isEnabled()) {
            text(xAxis);
            canvas.drawText(label(xAxis, minX), left, bottom + xLabels, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(label(xAxis, maxX), right, bottom + xLabels, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            if (xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(left, top, left, bottom, paint);
                canvas.drawLine(right, top, right, bottom, paint);
            }
        }
        for (YAxis axis : new YAxis[] { axisLeft, axisRight }) {
            if (!axis.isEnabled()) continue;
            text(axis);
            float at = axis == axisLeft ? pad : right + pad;
            canvas.drawText(label(axis, maxY), at, top + paint.getTextSize(), paint);
            canvas.drawText(label(axis, minY), at, bottom, paint);
            if (axis.isDrawGridLinesEnabled()) {
                canvas.drawLine(left, top, right, top, paint);
                canvas.drawLine(left, bottom, right, bottom, paint);
            }
        }

        float legendX = left;
        for (LineDataSet set : data.getDataSets()) {
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) path.moveTo(x(e.getX()), y(e.getY())); else path.lineTo(x(e.getX()), y(e.getY()));
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(px(set.getLineWidth()));
            canvas.drawPath(path, paint);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (set.isDrawCirclesEnabled()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(x(e.getX()), y(e.getY()), px(3), paint);
                }
                if (set.isDrawValuesEnabled()) {
                    // Value labels take the left axis's text colour and size and the plain
                    // formatter here, not the data set's own value colour, size and formatter as
                    // in MPAndroidChart.
                    text(axisLeft);
                    canvas.drawText(PLAIN.getFormattedValue(e.getY()), x(e.getX()), y(e.getY()) - px(5), paint);
                }
            }
            if (legend.isEnabled() && set.getLabel() != null) {
                text(legend);
                float size = paint.getTextSize();
                paint.setColor(set.getColor());
                canvas.drawRect(legendX, getHeight() - pad - size * 0.8f, legendX + size * 0.8f, getHeight() - pad, paint);
                paint.setColor(legend.getTextColor());
                canvas.drawText(set.getLabel(), legendX + size, getHeight() - pad, paint);
                legendX += size * 2 + paint.measureText(set.getLabel());
            }
        }
        if (description.isEnabled() && !description.getText().isEmpty()) {
            text(description);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - pad, getHeight() - pad, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
        if (marker != null && highlight != null && highlight.getDataSetIndex() < data.getDataSetCount()) {
            LineDataSet set = data.getDataSets().get(highlight.getDataSetIndex());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (e.getX() == highlight.getX() && e.getY() == highlight.getY()) {
                    marker.refreshContent(e, highlight);
                    marker.draw(canvas, x(e.getX()), y(e.getY()));
                    break;
                }
            }
        }
    }

    /** A tap selects the nearest point; the marker shows it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasEntries()) return false;
        // Any ACTION_UP selects the nearest point, however far away it is; MPAndroidChart ignores
        // taps farther than its maximum highlight distance.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            Highlight nearest = null;
            float best = Float.POSITIVE_INFINITY;
            for (int s = 0; s < data.getDataSetCount(); s++) {
                LineDataSet set = data.getDataSets().get(s);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float d = (float) Math.hypot(x(e.getX()) - event.getX(), y(e.getY()) - event.getY());
                    if (d < best) {
                        best = d;
                        nearest = new Highlight(e.getX(), e.getY(), s);
                    }
                }
            }
            highlightValue(nearest);
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() { return super.performClick(); }
}
