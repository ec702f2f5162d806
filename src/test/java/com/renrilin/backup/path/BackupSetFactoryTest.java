/*
 * Builds a BackupSet over a temporary home folder through BackupSetFactoryImpl. It uses minimal
 * resource and scan-proxy implementations, plus a network-mount exclusion service that reads a
 * mount table the test writes. The scan counts files under home while skipping the share listed as
 * cifs. isSelected is then checked for the share and for a tmpfs-mounted folder. tearDown in
 * finally releases the set even when an assertion fails.
 */
package com.renrilin.backup.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.IScanProxy;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.exclusions.NetworkMountPointExclusionServiceImpl;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.io.filewatcher.IBackupPathsListener;
import com.renrilin.io.path.Path;
import com.renrilin.keys.BackupSetId;
import com.renrilin.os.RootPaths;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.throttle.IThrottlerInstance;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A backup set made by BackupSetFactoryImpl (as BackupSetsManager makes them) leaves out a network mount: its scan
 * does not walk into the share and counts the local files only, and the watcher's question isSelected says no for
 * the mount point.
 */
public class BackupSetFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The backup sets manager's side: no targets, every check passes. */
    private final class Resource implements IBackupSetResource {
        /**
         * The set's cache goes under the rule's temporary root.
         */
        public String getCachePath() { return tmp.getRoot().getPath(); }
        public void check(BackupSet backupSet, boolean scan) { }
        public void rescanDueToChange(BackupSet backupSet) { }
        public void rescanDueToError(BackupSet backupSet) { }
        public void sendEvent(IBackupEvent event) { }
        public void updateWatchPaths(boolean wakeupBackupScanner) { }
        public IBackupPathsListener getBackupPathsListener() { return null; }
        /**
         * Besides the cache path and root paths, the metadata handler is the only non-empty
         * answer, taken from the platform's MetadataServices.
         */
        public IMetadataHandler getMetadataHandler() { return MetadataServices.getInstance().getHandler(); }
        public BackupCiphers getBackupCiphers() { return null; }
        public RootPaths getRootPaths() { return new RootPaths(); }
        public void wakeupBackupScanner() { }
        public void wakeupBackupSelector(WakeupCode code) { }
        public void updateBackupFrequency(BackupSet backupSet, long backupFrequency) { }
        public BackupClientV1 getBackupClient(long targetGuid) { return null; }
        public void updateBackupSets() { }
        public IThrottlerInstance getThrottlerInstance() { return null; }
    }

    /**
     * Scan stats handed to the proxy are dropped; the test reads them from the set itself.
     */
    private static final class ScanProxy implements IScanProxy {
        public void setV1ScanStats(BackupSetId backupSetId, ScanStats scanStats) { }
        public void setV3ScanStats(BackupSetId backupSetId, ScanStatsV3 scanStats) { }
        public IScanStats getActiveScanStats(BackupSetId backupSetId) { return null; }
        public boolean missedScheduledDailyScan() { return false; }
    }

    /**
     * Missing parent folders are created first, so nested paths such as docs/b.txt need one call.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void scanLeavesOutNetworkMounts() throws Exception {
        // Home holds a.txt and docs/b.txt. The share inside it holds c.txt and d/e.txt.
        File home = tmp.newFolder("home");
        write(new File(home, "a.txt"), "a");
        write(new File(home, "docs/b.txt"), "b");
        // The share's name contains a space, so its mount point must be escaped in the table.
        File share = new File(home, "my share");
        write(new File(share, "c.txt"), "c");
        write(new File(share, "d/e.txt"), "e");
        // the mount table as Linux writes it: a space in a mount point is \040
        File mounts = tmp.newFile("mounts");
        // The table has three entries: the root, the share as cifs, and docs as tmpfs. The test
        // expects only the cifs mount to be left out.
        write(mounts, "/dev/sda1 / ext4 rw 0 0\n"
                + "//nas/share " + share.getAbsolutePath().replace(" ", "\\040") + " cifs rw 0 0\n"
                + "tmpfs " + new File(home, "docs").getAbsolutePath() + " tmpfs rw 0 0\n");

        BackupSetConfig config = new BackupSetConfig();
        config.setId(41L);
        config.backupPaths.pathSet.addPath(new Path(home.getAbsolutePath(), true));
        // The factory receives two empty pattern lists, a predicate that answers false for every
        // path and id, the exclusion service over the written table, and a new VolumeWatcher.
        BackupSet set = new BackupSetFactoryImpl().createBackupSet(new Resource(), config, new PatternListConfigItem(),
                new PatternListConfigItem(), new ScanProxy(), (path, id) -> false,
                new NetworkMountPointExclusionServiceImpl(mounts), new VolumeWatcher());
        try {
            set.scan(null);
            // The count of 2 is a.txt and docs/b.txt. The two files under the share are not
            // counted, and the tmpfs mount on docs does not drop b.txt.
            assertEquals(2, set.getScanStatsV1().getTotalFiles());
            // The cifs mount point itself is not selected, while the tmpfs folder is.
            assertFalse(set.isSelected(share));
            assertTrue(set.isSelected(new File(home, "docs")));
        } finally {
            set.tearDown();
        }
    }
}
