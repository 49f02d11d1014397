/*
 * Value provider whose text is always the key "UNIVERSALADID" and whose optional text lists every
 * entry as "registry value", separated by commas. An empty collection gives null instead of an
 * empty string.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Iterator;

public class UniversalAdIdValue implements ValueProvider2 {
  @NonNull
  public final Collection<UniversalAdId> entries;

  public UniversalAdIdValue(@NonNull Collection<UniversalAdId> entries) {
    this.entries = entries;
  }

  @NonNull
  @Override
  public String getText() {
    return "UNIVERSALADID";
  }

  @Nullable
  @Override
  public String getOptionalText() {
    if (entries.isEmpty()) return null;

    StringBuilder out = new StringBuilder();
    for (Iterator<UniversalAdId> iter = entries.iterator(); iter.hasNext();) {
      UniversalAdId entry = iter.next();
      // Registry and value are joined by one space. Example: entries (r1, v1) and (r2, v2) give
      // "r1 v1,r2 v2".
      out.append(String.format("%s %s", entry.registry, entry.value));

      // The comma goes only between entries, so there is none at the end.
      if (iter.hasNext()) {
        out.append(",");
      }
    }
    return out.toString();
  }
}
