package com.zalnenor.android.min;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.android.AdViewConfig;
import com.zalnenor.android.InterstitialAdPlaybackListener;
import com.zalnenor.android.InterstitialAdPresenter;
import com.zalnenor.android.StandaloneAdViewFactory;
import com.zalnenor.android.core.InterstitialAdActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Controls presentation of an interstitial ad.
 * This class keeps track of the interstitial ad's display status; the ad itself is displayed
 * by {@link InterstitialAdActivity}.
 */
public class InterstitialAdController<T extends View & AdViewConfig> implements InterstitialAdPresenter {

    // Currently presented interstitial ads. Keyed by the respective presenter's unique ID.
    @NonNull
    public static final Map<String, InterstitialAdController<?>> presenters = new HashMap<>();

    // Currently created activities of interstitial ads. Key is the presenter's unique ID.
    @NonNull
    public static final Map<String, WeakReference<InterstitialAdActivity>> activities = new HashMap<>();

    // Creates ad views
    @NonNull
    public final StandaloneAdViewFactory<T> adViewFactory;

    // True if display of the interstitial ad has been scheduled.
    public boolean shown;

    // Callback proxy
    @Nullable
    public InterstitialAdPlaybackListener playbackListener;

    @NonNull
    public final Listener<Boolean> displayGate;

    // Unique identifier for this ad controller.
    @NonNull
    public final String presenterId;

    // Close when done playing?
    public boolean closeOnFinish;

    /**
     * Constructor.
     *
     * @param adViewFactory Creates new ad views.
     * @param displayGate   Boolean callback kept by this controller.
     */
    public InterstitialAdController(@NonNull StandaloneAdViewFactory<T> adViewFactory,
                                    @NonNull Listener<Boolean> displayGate) {
        this.adViewFactory = adViewFactory;
        this.displayGate = displayGate;
        // A random UUID keys both static maps and is sent to the activity as the "requestId"
        // extra.
        this.presenterId = UUID.randomUUID().toString();
        this.shown = false;
        this.closeOnFinish = false;
    }

    /**
     * Shows the ad.
     *
     * @param context Context instance to start the activity for displaying the ad.
     *                Use a Context that will launch the {@link Activity} that is showing at the moment
     *                (e.g. use activity operational context instead of the application context) in order
     *                to avoid creation of an additional {@link Activity} on top of the current one.
     */
    @Override
    public void show(Context context, InterstitialAdPlaybackListener listener) {
        // Passes this controller on to InterstitialAds.Delegate.
        InterstitialAds.Delegate.show(this, context, listener);
    }

    /**
     * Shows the ad.
     *
     * @param context          Context instance to start the activity for displaying the ad.
     *                         Use a Context that will launch the {@link Activity} that is showing at the moment
     *                         (e.g. use activity operational context instead of the application context) in order
     *                         to avoid creation of an additional {@link Activity} on top of the current one.
     * @param playbackListener Event callback.
     * @param closeOnFinish    True to close popup immediately after ad media finished playing.
     */
    @Override
    public void show(@NonNull Context context, @NonNull final InterstitialAdPlaybackListener playbackListener, boolean closeOnFinish) {
        // shown is never reset in this class, so each controller presents at most once, and later
        // calls are ignored even if they pass another listener.
        if (shown) {
            return;
        }

        // The listener and closeOnFinish are stored, and the controller is registered in
        // presenters, before the activity is started.
        this.playbackListener = playbackListener;
        this.shown = true;
        this.closeOnFinish = closeOnFinish;

        // keep a strong reference to us for now, so we are not GCed
        presenters.put(presenterId, this);

        final Intent intent = new Intent(context, InterstitialAdActivity.class);

        // If the context doesn't have an activity context, we must set the Intent to have a new task.
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK
            // makes Android throw an AndroidRuntimeException.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Logger2.debug("FeedAd", "Launching an interstitial ad from outside of an activity. It is recommended that you use an Activity Context.");
        }

        // The extra carries the presenter ID, which is the key of both static maps.
        intent.putExtra("requestId", presenterId);

        // If startActivity throws, the controller stays in presenters and shown stays true.
        context.startActivity(intent);
    }

    /**
     * Discards this interstitial ad.
     */
    public void dismiss() {
        // dismiss the ad's activity if necessary
        final WeakReference<InterstitialAdActivity> activity = activities.get(presenterId);
        // finish() is called only if a weak reference is registered and its activity has not been
        // collected; otherwise nothing is finished.
        final Listener<InterstitialAdActivity> finish = Activity::finish;
        Optionals.Outcome present = Optionals.present;
        Optionals.ifPresent(activity != null ? activity.get() : null, finish);
        // Both map entries are removed even when no activity was found, which drops the strong
        // reference taken in show.
        activities.remove(presenterId);

        // discard reference to us
        presenters.remove(presenterId);
    }
}
