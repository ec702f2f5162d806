/*
 * Drives a BackupServerV1 through BackupSourceMessageReceiver in the order a client sends:
 * started, one saved file, a metadata update for that file, then completed. The server's
 * backing-up flag is checked on the way. Afterwards the result is read two ways: getAllVersions
 * for the mtime, and the manifest directly for the metadata block. The service that the
 * BackupServerV1Test helpers start is stopped after each test.
 */
package com.renrilin.backup.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlatra.service.backup.BackupController;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupServerV1;
import com.renrilin.backup.BackupServerV1Test;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.target.TargetManifest;
import com.renrilin.backup.message.backup.BackupCompletedMessage;
import com.renrilin.backup.message.backup.BackupStartedMessage;
import com.renrilin.backup.message.backup.SaveBackupFileMessage;
import com.renrilin.backup.message.backup.UpdateMetadataMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The older receiver on the backup server: a metadata-only change rewrites the latest version's metadata block and
 * source mtime, and the completed run ends the backup recording both last-backup times.
 */
public class BackupSourceMessageReceiverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * SOURCE is the source id for both the server identity and the version query. T1 is the
     * version timestamp that the other times are offset from.
     */
    private static final long SOURCE = 42, T1 = 1700000000000L;

    @After
    public void stop() {
        // Shuts the shared service down so the next test does not inherit it.
        BackupServerV1Test.stopService();
    }

    @Test
    public void updateMetadataThenBackupCompleted() throws Exception {
        final String manifests = tmp.newFolder("manifest").getPath();
        final BackupController bm = BackupServerV1Test.backupController(tmp);
        // The server is created for source SOURCE, with manifests under the temporary folder.
        final BackupServerV1 server = (BackupServerV1) bm.createBackupServer(BackupServerV1Test.identity(SOURCE,
                manifests));
        final BackupSourceMessageReceiver receiver = new BackupSourceMessageReceiver(server);
        final FileId id = FileId.getFileId("/home/joe/a.txt");
        final byte[] data = "a".getBytes();
        final Version version = new Version(T1, T1 - 10, data.length, MD5Digest.generateChecksum(data), FileStat.FILE);
        // The started message comes first and is what turns isBackingUp on.
        receiver.receiveMessage(new BackupStartedMessage());
        assertTrue(server.isBackingUp());
        // The version is encrypted with the default 128-bit pair from a fixed 16-byte key. Its
        // VersionData lists one block, number 1.
        receiver.receiveMessage(new SaveBackupFileMessage(new SecureFileVersion(new FileVersion(new BackupFile(id,
                FileId.getFileId("/home/joe"), FileStat.FILE, "/home/joe/a.txt"), version), new BackupCiphers(
                        new IArchiveKey() {
                            public byte[] getRawKey() {
                                return "0123456789abcdef".getBytes();
                            }
                        }).getDefaultCipherPair128()), new VersionData(version, (short) 1, -1L, null, new long[] { 1 }),
                null));
        // Sets metadata block 7 and source mtime T1 + 5 for the file saved above. The version's
        // own mtime was T1 - 10, so the checks below can tell the value was rewritten.
        receiver.receiveMessage(new UpdateMetadataMessage(id, 7L, T1 + 5));
        // The clock is read before completion, so the recorded completion time must be at or after
        // it.
        final long before = System.currentTimeMillis();
        receiver.receiveMessage(new BackupCompletedMessage());

        assertFalse(server.isBackingUp());
        // The completion time is taken by the server at that moment, since the message carries no
        // time.
        assertTrue(server.getStats().getLastCompletedBackupTimestamp() >= before);
        // Queries versions from T1 for this source and the controller's own guid. The first
        // entry's mtime must be the updated T1 + 5, not T1 - 10.
        assertEquals(T1 + 5, server.getAllVersions(new BackupQueryData(SOURCE, bm.getSelf().getGuid(), id, T1, false))
                .getVersions().get(0).getSourceLastModified());
        // The manifest is opened directly to read the latest VersionData's metadata block. The
        // finally block closes it even when the assertion fails.
        final TargetManifest manifest = server.getManifestMgr().openManifest();
        try {
            assertEquals(7L, manifest.getFileManifest().getFileHistory(id).getLastVersionData()
                    .getMetadataBlockNumber());
        } finally {
            server.getManifestMgr().closeManifest(manifest);
        }
    }
}
