/*
 * A RelativeLayout that builds its ad manager when attached to a window and stops it when
 * detached. The two-argument constructor reads the settings from layout attributes, and
 * onAttachedToWindow turns them into an AdSize and a manager. That manager gets either the
 * caller's callbacks or a default set that logs each event and, on load, shows an interstitial or
 * places the ad container in this layout. displayInterstitial builds a second manager kept apart
 * from the inline one. Settings reach the inline manager only when it is built at attach time.
 */
package com.zendelia.visx.sdk.adview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.zendelia.visx.sdk.R;
import com.zendelia.visx.sdk.VisxAdManager;
import com.zendelia.visx.sdk.adview.effect.AnchorViewUtil;
import com.zendelia.visx.sdk.adview.tracker.VisxCallbacks;
import com.zendelia.visx.sdk.util.ad.AdSize;
import com.zendelia.visx.sdk.util.ad.PlacementType;

/**
 * View displaying an inline ad banner or an interstitial, configured through its layout
 * attributes (ad unit ID, size as "WIDTHxHEIGHT", app domain, interstitial and fixed size flags).
 */
public class VisxAd extends RelativeLayout {
    /**
     * Position of the width in the split size pair; the height is read from the next position.
     */
    public static final int DEFAULT_INDEX = 0;
    /**
     * Rebuilt in every onAttachedToWindow and stopped in onDetachedFromWindow. It is null until
     * the first attach, so refresh does nothing before then.
     */
    public VisxAdManager manager;
    /**
     * Set by loadInterstitial, independent of the interstitial attribute and of manager; it is
     * also stopped on detach.
     */
    public VisxAdManager interstitialManager;

    public String adUnitId = "";
    /**
     * Expected as WIDTHxHEIGHT, for example 300x250, and parsed only for non-interstitial ads.
     */
    public String adSizeString = "";
    public String appDomain = "";
    /**
     * When true, the size string is ignored, the default callbacks show a modal interstitial
     * instead of adding the container, and no anchor view is looked up.
     */
    public boolean interstitial = false;
    public boolean fixedSize = false;
    /**
     * Caller callbacks; when null, getActionTracker supplies the logging defaults.
     */
    public VisxCallbacks callbacks;
    /**
     * Cached result of the anchor lookup in getAnchorView.
     */
    public View anchorView = null;

    /**
     * Created from code without attributes, so the string fields stay empty unless set before
     * attachment, which yields a 0x0 inline size.
     */
    public VisxAd(final Context context) {
        super(context);
    }

    /**
     * <p>Method that loads full screen interstitial banner.
     * </p>
     *
     * @param adUnitId                 - publisher ad unit ID.
     * @param appDomain                -  publisher app domain.
     * @param interstitialBackgroundId - if not specified the default background color is used.
     */
    public void displayInterstitial(final String adUnitId,
                                    final String appDomain, final int interstitialBackgroundId) {
        // The size is fixed to the 320x480 interstitial here.
        final AdSize adSize = AdSize.INTERSTITIAL_320x480;
        loadInterstitial(adUnitId, appDomain, adSize, interstitialBackgroundId);
    }

    /**
     * <p>Method that loads full screen interstitial banner.
     * </p>
     *
     * @param adUnitId - publisher ad unit ID.
     * @param appDomain    -  publisher app domain.
     */
    public void displayInterstitial(final String adUnitId, final String appDomain) {
        final AdSize adSize = AdSize.INTERSTITIAL_320x480;
        // Passes -1 as the background id, the same value the overload taking an AdSize passes.
        loadInterstitial(adUnitId, appDomain, adSize, -1);
    }

    /**
     * <p>Method that loads full screen interstitial banner.
     * </p>
     *
     * @param adUnitId - publisher ad unit ID.
     * @param appDomain    -  publisher app domain.
     * @param adSize   -   size of the interstitial ad.
     */
    public void displayInterstitial(final String adUnitId,
                                    final String appDomain, final AdSize adSize) {
        loadInterstitial(adUnitId, appDomain, adSize, -1);
    }

    /**
     * <p>Builds the interstitial ad manager with logging callbacks that show the interstitial
     * once loading has finished.
     * </p>
     */

    public final void loadInterstitial(final String visxAdUnitId, final String publisherDomain,
                                  final AdSize adSize,
                                  final int interstitialBackgroundId) {

        // Each call replaces interstitialManager with a new instance, and the previous one is not
        // stopped here.
        interstitialManager = new VisxAdManager.Builder()
                .context(getContext())
                .callback(new VisxCallbacks() {
                    @Override
                    public void onAdRequestStarted(@NonNull VisxAdManager visxAdManager) {
                        Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onAdRequestStarted");
                    }

                    @Override
                    public void onAdResponseReceived(@NonNull VisxAdManager visxAdManager, @NonNull String s) {
                        Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onAdRequestStarted: " + s);
                    }

                    @Override
                    public void onAdLoadingFinished(@NonNull VisxAdManager visxAdManager, @NonNull String s) {
                        Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onAdLoadingFinished");
                        // Shows the interstitial from the manager handed to this callback as soon
                        // as loading is reported finished.
                        visxAdManager.showModalInterstitial();
                    }

                    @Override
                    public void onAdLoadingStarted(@NonNull VisxAdManager visxAdManager) {
                        Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onAdLoadingStarted");
                    }

                    @Override
                    public void onAdLoadingFailed(@NonNull String s, int i, boolean b) {
                        Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onAdLoadingFailed: " + s + " errorCode: " + i + " is final: " + b);
                    }

                    @Override
                    public void onInterstitialWillBeClosed() {
                        Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onInterstitialWillBeClosed");
                    }

                    @Override
                    public void onAdClosed() {
                        Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL: onAdClosed");
                    }

                    @Override
                    public void onInterstitialClosed() {
                        Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onInterstitialClosed");
                    }

                    @Override
                    public void onAdClicked() {
                        Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onAdClicked");
                    }

                    @Override
                    public void onLandingPageOpened(boolean b) {
                        Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onLandingPageOpened in external browser: " + b);
                    }

                    @Override
                    public void onAdSizeChanged(int i, int i1) {
                        Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onAdSizeChanged");
                    }

                    @Override
                    public void onEffectChange(@NonNull String s) {
                        Log.i("VISX_AD_INTERSTITIAL:", "onEffectChange() -> effect: " + s);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onAdLeftApplication");
                    }

                    @Override
                    public void onVideoFinished() {
                        Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL: onVideoFinished");
                    }

                    @Override
                    public void onAdResumeApplication() {
                        Log.i("VISX_AD_INTERSTITIAL:", "onAdResumeApplication()");
                    }

                    @Override
                    public void onAdViewable() {
                        Log.i("VISX_AD_INTERSTITIAL:", "onEffectChange()");
                    }

                    @Override
                    public void onLandingPageClosed() {
                        Log.i("VISX_SDK --->", "VISX_AD_INTERSTITIAL:Interstitial onLandingPageClosed");
                    }
                })
                .visxAdUnitID(visxAdUnitId)
                .adSize(adSize)
                .appDomain(publisherDomain)
                .setInterstitialBackground(interstitialBackgroundId)
                .build();
    }

    /**
     * Returns the caller's callbacks when set. Otherwise each call builds a new anonymous set that
     * logs every event and also places the loaded ad.
     */
    private VisxCallbacks getActionTracker() {
        if (callbacks != null) {
            return callbacks;
        }
        return new VisxCallbacks() {
            @Override
            public void onAdRequestStarted(@NonNull VisxAdManager visxAdManager) {
                Log.i("VISX_SDK --->", "VISX_AD_BANNER: onAdRequestStarted");
            }

            @Override
            public void onAdResponseReceived(@NonNull VisxAdManager visxAdManager, @NonNull String s) {
                Log.i("VISX_SDK --->", "VISX_AD_BANNER: onAdResponseReceived: " + s);
            }

            @Override
            public void onAdLoadingFinished(VisxAdManager visxAdManager, @NonNull String s) {
                Log.i("VISX_SDK --->", "VISX_AD_BANNER: onAdLoadingFinished: " + s);
                // A null manager is only logged, and nothing is shown or added.
                if (visxAdManager != null) {
                    // The interstitial flag decides between a modal display and adding the
                    // container inline.
                    if (interstitial) {
                        visxAdManager.showModalInterstitial();
                    } else {
                        // Makes this layout visible, removes all earlier children, then adds the
                        // new container, so repeated loads such as a refresh do not stack
                        // containers.
                        setVisibility(View.VISIBLE);
                        removeAllViews();
                        addView(visxAdManager.getAdContainer());
                    }
                }
            }

            @Override
            public void onAdLoadingStarted(@NonNull VisxAdManager visxAdManager) {
                Log.i("VISX_SDK --->", "VISX_AD_BANNER: onAdLoadingStarted");
            }

            @Override
            public void onAdLoadingFailed(@NonNull String s, int i, boolean b) {
                Log.i("VISX_SDK --->", "VISX_AD_BANNER: onAdLoadingFailed: " + s + " errorCode: " + i + " is final: " + b);
            }

            @Override
            public void onInterstitialWillBeClosed() {
                Log.i("VISX_SDK --->", "VISX_AD_BANNER: onInterstitialWillBeClosed");
            }

            @Override
            public void onAdClosed() {
                Log.i("VISX_SDK --->", "VISX_AD_BANNER: onAdClosed");
            }

            @Override
            public void onInterstitialClosed() {
                Log.i("VISX_SDK --->", "VISX_AD_BANNER: onInterstitialClosed");
            }

            @Override
            public void onAdClicked() {
                Log.i("VISX_SDK --->", "VISX_AD_BANNER: onAdClicked");
            }

            @Override
            public void onLandingPageOpened(boolean b) {
                Log.i("VISX_SDK --->", "VISX_AD_BANNER: onLandingPageOpened in external browser: " + b);
            }

            @Override
            public void onAdSizeChanged(int i, int i1) {
                Log.i("VISX_SDK --->", "VISX_AD_BANNER: onAdSizeChanged");
            }

            @Override
            public void onEffectChange(@NonNull String s) {
                Log.i("VISX_AD_BANNER:", "onEffectChange() -> effect: " + s);

            }

            @Override
            public void onAdLeftApplication() {
                Log.i("VISX_SDK --->", "VISX_AD_BANNER: onAdLeftApplication");
            }

            @Override
            public void onVideoFinished() {
                Log.i("VISX_SDK --->", "VISX_AD_BANNER: onVideoFinished");

            }

            @Override
            public void onAdResumeApplication() {
                Log.i("VISX_AD_BANNER:", "onAdResumeApplication()");
            }

            @Override
            public void onAdViewable() {
                Log.i("VISX_AD_BANNER:", "onAdViewable()");
            }

            @Override
            public void onLandingPageClosed() {
                Log.i("VISX_SDK --->", "VISX_AD_BANNER: onLandingPageClosed");
            }
        };
    }

    /**
     * <p>Method that refresh ad manually.
     * </p>
     */

    public void refresh() {
        // Reloads through the inline manager only; the interstitial manager is not touched.
        if (manager != null) {
            manager.loadAd();
        }
    }

    /**
     * <p>Method that sets custom action callbacks, used instead of the default logging callbacks.
     * </p>
     *
     * @param actionTracker - action callbacks.
     */

    public void setActionTracker(final VisxCallbacks actionTracker) {
        // Read only in onAttachedToWindow, so a tracker set after attachment takes effect on the
        // next attach.
        this.callbacks = actionTracker;
    }

    /**
     * <p>Method that looks up the anchor view in the parent hierarchy, used for understitial rendering.
     * </p>
     */
    public View getAnchorView() {
        // Skipped for interstitials. A found anchor is cached, while a failed lookup leaves the
        // field null so the search and warning repeat on the next call.
        if (anchorView == null && !interstitial) {
            if (AnchorViewUtil.findAnchorView(this) != null) {
                // The lookup runs a second time to fetch the value after the null check.
                anchorView = AnchorViewUtil.findAnchorView(this);
            } else {
                Log.w("VISX_SDK --->", "Understitial effect cannot be applied. There is no AnchorView in the view hierarchy as a parent view");
            }
        }
        return anchorView;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A fresh manager is built on every attach, so reattaching the view replaces the one
        // stopped on detach.
        VisxAdManager.Builder managerBuilder = new VisxAdManager.Builder()
                .context(getContext())
                .callback(getActionTracker())
                .visxAdUnitID(adUnitId);

        AdSize adSize;
        // Interstitials use 320x480 whatever the size attribute says.
        if (interstitial) {
            adSize = AdSize.INTERSTITIAL_320x480;
        } else {
            int width = 0, height = 0;
            // TextUtils.isEmpty also covers null, which TypedArray.getString returns when the
            // attribute is absent.
            if (!TextUtils.isEmpty(adSizeString)) {
                // With limit -1 trailing empty parts are kept. 300x250 gives width 300 and height
                // 250. A bare 300 gives a single part, so width becomes 300 and reading the height
                // throws, leaving height at 0.
                String[] whPair = adSizeString.split("x", -1);
                try {
                    width = Integer.parseInt(whPair[DEFAULT_INDEX]);
                    height = Integer.parseInt(whPair[DEFAULT_INDEX + 1]);
                } catch (Exception ex) {
                    Log.i("VISX_SDK --->", "VISX_AD_BANNER: exception: " + ex.getCause());
                }
            } else {
                Log.w("VISX_SDK --->", "VISX_AD_BANNER: AdSize incorrect");
            }
            // Any part that failed to parse stays 0, so a missing or malformed string yields a 0x0
            // inline AdSize.
            adSize = new AdSize(new Size(width, height), PlacementType.INLINE);
        }
        // getAnchorView runs here, so the anchor must already be a parent in the hierarchy when
        // the view is attached.
        manager = managerBuilder
                .adSize(adSize)
                .appDomain(appDomain)
                .isFixedSize(fixedSize)
                .anchorView(getAnchorView())
                .build();
    }

    @Override
    public void onDetachedFromWindow() {
        // Both managers are stopped before the superclass detach; manager stays referenced until
        // the next attach replaces it.
        if (manager != null) {
            manager.stop();
        }
        if (interstitialManager != null) {
            interstitialManager.stop();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Reads the layout attributes; an absent string attribute gives null, replacing the
     * empty-string default. recycle runs in finally, so the TypedArray is returned even if a read
     * throws.
     */
    public VisxAd(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet,
                R.styleable.VisxAd,
                0, 0);
        try {
            adUnitId = typedArray.getString(R.styleable.VisxAd_adID);
            adSizeString = typedArray.getString(R.styleable.VisxAd_adSize);
            appDomain = typedArray.getString(R.styleable.VisxAd_appDomain);
            interstitial = typedArray.getBoolean(R.styleable.VisxAd_isInterstitial, false);
            fixedSize = typedArray.getBoolean(R.styleable.VisxAd_isFixedSize, false);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Unlike the two-argument constructor, this one does not read the VisxAd attributes, so every
     * field keeps its default.
     */
    public VisxAd(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Also skips the VisxAd attributes; the style arguments only reach the RelativeLayout
     * superclass.
     */
    public VisxAd(final Context context, final AttributeSet attributeSet, final int defStyleAttr,
                  final int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

}
