/* Stand-in for MPAndroidChart's MarkerView (MPAndroidChart is not served): a view from a layout
 * that the LineChart draws at the selected point, moved by getOffset(). */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {
    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
        fitContent();
    }

    private void fitContent() {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    public MPPointF getOffset() { return new MPPointF(); }

    /** Called with the selected point before drawing; lays the view out again for its new content. */
    public void refreshContent(Entry entry, Highlight highlight) { fitContent(); }

    /** Draws this view with its top left corner at the point moved by getOffset(). */
    public void draw(Canvas canvas, float posX, float posY) {
        // Uses getOffset() unchanged; MPAndroidChart's MarkerView draws with
        // getOffsetForDrawingAtPoint, which also shifts the marker to keep it inside the chart.
        MPPointF offset = getOffset();
        int saved = canvas.save();
        canvas.translate(posX + offset.x, posY + offset.y);
        draw(canvas);
        canvas.restoreToCount(saved);
    }
}
