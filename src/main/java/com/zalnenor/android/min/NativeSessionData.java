/*
 * Read-only view of an ad session's identifiers, placement, request settings, tag response and
 * recorded views, which an implementation can also copy into a native event builder.
 */
package com.zalnenor.android.min;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.PlacementContext;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

public interface NativeSessionData {
  @Nullable
  String getAdUnitId();
  @Nullable
  String getTagId();
  @Nullable
  String getPlacementId();
  int getPlacementType();
  @NonNull
  PlacementContext getPlacementContext();
  @Nullable
  URI getUrl();
  @Nullable
  AdOwner getAdSize();
  @NonNull
  Collection<String> getKeywords();
  long getTimestamp();
  @Nullable
  Map<String, String> getParams();
  @Nullable
  AdIdentifier getAdConfig();
  /**
   * Annotated to return -1 or greater.
   */
  @IntRange(from = -1) int getRetryDelay();

  @NonNull
  Collection<UniversalAdId> getViews();
  @Nullable
  Tags$GetNativeTagResponse getTagResponse();
  @NonNull
  MacroMode getAdFormat();

  /**
   * Fills the supplied builder in place instead of returning a new event.
   */
  void fillEvent(Models$NativeEvent.Builder event);
}
