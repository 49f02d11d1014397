/*
 * Immutable value object for one ad request: the constructor stores six fields and the getters of
 * the AdRequest2 interface return them unchanged. equals and hashCode both use all six fields and
 * treat null fields alike, so instances can serve as map keys or be deduplicated by value.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.Tags$GetNativeTagResponse;

public class AdData implements AdRequest2 {
  /**
   * Required. equals and hashCode call methods on adId without a null check, so a null adId makes
   * either one throw NullPointerException.
   */
  @NonNull
  public final String adId;

  @Nullable
  public final String label;

  @Nullable
  public final Tags$GetNativeTagResponse tagResponse;

  @Nullable
  public final AdPlacementData metadata;

  @Nullable
  public final FormatKey state;

  @Nullable
  public final AdConfig callback;

  public AdData(@NonNull String adId,
                @Nullable String label,
                @Nullable Tags$GetNativeTagResponse tagResponse,
                @Nullable AdPlacementData metadata,
                @Nullable FormatKey state,
                @Nullable AdConfig callback) {
    this.adId = adId;
    this.label = label;
    this.tagResponse = tagResponse;
    this.metadata = metadata;
    this.state = state;
    this.callback = callback;
  }

  @Nullable
  @Override
  public AdConfig getCallback() {
    return callback;
  }

  @NonNull
  @Override
  public String getAdId() {
    return adId;
  }

  @Nullable
  @Override
  public String getLabel() {
    return label;
  }

  @Nullable
  @Override
  public Tags$GetNativeTagResponse getTagResponse() {
    return tagResponse;
  }

  @Nullable
  @Override
  public AdPlacementData getMetadata() {
    return metadata;
  }

  @Nullable
  @Override
  public FormatKey getState() {
    return state;
  }

  /**
   * Compares field by field and stops at the first difference. Two null optional fields count as
   * equal; a null field never equals a non-null one.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    // The exact class check means an instance of a subclass never equals a plain AdData, even with
    // the same fields.
    if (o == null || AdData.class != o.getClass())
      return false;

    AdData adData = (AdData) o;

    if (!adId.equals(adData.adId))
      return false;
    if (label != null ? !label.equals(adData.label) : adData.label != null)
      return false;
    if (tagResponse != null ? !tagResponse.equals(adData.tagResponse)
        : adData.tagResponse != null)
      return false;
    if (metadata != null ? !metadata.equals(adData.metadata) : adData.metadata != null)
      return false;
    if (state != null ? !state.equals(adData.state) : adData.state != null)
      return false;
    return callback != null ? callback.equals(adData.callback) : adData.callback == null;
  }

  /**
   * Combines the field hashes with the usual multiply-by-31 scheme in the same order as equals,
   * using 0 for null fields, so equal objects always get equal hashes.
   */
  @Override
  public int hashCode() {
    int result = adId.hashCode();
    result = 31 * result + (label != null ? label.hashCode() : 0);
    result = 31 * result + (tagResponse != null ? tagResponse.hashCode() : 0);
    result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
    result = 31 * result + (state != null ? state.hashCode() : 0);
    result = 31 * result + (callback != null ? callback.hashCode() : 0);
    return result;
  }
}
