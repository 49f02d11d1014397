/*
 * Declares a trigger source for power connect and disconnect events, and can query the current
 * charging state on demand.
 */
package com.raltatia

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.raltatia.sdk.data.trigger.TriggerReason
import com.raltatia.sdk.data.trigger.TriggerType

class PowerStateTrigger(
    val context: Context
) : TriggerSource() {

    override var triggerReason = TriggerReason.POWER_STATE_TRIGGER

    override val triggerTypes = listOf(
        TriggerType.POWER_CONNECTED,
        TriggerType.POWER_DISCONNECTED
    )

    fun isCharging() : Boolean {
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)

        // A null receiver only returns the last sticky battery broadcast without registering
        // anything, and the result may be null.
        val batteryStatus: Intent? = context.registerReceiver(null, intentFilter)
        // A missing intent or status extra falls back to -1, which reads as not charging.
        val status: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL
    }


}
