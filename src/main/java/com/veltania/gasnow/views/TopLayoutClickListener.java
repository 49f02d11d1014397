/*
 * Turns a View click into a call to the static TopLayout.onStartStopClick, passing the image
 * button, layout, action button, title view, recycler view, analytics and action callback fixed at
 * construction. Every field is final, so each instance always forwards the same references, and
 * changing one needs a new listener.
 */
package com.veltania.gasnow.views;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veltania.gasnow.utilities.Analytics;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Forwards clicks to {@link TopLayout#onStartStopClick}.
 */
public final class TopLayoutClickListener implements View.OnClickListener {
    public final ImageButton imageButton;
    public final TopLayout topLayout;
    public final Button actionButton;
    public final TextView titleView;
    public final RecyclerView recyclerView;
    public final Analytics analytics;
    public final Function0<Unit> onAction;

    public TopLayoutClickListener(
            final ImageButton imageButton,
            final TopLayout topLayout,
            final Button actionButton,
            final TextView titleView,
            final RecyclerView recyclerView,
            final Analytics analytics,
            final Function0<Unit> onAction) {
        this.imageButton = imageButton;
        this.topLayout = topLayout;
        this.actionButton = actionButton;
        this.titleView = titleView;
        this.recyclerView = recyclerView;
        this.analytics = analytics;
        this.onAction = onAction;
    }

    @Override
    public final void onClick(final View v) {
        // onStartStopClick is static, so topLayout travels as an ordinary argument rather than as
        // the receiver. The arguments must stay in this parameter order, with the clicked View
        // last.
        TopLayout.onStartStopClick(
                imageButton,
                topLayout,
                actionButton,
                titleView,
                recyclerView,
                analytics,
                onAction,
                v);
    }
}
