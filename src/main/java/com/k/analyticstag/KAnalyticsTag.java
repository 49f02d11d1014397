/*
 * Singleton entry point of the analytics tag. The constructor first member-injects the base
 * manager fields through the synchronous component. It then feeds those injected values into the
 * asynchronous production component to get futures for the analytics manager and the history
 * client. After that it subscribes itself to the event bus and asks the SDK parameters manager to
 * update. getInstance creates the instance once and keeps it in the base manager's shared static
 * slot.
 */
package com.k.analyticstag;

import android.app.Application;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.k.analyticstag.Injection.Component.AnalyticsComponent;
import com.k.analyticstag.Injection.Component.AnalyticsProductionComponent;
import com.k.analyticstag.Injection.Component.DaggerAnalyticsComponent;
import com.k.analyticstag.Injection.Component.DaggerAnalyticsProductionComponent;
import com.k.basemanager.BaseManager;
import com.k.basemanager.BaseManagerInterface$ManagerListener;
import com.k.basemanager.Injection.Async.Producer.ProducerConfig;
import com.k.basemanager.Injection.Async.Producer.ProducerEventBus;
import com.k.basemanager.Injection.Async.Producer.ProducerLogger;
import com.k.basemanager.Injection.Async.Producer.ProducerPrivacy;
import com.k.basemanager.Injection.Async.Producer.ProducerTrackingParameters;
import com.k.basemanager.Injection.Sync.Module.ModuleApp;
import com.k.basemanager.Injection.Sync.Module.ModuleConfig;

@Keep
public final class KAnalyticsTag extends BaseManager implements KAnalyticsTagInterface {

    AnalyticsComponent mAnalyticsComponent;

    private KAnalyticsTag(@NonNull Application app, @NonNull String appToken, @NonNull String secret,
                         BaseManagerInterface$ManagerListener listener) {

        super(app, appToken, secret, listener);

        // Only the config and app modules are set explicitly on this builder.
        mAnalyticsComponent = DaggerAnalyticsComponent.builder()
                .moduleConfig(new ModuleConfig(this.getClass().getSimpleName(), secret, appToken))
                .moduleApp(new ModuleApp(app))
                .build();

        // Must run before the production component is built, because config, mLogger, mEventBus
        // and mPrivacyManager read below are filled by this injection.
        mAnalyticsComponent.Inject(this);

        AnalyticsProductionComponent productionComponent = DaggerAnalyticsProductionComponent.builder()
                .producerTrackingParameters(new ProducerTrackingParameters(app.getApplicationContext()))
                .producerConfig(new ProducerConfig(config))
                .producerLogger(new ProducerLogger(mLogger))
                .producerEventBus(new ProducerEventBus(mEventBus))
                .producerPrivacy(new ProducerPrivacy(mPrivacyManager))
                .build();

        mAnalyticsManagerFuture = productionComponent.getAnalyticsManager();
        mHistoryClientFuture = productionComponent.getHistoryClient();

        // Registers after both futures are assigned, so event handlers on this instance run only
        // once they are set.
        mEventBus.register(this);

        mSdkParametersManager.update(mApp.getApplicationContext());

        // isDebugBuild follows Config's DEBUG constant.
        if (config.isDebugBuild())
            mSdkParametersManager.debug(mApp.getApplicationContext());
    }

    @NonNull
    public synchronized static KAnalyticsTag getInstance(@NonNull Application app, @NonNull String appToken, @NonNull String secret,
                                                       BaseManagerInterface$ManagerListener listener) {

        // Synchronized, so concurrent first calls build a single instance. Later calls return the
        // existing one and ignore their arguments. The cast relies on the shared slot holding a
        // KAnalyticsTag.
        if (BaseManager.mInstance == null)
            BaseManager.mInstance = new KAnalyticsTag(app, appToken, secret, listener);

        return (KAnalyticsTag) BaseManager.mInstance;
    }
}
