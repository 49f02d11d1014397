/*
 * Stores custom parameters at two levels, one global map and one map per placement ID, and merges
 * them on demand. Both setters copy the caller's map, so later changes to that map are not seen.
 * An AtomicReference and a ConcurrentHashMap hold the stored maps.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.android.CustomParameters;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class CustomParameterStore implements CustomParameters {
  public final AtomicReference<Map<String, String>> globalParams =
      new AtomicReference<>(null);

  public final ConcurrentHashMap<String, Map<String, String>> placementParams =
      new ConcurrentHashMap<>();

  /**
   * Builds a fresh map on each call: globals first, then the placement's map, so placement values
   * win on shared keys. Example: global {a=1, b=2} and placement {b=3} give {a=1, b=3}.
   */
  public @NonNull Map<String, String> getParameters(@NonNull String placementId) {
    final Map<String, String> targetParams = new HashMap<>();
    Optionals.ifPresent(globalParams.get(), targetParams::putAll);
    Optionals.ifPresent(placementParams.get(placementId), targetParams::putAll);
    return targetParams;
  }

  @Override
  public void setForPlacement(@NonNull String placement, @Nullable Map<String, String> params) {
    Optionals.requireValue(placement, "placement ID must not be null");
    // A null map stores an empty map for the placement instead of removing it.
    placementParams.put(placement, params == null ? new HashMap<>() : new HashMap<>(params));
  }

  @Override
  public void setGlobal(@Nullable Map<String, String> params) {
    // Null clears the global level, so getParameters then skips it.
    globalParams.set(params == null ? null : new HashMap<>(params));
  }
}
