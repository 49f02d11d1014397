/*
 * Trigger source for device boot. It reports the DEVICE_BOOT_TRIGGER reason and a one-element list
 * holding DEVICE_BOOT, both kept in fields that the overriding getters return directly.
 */
package com.raltatia;

import com.raltatia.sdk.data.trigger.TriggerReason;
import com.raltatia.sdk.data.trigger.TriggerType;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class DeviceBootTrigger extends TriggerSource {

    @NotNull
    @Override
    public final TriggerReason getTriggerReason() {
        return reason;
    }

    @NotNull
    @Override
    public final List<TriggerType> getTriggerTypes() {
        return triggerTypes;
    }

    @NotNull
    public TriggerReason reason = TriggerReason.DEVICE_BOOT_TRIGGER;

    @NotNull
    public final List<TriggerType> triggerTypes = CollectionsKt.listOf(TriggerType.DEVICE_BOOT);
}
