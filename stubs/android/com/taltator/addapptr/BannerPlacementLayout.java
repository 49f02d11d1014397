/* Stand-in for the AATKit ad SDK's BannerPlacementLayout (the ad SDK is not here, and no ad
 * network is reached): the view a banner placement shows its ad in; empty here. */
package com.taltator.addapptr;

import android.content.Context;
import android.widget.FrameLayout;

public class BannerPlacementLayout extends FrameLayout {
    public BannerPlacementLayout(Context context) { super(context); }

    /** Releases the banner: the view is emptied. */
    public void destroy() { removeAllViews(); }
}
