/*
 * Pairs an android.util.Size holding an integer width and height with a PlacementType, and offers
 * named presets. Every preset is inline except the three INTERSTITIAL ones. Several presets share
 * dimensions and differ only by name or placement, such as HALFPAGE_300x600, UNDERSTITIAL_300x600
 * and INTERSTITIAL_300x600.
 */
package com.zendelia.visx.sdk.util.ad;

import android.util.Size;

public class AdSize {

    public static final AdSize SMARTPHONE_300x50 = new AdSize(new Size(300, 50), PlacementType.INLINE);

    public static final AdSize SMARTPHONE_300x75 = new AdSize(new Size(300, 75), PlacementType.INLINE);

    public static final AdSize SMARTPHONE_300x150 = new AdSize(new Size(300, 150), PlacementType.INLINE);

    public static final AdSize SMARTPHONE_320x50 = new AdSize(new Size(320, 50), PlacementType.INLINE);

    public static final AdSize BILLBOARD_970x250 = new AdSize(new Size(970, 250), PlacementType.INLINE);

    public static final AdSize LEADERBOARD_728x90 = new AdSize(new Size(728, 90), PlacementType.INLINE);

    public static final AdSize PUSHDOWN_970x90 = new AdSize(new Size(970, 90), PlacementType.INLINE);

    public static final AdSize HALFPAGE_300x600 = new AdSize(new Size(300, 600), PlacementType.INLINE);

    public static final AdSize PORTRAIT_300x1050 = new AdSize(new Size(300, 1050), PlacementType.INLINE);

    public static final AdSize SKYSCRAPER_160x60 = new AdSize(new Size(160, 60), PlacementType.INLINE);

    public static final AdSize UNDERSTITIAL_320x480 = new AdSize(new Size(320, 480), PlacementType.INLINE);

    public static final AdSize UNDERSTITIAL_300x600 = new AdSize(new Size(300, 600), PlacementType.INLINE);

    public static final AdSize MEDIUM_RECTANGLE_300x150 = new AdSize(new Size(300, 150), PlacementType.INLINE);

    public static final AdSize MEDIUM_RECTANGLE_300x250 = new AdSize(new Size(300, 250), PlacementType.INLINE);

    public static final AdSize UNDERSTITIAL_300x250 = new AdSize(new Size(300, 250), PlacementType.INLINE);

    public static final AdSize INTERSTITIAL_1x1 = new AdSize(new Size(1, 1), PlacementType.INTERSTITIAL);

    public static final AdSize INTERSTITIAL_320x480 = new AdSize(new Size(320, 480), PlacementType.INTERSTITIAL);

    public static final AdSize INTERSTITIAL_300x600 = new AdSize(new Size(300, 600), PlacementType.INTERSTITIAL);

    /**
     * Stores the given Size and placement exactly as passed; neither is checked for null.
     */
    public AdSize(Size size, PlacementType placementType) {
        this.size = size;
        this.placementType = placementType;
    }

    /**
     * Same as the two-argument constructor with PlacementType.INLINE.
     */
    public AdSize(Size size) {
        super();
        this.size = size;
        this.placementType = PlacementType.INLINE;//By default the placement type is inline
    }

    /**
     * Height and width are read from the stored Size on every call, so reassigning the public size
     * field changes what they return.
     */
    public int getHeight() {
        return size.getHeight();
    }

    public PlacementType getPlacementType() {
        return placementType;
    }

    /**
     * Public and non-final even on the shared static presets, so assigning a new Size or placement
     * to a preset changes it for every user of that preset.
     */
    public Size size;

    public PlacementType placementType;

    public int getWidth() {
        return  size.getWidth();
    }

}
