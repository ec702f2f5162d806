/*
 * Starts a backup server through the shared BackupServerV1Test helpers and stores one block. It
 * then grows the archive's block data file past the allotted capacity, which is set afterwards.
 * Messages go through BackupServerMessageReceiver in the order a source sends them, a backup start
 * and then a data block. The server stats are checked for the out-of-space reason, and reopening
 * the manifest shows the first block kept and the second not stored. The After hook stops the
 * shared service so the next test starts clean.
 */
package com.renrilin.backup.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.service.backup.BackupController;
import com.renrilin.backup.BackupServerV1Test;
import com.renrilin.backup.BackupServerV1;
import com.renrilin.backup.manifest.target.TargetManifest;
import com.renrilin.backup.message.BackupServerMessageReceiver;
import com.renrilin.backup.message.backup.BackupStartedMessage;
import com.renrilin.backup.message.backup.SaveBackupDataMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A destination whose archive has reached the capacity allotted to its source stops taking the backup, with
 * ALLOTTED_CAPACITY_REACHED as the reason (what the source is sent).
 */
public class CapacityManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        BackupServerV1Test.stopService();
    }

    private static BackupData block(long number, byte[] data) {
        final MD5Value md5 = MD5Digest.generateChecksum(data);
        // Both checksum fields carry the same MD5 of the plain data.
        return new BackupData(number, data.length, 0, md5, (byte) 0, (byte) 0, md5, ByteBuffer.wrap(data));
    }

    @Test
    public void anArchiveOverItsAllotmentStopsTheBackup() throws Exception {
        final String manifests = tmp.newFolder("manifest").getPath();
        final BackupController bm = BackupServerV1Test.backupController(tmp);
        final BackupServerV1 server = (BackupServerV1) bm.createBackupServer(
                BackupServerV1Test.identity(43, manifests));
        final TargetManifest manifest = server.getManifestMgr().openManifest();
        // The first block is saved before capacity is limited, so the archive's silo folder and
        // its block data file exist for the resize below.
        manifest.saveBackupData(block(1, "first".getBytes()));
        server.getManifestMgr().closeManifest(manifest);
        // the archive's block data has grown to 1.5 GB (a sparse file: nothing is written)
        final File[] silos = new File(manifests, "43").listFiles((dir, name) -> name.startsWith("cpbf"));
        try (RandomAccessFile bdf = new RandomAccessFile(new File(silos[0], "cpbdf"), "rw")) {
            bdf.setLength(1500000000L);
        }
        // The allotment is 300000000 bytes under the file's 1500000000-byte length, so the archive
        // is already over when the next block arrives.
        server.setAllottedCapacity(1200000000L, false);

        final BackupServerMessageReceiver receiver = new BackupServerMessageReceiver(server);
        receiver.receiveMessage(new BackupStartedMessage());
        receiver.receiveMessage(new SaveBackupDataMessage(block(2, "second".getBytes())));

        assertTrue(server.getStats().isOutOfSpace());
        assertEquals(OutOfSpaceStats.OutOfSpaceReason.ALLOTTED_CAPACITY_REACHED,
                server.getStats().getOutOfSpace().getReason());
        final TargetManifest after = server.getManifestMgr().openManifest();
        try {
            assertNotNull(after.getBackupData(1));
            assertNull("the block sent while out of space is not stored", after.getBackupData(2));
        } finally {
            server.getManifestMgr().closeManifest(after);
        }
    }
}
