/*
 * Keeps one process-wide holder whose public context field other code assigns and reads.
 */
package com.zalnenor.android.min;

import android.annotation.SuppressLint;
import android.content.Context;

public class AppContextHolder {
  @SuppressLint("StaticFieldLeak")
  public static AppContextHolder instance = new AppContextHolder();
  public Context context;
}
