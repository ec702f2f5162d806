/*
 * Guice module that builds the service's dependency graph around one CPService instance. It
 * registers services and agents through the base class helpers, binds many interfaces to that app
 * object or to objects it owns, and adds provider methods for platform-specific data protection,
 * the messenger, the CLI command executor, file transfer and the Java option updater. The instance
 * bindings call the app's getters while configure runs, so the objects those getters return at
 * that moment are the ones that get injected. Provider methods marked @Singleton run at most once
 * per injector, and their first result is reused from then on.
 */
package com.ixlatra.service;

import com.ixlatra.common.command.CommandExecutor;
import com.ixlatra.common.command.ServiceCommand;
import com.ixlatra.common.filetransfer.FileTransferService;
import com.ixlatra.service.backup.IBackupController;
import com.ixlatra.service.command.CliAgent;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.peer.PeerNetwork;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.renrilin.accesslock.AccessLockAgent;
import com.renrilin.archive.key.v2.KeyGeneratorV2;
import com.renrilin.crypto.IProtectData;
import com.renrilin.deviceinformation.OsInformation;
import com.renrilin.deviceinformation.OsInformationProvider;
import com.renrilin.deviceinformation.properties.JvmProperty;
import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.javaoptions.JavaOptionUpdaterFactory;
import com.renrilin.jna.win32.ProtectData;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.os.CPNative;
import com.renrilin.os.ICPNative;
import com.renrilin.messaging.ui.UIServer;
import com.renrilin.rest.RestRequester;
import com.renrilin.rest.RestRequesterFactory;
import com.renrilin.service.AbstractUniversalModule;
import com.renrilin.service.IClientRuntimeService;
import com.renrilin.service.LegacyMessageReceiptExecutor;
import com.renrilin.service.MessageReceiptExecutor;
import com.renrilin.service.ServiceProxy;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.app.LocationService;
import com.renrilin.service.clientcustomization.CustomizationUniversalService;
import com.renrilin.service.deployment.DeploymentService;
import com.renrilin.service.license.ILicenseProvider;
import com.renrilin.service.peer.DefaultMessenger;
import com.renrilin.service.peer.IDefaultMessenger;
import com.renrilin.service.peer.IMessenger;
import com.renrilin.service.peer.PeerService;
import com.renrilin.service.rest.PlainRestRequesterFactory;
import com.renrilin.service.rest.RestRequestService;
import com.renrilin.service.storage.IEndpointIdentifierProvider;
import com.renrilin.service.storage.LevelDbKeyProvider;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.service.storage.LinuxEndpointIdentifierProvider;
import com.renrilin.service.storage.MacEndpointIdentifierProvider;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.service.ui.UIService;
import com.renrilin.service.ui.http.KeystoreService;
import com.renrilin.service.uiinfo.UIInfoService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.eventbus.EventBus;
import com.google.inject.Provides;

import java.util.Collections;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

public class UniversalModule extends AbstractUniversalModule {

    private final CPService app;

    public UniversalModule(IClientRuntimeService runtime, CPService app) {
        super(runtime);

        this.app = app;
    }

    @Override
    protected void configure() {
        super.configure();

        // services
        addService(PeerService.class);
        addService(LocationService.class);
        addService(UniversalStorageService.class);
        addService(DeploymentService.class);
        addService(CustomizationUniversalService.class);
        addService(RestRequestService.class);
        addService(UIService.class);
        addService(KeystoreService.class);
        addService(UIInfoService.class);

        // agents
        addAgent(AccessLockAgent.class);
        addAgent(CliAgent.class);

        // bindings
        bind(IServiceConfig.class).toInstance(app);
        bind(IServiceModel.class).toInstance(app);
        bind(IBackupController.class).toInstance(app);
        bind(UIController.class).toInstance(app.getUI());
        bind(UIServer.class).toInstance(app.getUI());
        bind(IdentityInfo.class).toInstance(app.getIdentityInfo());
        bind(IStartupEnvironmentProvider.class).toInstance(app);
        bind(EventBus.class).toInstance(app.getEventBus());
        // Bound to a class rather than an instance, so Guice constructs CPNative itself, and it
        // does so per injection unless the class declares its own scope.
        bind(ICPNative.class).to(CPNative.class);

        bind(IServiceLifecycle.class).toInstance(app);
        bind(HttpTokenAuthorizer.class).toInstance(app.getHttpTokenAuthorizer());
        bind(IDefaultMessenger.class).toInstance(app);
        bind(ILicenseProvider.class).toInstance(app);
        bind(LegacyMessageReceiptExecutor.class).toInstance(app.getLegacyMessageReceiptExecutor());
        bind(MessageReceiptExecutor.class).toInstance(app.getMessageReceiptExecutor());
        bind(ScheduledExecutorService.class).toInstance(app.getScheduledExecutorService());

        // With no scope given, the provider's get is called each time OsInformation is injected.
        bind(OsInformation.class).toProvider(new OsInformationProvider(new JvmProperty()));
        // An untargetted binding makes ServiceProxy known to the injector, so problems with its
        // dependencies surface when the injector is created.
        bind(ServiceProxy.class);

        // rest requester
        // The unannotated factory is the RestRequestService; the annotated one builds plain RestRequesters.
        bind(RestRequesterFactory.class).to(RestRequestService.class);
        // The binding annotation lets this second RestRequesterFactory binding coexist with the
        // unannotated one; two unannotated bindings of the same type would be rejected. The method
        // reference serves as the factory's single method.
        bind(RestRequesterFactory.class).annotatedWith(PlainRestRequesterFactory.class).toInstance(RestRequester::newBuilder);
    }

    @Singleton
    @Provides
    private IProtectData getIProtectData() {
        if (SystemProperties.getOs() == Os.Windows) {
            return new ProtectData();
        }
        IEndpointIdentifierProvider endpointIdProvider = null;
        if (SystemProperties.getOs() == Os.Macintosh) {
            endpointIdProvider = new MacEndpointIdentifierProvider();
        } else if (SystemProperties.getOs() == Os.Linux) {
            endpointIdProvider = new LinuxEndpointIdentifierProvider();
        }
        if (endpointIdProvider != null) {
            final LevelDbKeyProvider keyProvider = new LevelDbKeyProvider(new KeyGeneratorV2(), endpointIdProvider);
            return new LevelDbObfuscator(keyProvider.getKey());
        } else {
            return new LevelDbObfuscator(LevelDbKeyProvider.createLegacyKey());
        }
    }

    @Provides @Singleton
    private IMessenger getMessenger() {
        // The service's default messenger, over its peer controller's peers; the authority is the social model's.
        // The plan network is built without storage nodes, so a node is reached only directly.
        final PeerController controller = app.getPeer();
        // The local identity comes from the app's CPC guid.
        final DefaultMessenger messenger = new DefaultMessenger(new PeerNetwork(ComputerGuid.of(app.getCPC().getGuid()),
                Collections.emptyMap(), Collections.emptyMap()), controller);
        // The lambda looks up the peer group on each call instead of capturing it now, so it
        // follows whatever peer the controller holds at that time.
        messenger.setPeerLayer(() -> controller.getPeer().getPeerGroup());
        return messenger;
    }

    @Provides @Singleton
    private CommandExecutor getCliExecutor() {
        // Bound once as a singleton, so every injection point shares this executor, which is tied
        // to the app and the ServiceCommand type.
        return new CommandExecutor(app, ServiceCommand.class);
    }

    @Singleton
    @Provides
    private FileTransferService getFileTransferService() {
        // The result of getInstance is cached by the singleton scope, so later injections skip the
        // call.
        return FileTransferService.getInstance();
    }

    @Singleton
    @Provides
    private JavaOptionUpdater getJavaOptionUpdater() {
        // A fresh factory is created, but because of the singleton scope this runs only once per
        // injector.
        final JavaOptionUpdaterFactory factory = new JavaOptionUpdaterFactory();
        return factory.getJavaOptionUpdater();
    }

}
