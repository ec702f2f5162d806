/*
 * Checks that UniversalStorageService keeps properties across a restart. Values written on one
 * runtime are read back by a fresh runtime over the same data folder with the same protection key.
 * Keys never set come back as Optional.empty. The raw LevelDB value of a stored string does not
 * contain its plain text. The start helper builds a new runtime each time and blocks until the
 * storage service is running, and the @After method stops whichever runtime was started last.
 */
package com.renrilin.service.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.inject.Guice;
import com.ixlatra.service.CpsFolders;
import com.renrilin.archive.key.v2.KeyGeneratorV2;
import com.renrilin.crypto.IProtectData;
import com.renrilin.jna.leveldb.api.DB;
import com.renrilin.jna.leveldb.api.DBFactory;
import com.renrilin.jna.leveldb.api.Options;
import com.renrilin.service.AbstractUniversalModule;
import com.renrilin.service.ClientRuntimeService;
import com.renrilin.service.app.LocationService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UniversalStorageServiceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ClientRuntimeService runtime;

    @After
    public void stop() {
        if (runtime != null) {
            runtime.stop();
        }
    }

    @Test
    public void propertiesOutliveARestartAndAreStoredProtected() throws Exception {
        final File appData = temp.newFolder("data");
        CpsFolders.init(appData.getPath(), temp.newFolder("log").getPath(), temp.newFolder("conf").toPath());
        // The same IProtectData serves both starts, so the second runtime can read what the first
        // one wrote.
        final IProtectData protect = new LevelDbObfuscator(
                new LevelDbKeyProvider(new KeyGeneratorV2(), () -> "endpoint-1").getKey());

        UniversalStorageService storage = start(protect);
        storage.setPropertyString("migration.path", "C:/usmt_1/USMT.MIG");
        storage.setPropertyLong("migration.attempt", 1234L);
        // The first runtime stops before a second one opens the same storage folder.
        runtime.stop();

        storage = start(protect);
        assertEquals(Optional.of("C:/usmt_1/USMT.MIG"), storage.getPropertyString("migration.path"));
        assertEquals(Optional.of(1234L), storage.getPropertyLong("migration.attempt"));
        // A key that was never set yields an empty Optional rather than a default value.
        assertEquals(Optional.empty(), storage.getPropertyBoolean("device_network_dscp_preferIP4"));
        assertEquals(Optional.empty(), storage.getPropertyString("none"));
        runtime.stop();

        // Opens the storage folder directly, with default options, once no runtime holds it.
        try (DB raw = new DBFactory(Options.builder().build()).openDB(new File(appData, UniversalStorageService.FOLDER_NAME))) {
            // ISO-8859-1 maps every byte to one character, so any stored bytes decode. If "USMT"
            // is absent, the path was not written as plain text.
            final String stored = new String(raw.get("migration.path".getBytes(StandardCharsets.UTF_8)), StandardCharsets.ISO_8859_1);
            assertFalse(stored, stored.contains("USMT"));
        }
    }

    /**
     * Assigns the runtime field on every call, so the last runtime started is the one stopped
     * after the test.
     */
    private UniversalStorageService start(IProtectData protect) {
        runtime = new ClientRuntimeService();
        final com.google.inject.Injector injector = Guice.createInjector(new AbstractUniversalModule(runtime) {
            @Override
            protected void configure() {
                super.configure();
                addService(LocationService.class);
                addService(UniversalStorageService.class);
                bind(IProtectData.class).toInstance(protect);
            }
        });
        runtime.start(injector);
        final UniversalStorageService storage = injector.getInstance(UniversalStorageService.class);
        // Returns only once the service is running, so the reads and writes in the test reach an
        // open store.
        storage.awaitRunning();
        return storage;
    }
}
