/*
 * Adapts an AATKit reward name and string value to Google's RewardItem; a non-integer value such
 * as "1.5" gives amount 0.
 */
package com.taltator.addapptr.internal.googleadapter

import com.google.android.gms.ads.rewarded.RewardItem

class AddapptrRewardItem(val name: String = "", value: String = "") : RewardItem {

    private val value: Int = value.toIntOrNull() ?: 0

    override fun getType(): String = name

    override fun getAmount(): Int = value
}
