package com.zalnenor.android.min;

import androidx.annotation.Nullable;

import java.util.Objects;

public class MainViewTracker {

    // main view is the one with the largest visible area percentage
    @Nullable public BaseAdView getMainView() {
        // Null when no view is tracked.
        return (BaseAdView) visibleAreaTracker.firstObservable.get();
    }

    // tracked views, sorted by visible area percentage in descending order
    public final SortedObservableSet visibleAreaTracker = new SortedObservableSet<>(
            BaseAdView::getVisibleAreaPercentage,
            (ap1, ap2) -> ap2.compareTo(ap1));


    public static MainViewTracker instance;
    public static MainViewTracker getInstance() {
        if (instance == null) {
            instance = new MainViewTracker();
        }
        return instance;
    }
    public MainViewTracker() {
        // The listener gets the current top view and tells it that it became the main view. A null
        // view is ignored.
        visibleAreaTracker.addListener(ov->{
            BaseAdView view = (BaseAdView) ov;
            Objects.toString(view == null ? "null" : view.getTag());
            if (view != null) {
                view.onBecomeMainView();
            }
        });
    }
}
