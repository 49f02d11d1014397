/*
 * Builds the base-manager dependencies and injects them into a KAnalyticsTag. The constructor
 * keeps the modules its direct getters need, then initialize wires the providers in dependency
 * order. Context, config and logger providers are plain factories. The event bus and privacy
 * manager are wrapped in DoubleCheck, so each component instance hands out one of each. Inject
 * delegates to injectKAnalyticsTag, which pushes config, privacy manager, logger, event bus and
 * SDK parameters manager into the instance through the base manager's setter injectors.
 */
package com.k.analyticstag.Injection.Component;

import com.google.common.eventbus.EventBus;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.k.analyticstag.KAnalyticsTag;
import com.k.basemanager.BaseManager_MembersInjector;
import com.k.basemanager.Config;
import com.k.basemanager.Injection.Sync.Module.ModuleApp;
import com.k.basemanager.Injection.Sync.Module.ModuleApp_GetContextFactory;
import com.k.basemanager.Injection.Sync.Module.ModuleConfig;
import com.k.basemanager.Injection.Sync.Module.ModuleConfig_GetConfigFactory;
import com.k.basemanager.Injection.Sync.Module.ModuleEventBus;
import com.k.basemanager.Injection.Sync.Module.ModuleEventBus_GetEventBusFactory;
import com.k.basemanager.Injection.Sync.Module.ModuleLogger;
import com.k.basemanager.Injection.Sync.Module.ModuleLogger_GetLoggerFactory;
import com.k.basemanager.Injection.Sync.Module.ModulePrivacy;
import com.k.basemanager.Injection.Sync.Module.ModulePrivacy_GetPrivacyManagerFactory;
import com.k.basemanager.Injection.Sync.Module.ModuleSdkParametersHttpClient;
import com.k.basemanager.Injection.Sync.Module.ModuleSdkParametersHttpClient_GetClientFactory;
import com.k.basemanager.Injection.Sync.Module.ModuleSdkParametersManager;
import com.k.basemanager.Injection.Sync.Module.ModuleSdkParametersManager_GetManagerFactory;
import com.k.basemanager.Logger;
import com.k.basemanager.OkHttp.Client.SdkParametersHttpClient;
import com.k.basemanager.Privacy.PrivacyManagerV2;
import com.k.basemanager.SdkParameter.SdkParametersManager;

import dagger.internal.DoubleCheck;

import javax.inject.Provider;

public final class DaggerAnalyticsComponent implements AnalyticsComponent {
  private final ModuleApp moduleApp;

  private final ModuleConfig moduleConfig;

  /**
   * The Provider fields are raw types; the casts in injectKAnalyticsTag restore the element types.
   */
  private Provider getConfigProvider;

  private Provider getContextProvider;

  private Provider getLoggerProvider;

  private final ModuleLogger moduleLogger;

  private Provider getEventBusProvider;

  private final ModuleSdkParametersHttpClient moduleSdkParametersHttpClient;

  private final ModuleSdkParametersManager moduleSdkParametersManager;

  private Provider getPrivacyManagerProvider;

  /**
   * Only the modules read by the direct getters are kept as fields; the privacy and event bus
   * modules are used just inside initialize.
   */
  DaggerAnalyticsComponent(ModuleConfig moduleConfigParam, ModuleApp moduleAppParam,
      ModulePrivacy modulePrivacyParam, ModuleEventBus moduleEventBusParam,
      ModuleLogger moduleLoggerParam, ModuleSdkParametersManager moduleSdkParametersManagerParam,
      ModuleSdkParametersHttpClient moduleSdkParametersHttpClientParam) {
    this.moduleApp = moduleAppParam;
    this.moduleConfig = moduleConfigParam;
    this.moduleLogger = moduleLoggerParam;
    this.moduleSdkParametersHttpClient = moduleSdkParametersHttpClientParam;
    this.moduleSdkParametersManager = moduleSdkParametersManagerParam;
    initialize(moduleConfigParam, moduleAppParam, modulePrivacyParam, moduleEventBusParam, moduleLoggerParam, moduleSdkParametersManagerParam, moduleSdkParametersHttpClientParam);
  }

  public static DaggerAnalyticsComponent$Builder builder() {
    return new DaggerAnalyticsComponent$Builder();
  }

  /**
   * Resolves a Config from the module on every call and caches nothing here, so each getter that
   * needs a Config repeats this lookup.
   */
  private Config getConfig() {
    return ModuleConfig_GetConfigFactory.getConfig(moduleConfig, ModuleApp_GetContextFactory.getContext(moduleApp));
  }

  private Logger getLogger() {
    return ModuleLogger_GetLoggerFactory.getLogger(moduleLogger, getConfig());
  }

  private SdkParametersHttpClient getSdkParametersHttpClient() {
    return ModuleSdkParametersHttpClient_GetClientFactory.getClient(moduleSdkParametersHttpClient, getLogger(), getConfig());
  }

  /**
   * Resolves the whole chain below it on each call: a logger and config for the HTTP client, then
   * that client plus another logger for the manager.
   */
  private SdkParametersManager getSdkParametersManager() {
    return ModuleSdkParametersManager_GetManagerFactory.getManager(moduleSdkParametersManager, getSdkParametersHttpClient(), getLogger());
  }

  private void initialize(final ModuleConfig moduleConfigParam, final ModuleApp moduleAppParam,
      final ModulePrivacy modulePrivacyParam, final ModuleEventBus moduleEventBusParam,
      final ModuleLogger moduleLoggerParam,
      final ModuleSdkParametersManager moduleSdkParametersManagerParam,
      final ModuleSdkParametersHttpClient moduleSdkParametersHttpClientParam) {
    // Order matters: the config factory takes the context provider and the logger factory takes
    // the config provider, so each must exist before the next create call.
    this.getContextProvider = ModuleApp_GetContextFactory.create(moduleAppParam);
    this.getConfigProvider = ModuleConfig_GetConfigFactory.create(moduleConfigParam, getContextProvider);
    this.getLoggerProvider = ModuleLogger_GetLoggerFactory.create(moduleLoggerParam, getConfigProvider);
    // DoubleCheck memoizes the first get, so the privacy manager and the injected instance share
    // one event bus.
    this.getEventBusProvider = DoubleCheck.provider(ModuleEventBus_GetEventBusFactory.create(moduleEventBusParam));
    // Created after the event bus provider because it takes it as a dependency; it is memoized the
    // same way.
    this.getPrivacyManagerProvider = DoubleCheck.provider(ModulePrivacy_GetPrivacyManagerFactory.create(modulePrivacyParam, getContextProvider, getLoggerProvider, getEventBusProvider));
  }

  @CanIgnoreReturnValue
  private KAnalyticsTag injectKAnalyticsTag(KAnalyticsTag instance) {
    // Config, logger and SDK parameters manager come from fresh getter calls, whereas the privacy
    // manager and event bus come from the memoized providers.
    BaseManager_MembersInjector.injectSetConfig(instance, getConfig());
    BaseManager_MembersInjector.injectSetPrivacyManager(instance, (PrivacyManagerV2) getPrivacyManagerProvider.get());
    BaseManager_MembersInjector.injectSetLogger(instance, getLogger());
    BaseManager_MembersInjector.injectSetEventBus(instance, (EventBus) getEventBusProvider.get());
    BaseManager_MembersInjector.injectSetSdkParametersManager(instance, getSdkParametersManager());
    return instance;
  }

  @Override
  public final void Inject(KAnalyticsTag tag) {
    injectKAnalyticsTag(tag);
  }
}
