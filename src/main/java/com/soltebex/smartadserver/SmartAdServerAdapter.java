/*
 * Connects the Smart AdServer SDK to the SolteBexAdapter contract for banner, infeed,
 * interstitial, native and rewarded video ads. The constructor reads the Smart ids from the
 * parameter map and configures the SDK's shared configuration. Each create method first checks
 * those ids, then builds an ad placement from the ids and the preference keyword, adding a content
 * URL when the keyword holds a semantic part. It then starts the base class timer and asks the SDK
 * to load. Anonymous SDK listeners pass each load, failure, display, click and reward event to the
 * matching base class callback. For native ads, the loaded element is kept in a field so that the
 * native object's view-registration listener can later bind the icon, media and click view;
 * buildNativeObject and releaseMemory both lock on the adapter instance.
 */
package com.soltebex.smartadserver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soltebex.SolteBexAdapter;
import com.soltebex.MNGNativeObject;
import com.soltebex.listener.MNGNativeObjectListener;
import com.soltebex.models.MAdvertiseVideoReward;
import com.soltebex.util.DebugLog;
import com.soltebex.util.MAdvertiseInfeedFrame;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;
import com.soltebex.util.MNGUtils;
import com.soltebex.views.MAdvertiseNativeContainer;
import com.smartadserver.android.coresdk.util.SCSConfiguration;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASNativeAdElement;
import com.smartadserver.android.library.model.SASNativeAdManager;
import com.smartadserver.android.library.model.SASReward;
import com.smartadserver.android.library.rewarded.SASRewardedVideoManager;
import com.smartadserver.android.library.ui.SASBannerView;
import com.smartadserver.android.library.ui.SASInterstitialManager;
import com.smartadserver.android.library.ui.SASNativeAdMediaView;
import com.smartadserver.android.library.util.SASConfiguration;

import java.net.URL;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class SmartAdServerAdapter extends SolteBexAdapter {

    /**
     * Marker that separates a semantic URL from the rest of the keyword string; getSemanticKeyword
     * reads the text that follows it.
     */
    private static final String SEMANTIC = "semantic=";

    /**
     * Each ad format keeps its own SDK view or manager, and each create call for a format replaces
     * the one stored before.
     */
    private SASBannerView bannerView;
    private SASBannerView infeedBannerView;
    private SASInterstitialManager interstitialManager;
    private SASRewardedVideoManager rewardedVideoManager;
    private SASNativeAdManager nativeAdManager;
    /**
     * Native element from the most recent successful native load; displayIcon, displayMedia and
     * registerView read it when the host registers its views.
     */
    private SASNativeAdElement nativeAdElement;


    /**
     * Smart ids shared by every format, filled once by loadParameters; hasInvalidIds treats -1
     * (and a null or empty pageId) as missing.
     */
    private int siteId;
    private long formatId;
    private String pageId;

    /**
     * Native object returned for the latest native load; it is rebuilt under the instance lock on
     * each load.
     */
    private MNGNativeObject nativeObject;

    /**
     * Reads the Smart ids from the parameters and configures the Smart SDK.
     *
     * @param parameters  - HashMap<String, String>
     * @param context     - Context
     * @param handler     - Handler
     * @param timeout     - int
     */
    public SmartAdServerAdapter(HashMap<String, String> parameters, Context context, Handler handler, int timeout) {
        super(parameters, context, handler, timeout);

        // The ids must be read before configureSdk, because the SDK is configured with siteId.
        loadParameters();

        configureSdk(context);
    }

    private void loadParameters() {
        // Only siteId is passed to the SDK configuration, while all three ids go into every ad
        // placement.
        siteId = MNGUtils.stringToInt(mParameters.get("siteId"));
        formatId = MNGUtils.stringToLong(mParameters.get("formatId"));
        pageId = mParameters.get("pageId");
    }

    /**
     * Every create method calls this before doing anything else, so no load starts while the SDK
     * is unconfigured or an id is missing. A true result is also written to the debug log.
     */
    private boolean hasInvalidIds() {
        boolean hasInvalidIds = !SASConfiguration.getSharedInstance().isConfigured() ||
                formatId == -1 ||
                siteId == -1 ||
                pageId == null || pageId.isEmpty();
        if (hasInvalidIds) {
            DebugLog.log(TAG, "Verify your Smart Ids");
        }

        return hasInvalidIds;
    }

    /**
     * Chooses the ad's height in dp: the portrait height when it is non-zero, otherwise the
     * landscape height, otherwise the host's preferred height. For example, portrait 0 and
     * landscape 50 gives 50, and both 0 gives mPreferredHeightDP.
     */
    private int getBannerHeight(SASAdElement ad) {
        if (ad.getPortraitHeight()!=0 && ad.getPortraitHeight()!=0) {
            return ad.getPortraitHeight();
        }
        if (ad.getLandscapeHeight()!=0 && ad.getLandscapeHeight()!=0) {
            return ad.getLandscapeHeight();
        }

        return mPreferredHeightDP;
    }

    // region Banner

    @Override
    public boolean createBanner(MNGFrame frame, MNGPreference preference) {
        // If an id is invalid, false is returned before any view is created or any timer is
        // started.
        if (hasInvalidIds()) {
            return false;
        }

        try {
            // The whole keyword is passed as targeting, including any semantic part.
            SASAdPlacement adPlacement = new SASAdPlacement(siteId, pageId, formatId, preference.getKeyword());

            // For a keyword such as "semantic=pageurl;lang=fr", only "pageurl" becomes the content
            // URL. If that text is not a valid URL, the URL constructor throws, the catch below
            // returns false, and nothing is loaded.
            if (preference.getKeyword()!=null && preference.getKeyword().contains(SEMANTIC)) {
                adPlacement.setContentUrl(new URL(getSemanticKeyword(preference)));
            }

            bannerView = new SASBannerView(mContext);
            bannerView.setBannerListener(createBannerListener());
            // The timer starts before loadAd so it covers the whole asynchronous load. The load
            // result arrives later through the banner listener.
            scheduleTimer(mTimeOut);
            bannerView.loadAd(adPlacement);
        } catch (Exception e) {
            return false;
        }

        // True only means the load request was sent; whether the ad loaded or failed is reported
        // through the listener.
        return true;
    }

    private SASBannerView.BannerListener createBannerListener() {
        return new SASBannerView.BannerListener() {
            @Override
            public void onBannerAdLoaded(@NotNull SASBannerView bannerView, @NotNull SASAdElement adElement) {
                // The layout height is the dp height converted to pixels, while bannerDidLoad gets
                // the dp value itself.
                int height = getBannerHeight(adElement);
                ViewGroup.LayoutParams layoutparams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) MNGUtils.convertDpToPixel(height, mContext));
                bannerView.setLayoutParams(layoutparams);
                bannerDidLoad(bannerView, height);
            }

            @Override
            public void onBannerAdFailedToLoad(@NotNull SASBannerView bannerView, @NotNull Exception e) {
                bannerDidFail(e);
            }

            @Override
            public void onBannerAdClicked(@NotNull SASBannerView bannerView) {
                // Clicks are passed on to the base class; the expand, collapse, close, resize and
                // video events below do nothing.
                onAdClicked();

            }

            @Override
            public void onBannerAdExpanded(@NotNull SASBannerView bannerView) {

            }

            @Override
            public void onBannerAdCollapsed(@NotNull SASBannerView bannerView) {

            }

            @Override
            public void onBannerAdClosed(@NotNull SASBannerView bannerView) {

            }

            @Override
            public void onBannerAdResized(@NotNull SASBannerView bannerView) {

            }

            @Override
            public void onBannerAdVideoEvent(@NotNull SASBannerView bannerView, int i) {

            }
        };
    }

    // endregion

    // region Infeed

    @Override
    public boolean createInfeed(MAdvertiseInfeedFrame infeedFrame, MNGPreference preference) {
        // Same flow as createBanner, but uses a separate view field and a separate listener so an
        // infeed ad and a banner ad can exist side by side.
        if (hasInvalidIds()) {
            return false;
        }

        try {
            SASAdPlacement adPlacement = new SASAdPlacement(siteId, pageId, formatId, preference.getKeyword());

            if (preference.getKeyword()!=null && preference.getKeyword().contains(SEMANTIC)) {
                adPlacement.setContentUrl(new URL(getSemanticKeyword(preference)));
            }

            // Separate from bannerView so that loading an infeed ad does not replace a banner that
            // is already shown.
            infeedBannerView = new SASBannerView(mContext);
            infeedBannerView.setBannerListener(createInfeedBannerListener());
            scheduleTimer(mTimeOut);
            infeedBannerView.loadAd(adPlacement);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private SASBannerView.BannerListener createInfeedBannerListener() {
        return new SASBannerView.BannerListener() {
            @Override
            public void onBannerAdLoaded(@NotNull SASBannerView bannerView, @NotNull SASAdElement adElement) {
                // Sizing works the same way as for banners; only the callbacks differ
                // (infeedDidLoad and infeedDidFail).
                int height = getBannerHeight(adElement);
                ViewGroup.LayoutParams layoutparams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) MNGUtils.convertDpToPixel(height, mContext));
                bannerView.setLayoutParams(layoutparams);
                infeedDidLoad(bannerView, height);
            }

            @Override
            public void onBannerAdFailedToLoad(@NotNull SASBannerView bannerView, @NotNull Exception e) {
                infeedDidFail(e);
            }

            @Override
            public void onBannerAdClicked(@NotNull SASBannerView bannerView) {
                onAdClicked();

            }

            @Override
            public void onBannerAdExpanded(@NotNull SASBannerView bannerView) {

            }

            @Override
            public void onBannerAdCollapsed(@NotNull SASBannerView bannerView) {

            }

            @Override
            public void onBannerAdClosed(@NotNull SASBannerView bannerView) {

            }

            @Override
            public void onBannerAdResized(@NotNull SASBannerView bannerView) {

            }

            @Override
            public void onBannerAdVideoEvent(@NotNull SASBannerView view, int event) {

            }
        };
    }
    // endregion

    // region Interstitial

    @Override
    public boolean createInterstitial(MNGPreference preference, boolean preload) {
        if (hasInvalidIds()) {
            return false;
        }

        try {
            SASAdPlacement adPlacement = new SASAdPlacement(siteId, pageId, formatId, preference.getKeyword());

            if (preference.getKeyword()!=null && preference.getKeyword().contains(SEMANTIC)) {
                adPlacement.setContentUrl(new URL(getSemanticKeyword(preference)));
            }

            // The manager is built with the placement, so loadAd takes no arguments.
            // isInterstitialReady and displayInterstitial later use this same manager.
            interstitialManager = new SASInterstitialManager(mContext, adPlacement);
            interstitialManager.setInterstitialListener(createInterstitialListener());
            scheduleTimer(mTimeOut);
            interstitialManager.loadAd();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private SASInterstitialManager.InterstitialListener createInterstitialListener() {
        return new SASInterstitialManager.InterstitialListener() {
            @Override
            public void onInterstitialAdLoaded(@NotNull SASInterstitialManager interstitialManager, @NotNull SASAdElement adElement) {
                // The loaded element is not kept; showing the ad goes through the manager.
                interstitialDidLoad();
            }

            @Override
            public void onInterstitialAdFailedToLoad(@NotNull SASInterstitialManager interstitialManager, @NotNull Exception e) {
                interstitialDidFail(e);
            }

            @Override
            public void onInterstitialAdShown(@NotNull SASInterstitialManager interstitialManager) {
                interstitialDidShown();
            }

            @Override
            public void onInterstitialAdClicked(@NotNull SASInterstitialManager interstitialManager) {
                onAdClicked();
            }

            @Override
            public void onInterstitialAdFailedToShow(@NotNull SASInterstitialManager interstitialManager, @NotNull Exception e) {
                // A failure to show is reported through the same interstitialDidFail callback as a
                // failure to load.
                interstitialDidFail(e);
            }

            @Override
            public void onInterstitialAdDismissed(@NotNull SASInterstitialManager interstitialManager) {
                // A dismissed interstitial is reported as interstitialDisappear, which ends the
                // shown state that interstitialDidShown started.
                interstitialDisappear();
            }

            @Override
            public void onInterstitialAdVideoEvent(@NotNull SASInterstitialManager interstitialManager, int eventId) {

            }
        };
    }

    @Override
    public boolean displayInterstitial() {
        // Shows only when a manager exists and the SDK says it can be shown. Otherwise false is
        // returned and nothing happens.
        if (isInterstitialReady()) {
            interstitialManager.show();
            return true;
        }
        return false;
    }

    @Override
    public boolean isInterstitialReady() {
        return interstitialManager != null && interstitialManager.isShowable();
    }

    // endregion

    // region Native

    @Override
    public boolean createNative(MNGPreference preference, boolean b) {
        if (hasInvalidIds()) {
            return false;
        }

        try {
            SASAdPlacement adPlacement = new SASAdPlacement(siteId, pageId, formatId, preference.getKeyword());

            if (preference.getKeyword()!=null && preference.getKeyword().contains(SEMANTIC)) {
                adPlacement.setContentUrl(new URL(getSemanticKeyword(preference)));
            }

            nativeAdManager = new SASNativeAdManager(mContext, adPlacement);
            nativeAdManager.setNativeAdListener(createNativeAdListener());
            scheduleTimer(mTimeOut);
            nativeAdManager.loadNativeAd();
            // True means the native load request was sent; the element arrives through
            // onNativeAdLoaded.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private SASNativeAdManager.NativeAdListener createNativeAdListener() {
        return new SASNativeAdManager.NativeAdListener() {
            @Override
            public void onNativeAdLoaded(@NotNull SASNativeAdElement sasNativeAdElement) {
                // Returning true reports the click as handled here: the click is counted through
                // onAdClicked and the URL is opened by openUrl.
                sasNativeAdElement.setClickHandler((url, sasNativeAdElement1) -> {
                    onAdClicked();
                    openUrl(url);

                    return true;
                });

                // Stored before nativeObjectDidLoad so that, if the host registers its views from
                // that callback, the view helpers already see this element.
                nativeAdElement = sasNativeAdElement;

                nativeObjectDidLoad(buildNativeObject(sasNativeAdElement, mContext));
            }

            @Override
            public void onNativeAdFailedToLoad(@NotNull Exception e) {
                nativeObjectDidFail(e);
            }
        };
    }

    private MNGNativeObject buildNativeObject(SASNativeAdElement adElement, Context context) {
        // Locks on the same instance as releaseMemory, so a native object being built and a
        // release cannot interleave.
        synchronized (this) {
            nativeObject = new MNGNativeObject(context, createNativeObjectListener());

            // A null element gives a native object that has only its context and listener;
            // otherwise each field that is present is copied, and the rating and badge are always
            // set.
            if (adElement!=null) {
                if (adElement.getTitle()!=null) {
                    nativeObject.setTitle(adElement.getTitle());
                }

                if (adElement.getBody()!=null) {
                    nativeObject.setBody(adElement.getBody());
                }

                if (adElement.getSubtitle()!=null) {
                    nativeObject.setSocialContext(adElement.getSubtitle());
                }

                if (adElement.getCalltoAction()!=null) {
                    nativeObject.setCallToAction(adElement.getCalltoAction());
                }

                if (adElement.getIcon()!=null) {
                    nativeObject.setAdIconUrl(adElement.getIcon().getUrl());
                }

                if (adElement.getCoverImage()!=null) {
                    nativeObject.setAdCoverImageUrl(adElement.getCoverImage().getUrl());
                }

                nativeObject.setStarRating(adElement.getRating());
                // The badge view is turned into a bitmap for the native object.
                nativeObject.setBadge(MNGUtils.getBitmapFromView(MNGNativeObject.getBadge(context)));
            }

            return nativeObject;
        }
    }

    private MNGNativeObjectListener createNativeObjectListener() {
        return new MNGNativeObjectListener() {
            @Override
            public void registerViewForInteraction(MAdvertiseNativeContainer container,
                                                   ViewGroup videoMediaView,
                                                   ImageView iconImageView,
                                                   View clickableResource) {
                // The host calls this with its views. The icon and media are filled first, then
                // the clickable view is registered with the SDK, and finally the container is
                // reset.
                displayIcon(iconImageView);
                displayMedia(videoMediaView);
                registerView(clickableResource);
                resetContainer(container);
            }
        };
    }

    private void registerView(View clickableResource) {
        // Registration needs both a view and a loaded element; if either is missing, the SDK gets
        // no view to track.
        if (clickableResource!=null && nativeAdElement!=null) {
            nativeAdElement.registerView(clickableResource);
        }
    }

    private void displayMedia(ViewGroup mediaAdView) {
        // When the ad has a media element, a Smart media view is added to the host's media
        // container at full width and wrapped height. Otherwise the cover image is shown there
        // instead.
        if (nativeAdElement!=null) {
            if (nativeAdElement.getMediaElement()!=null && mediaAdView!=null) {
                SASNativeAdMediaView mediaView = new SASNativeAdMediaView(mContext);
                ViewGroup.LayoutParams layoutparams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                mediaView.setLayoutParams(layoutparams);
                mediaView.setNativeAdElement(nativeAdElement);
                mediaAdView.addView(mediaView);
            } else if (nativeObject!=null && mediaAdView!=null) {
                nativeObject.displayCover(mediaAdView);
            }
        }
    }

    private void displayIcon(ImageView imageView) {
        if (imageView!=null && nativeObject!=null) {
            // Uses the icon URL when one exists; otherwise the native object puts an empty icon in
            // the image view.
            if (nativeAdElement!=null && nativeAdElement.getIcon()!=null && nativeAdElement.getIcon().getUrl()!=null) {
                nativeObject.displayIcon(imageView, nativeAdElement.getIcon().getUrl());
            } else {
                nativeObject.displayIconEmpty(imageView);
            }
        }
    }

    private void resetContainer(MAdvertiseNativeContainer container) {
        if (container!=null) {
            container.resetContainer();
        }
    }

    private void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an Activity, such as an application context.
        if (!(mContext instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(i);
    }
    // endregion

    // region Rewarded video

    @Override
    public boolean createRewardedVideo(MNGPreference preference) {
        if (hasInvalidIds()) {
            return false;
        }

        try {
            SASAdPlacement adPlacement = new SASAdPlacement(siteId, pageId, formatId, preference.getKeyword());

            if (preference.getKeyword()!=null && preference.getKeyword().contains(SEMANTIC)) {
                adPlacement.setContentUrl(new URL(getSemanticKeyword(preference)));
            }

            // Same placement flow as the other formats. The manager is kept for
            // isRewardedVideoReady and showRewardedVideo.
            rewardedVideoManager = new SASRewardedVideoManager(mContext, adPlacement);
            rewardedVideoManager.setRewardedVideoListener(createRewardedVideoListener());
            scheduleTimer(mTimeOut);
            rewardedVideoManager.loadRewardedVideo();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private SASRewardedVideoManager.RewardedVideoListener createRewardedVideoListener() {
        return new SASRewardedVideoManager.RewardedVideoListener() {
            @Override
            public void onRewardedVideoAdLoaded(@NotNull SASRewardedVideoManager sasRewardedVideoManager, @NotNull SASAdElement sasAdElement) {
                rewardedVideoLoaded();
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(@NotNull SASRewardedVideoManager sasRewardedVideoManager, @NotNull Exception e) {
                // Load failures and show failures both go to rewardedVideoError.
                rewardedVideoError(e);
            }

            @Override
            public void onRewardedVideoAdShown(@NotNull SASRewardedVideoManager sasRewardedVideoManager) {
                rewardedVideoAppeared();
            }

            @Override
            public void onRewardedVideoAdClicked(@NotNull SASRewardedVideoManager sasRewardedVideoManager) {
                rewardedVideoClicked();
            }

            @Override
            public void onRewardReceived(@NotNull SASRewardedVideoManager sasRewardedVideoManager, @NotNull SASReward sasReward) {
                // Converts the SDK reward into the SDK-neutral reward type, keeping its currency
                // and amount.
                MAdvertiseVideoReward reward = new MAdvertiseVideoReward(sasReward.getCurrency(), sasReward.getAmount());
                rewardedVideoCompleted(reward);
            }

            @Override
            public void onRewardedVideoAdClosed(@NotNull SASRewardedVideoManager sasRewardedVideoManager) {
                rewardedVideoClosed();
            }

            @Override
            public void onRewardedVideoAdFailedToShow(@NotNull SASRewardedVideoManager sasRewardedVideoManager, @NotNull Exception e) {
                rewardedVideoError(e);
            }

            @Override
            public void onRewardedVideoEndCardDisplayed(@NotNull SASRewardedVideoManager sasRewardedVideoManager, @NotNull ViewGroup viewGroup) {

            }

            @Override
            public void onRewardedVideoEvent(@NotNull SASRewardedVideoManager sasRewardedVideoManager, int i) {

            }
        };
    }

    @Override
    public boolean showRewardedVideo() {
        // Shows only when a manager exists and holds a loaded video; otherwise false is returned.
        if (isRewardedVideoReady()) {
            rewardedVideoManager.showRewardedVideo();
            return true;
        }
        return false;
    }

    @Override
    public boolean isRewardedVideoReady() {
        return rewardedVideoManager!=null && rewardedVideoManager.hasRewardedVideo();
    }

    // endregion

    @Override
    public void releaseMemory() {
        // Runs under the instance lock used by buildNativeObject. The base class release runs
        // after the local clean-up.
        synchronized (this) {
            if (interstitialManager != null) {
                interstitialManager.onDestroy();
                interstitialManager = null;
            }
            else if (rewardedVideoManager != null) {
                rewardedVideoManager.onDestroy();
                rewardedVideoManager = null;
            }
            else if (bannerView != null) {
                bannerView.onDestroy();
                bannerView = null;
            }
            else if (infeedBannerView != null) {
                infeedBannerView.onDestroy();
                infeedBannerView = null;
            }
            else if (nativeAdManager != null) {
                nativeAdManager.onDestroy();
                nativeAdManager = null;
                // The native object is dropped together with the native manager.
                if (nativeObject!=null) {
                    nativeObject = null;
                }
            }

            super.releaseMemory();
        }
    }

    private String getSemanticKeyword(MNGPreference preference) {
        // Takes the text after the first "semantic=" up to the next ";", or up to the end when
        // there is no ";". For example, "a=1;semantic=pageurl" gives "pageurl". Callers only call
        // this after checking that the keyword contains the marker, so from is never -1.
        int from = preference.getKeyword().indexOf(SEMANTIC);
        String simanticWord = preference.getKeyword().substring(from + SEMANTIC.length());

        if(simanticWord != null && simanticWord.contains(";")) {
            int to = simanticWord.indexOf(";");
            simanticWord = simanticWord.substring(0, to);
        }

        return simanticWord;
    }

    private void configureSdk(Context context) {
        try {
            // A configuration exception is dropped here. hasInvalidIds checks isConfigured before
            // every load, so an unconfigured SDK stops each create call.
            SASConfiguration.getSharedInstance().configure(context, siteId);
        } catch (SCSConfiguration.ConfigurationException e) {

        }
    }

    @Override
    protected void setDebugMode(boolean enable) {
        super.setDebugMode(enable);
        // Debug mode switches the Smart SDK's own logging on or off together with the base class
        // setting.
        SASConfiguration.getSharedInstance().setLoggingEnabled(enable);
    }
}
