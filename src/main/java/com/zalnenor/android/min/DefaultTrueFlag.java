/*
 * Boolean Observer2 seeded with true whose getValue reports false in place of a null stored value.
 */
package com.zalnenor.android.min;

import androidx.annotation.Nullable;

public class DefaultTrueFlag extends Observer2<Boolean> {
  @Nullable
  @Override
  public Boolean getValue() {
    Boolean val = value.get();
    return val != null ? val : false;
  }

  public static DefaultTrueFlag instance;

  public DefaultTrueFlag() {
    super(true);
  }
}
