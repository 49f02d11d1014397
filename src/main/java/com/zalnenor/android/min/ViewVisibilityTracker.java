package com.zalnenor.android.min;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

import com.zalnenor.android.core.SdkCore;

/**
 * Special helper class to receive a signal when a view is visible and a % checker
 */
public class ViewVisibilityTracker {

	@NonNull
	public final View view;
	@NonNull
	public final Listener<Float> callback;
	public final VisibilityListener listener;

	public final Rect drawingRect;
	public final Rect globalRect;
	public Boolean lastVisible = null;
	public Long lastArea = null;
	public boolean tracking = false;
	public float visiblePercent = 0;

	public class VisibilityListener implements
		ViewTreeObserver.OnScrollChangedListener,
		ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {
			update();
		}

		@Override
		public void onScrollChanged() {
			update();
		}
	}

	public ViewVisibilityTracker(@NonNull final View view, @NonNull final Listener<Float> callback) {

		this.view = view;
		this.callback = callback;
		this.listener = new VisibilityListener();

		this.drawingRect = new Rect();
		this.globalRect = new Rect();
	}

	/**
	 * Starts tracking of the value
	 */
	public void start() {

		// The flag is set before update so start reports the current area right away.
		tracking = true;
		view.getViewTreeObserver().addOnScrollChangedListener(listener);
		view.getViewTreeObserver().addOnGlobalLayoutListener(listener);

		update();
	}

	/**
	 * Stops tracking and removes all measurement and listening observers
	 */
	public void stop() {

		// Clearing the flag first makes the following update report an area of 0.
		tracking = false;
		view.getViewTreeObserver().removeOnScrollChangedListener(listener);
		view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);

		update();
	}

	/**
	 * Forces an update on the actual rect and checks
	 */
	public void update() {

		long visibleArea = 0;

		if (tracking && view.isShown()) {

			final Context context = view.getContext();

			// Only measure when the view's activity is the current one, or when that is unknown

			SdkCore.ActivityInfo current = SdkCore.getInstance().getCurrentActivity();

			// Measures only when the view's activity hash matches the current activity, when the
			// view has no Activity context, or when no current activity is known.
			if (!(context instanceof Activity) || null == current || context.hashCode() == current.activityHash) {

				view.getDrawingRect(drawingRect);

				// If the view has no actual dimension it is pretty useless to continue

				if (0 != Math.abs((long) drawingRect.width() * drawingRect.height())) {

					if (view.getGlobalVisibleRect(globalRect)) {

						visibleArea = Math.abs((long) globalRect.width() * globalRect.height());
					}
				}
			}
		}

		final Boolean visibility = visibleArea > 0;

		// Stored but never reported to the callback.
		if (!visibility.equals(lastVisible)) {

			lastVisible = visibility;
		}

		// The callback fires only when the area changes. The first update always fires because
		// lastArea starts null.
		if (!Long.valueOf(visibleArea).equals(lastArea)) {

			lastArea = visibleArea;

			final float viewArea = view.getMeasuredWidth() * view.getMeasuredHeight();
			// The percentage is relative to the measured size. For example, 540×480 visible of a
			// 1080×960 view gives 25. A zero measured size gives 0.
			final float percent = viewArea > 0 ? (visibleArea / viewArea) * 100 : 0;

			visiblePercent = percent;

			callback.accept(percent);
		}
	}
}
