/*
 * Value key naming a session by owner, id and optional tag. It exposes these through SessionSource
 * as event, session id and correlation id, and works in hash-based collections.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SessionKey implements SessionSource {
  @NonNull public final AdOwner owner;
  @NonNull public final String id;
  @Nullable public final String tag;

  public SessionKey(@NonNull final AdOwner owner, @NonNull String id, @Nullable String tag) {
    this.owner = owner;
    this.id = id;
    this.tag = tag;
  }

  @Nullable
  @Override
  public String getCorrelationId() {
    return tag;
  }

  @NonNull
  @Override
  public AdOwner getEvent() {
    return owner;
  }

  @NonNull
  @Override
  public String getSessionId() {
    return id;
  }

  /**
   * Equal only for the exact same class; owners compare by reference, and two null tags count as
   * equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || SessionKey.class != o.getClass()) return false;

    SessionKey that = (SessionKey) o;

    if (owner != that.owner) return false;
    if (!id.equals(that.id)) return false;
    return tag != null ? tag.equals(that.tag) : that.tag == null;
  }

  /**
   * Combines the three fields with the usual 31 multiplier, hashing a null tag as 0 to stay
   * consistent with equals.
   */
  @Override
  public int hashCode() {
    int result = owner.hashCode();
    result = 31 * result + id.hashCode();
    result = 31 * result + (tag != null ? tag.hashCode() : 0);
    return result;
  }
}
