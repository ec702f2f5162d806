/*
 * Checks that starting the service upgrades a config saved by the earlier release. The test starts
 * a service in a temp folder, undoes in its config what the M25 upgrades add (the config date, two
 * exclude patterns, the WAN de-dup maximum) and sets version 1, saves it, then rewrites the XML so
 * the date appears as a configDate element. A second start runs the upgrades, each of which must
 * then report itself applied; a third start loads the saved config from disk to check the values.
 * The @After stops the service and clears the data folder property so no later test shares them.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.ServiceTestFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.backup.config.BackupSetConfig;

import com.renrilin.xml.XmlTool;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The M25 upgrades, run as UpgradeManager runs them (check, then upgrade), on a config of the earlier release that
 * the test writes: each changes the config, saves it, and then reports itself applied.
 */
public class M25UpgradesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopService() {
        CPService.stop();
        System.clearProperty("c42.app.commonDataFolder");
    }

    private CPService startService() {
        final CPService service = new CPService();
        service.start();
        return service;
    }

    @Test
    public void theStartAppliesEachUpgradeToAnEarlierConfig() throws Exception {
        ServiceTestFolder.use(tmp.getRoot());
        ServiceConfig old = startService().getConfig();
        final Date configDate = new Date(1250000000000L);
        // Null makes the save write configDateMs as a nil element, the exact text the replacement
        // below looks for.
        old.configDateMs.setValue(null);
        old.serviceBackup.backup.backupPaths.systemExcludes.getValue().removePattern(".*/(?:42|\\d{8,}).*/(?:cp|~).*");
        for (BackupSetConfig set : old.serviceBackup.backup.backupSets.values()) {
            set.dataDeDupAutoMaxFileSizeForWan.setValue(0L);
            set.backupPaths.systemExcludes.getValue().removePattern("(?i).*/Google/Chrome/.*cache.*");
        }
        old.servicePeer.lastKnownVersion.setValue(1290000000000L);
        // Version 1 here; after the upgrades the saved config must read 2.
        old.setVersion(1L);
        old.save();
        CPService.stop();
        // the earlier release kept the config date as a date
        final File xml = old.getConfigXmlFile();
        final String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        // If the saved XML held no such nil element, the replace would change nothing and the date
        // check at the end would fail.
        Files.write(xml.toPath(), text.replace("<configDateMs nil=\"true\"/>",
                "<configDate>" + XmlTool.toDateXml(configDate) + "</configDate>").getBytes("UTF-8"));

        final CPService service = startService(); // its start runs the upgrades
        // Each upgrade is asked isAlreadyApplied against the running service, with its class name
        // as the failure message.
        for (IUpgrade u : Arrays.asList(new UpgradeM25ConfigDate(), new UpgradeM25Excludes(), new UpgradeM25AutoWanMax(),
                new UpgradeM25Excludes2(), new UpgradeM25MacSkin())) {
            assertTrue(u.getClass().getSimpleName(), u.isAlreadyApplied(service));
        }
        CPService.stop();

        // A fresh start reads the config back from its file, so the values checked are those the
        // upgrades saved, not ones held in memory.
        final ServiceConfig upgraded = startService().getConfig();
        final long date = upgraded.configDateMs.getValue(); // the old date taken over, one step on per save
        // With the old date D, the value must be strictly above D and below D plus 1000 ms.
        assertTrue(date > configDate.getTime() && date < configDate.getTime() + 1000);
        assertEquals(2L, upgraded.getVersion());
        for (BackupSetConfig set : upgraded.serviceBackup.backup.backupSets.values()) {
            // The WAN maximum set to 0 before the upgrade now holds the upgrade's value in every
            // backup set.
            assertEquals(Long.valueOf(1073741824L), set.dataDeDupAutoMaxFileSizeForWan.getValue());
            assertTrue(set.backupPaths.systemExcludes.getValue().contains("(?i).*/Mozilla/Firefox/.*cache.*"));
        }
        assertTrue(upgraded.serviceBackup.backup.backupPaths.systemExcludes.getValue().contains(".*/(?:42|\\d{8,}).*/(?:cp|~).*"));
    }
}
