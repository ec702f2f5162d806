package com.renrilin.service.dscp;

import static org.junit.Assert.assertEquals;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixlatra.service.CpsFolders;
import com.renrilin.archive.key.v2.KeyGeneratorV2;
import com.renrilin.crypto.IProtectData;
import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.service.AbstractUniversalModule;
import com.renrilin.service.ClientRuntimeService;
import com.renrilin.service.app.LocationService;
import com.renrilin.service.storage.LevelDbKeyProvider;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.service.storage.UniversalStorageService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PeerService's answer to the authority's IPv4 setting: the launch script and the stored preference follow it (the
 * stored one is what PeerService compares the next setting with, so a setting already followed restarts nothing).
 */
public class PreferIP4UpdateCmdTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final ClientRuntimeService runtime = new ClientRuntimeService();

    @After
    public void stop() {
        runtime.stop();
    }

    @Test
    public void theLaunchScriptAndTheStoredPreferenceFollowTheSetting() throws Exception {
        CpsFolders.init(temp.newFolder("data").getPath(), temp.newFolder("log").getPath(), temp.newFolder("conf").toPath());
        final Path launchScript = temp.getRoot().toPath().resolve("service.vmoptions");
        Files.write(launchScript, List.of("-Xmx1024m"), StandardCharsets.UTF_8);
        final Injector injector = Guice.createInjector(new AbstractUniversalModule(runtime) {
            @Override
            protected void configure() {
                super.configure();
                addService(LocationService.class);
                addService(UniversalStorageService.class);
                bind(IProtectData.class).toInstance(new LevelDbObfuscator(new LevelDbKeyProvider(new KeyGeneratorV2(), () -> "endpoint-1").getKey()));
                bind(JavaOptionUpdater.class).toInstance(new JavaOptionUpdater(launchScript));
            }
        });
        runtime.start(injector);
        runtime.authorized(injector.createChildInjector(new AbstractModule() {
            @Override
            protected void configure() {
            }
        }));
        final UniversalStorageService storage = injector.getInstance(UniversalStorageService.class);

        runtime.run(new PreferIP4UpdateCmd(true));
        assertEquals(List.of("-Xmx1024m", "-Djava.net.preferIPv4Stack=true"), Files.readAllLines(launchScript));
        assertEquals(Optional.of(true), storage.getPropertyBoolean(PreferIP4UpdateCmd.STORAGE_KEY));

        runtime.run(new PreferIP4UpdateCmd(false));
        assertEquals(List.of("-Xmx1024m"), Files.readAllLines(launchScript));
        assertEquals(Optional.of(false), storage.getPropertyBoolean(PreferIP4UpdateCmd.STORAGE_KEY));
    }
}
