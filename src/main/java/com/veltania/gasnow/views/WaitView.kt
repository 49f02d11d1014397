/*
 * Shows a spinning wait overlay inside a view group while loading is true and hides it otherwise.
 * The overlay is inflated and added to the owner on the first show. On hide it is either kept
 * hidden for the next show or, when willBeReused is false, removed, with its references dropped so
 * the next show builds it again. Calling setLoading and assigning loading both go through the same
 * setter.
 */
package com.veltania.gasnow.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView

import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.R

class WaitView(private val ownerViewGroup: ViewGroup, private val willBeReused: Boolean) {

    companion object{

        private val TAG = WaitView::class.java.simpleName
    }


    private var container: FrameLayout? = null
    private var spinImage: ImageView? = null

    private var rotateAnimation: Animation? = null
    private var animationStarted = false

    /**
     * Null until setLoading is first called. isLoading returns the value unchanged.
     * Setting it shows (true) or hides (null, false) the view.
     */
    var loading: Boolean? = null
        /**
         * The setter is renamed on the JVM so the generated setter doesn't clash with the explicit
         * setLoading(Boolean?) below.
         */
        @JvmName("updateLoading") set(value) {
            field = value

            if(value == true)
                show()
            else
                hide()
        }



    fun isLoading() = loading



    /**
     * Hides the wait view
     */
    private fun hide() {

        // Stops the spin; show restarts it when it reuses an existing view.
        spinImage?.clearAnimation()

        container?.let{

            it.visibility = View.GONE

            if(!willBeReused){
                ownerViewGroup.removeView(container)
                spinImage = null
                container = null
            }
        }
    }




    /**
     * Shows the wait view
     */
    private fun show() {

        // No wait view yet, creates it
        if(container == null){

            val inflater = ownerViewGroup.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater

            // The view is inflated without a parent and then added to the owner, so it gets the
            // owner's default layout parameters.
            container = inflater.inflate(R.layout.wait_view, null, false) as FrameLayout
            ownerViewGroup.addView(container)

            rotateAnimation = AnimationUtils.loadAnimation(ownerViewGroup.context, R.anim.rotate)

            spinImage = container?.findViewById(R.id.wait_spin) as ImageView?


            if(spinImage != null)
                spinImage?.startAnimation(rotateAnimation)

                // Waits for the container to load to start the spin animation
            else CoreHelper.addOnGlobalLayoutListener(container, object : ViewTreeObserver.OnGlobalLayoutListener {
                    // When the spinner wasn't found at creation, it is looked up after the next
                    // layout pass. animationStarted keeps it from starting twice, and the listener
                    // removes itself after its first call.
                    override fun onGlobalLayout() {

                        if (!animationStarted) {
                            spinImage = container!!.findViewById(R.id.wait_spin) as ImageView
                            spinImage!!.startAnimation(rotateAnimation)
                            animationStarted = true
                        }

                        CoreHelper.removeOnGlobalLayoutListener(container, this)
                    }
            })
        }
        // Wait view exists
        else {
            // Reuses the kept view: shows it again and restarts the spin that hide cleared.
            container!!.visibility = View.VISIBLE
            spinImage?.startAnimation(rotateAnimation)
        }
    }



    fun setLoading(value: Boolean?) {

        loading = value
    }

}
