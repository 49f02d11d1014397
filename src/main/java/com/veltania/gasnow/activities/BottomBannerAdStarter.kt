/*
 * Wraps the start of the bottom banner ad as a no-argument function, shared through a single
 * companion instance.
 */
package com.veltania.gasnow.activities

import com.veltania.gasnow.utilities.AdManager

private class BottomBannerAdStarter: () -> Unit {

    companion object {
        val instance = BottomBannerAdStarter()
    }

    override fun invoke() {
        startBottomBannerAd()
    }

    private fun startBottomBannerAd() {
        AdManager.instance.start(AdManager.AdType.BOTTOM_BANNER)
    }
}
