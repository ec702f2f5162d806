/*
 * Fills a minimal AConfig subclass with two backup sets and writes it with toXmlString. fromXml
 * then reads it into a second, fresh config, and the test compares the sets read back with the
 * originals. The main set carries a path and a removed path, user and system exclusions (one only
 * for Windows), a destination and changed retention settings. The Photos set carries only a path.
 */
package com.renrilin.backup.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.retention.LimitVersionOverTimeRetentionPolicy;
import com.renrilin.config.AConfig;
import com.renrilin.config.annotation.ConfigCollectionId;
import com.renrilin.io.path.Path;
import com.renrilin.utils.Os;

import java.util.Arrays;

import org.junit.Test;

/**
 * Backup sets, with their paths, exclusions, destinations and retention settings, written to XML by the config
 * transformer and read back into a new configuration.
 */
public class BackupSetsConfigXmlTest {

    /** The smallest whole configuration that holds backup sets. */
    public static class SetsConfig extends AConfig {
        private static final long serialVersionUID = 1L;

        @ConfigCollectionId(id = "backupSets", childId = "backupSet")
        public BackupSetsConfigMap backupSets = new BackupSetsConfigMap();

        private long version;

        public String getConfigId() {
            return "sets";
        }

        public long getVersion() {
            return version;
        }

        public void setVersion(long version) {
            this.version = version;
        }
    }

    @Test
    public void backupSetsSurviveTheXmlRoundTrip() throws Exception {
        SetsConfig config = new SetsConfig();
        // A fresh map already holds the default set, so get returns an entry that can be filled in
        // directly.
        BackupSetConfig main = config.backupSets.get(BackupSetConfig.DEFAULT_ID);
        main.name.setValue("Main");
        main.backupPaths.pathSet.addPath(new Path("/home/joe", true));
        // Removing a path below the selected home deselects it; the check further down uses a file
        // inside it.
        main.backupPaths.pathSet.removePath(new Path("/home/joe/tmp", true));
        main.backupPaths.userExcludes.addPattern(".*\\.iso");
        main.backupPaths.systemExcludes.addPattern(".*/cache/.*");
        // This system exclusion is added for Windows only. The cache pattern above applies on
        // every OS.
        main.backupPaths.systemExcludes.getValue().addPattern(".*/Temp/.*", Os.Windows);
        main.retentionPolicy.versionLastWeekInterval.setValue(60);
        main.retentionPolicy.keepDeleted.setValue(false);
        // Destination 42 is added to the sets as a whole. After the read, main is expected to be
        // the highest-priority set for it.
        config.backupSets.addDestination(42L);
        BackupSetConfig photos = config.backupSets.addNewBackupSet("Photos");
        photos.backupPaths.pathSet.addPath(new Path("/home/joe/Pictures", true));

        SetsConfig read = new SetsConfig();
        read.fromXml(config.toXmlString());

        // The read sets must equal the originals and keep their creation order: main first, then
        // Photos.
        assertEquals(Arrays.asList(main, photos), read.backupSets.values());
        assertEquals(main.getId(), read.backupSets.getHighestPriorityBackupSet(42L).getId());
        // The cache pattern was added only to main's system exclusions, yet Photos must hold it
        // after the read.
        assertTrue(read.backupSets.get(photos.getId()).backupPaths.systemExcludes.getValue().contains(".*/cache/.*"));
        assertFalse(read.backupSets.get(main.getId()).backupPaths.pathSet.getValue()
                .isSelected(new Path("/home/joe/tmp/a.txt", false)));
        assertTrue(read.backupSets.isReadyForBackup());

        LimitVersionOverTimeRetentionPolicy policy =
                (LimitVersionOverTimeRetentionPolicy) read.backupSets.get(main.getId()).retentionPolicy.getVersionRetentionPolicy();
        assertEquals(60, policy.getLastWeekInterval());
        // The backup frequency is never set in this test, so 15 is whatever the policy holds by
        // default.
        assertEquals(15, policy.getBackupFrequency());
        assertFalse(policy.isKeepDeleted());

        // A copy of a set compares equal to the set itself.
        assertEquals(photos, photos.getCopy());
    }
}
