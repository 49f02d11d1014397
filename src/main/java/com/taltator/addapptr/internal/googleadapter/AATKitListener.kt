/*
 * Callbacks a placement registers with AATKitAdmobAdapter to receive forwarded AATKit events, each
 * tagged with its placement id.
 */
package com.taltator.addapptr.internal.googleadapter

import com.taltator.addapptr.AATKitReward

interface AATKitListener {
    fun haveAd(placementId: Int)
    fun noAd(placementId: Int)
    fun pauseForAd(placementId: Int)
    fun resumeAfterAd(placementId: Int)
    fun userEarnedIncentive(placementId: Int, aatKitReward: AATKitReward?)
}
