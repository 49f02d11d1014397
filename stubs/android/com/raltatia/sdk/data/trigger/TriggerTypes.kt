// Stand-ins for Raltatia SDK types that the first commit lacks: why and for what a collection is triggered.
package com.raltatia.sdk.data.trigger

enum class TriggerReason { DEVICE_BOOT_TRIGGER }

enum class TriggerType { DEVICE_BOOT }
