/*
 * Hosts a standalone ad full screen for an interstitial request. It must be started with a
 * "requestId" extra. The controller registered under that id in
 * InterstitialAdController.presenters supplies the ad view factory and the playback listener, and
 * the activity registers itself in activities under the same id. Playback callbacks from the ad
 * view finish the activity and are forwarded to the controller's listener. onDestroy undoes the
 * registration, passes the cancel flag to the controller's displayGate, and restores the
 * orientation that was requested before onCreate locked it.
 */
package com.zalnenor.android.core;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.zalnenor.android.FeedAdError;
import com.zalnenor.android.FeedAdOptions;
import com.zalnenor.android.InterstitialAdPlaybackListener;
import com.zalnenor.android.R;
import com.zalnenor.android.StandaloneAdPlaybackListener;
import com.zalnenor.android.min.InterstitialAdController;

import java.lang.ref.WeakReference;

/**
 * Implementation detail.
 */
@FeedAdOptions(preventPlayback = true)
public class InterstitialAdActivity
        extends AppCompatActivity
        implements
        StandaloneAdPlaybackListener
{

    // region Member
    public boolean canceled;


    /**
     * The requested orientation read before onCreate locks the screen, so onDestroy can put it
     * back.
     */
    public int originalOrientation;


    @Nullable public String requestId;


    /**
     * Stays null when the activity was started without a known request id, which is why every use
     * is null-checked.
     */
    @Nullable public InterstitialAdController<?> presenter;


    @Nullable public InterstitialAdPlaybackListener playbackListener;
    // endregion

    @Override
    public void onBackPressed() {
        // While a controller exists with closeOnFinish false, back presses are swallowed, so the
        // user cannot leave the ad early. Otherwise the cancel is recorded and reported before the
        // activity closes.
        if (presenter == null || presenter.closeOnFinish) {
            canceled = true;
            if (playbackListener != null) {
                playbackListener.onCanceled();
            }
            super.onBackPressed();
        }
    }

    // region Lifecycle


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        canceled = false;

        // Lock the orientation to the current display rotation while the ad is shown
        int currentOrientation = super.getRequestedOrientation();
        // The current display rotation maps to a fixed orientation, for example ROTATION_90 to
        // landscape and ROTATION_180 to reverse portrait. If locking fails, the exception is
        // ignored so the ad still shows.
        int orientation = this.getWindowManager().getDefaultDisplay().getRotation();
        try {
            switch (orientation) {
                case Surface.ROTATION_90:
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_270:
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case Surface.ROTATION_0:
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception ignored) {
        }

        // Saved only after the lock, but the value is the one read before it.
        originalOrientation = currentOrientation;

        // The request id links this activity to its controller. Without it nothing can be shown,
        // so the activity finishes at once.
        requestId = getIntent().getStringExtra("requestId");
        if (requestId == null) {
            Log.w("InterstitialAdActivity", "no request ID found. Do not start this activity manually.");
            finish();
            return;
        }

        presenter = InterstitialAdController.presenters.get(requestId);
        if (presenter == null) {
            Log.w("InterstitialAdActivity", "no presenter found for request ID " + requestId + ". Do not start this activity manually.");
            finish();
            return;
        }

        playbackListener = presenter.playbackListener;
        // A weak reference, so the shared registry does not keep a finished activity alive.
        // onDestroy removes the entry.
        InterstitialAdController.activities.put(requestId, new WeakReference<>(this));


        setContentView(R.layout.feedad_interstitial_dialog);
        // read views
        FrameLayout adContainer = findViewById(R.id.ad_container);

        // The activity passes itself as the playback listener, so the ad view's callbacks arrive
        // in the methods below.
        View adView = presenter.adViewFactory.createStandaloneAdView(this, this);
        // Full width with wrapped height, centred vertically in the container.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        adView.setLayoutParams(layoutParams);
        adContainer.addView(adView);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // requestId is null when onCreate finished early, and then no entry was registered.
        if (requestId != null) {
            InterstitialAdController.activities.remove(requestId);
        }

        if (presenter != null) {
            // The gate receives true only when the user backed out, and false when the ad
            // finished, was skipped or failed.
            presenter.displayGate.accept(canceled);
        }

        try {
            // Restores the orientation saved in onCreate. A failure is ignored because the
            // activity is already gone.
            super.setRequestedOrientation(originalOrientation);
        } catch (Exception ignored) {
        }
    }
    // endregion

    // region StandaloneAdPlaybackListener

    @Override
    public void onError(FeedAdError error) {
        // Each terminal callback closes the activity before notifying the listener.
        finish();
        if (playbackListener != null) {
            playbackListener.onError(error);
        }
    }


    @Override
    public void onOpened() {
        if (playbackListener != null) {
            playbackListener.onOpened();
        }
    }


    @Override
    public void onPlacementComplete() {
        finish();
        if (playbackListener != null) {
            playbackListener.onPlacementComplete();
        }
    }


    @Override
    public void onSkipped() {
        finish();
        if (playbackListener != null) {
            playbackListener.onSkipped();
        }
    }

    // endregion
}
