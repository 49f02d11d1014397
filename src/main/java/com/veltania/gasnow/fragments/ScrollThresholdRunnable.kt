/*
 * Smoothly scrolls the fragment's scroll view to its stored threshold offset.
 */
package com.veltania.gasnow.fragments

internal class ScrollThresholdRunnable(
    private val fragment: SwipeFragment) : Runnable {
    override fun run() {
        fragment.scrollView.smoothScrollTo(0, fragment.scrollThreshold)
    }
}
