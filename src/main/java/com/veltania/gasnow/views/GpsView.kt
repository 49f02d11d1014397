/*
 * Shows a looping frame animation in a 50dp image centred in the given container, and removes it
 * again. show adds the image and waits for its first non-empty layout before building the
 * animation. hide stops the animation and detaches the image, and needs a prior show because the
 * lateinit image is only assigned there.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView

import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R
import com.veltania.gasnow.utilities.dpToPx

import java.util.Locale

class GpsView(private val viewGroup: ViewGroup)
{
	private lateinit var _imageView : ImageView
	private var animation : AnimationDrawable? = null

	fun hide()
	{
		animation?.stop()
		animation = null

		(_imageView.parent as ViewGroup?)?.removeView(_imageView)
	}

	fun show()
	{
		val context = viewGroup.context
		_imageView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
				.inflate(R.layout.gps_view, null, false) as ImageView

		_imageView.apply {
			val iconSize = context.dpToPx(50)
			viewGroup.addView(this, FrameLayout.LayoutParams(iconSize, iconSize).also {
				it.gravity = Gravity.CENTER
			})

			// Start the animation once the view has been measured
			viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
				override fun onGlobalLayout()
				{
					// Global layout can fire before the image has a size; returning early keeps
					// the listener registered for a later pass.
					if (measuredWidth <= 0 || measuredHeight <= 0)
						return

					viewTreeObserver.removeOnGlobalLayoutListener(this)

					val ad = AnimationDrawable()
					(0 until IMAGE_COUNT).forEach { i ->
						val resourceName = String.format(Locale.ENGLISH, "gps_%02d", i)
						ad.addFrame(CoreHelper.getDrawable(resourceName), 200)
					}
					_imageView.setImageDrawable(ad)
					ad.isOneShot = false
					ad.start()
					this@GpsView.animation = ad
				}
			})
		}
	}

	companion object
	{
		const val IMAGE_COUNT = 10
	}
}
