/*
 * Sets up an authorized BackupController with a cache folder, one client for destination TARGET,
 * and the first backup set pointed at a temporary folder. It then exercises the scanner under the
 * licences the app holds, and the client's backup queue deciding which files to take. Order
 * matters in setup: the path and destination are added to the config before updateBackupSets
 * applies them. The shared service is stopped after every test.
 */
package com.renrilin.backup.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.license.CPLicense;
import com.ixlatra.service.EndToEndTest;
import com.ixlatra.service.backup.BackupController;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.BackupServerV1Test;
import com.renrilin.backup.C42PermissionBackup.Backup;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.source.SourceManifest;
import com.renrilin.backup.util.MetadataConfig;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.os.file.FileStat;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client side as the service runs it, on a service that registered with the authority stand-in: a folder is
 * selected for backup to a destination. The scan of it stops at the licence check, since the authority's unpaid
 * licence carries no backup permission (everything before that check passes) and no scan completes. The
 * destination's backup queue, handed the folder's files as the scan hands them, queues a new or changed file and
 * leaves one that its source manifest holds unchanged.
 */
public class BackupScanTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This guid is used for the client's identity and for the destination added to the set, so
     * queue lookups find this client.
     */
    private static final long TARGET = 43;

    private BackupController bm;
    private BackupClientV1 client;
    private BackupSetConfig set;
    private File files;

    @Before
    public void setUp() throws Exception {
        // authorizedBackupController starts already registered, so a scan gets as far as the
        // licence check.
        bm = BackupServerV1Test.authorizedBackupController(tmp);
        // Cache files go to a temporary folder that the rule deletes after the test.
        bm.getConfig().cachePath.setValue(tmp.newFolder("cache").getPath());
        client = (BackupClientV1) bm.createBackupClient(
                BackupServerV1Test.identity(TARGET, tmp.newFolder("manifest").getPath()));
        files = tmp.newFolder("files");
        // The first set in the config is the one both the scan and the queue use.
        set = bm.getConfig().backupSets.values().get(0);
        set.backupPaths.pathSet.getValue().addPath(new Path(files.getPath(), true));
        bm.getConfig().backupSets.addDestination(TARGET);
        // Applies the path and destination changes made above to the running backup sets.
        bm.getBackupSetsManager().updateBackupSets();
    }

    @After
    public void stop() {
        // Stops the shared service so the next test starts without it.
        BackupServerV1Test.stopService();
    }

    @Test
    public void theScanOfASelectedFolderStopsAtTheLicenceCheck() throws Exception {
        Files.write(new File(files, "a.txt").toPath(), "a".getBytes());
        final BackupSetsManager sets = bm.getBackupSetsManager();
        // The fixed sleep gives the scanner that rescan starts time to reach the licence check
        // before the assertions.
        sets.rescan();
        Thread.sleep(2000);
        assertEquals(BackupSetsManager.ScanOkCode.NotAuthorized, sets.getScanOkCode(null));
        // A completed-scan date of 0 shows that no scan finished.
        assertEquals(0, sets.getScanStats(set.getId()).getLastCompletedScanDate());
    }

    /**
     * A re-authorization's unpaid licence, then the paid account's (the test's own call, behind the check): the scanner
     * the first stopped runs again.
     */
    @Test
    public void aLicenceWithTheBackupPermissionAfterOneWithoutScansAgain() throws Exception {
        Files.write(new File(files, "a.txt").toPath(), "a".getBytes());
        // An unpaid licence is applied first, then one carrying Backup.BACKUP, in that order.
        bm.getApp().changeLicense(new CPLicense(), null, false);
        bm.getApp().changeLicense(new CPLicense(Backup.BACKUP), null, false);
        // After the licence with the permission, a rescan must run to the end. waitFor keeps
        // checking until the completed-scan date is above 0.
        bm.getBackupSetsManager().rescan();
        EndToEndTest.waitFor(() -> bm.getBackupSetsManager().getScanStats(set.getId()).getLastCompletedScanDate() > 0);
    }

    /**
     * Builds the BackupFile as the scan would, from the file's stat: its id from the safe path and
     * its parent id from the file. It then reports whether the queue took it.
     */
    private boolean queued(File file) throws Exception {
        final FileStat stat = FileStat.getFileStat(file);
        final BackupFile backupFile = new BackupFile(FileId.getFileId(stat.getSafePath()), FileId.getParentFileId(file),
                stat);
        return client.getBackupQueue().addFile(set.getId(), backupFile, stat, false, MetadataConfig.SKIP_ALL)
                .isQueued();
    }

    @Test
    public void theQueueTakesNewAndChangedFilesOnly() throws Exception {
        // same.txt stays as recorded, changed.txt is rewritten after recording, and new.txt is
        // never recorded.
        final File same = new File(files, "same.txt"), changed = new File(files, "changed.txt");
        Files.write(same.toPath(), "kept as it was".getBytes());
        Files.write(changed.toPath(), "first".getBytes());
        final File fresh = new File(files, "new.txt");
        Files.write(fresh.toPath(), "new".getBytes());
        // the source manifest holds a version of same.txt and changed.txt as they are now
        final BackupCiphers ciphers = new BackupCiphers(new IArchiveKey() {
            public byte[] getRawKey() {
                return "0123456789abcdef".getBytes();
            }
        });
        // Versions are written straight into the client's source manifest. The finally block
        // closes it even if a save throws.
        final SourceManifest manifest = client.getManifestMgr().openManifest();
        try {
            // Each saved version gets its own block number: 1 for same.txt, then 2 for
            // changed.txt.
            long block = 1;
            for (File file : new File[] { same, changed }) {
                // Mtime, length and checksum are taken from the file as it is now, so a later
                // rewrite makes them differ.
                final Version version = new Version(System.currentTimeMillis(), file.lastModified(), file.length(),
                        MD5Digest.generateChecksum(Files.readAllBytes(file.toPath())), FileStat.FILE);
                final BackupFile backupFile = new BackupFile(FileId.getFileId(file.getPath()),
                        FileId.getParentFileId(file), FileStat.FILE, file.getPath());
                manifest.saveBackupFile(new SecureFileVersion(new FileVersion(backupFile, version),
                        ciphers.getDefaultCipherPair128()),
                        new VersionData(version, (short) 1, -1L, null, new long[] { block++ }), BlockRecord.State.KEEP_1);
            }
        } finally {
            client.getManifestMgr().closeManifest(manifest);
        }
        // The content grows from 5 bytes ("first") to 14 ("second, longer"), so the length and
        // checksum no longer match the record even if the mtime does not move.
        Files.write(changed.toPath(), "second, longer".getBytes());

        // new.txt has no entry and changed.txt no longer matches its own, so both are queued.
        // same.txt matches its record and is left out.
        assertTrue(queued(fresh));
        assertTrue(queued(changed));
        assertFalse(queued(same));
    }
}
