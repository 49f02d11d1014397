/*
 * Dagger module that provides one PrivacyManagerV2 per component, built from the Context, Logger
 * and EventBus that the included modules supply.
 */
package com.k.basemanager.Injection.Sync.Module;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.common.eventbus.EventBus;
import com.k.basemanager.Logger;
import com.k.basemanager.Privacy.PrivacyManagerV2;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module(includes = {ModuleApp.class, ModuleConfig.class, ModuleEventBus.class})
public class ModulePrivacy {

    @Provides
    @Singleton
    PrivacyManagerV2 getPrivacyManager(@NonNull Context context,
                                       @NonNull Logger logger,
                                       @NonNull EventBus ebus) {
        // Because of @Singleton, the component reuses this instance for every injection.
        return new PrivacyManagerV2(context, logger, ebus);
    }
}
