/*
 * Declares byte-count queries for device-wide and per-UID traffic, plus a usage lookup by
 * interface, direction and unit that may return null.
 */
package com.raltatia;

import com.raltatia.sdk.data.signal.usage.DataDirection;
import com.raltatia.sdk.data.signal.usage.DataInterface;
import com.raltatia.sdk.data.signal.usage.DataUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DataUsageProvider {

    long getTotalTxBytes();

    long getTotalRxBytes();

    long getTxBytesForUid(int i);

    long getRxBytesForUid(int i);

    long getUidTotalBytes(int i);

    @Nullable
    Long getUsage(@NotNull DataInterface dataInterface, @NotNull DataDirection dataDirection, @NotNull DataUnit dataUnit);
}
