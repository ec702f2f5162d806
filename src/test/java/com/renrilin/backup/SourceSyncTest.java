/*
 * Drives a BackupClientV1's manifest sync against a fake destination session. setUp builds the
 * controller and client, connects a do-nothing session, authorizes, and seeds the source block
 * manifest with five records. Each test then calls validateManifestResult as the destination's
 * answer and reads the result back through the manifest manager. Every openManifest is paired with
 * closeManifest in a finally block. The last test also feeds the sync handler a transaction log,
 * then polls the archive properties while the source's maintenance runs the reduction.
 */
package com.renrilin.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.service.backup.BackupController;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.transaction.FileRemoved;
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted;
import com.renrilin.backup.manifest.transaction.VersionReductionPoint;
import com.renrilin.backup.manifest.transaction.VersionReductionStarted;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogResultMessage;
import com.renrilin.backup.manifest.source.MultiSourceBlockManifest;
import com.renrilin.backup.manifest.source.SourceManifest;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;
import com.renrilin.messaging.ISession;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The source's manifest is brought in step with its destination's: the destination answers the validation with the
 * last block it holds, and the source's sync handler cuts its block manifest back to it; the destination's
 * transactions (a file removed, a version reduction run by its maintenance) are applied at the source, where the
 * source's maintenance job runs the reduction on the source archive.
 */
public class SourceSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * TARGET is the destination id given to the client's identity. SYNC is a fixed millisecond
     * timestamp used as the sync time and as the base for the saved version and transaction times.
     */
    private static final long TARGET = 42, SYNC = 1700000000000L;

    private BackupController bm;
    private BackupClientV1 client;

    @Before
    public void setUp() throws Exception {
        bm = BackupServerV1Test.backupController(tmp);
        // The cache path is set on the controller's config before the backup client is created
        // from it.
        bm.getConfig().cachePath.setValue(tmp.newFolder("cache").getPath());
        final String manifests = tmp.newFolder("manifest").getPath();
        client = (BackupClientV1) bm.createBackupClient(BackupServerV1Test.identity(TARGET, manifests));
        // the session to the destination (its sync handler comes with it)
        client.connectToSession((ISession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ISession.class }, (p, m, a) -> {
                    Class<?> t = m.getReturnType();
                    return t == boolean.class ? Boolean.FALSE : t == long.class ? (Object) 1L
                            : t == double.class ? (Object) 0.0 : null;
                }));
        client.authorize();
        final SourceManifest manifest = client.getManifestMgr().openManifest();
        try {
            final MultiSourceBlockManifest bmf = manifest.getSourceBlockManifest();
            // Five block records with n running 1 to 5, each with an MD5 whose first byte is n so
            // all five differ. The source is therefore ahead of both destination answers used
            // below (3 and -1).
            for (long n = 1; n <= 5; n++) {
                final byte[] md5 = new byte[16];
                md5[0] = (byte) n;
                bmf.addBlockRecord(new SourceBlock(n, 100, (int) n, new MD5Value(md5), (byte) 0, (byte) 0));
            }
        } finally {
            client.getManifestMgr().closeManifest(manifest);
        }
    }

    @After
    public void tearDown() {
        BackupServerV1Test.stopService();
    }

    /**
     * The flags say the block manifest differs and the rest is valid. The sync handler then trims
     * the block manifest to serverLastBlockNum, and the method reads back the last block number
     * that remains. Example: records 1 to 5 with 3 reported leave 3.
     */
    private long lastBlockAfterSync(long serverLastBlockNum) throws Exception {
        // the destination says the block manifest differs (the rest is valid) and names its last block
        client.validateManifestResult(true, false, true, true, serverLastBlockNum, SYNC, false, false, null);
        final SourceManifest manifest = client.getManifestMgr().openManifest();
        try {
            return manifest.getSourceBlockManifest().getLastBlockNum();
        } finally {
            client.getManifestMgr().closeManifest(manifest);
        }
    }

    @Test
    public void aSourceAheadOfItsDestinationIsCutBackToItsLastBlock() throws Exception {
        assertEquals(3, lastBlockAfterSync(3));
        // the sync finished and closed itself
        assertFalse(client.getSyncHandler().close());
    }

    @Test
    public void aDestinationWithNoBlocksEmptiesTheSourceBlockManifest() throws Exception {
        // -1 means the destination holds no blocks. Every source record goes, and the archive
        // properties' record count drops to zero.
        assertTrue(lastBlockAfterSync(-1) <= 0);
        assertEquals(0L, (long) client.getManifestMgr().getProperties().getBmfRecordNumber());
    }

    /**
     * A fixed 16-byte raw key. It only has to yield the default 128-bit cipher pair that the saved
     * file versions are wrapped in.
     */
    private static final BackupCiphers CIPHERS = new BackupCiphers(new IArchiveKey() {
        public byte[] getRawKey() {
            return "0123456789abcdef".getBytes();
        }
    });

    /**
     * Saves one version of a file under /home/joe. Its size is the path's byte length and its
     * checksum is computed over those bytes. Its version data lists the single given block, and
     * the save uses keep state KEEP_1.
     */
    private void saveFile(String path, long block) throws Exception {
        final SourceManifest manifest = client.getManifestMgr().openManifest();
        try {
            final byte[] data = path.getBytes();
            final Version version = new Version(SYNC - 10, SYNC - 20, data.length, MD5Digest.generateChecksum(data),
                    FileStat.FILE);
            manifest.saveBackupFile(new SecureFileVersion(new FileVersion(
                    new BackupFile(FileId.getFileId(path), FileId.getFileId("/home/joe"), FileStat.FILE, path), version),
                    CIPHERS.getDefaultCipherPair128()),
                    new VersionData(version, (short) 1, -1L, null, new long[] { block }), BlockRecord.State.KEEP_1);
        } finally {
            client.getManifestMgr().closeManifest(manifest);
        }
    }

    @Test
    public void theDestinationsRemovalAndVersionReductionAreAppliedAtTheSource() throws Exception {
        saveFile("/home/joe/a.txt", 1);
        saveFile("/home/joe/b.txt", 2);
        // the destination says the transaction logs differ; the source asks for the destination's log, which holds:
        // b.txt was removed, then the destination's maintenance reduced the versions (keep state 1 -> 2)
        final byte keep = BlockRecord.State.KEEP_2;
        // Here the block manifest matches (last block 5, as seeded) and only the transaction logs
        // differ.
        client.validateManifestResult(false, true, true, true, 5, SYNC, false, false, null);
        // The destination's log reply is handed straight to the sync handler. It holds the removal
        // of b.txt, then a reduction started, one reduction point and the reduction completed, all
        // at KEEP_2, with times SYNC to SYNC+3 in that order.
        client.getSyncHandler().receiveMessage(new SyncTransactionLogResultMessage(SYNC, null,
                List.of(new FileRemoved(SYNC, FileId.getFileId("/home/joe/b.txt")),
                        new VersionReductionStarted(SYNC + 1, keep),
                        new VersionReductionPoint(SYNC + 2, FileId.NULL_ID, 0, 10, keep),
                        new VersionReductionCompleted(SYNC + 3, keep)),
                new ArrayList<>(), null, true));

        // the source's maintenance job runs the same reduction on the source archive, back to OFF
        final BackupArchiveProperties props = client.getManifestMgr().getProperties();
        // The reduction runs on the maintenance job's own thread. The loop polls every 50 ms, up
        // to 100 times (about five seconds), until the keep state is KEEP_2 and the reduce state
        // is back to OFF. If it times out, the assertion below fails.
        for (int i = 0; i < 100 && (props.getKeepBlockState() != keep
                || props.getReduceState() != BackupArchiveProperties.ReduceState.OFF); i++) {
            Thread.sleep(50);
        }
        assertEquals(BackupArchiveProperties.ReduceState.OFF, props.getReduceState());
        final SourceManifest manifest = client.getManifestMgr().openManifest();
        try {
            assertNull(manifest.getFileManifest().getEntry(FileId.getFileId("/home/joe/b.txt")));
            // a.txt's block is kept under the new keep state; b.txt's, used by no file now, is removed
            final MultiSourceBlockManifest bmf = manifest.getSourceBlockManifest();
            assertEquals(keep, bmf.getBlockRecord(1).getState());
            assertTrue(bmf.getBlockRecord(2).isRemoved());
        } finally {
            client.getManifestMgr().closeManifest(manifest);
        }
    }
}
