/* Stand-in for the AATKit ad SDK's public entry point (the ad SDK is not here, and no ad network
 * is reached): nothing loads. Placements get ids and, for banners, an empty placement view; every
 * load request (reload, auto-reload start) is answered with aatkitNoAd on the main looper, and
 * nothing can be shown. */
package com.taltator.addapptr;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.taltator.addapptr.ad.VASTAdData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AATKit {
    /** The SDK's callbacks to the app. */
    public interface Delegate {
        void aatkitHaveAd(int placementId);

        void aatkitNoAd(int placementId);

        void aatkitPauseForAd(int placementId);

        void aatkitResumeAfterAd(int placementId);

        void aatkitShowingEmpty(int placementId);

        void aatkitUserEarnedIncentive(int placementId, AATKitReward reward);

        void aatkitObtainedAdRules(boolean fromTheServer);

        void aatkitUnknownBundleId();

        void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout bannerView);

        void aatkitHaveVASTAd(int placementId, VASTAdData data);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<PlacementSize> placements = new ArrayList<>();
    private static final Map<Integer, BannerPlacementLayout> placementViews = new HashMap<>();
    private static Context context;
    private static Delegate delegate;

    private AATKit() {}

    public static void init(AATKitConfiguration configuration) {
        context = configuration.application;
        delegate = configuration.getDelegate();
        placements.clear();
        placementViews.clear();
    }

    public static void reconfigure(AATKitRuntimeConfiguration configuration) {}

    public static void onActivityResume(Activity activity) {}

    public static void onActivityPause(Activity activity) {}

    /** Returns the placement's id (its index). */
    public static int createPlacement(String name, PlacementSize size) {
        placements.add(size);
        return placements.size() - 1;
    }

    /** The empty view of a banner placement; null for other placements. */
    public static View getPlacementView(int placementId) {
        if (placementId < 0 || placementId >= placements.size() || placements.get(placementId) == PlacementSize.Fullscreen) return null;
        BannerPlacementLayout view = placementViews.get(placementId);
        if (view == null) placementViews.put(placementId, view = new BannerPlacementLayout(context));
        return view;
    }

    public static boolean reloadPlacement(int placementId, boolean force) {
        reportNoAd(placementId);
        return true;
    }

    public static void startPlacementAutoReload(int placementId) { reportNoAd(placementId); }

    public static void stopPlacementAutoReload(int placementId) {}

    /** Nothing has loaded, so nothing is shown. */
    public static boolean showPlacement(int placementId) { return false; }

    private static void reportNoAd(int placementId) {
        Delegate target = delegate;
        if (target != null) MAIN.post(() -> target.aatkitNoAd(placementId));
    }
}
