/*
 * Positions a transparent tap region with a close button over one corner of an anchor view in a
 * RelativeLayout. Callers set closePosition, closeEdge, anchorId, marginEnabled and density, then
 * call updateLayout to rebuild the alignment rules, and resize to scale the region. The button
 * starts invisible: setCloseButtonVisible shows it, makes the region visible and raises it above
 * its siblings. A click listener set on the region is also installed on the button, so a tap on
 * either reaches the same handler.
 */
package com.zendelia.visx.sdk;

import mraid.CloseEdge;
import mraid.ClosePosition;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class CloseEventRegion extends RelativeLayout {

    private static final int CLOSE_REGION_SIZE_DP = 30;
    private static final int CLOSE_BUTTON_MARGIN_DP = 15;

    public ImageButton closeButton;
    public CloseEdge closeEdge;
    public ClosePosition closePosition;
    public boolean marginEnabled;
    public int anchorId;
    public float density;

    public CloseEventRegion(Context context) {
        super(context);
        closeButton = new ImageButton(context);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        setBackgroundColor(Color.TRANSPARENT);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setVisibility(View.INVISIBLE);
        addView(closeButton);

        // The 30 is used as a raw pixel count here and in updateLayout. Only resize converts it by
        // density.
        RelativeLayout.LayoutParams LP = new RelativeLayout.LayoutParams(
                CLOSE_REGION_SIZE_DP, CLOSE_REGION_SIZE_DP);
        setLayoutParams(LP);
    }

    public void updateLayout() {
        // Without both a position and an edge, the current layout params are kept unchanged.
        if (closePosition == null || closeEdge == null)
            return;

        // Fresh params discard any size set by resize, so resize has to run after updateLayout for
        // the scaled size to survive.
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                CLOSE_REGION_SIZE_DP, CLOSE_REGION_SIZE_DP);

        if (closePosition == ClosePosition.TOP_RIGHT) {
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, anchorId);
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, anchorId);
        } else if (closePosition == ClosePosition.TOP_LEFT) {
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, anchorId);
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, anchorId);
        } else if (closePosition == ClosePosition.BOTTOM_LEFT) {
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, anchorId);
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, anchorId);
        } else {
            // Covers BOTTOM_RIGHT and any other position value.
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, anchorId);
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, anchorId);
        }

        // A margin is applied only when the edge is opposite the corner's vertical side. For
        // example, a top corner with a BOTTOM edge at density 2 gets a top margin of 15 * 2 = 30
        // px.
        if (marginEnabled) {
            if ((closePosition == ClosePosition.TOP_LEFT || closePosition == ClosePosition.TOP_RIGHT) && closeEdge == CloseEdge.BOTTOM) {
                layoutParams.topMargin = (int) (CLOSE_BUTTON_MARGIN_DP * density);
            } else if ((closePosition == ClosePosition.BOTTOM_LEFT || closePosition == ClosePosition.BOTTOM_RIGHT) && closeEdge == CloseEdge.TOP) {
                layoutParams.bottomMargin = (int) (CLOSE_BUTTON_MARGIN_DP * density);
            }
        }

        setLayoutParams(layoutParams);
    }

    public void resize(int adWidth, float density) {
        int calculatedSize = (int) (CLOSE_REGION_SIZE_DP * density);
        // The region may not exceed the ad width minus one margin. For example, at density 3 with
        // adWidth 100, the calculated size is 90 and the maximum is 100 - 45 = 55, so the region
        // becomes 55 px square.
        int maxSize = (int) (adWidth - CLOSE_BUTTON_MARGIN_DP * density);
        int actualSize = calculatedSize > maxSize ? maxSize : calculatedSize;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        getLayoutParams().height = actualSize;
        layoutParams.width = actualSize;
    }

    public void setCloseButtonVisible(boolean visible){
        if(visible){
            // Showing the button also forces the region VISIBLE. Hiding touches only the button
            // and leaves the region's own visibility as it was.
            setCloseRegionActive(true);
            closeButton.setVisibility(View.VISIBLE);
            bringToFront();
        } else {
            closeButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setCloseRegionActive(boolean active) {
        // GONE rather than INVISIBLE, so the region takes no layout space and gets no touches.
        setVisibility(active ? VISIBLE : GONE);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        super.setOnClickListener(listener);
        closeButton.setOnClickListener(listener);
    }
}
