/*
 * Exposes one fixed AppStatusMode, taken from AppStatusDefaults.DEFAULT_STATUS when the class
 * initializes, through a final static field and its getter.
 */
package com.raltatia;

import com.raltatia.sdk.domain.AppStatusMode;

import org.jetbrains.annotations.NotNull;

public final class AppStatusHolder {
   @NotNull
   public static final AppStatusMode appStatusMode = AppStatusDefaults.DEFAULT_STATUS;

   @NotNull
   public static final AppStatusMode getAppStatusMode() {
      return appStatusMode;
   }
}
