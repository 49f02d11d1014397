/*
 * Pairs a name with an Open Measurement Partner object; both are fixed at construction.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.iab.omid.library.feedad.adsession.Partner;

public class PartnerConfig {
  @NonNull
  public final String name;
  @NonNull
  public final Partner partner;

  public PartnerConfig(@NonNull String name, @NonNull Partner partner) {
    this.name = name;
    this.partner = partner;
  }
}
