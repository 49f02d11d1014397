/*
 * Clickout event for a failed clickout: it passes the error and trigger to ClickoutEvent with null
 * and zero for the slots it does not use, renames the filled event and adds a free-text detail. It
 * reports no URLs.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.EventTrigger;
import com.zalnenor.proto.Models$NativeEvent;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.util.Collection;
import java.util.Collections;

public class ClickoutFailure extends ClickoutEvent {
  @NonNull
  public final String detail;

  public ClickoutFailure(
      @NonNull String adId,
      @NonNull String publisherId,
      @NonNull Tags$GetNativeTagResponse tag,
      @NonNull Throwable error,
      @NonNull EventTrigger trigger,
      @NonNull String detail
  ) {
    // The null and the two zeros are fixed here; only the error and trigger vary per failure.
    super(adId, publisherId, tag, null, 0, 0, error, trigger);
    this.detail = detail;
  }

  @Override
  public void fill(Models$NativeEvent.Builder eventBuilder) {
    // The parent fills its fields first, so the event name and detail set below replace any values
    // it wrote.
    super.fill(eventBuilder);
    eventBuilder.setEventName("verbose_vast_clickout_failed");
    eventBuilder.setDetail(detail);
  }

  @NonNull
  @Override
  public Collection<String> getUrls() {
    // An empty list means callers iterating the URLs do nothing for this event.
    return Collections.emptyList();
  }
}
