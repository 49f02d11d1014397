/*
 * Trigger of type APP_FOREGROUND that allows execution only while its data source reports the app
 * in the foreground.
 */
package com.raltatia

import com.raltatia.sdk.data.trigger.TriggerType

class AppForegroundTrigger(
    val dataSource: AppForegroundSource
) : Trigger(dataSource) {

    override val triggerType: TriggerType = TriggerType.APP_FOREGROUND

    override fun shouldExecute(): Boolean {
        "shouldExecute: will return: ${dataSource.isAppForeground()}"
        return dataSource.isAppForeground()
    }

}
