/*
 * Runs UpgradeManager two ways against a service started in a temp folder. The first test calls
 * the static run(service) twice and checks that a legacy handler file's no-compression entry is
 * imported into the config and saved, and is not imported again. The second binds the service's
 * config and model, an IServiceConfig and a JavaOptionUpdater on a temp vmoptions file into a
 * Guice module, then runs new UpgradeManager().run(module) twice: the first run rewrites the heap
 * option, the authority addresses and the fallbacks and returns true, and the second changes
 * nothing and returns false. @After stops the service, clears the data folder property and
 * initializes BackupRuleFactory again for the next test.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.ServiceTestFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.inject.AbstractModule;
import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.CPService;
import com.ixlatra.service.IServiceConfig;
import com.renrilin.javaoptions.JavaOptionUpdater;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The upgrades run through UpgradeManager: the service's (M25) upgrades with the service, the Guice-built ones from
 * a module; each runs once, then reports itself applied.
 */
public class UpgradeManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopService() {
        CPService.stop();
        System.clearProperty("c42.app.commonDataFolder");
        com.renrilin.backup.handler.rule.BackupRuleFactory.initialize();
    }

    @Test
    public void serviceUpgradesImportTheLegacyNoCompressionRulesOnce() throws Exception {
        ServiceTestFolder.use(tmp.getRoot());
        final CPService service = new CPService();
        service.start();
        final ServiceConfig config = service.getConfig();
        final File handlers = tmp.newFile("default.handlers");
        // The Java literal puts .*\\.zip into the file; the saved config is expected to hold
        // .*\.zip, a pattern that matches a path ending in .zip, such as /home/me/a.zip.
        Files.write(handlers.toPath(), List.of("com.renrilin.backup.handler.NoCompressionBackupHandler=.*\\\\.zip"),
                StandardCharsets.ISO_8859_1);
        config.serviceBackup.backup.handlerFile.setValue(handlers.getPath());
        // The list starts empty, so a size of 1 after the second run shows a single import.
        assertEquals(0, config.serviceBackup.backup.noCompressionPatterns.getValue().size());

        UpgradeManager.run(service);
        assertTrue(config.serviceBackup.backup.noCompressionPatterns.getValue().match("/home/me/a.zip"));
        final String saved = new String(Files.readAllBytes(config.getConfigXmlFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains(".*\\.zip"));

        UpgradeManager.run(service);
        // The second run finds the upgrade applied and adds no duplicate pattern.
        assertEquals("imported once", 1, config.serviceBackup.backup.noCompressionPatterns.getValue().size());
    }

    @Test
    public void injectedUpgradesRunOnceAndAskForARestartOnlyWhenNeeded() throws Exception {
        ServiceTestFolder.use(tmp.getRoot());
        final CPService service = new CPService();
        service.start();
        final ServiceConfig config = service.getConfig();
        final ServiceModel model = service.getModel();
        // A business org with consumer CPC addresses and a fallback authority: the state the
        // injected upgrades look for and replace.
        config.orgType = OrgType.BUSINESS;
        service.getCPC().setAddress("consumer.example:4282");
        service.getCPC().setPublicAddress("consumer.example:443");
        model.getFallbacks().add(new AuthorityLocation("fallback.example:4282"));
        // The config asks for a 2g heap while the vmoptions file holds 1024m; this difference is
        // what makes the run ask for a restart.
        config.javaMemoryHeapMax.setValue("2g");
        final Path launchScript = tmp.getRoot().toPath().resolve("service.vmoptions");
        Files.write(launchScript, List.of("-Xmx1024m"), StandardCharsets.UTF_8);
        final AbstractModule module = new AbstractModule() {
            @Override
            protected void configure() {
                bind(ServiceConfig.class).toInstance(config);
                bind(ServiceModel.class).toInstance(model);
                // IServiceConfig is bound as a lambda that returns the same config instance.
                bind(IServiceConfig.class).toInstance(() -> config);
                bind(JavaOptionUpdater.class).toInstance(new JavaOptionUpdater(launchScript));
            }
        };

        // run(module) returns true here because an applied upgrade changed the heap setting.
        assertTrue("restart for the heap", new UpgradeManager().run(module));
        // The file's only line becomes the config's value, -Xmx2g, in place of the old one.
        assertEquals(List.of("-Xmx2g"), Files.readAllLines(launchScript));
        assertEquals("central.authority.example", config.servicePeer.authority.getValue().getAddress());
        assertEquals("central.authority.example", service.getCPC().getAddress());
        assertEquals("central.authority.example:443", service.getCPC().getPublicAddress());
        assertTrue(model.getFallbacks().isEmpty());

        // A fallback is added again so the second run would remove it if it applied the upgrade
        // again; it applies nothing and so asks for no restart.
        model.getFallbacks().add(new AuthorityLocation("fallback.example:4282"));
        assertFalse(new UpgradeManager().run(module));
        assertEquals("applied: not run again", 1, model.getFallbacks().size());
    }
}
