/*
 * Boots PeerService together with LocationService and UniversalStorageService on a
 * ClientRuntimeService. CpsFolders point at temporary folders, the EventBus is shared, restarts
 * are counted, and a launch-script updater is bound. The test then posts PREFER_IP4 setting
 * updates. The first true appends -Djava.net.preferIPv4Stack=true to the script, stores true under
 * PREFER_IP4_STORAGE_KEY and counts one restart. Repeating true restarts nothing. False removes
 * the flag, stores false and restarts again. The stored preference is read back through the same
 * UniversalStorageService instance the runtime started.
 */
package com.renrilin.service.peer;

import static org.junit.Assert.assertEquals;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixlatra.service.CpsFolders;
import com.renrilin.archive.key.v2.KeyGeneratorV2;
import com.renrilin.crypto.IProtectData;
import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.messaging.network.NetworkLayerSetting;
import com.renrilin.service.AbstractUniversalModule;
import com.renrilin.service.ClientRuntimeService;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.app.LocationService;
import com.renrilin.service.settings.SettingValue;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.service.storage.LevelDbKeyProvider;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.service.storage.UniversalStorageService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PeerService follows the authority's IPv4 setting: the launch script and the stored preference take a changed value
 * and the service restarts; a value already followed restarts nothing.
 */
public class PeerServiceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final ClientRuntimeService runtime = new ClientRuntimeService();
    private final EventBus eventBus = new EventBus();
    private final AtomicInteger restarts = new AtomicInteger();

    @After
    public void stop() {
        runtime.stop();
    }

    @Test
    public void followsTheIPv4SettingAndRestartsOnlyOnAChange() throws Exception {
        // The folders are set up before the injector exists, so the storage service keeps its data
        // under the temporary data folder.
        CpsFolders.init(temp.newFolder("data").getPath(), temp.newFolder("log").getPath(), temp.newFolder("conf").toPath());
        final Path launchScript = temp.getRoot().toPath().resolve("service.vmoptions");
        Files.write(launchScript, List.of("-Xmx1024m"), StandardCharsets.UTF_8);
        // Besides the services under test, the module binds the shared EventBus, a lifecycle that
        // counts restarts, the protection key for storage, and the updater for the temporary
        // script.
        final Injector injector = Guice.createInjector(new AbstractUniversalModule(runtime) {
            @Override
            protected void configure() {
                super.configure();
                addService(PeerService.class);
                addService(LocationService.class);
                addService(UniversalStorageService.class);
                bind(EventBus.class).toInstance(eventBus);
                // Each restart request increments the counter, so the assertions compare exact
                // counts.
                bind(IServiceLifecycle.class).toInstance(restarts::incrementAndGet);
                bind(IProtectData.class).toInstance(new LevelDbObfuscator(new LevelDbKeyProvider(new KeyGeneratorV2(), () -> "endpoint-1").getKey()));
                bind(JavaOptionUpdater.class).toInstance(new JavaOptionUpdater(launchScript));
            }
        });
        runtime.start(injector);
        // The child module is empty, so authorization adds no bindings.
        runtime.authorized(injector.createChildInjector(new AbstractModule() {
            @Override
            protected void configure() {
            }
        }));
        final UniversalStorageService storage = injector.getInstance(UniversalStorageService.class);

        // Guava's EventBus delivers to subscribers on the posting thread, so the handler has run
        // by the time the checks that follow execute.
        postPreferIP4("true");
        assertEquals(1, restarts.get());
        // The flag is appended after the existing -Xmx1024m line, which stays as it was.
        assertEquals(List.of("-Xmx1024m", "-Djava.net.preferIPv4Stack=true"), Files.readAllLines(launchScript));
        assertEquals(Optional.of(true), storage.getPropertyBoolean(PeerService.PREFER_IP4_STORAGE_KEY));

        // The value already being followed, the count stays at 1.
        postPreferIP4("true");
        assertEquals(1, restarts.get());

        // Switching to false restarts once more and removes the flag line.
        postPreferIP4("false");
        assertEquals(2, restarts.get());
        assertEquals(List.of("-Xmx1024m"), Files.readAllLines(launchScript));
        assertEquals(Optional.of(false), storage.getPropertyBoolean(PeerService.PREFER_IP4_STORAGE_KEY));
    }

    /**
     * The notification carries the setting under its definition's name in the first map and leaves
     * the second map empty.
     */
    private void postPreferIP4(String value) {
        final String key = NetworkLayerSetting.PREFER_IP4.getName();
        eventBus.post(new SettingsUpdateNotification(Collections.singletonMap(key, new SettingValue(key, value)), Collections.emptyMap()));
    }
}
