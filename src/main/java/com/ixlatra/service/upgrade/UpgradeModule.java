/*
 * Supplies the Guice bindings that the upgrade injector uses to build IUpgrade instances. Service
 * config, model and identity come straight from the running CPService, while data protection and
 * Java option updating are created here. IProtectData is chosen per operating system, and
 * UpgradeStorageProvider pairs the service with it.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.archive.key.v2.KeyGeneratorV2;
import com.renrilin.crypto.IProtectData;
import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.javaoptions.JavaOptionUpdaterFactory;
import com.renrilin.jna.win32.ProtectData;
import com.renrilin.service.storage.IEndpointIdentifierProvider;
import com.renrilin.service.storage.LevelDbKeyProvider;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.service.storage.LinuxEndpointIdentifierProvider;
import com.renrilin.service.storage.MacEndpointIdentifierProvider;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.util.Objects;

import javax.inject.Singleton;

public class UpgradeModule extends AbstractModule {

    private final CPService app;

    public UpgradeModule(CPService app) {
        Objects.requireNonNull(app);
        this.app = app;
    }

    @Override
    protected void configure() {
        // IServiceConfig resolves to the CPService instance itself.
        bind(IServiceConfig.class).toInstance(app);
    }

    @Provides
    private ServiceModel getServiceModel() {
        return app.getModel();
    }

    @Provides
    private IdentityInfo getIdentity() {
        return app.getIdentityInfo();
    }

    @Provides
    private ServiceConfig getConfig() {
        return app.getConfig();
    }

    /**
     * Windows uses ProtectData; macOS and Linux use a LevelDb-backed object whose key comes from
     * KeyGeneratorV2 and the platform's endpoint identifier.
     */
    @Singleton
    @Provides
    private IProtectData getIProtectData() {
        if (SystemProperties.getOs() == Os.Windows) {
            return new ProtectData();
        } else {
            IEndpointIdentifierProvider endpointIdProvider = null;

            if (SystemProperties.getOs() == Os.Macintosh) {
                endpointIdProvider = new MacEndpointIdentifierProvider();
            } else if (SystemProperties.getOs() == Os.Linux) {
                endpointIdProvider = new LinuxEndpointIdentifierProvider();
            }
            if (endpointIdProvider != null) {
                LevelDbKeyProvider keyProvider = new LevelDbKeyProvider(new KeyGeneratorV2(), endpointIdProvider);
                return new LevelDbObfuscator(keyProvider.getKey());
            }
        }

        // Reached only on an operating system other than Windows, macOS or Linux, and then uses
        // the legacy LevelDb key.
        return new LevelDbObfuscator(LevelDbKeyProvider.createLegacyKey());
    }

    @Provides
    private UpgradeStorageProvider getStorageProvider() {
        // getIProtectData is called directly rather than injected, so each provided
        // UpgradeStorageProvider gets a newly built instance instead of the injector's singleton.
        return new UpgradeStorageProvider(app, getIProtectData());
    }

    @Singleton
    @Provides
    private JavaOptionUpdater getJavaOptionUpdater() {
        // Marked @Singleton, so within one injector every upgrade shares the one updater the
        // factory returns.
        final JavaOptionUpdaterFactory factory = new JavaOptionUpdaterFactory();
        return factory.getJavaOptionUpdater();
    }
}
