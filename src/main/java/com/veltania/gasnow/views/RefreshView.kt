/*
 * Adds a 50 dp image centred in the given layout and forwards taps on it to the callback. show
 * makes it visible with a short bouncing scale-in. hide takes it out of layout but leaves it
 * attached to the parent.
 */
package com.veltania.gasnow.views

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.veltania.gasnow.R
import com.veltania.gasnow.utilities.dpToPx

class RefreshView(viewGroup: ViewGroup, callback: () -> Unit) {
    private val imageView = (viewGroup.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.refresh_view, null, false) as ImageView

    init {
        val parentContext = viewGroup.context
        // FrameLayout params with centre gravity expect a parent that lays children out like a
        // FrameLayout.
        viewGroup.addView(imageView, FrameLayout.LayoutParams(parentContext.dpToPx(50), parentContext.dpToPx(50))
                .apply { gravity = Gravity.CENTER })
        imageView.setOnClickListener { callback() }
    }

    fun show() {
        // Skipping when already visible keeps repeated show calls from restarting the bounce.
        if (imageView.visibility != View.VISIBLE) {
            imageView.visibility = View.VISIBLE
            // Each axis goes from 60% to full size, dips to 80% and returns to full, all within
            // 400 ms.
            val scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 0.6f, 1.0f, 0.8f, 1.0f)
            val scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 0.6f, 1.0f, 0.8f, 1.0f)
            ObjectAnimator.ofPropertyValuesHolder(imageView, scaleXHolder, scaleYHolder).apply {
                duration = 400
                interpolator = BounceInterpolator()
                start()
            }
        }
    }

    fun hide() {
        imageView.visibility = View.GONE
    }
}
