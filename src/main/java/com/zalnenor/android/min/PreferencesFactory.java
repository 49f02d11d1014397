/*
 * Creates a preference source over the default shared preferences; the lambda looks them up each
 * time it is invoked instead of once here.
 */
package com.zalnenor.android.min;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

public class PreferencesFactory {

  @NonNull
  public PreferenceSource create(@NonNull final Context context, boolean supportsMultiProcess) {
    return new PreferenceStoreImpl(() -> PreferenceManager.getDefaultSharedPreferences(context), supportsMultiProcess);
  }

}
