package com.zalnenor.android.min;

import androidx.annotation.Nullable;

public class DefaultTrueFlag extends Observer2 {
  @Nullable
  @Override
  public Object getValue() {
    // A null stored value is reported as false.
    Boolean val = value.get();
    return val != null ? val : false;
  }

  public static DefaultTrueFlag instance;

  public DefaultTrueFlag() {
    super(true);
  }
}
