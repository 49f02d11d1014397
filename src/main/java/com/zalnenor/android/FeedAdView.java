/*
 * Holds the ad placement id for a view, taken either from XML layout attributes or from code, and
 * rejects an id that FeedAd.validatePlacementId refuses. All three inflation constructors pass
 * their style arguments to readAttributes, which also applies the optional shutter drawable and
 * the loading-indicator flag. The code constructor skips attributes entirely and only checks and
 * stores the id.
 */
package com.zalnenor.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.android.min.BaseAdView;

public final class FeedAdView extends BaseAdView {


    /**
     * Assigned by every constructor and checked with FeedAd.validatePlacementId before the
     * constructor returns, so a constructed view always holds an id that passed that check.
     */
    @NonNull private String placementId;


    public FeedAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readAttributes(context, attrs, 0, 0);
    }


    public FeedAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.readAttributes(context, attrs, defStyleAttr, 0);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FeedAdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }


    public FeedAdView(Context context, @NonNull String placementId) {
        super(context);

        if (!FeedAd.validatePlacementId(placementId)) {
            throw new IllegalArgumentException("the placement id is not valid: " + placementId);
        }

        this.placementId = placementId;
    }


    /**
     * Attributes resolve through the theme, using the XML set first and then the given default
     * style attribute and resource. The typed array is recycled in the finally block even if
     * reading throws. Validation runs only after recycling, so an invalid id still releases the
     * array before the exception leaves the constructor.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        Resources.Theme theme = context.getTheme();
        TypedArray attributes = theme.obtainStyledAttributes(attrs, R.styleable.FeedAdView, defStyleAttr, defStyleRes);
        try {
            placementId = attributes.getString(R.styleable.FeedAdView_feedadPlacementId);

            Drawable shutter = attributes.getDrawable(R.styleable.FeedAdView_feedadShutterDrawable);
            // Without a shutter attribute the setter is not called, so whatever the base view sets
            // up stays in place.
            if (shutter != null) {
                setShutterDrawable(shutter);
            }

            // The loading indicator is on unless the layout sets it to false.
            setShowLoadingIndicator(attributes.getBoolean(R.styleable.FeedAdView_feedadShowLoadingIndicator, true));
        } finally {
            attributes.recycle();
        }

        if (!FeedAd.validatePlacementId(placementId)) {
            throw new IllegalArgumentException("the placement id is not valid: " + placementId);
        }
    }


    @Override
    @NonNull
    public String getPlacementId() {
        return placementId;
    }


    @Override
    public void setShutterDrawable(@Nullable Drawable shutterDrawable) {
        super.setShutterDrawable(shutterDrawable);
    }
}
