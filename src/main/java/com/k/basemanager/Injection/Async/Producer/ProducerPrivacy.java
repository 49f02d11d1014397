/*
 * Dagger producer module that returns the PrivacyManagerV2 passed to its constructor, the same
 * instance on each request.
 */
package com.k.basemanager.Injection.Async.Producer;

import androidx.annotation.NonNull;

import com.k.basemanager.Privacy.PrivacyManagerV2;

import dagger.producers.ProducerModule;
import dagger.producers.Produces;

@ProducerModule
public class ProducerPrivacy {
  private PrivacyManagerV2 mPrivacyManager;

  public ProducerPrivacy(@NonNull PrivacyManagerV2 privacyManager) {
    this.mPrivacyManager = privacyManager;
  }

  @Produces
  PrivacyManagerV2 getPrivacyManager() {
    return this.mPrivacyManager;
  }
}
