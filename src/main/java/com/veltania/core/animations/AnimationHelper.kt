/*
 * Fades a map marker in by animating its alpha over APPEAR_DURATION milliseconds.
 */
package com.veltania.core.animations

import android.animation.ValueAnimator
import com.google.android.gms.maps.model.Marker

object AnimationHelper {
    private const val APPEAR_DURATION = 300L

    /**
     * Fades the marker in from its present alpha up to alpha; a marker already there is left as
     * it is.
     */
    fun animateAppear(marker: Marker?, alpha: Float) {
        if (marker == null || marker.alpha >= alpha)
            return
        // For a fade from alpha 0.2 to 1.0, each frame writes the animator's current value into
        // the marker, and the marker reaches 1.0 after 300 ms.
        ValueAnimator.ofFloat(marker.alpha, alpha).apply {
            duration = APPEAR_DURATION
            addUpdateListener { marker.alpha = it.animatedValue as Float }
            start()
        }
    }
}
