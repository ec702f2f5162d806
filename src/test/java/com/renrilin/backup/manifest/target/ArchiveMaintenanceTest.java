/*
 * Runs a full user-requested maintenance pass on a backup server's archive and checks what
 * survives. The test stores three versions directly in the target manifest, one of them pointing
 * at a block that was never saved. It starts the maintenance manager and polls the archive's
 * properties until the last maintenance timestamp moves. It then reopens the manifest to check
 * that only the version without a block was removed and that the stored data still reads back.
 */
package com.renrilin.backup.manifest.target;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.service.backup.BackupController;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupServerV1Test;
import com.renrilin.backup.BackupServerV1;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Archive maintenance on a destination's archive, as the program runs it: a user asks for it, the maintenance
 * manager's user queue takes the job, the run rules build it for the backup server and the job verifies every file;
 * a version whose block is gone is removed, the rest stay readable, and the archive is marked maintained.
 */
public class ArchiveMaintenanceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final long SOURCE = 42;
    /**
     * T2 is one hour after T1, giving b.txt a second, later version.
     */
    private static final long T1 = 1700000000000L, T2 = T1 + 3600000L;

    private static final BackupCiphers CIPHERS = new BackupCiphers(new IArchiveKey() {
        public byte[] getRawKey() {
            return "0123456789abcdef".getBytes();
        }
    });

    /**
     * Runs after every test, even a failed one, so stopService is reached on every path.
     */
    @After
    public void stop() {
        BackupServerV1Test.stopService();
    }

    /**
     * Backs a file up without a source checksum.
     */
    private static void backUp(TargetManifest manifest, String path, long timestamp, long blockNumber, boolean store)
            throws Exception {
        backUp(manifest, path, timestamp, blockNumber, store, false);
    }

    /** With sourceChecksum, the version records its source blocks' checksum, as a source sends it. */
    private static void backUp(TargetManifest manifest, String path, long timestamp, long blockNumber, boolean store,
            boolean sourceChecksum) throws Exception {
        // The content is the path followed by the timestamp, so each version's bytes and MD5
        // differ. The same MD5 serves as both checksums of the block.
        final byte[] data = (path + timestamp).getBytes();
        final MD5Value md5 = MD5Digest.generateChecksum(data);
        // With store false, the version still names blockNumber, but no data for that block is
        // saved. This is the case maintenance has to find.
        if (store) {
            manifest.saveBackupData(new BackupData(blockNumber, data.length, 0, md5, (byte) 0, (byte) 0, md5,
                    ByteBuffer.wrap(data)));
        }
        final Version version = new Version(timestamp, timestamp - 10, data.length, md5, FileStat.FILE);
        final BackupFile file = new BackupFile(FileId.getFileId(path), FileId.getFileId("/home/joe"), FileStat.FILE,
                path);
        // When asked for, the source checksum is the MD5 of the block MD5's bytes. Every version
        // is saved with state KEEP_1.
        manifest.saveBackupFile(new SecureFileVersion(new FileVersion(file, version), CIPHERS.getDefaultCipherPair128()),
                new VersionData(version, (short) 1, -1L, sourceChecksum ? MD5Digest.generateChecksum(md5.array()) : null,
                        new long[] { blockNumber }), BlockRecord.State.KEEP_1);
    }

    @Test
    public void maintenanceRemovesWhatLostItsBlocksAndKeepsTheRest() throws Exception {
        final String manifests = tmp.newFolder("manifest").getPath();
        final BackupController bm = BackupServerV1Test.backupController(tmp);
        final ArchiveMaintenanceManager maintenance = bm.getMaintenanceManager();
        final BackupServerV1 server = (BackupServerV1) bm.createBackupServer(BackupServerV1Test.identity(SOURCE, manifests));
        assertNotNull(server);
        final TargetManifestManager mgr = server.getManifestMgr();
        TargetManifest manifest = mgr.openManifest();
        backUp(manifest, "/home/joe/a.txt", T1, 1, true, true); // with its source blocks' checksum
        backUp(manifest, "/home/joe/b.txt", T1, 2, true);
        backUp(manifest, "/home/joe/b.txt", T2, 3, false); // its block never arrived
        // The later version exists before maintenance, and the check near the end shows it is gone
        // afterwards.
        assertNotNull(manifest.getVersion(FileId.getFileId("/home/joe/b.txt"), T2));
        // The manifest is closed before the job starts and opened again only after the manager
        // stops, so the test never holds it while maintenance runs.
        mgr.closeManifest(manifest);
        final long before = mgr.getProperties().getLastMaintenanceTimestamp();

        // a user asks for the archive's maintenance; the user queue runs it
        maintenance.start();
        maintenance.addUserRequestedMaintJob(SOURCE, bm.getSelf().getGuid(), false);
        // Polls every 50 ms for up to 20 seconds. If the job never runs, the loop ends and the
        // next assertion fails instead of the test hanging.
        final long deadline = System.currentTimeMillis() + 20000;
        while (mgr.getProperties().getLastMaintenanceTimestamp() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        maintenance.stop();
        assertTrue("maintenance ran", mgr.getProperties().getLastMaintenanceTimestamp() > before);
        // The user-requested flag is cleared once the job has run.
        assertFalse(mgr.getProperties().isUserRequested());

        manifest = mgr.openManifest();
        try {
            assertEquals(1, manifest.getVersions(FileId.getFileId("/home/joe/a.txt")).size());
            // b.txt keeps its first version only; the second lost its block
            assertEquals(T1, manifest.getLastVersion(FileId.getFileId("/home/joe/b.txt")).getTimestamp());
            // Block 1 belonged to a.txt and must still hold its exact content.
            final BackupData kept = manifest.getBackupData(1);
            assertFalse(kept.isRemoved());
            final byte[] bytes = new byte[kept.getBackupLength()];
            kept.getDataBuffer().get(bytes);
            assertArrayEquals(("/home/joe/a.txt" + T1).getBytes(), bytes);
            assertNull(manifest.getVersion(FileId.getFileId("/home/joe/b.txt"), T2));
        } finally {
            mgr.closeManifest(manifest);
        }
        assertTrue(mgr.getProperties().getLastMaintenanceTimestamp() >= before);
    }
}
