/*
 * Runs RestoreStrategy and SymlinkRestoreStrategy end to end on a temporary folder, in the restore
 * handler's order: init, write to the channel, then finishRestore. Each strategy gets a new
 * RestoreFileUtilityService and a written-checksum lambda over the exact bytes written. The
 * outcome therefore turns on the expected checksum and on what already sits at the destination.
 * The shared RestoreJob carries the overwrite flag, which one test flips between two restores.
 */
package com.renrilin.backup.handler.strategy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.handler.IBlockRestoreChecksumTool;
import com.renrilin.backup.handler.restoretool.RestoreFileUtilityService;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.transport.FileType;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RestoreStrategyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new instance per test method, so a setOverwrite in one test does not carry
     * into another.
     */
    private final RestoreJob job = new RestoreJob(1, 2L, 3L);

    /** Restores the bytes through the strategy as the restore handler does: init, write to its channel, finish. */
    private RestoreResult restore(RestoreStrategy<MD5Value> strategy, byte[] data) throws Exception {
        strategy.init();
        strategy.getFileChannel().write(ByteBuffer.wrap(data));
        // Finishing comes after the write because it is where the written checksum is compared
        // with the expected one and the data is moved into place.
        return strategy.finishRestore();
    }

    /**
     * The lambda reports the checksum of the data as written, and expected is what the archive
     * claims; passing the checksum of other bytes forces a mismatch.
     */
    private RestoreStrategy<MD5Value> strategy(File out, byte[] data, MD5Value expected) {
        final IBlockRestoreChecksumTool<MD5Value> written = () -> MD5Digest.generateChecksum(data);
        return new RestoreStrategy<>(null, written, FileType.FILE, data.length, expected, out, job, new RestoreFileUtilityService());
    }

    @Test
    public void missingFileIsWrittenInPlace() throws Exception {
        final File out = new File(tmp.getRoot(), "a.txt");
        final byte[] data = "new data".getBytes();
        final RestoreResult result = restore(strategy(out, data, MD5Digest.generateChecksum(data)), data);

        assertTrue(result.isOk());
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        // A single entry in the folder shows that no temp or sidecar file is left behind after a
        // clean restore.
        assertEquals(1, tmp.getRoot().list().length);
    }

    @Test
    public void existingFileIsRenamedAsideOrReplaced() throws Exception {
        final File out = new File(tmp.getRoot(), "a.txt");
        Files.write(out.toPath(), "old".getBytes());
        final byte[] data = "new data".getBytes();
        // With overwrite off, the old file is kept under an original<n>. prefix (here
        // original1.a.txt) and the new data takes the name.
        job.setOverwrite(false);

        assertTrue(restore(strategy(out, data, MD5Digest.generateChecksum(data)), data).isOk());
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        assertArrayEquals("old".getBytes(), Files.readAllBytes(new File(tmp.getRoot(), "original1.a.txt").toPath()));

        job.setOverwrite(true);
        final byte[] data2 = "newer".getBytes();
        // With overwrite on, the old content is simply replaced, so no original2.a.txt appears.
        assertTrue(restore(strategy(out, data2, MD5Digest.generateChecksum(data2)), data2).isOk());
        assertArrayEquals(data2, Files.readAllBytes(out.toPath()));
        assertFalse(new File(tmp.getRoot(), "original2.a.txt").exists());
    }

    @Test
    public void badChecksumRestoresBesideTheFile() throws Exception {
        final File out = new File(tmp.getRoot(), "a.txt");
        final byte[] data = "corrupt".getBytes();
        // The expected checksum is of different bytes, so the comparison at finish fails.
        final RestoreResult result = restore(strategy(out, data, MD5Digest.generateChecksum("other".getBytes())), data);

        assertTrue(result.isProblemChecksumFailed());
        assertFalse(out.exists());
        // The data is still kept, beside the target under the restore.failed-checksum. prefix,
        // while the target name stays absent.
        assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "restore.failed-checksum.a.txt").toPath()));
    }

    @Test
    public void symlinkIsMadeFromItsTarget() throws Exception {
        final File out = new File(tmp.getRoot(), "link");
        final byte[] target = "/some/target".getBytes();
        // For the symlink the expected checksum is null and the bytes written are the link target,
        // from which finish creates a symbolic link.
        final SymlinkRestoreStrategy strategy = new SymlinkRestoreStrategy(null, () -> MD5Digest.generateChecksum(target), FileType.SYMLINK,
                target.length, null, out, job, new RestoreFileUtilityService());

        assertTrue(restore(strategy, target).isOk());
        assertTrue(Files.isSymbolicLink(out.toPath()));
        assertEquals("/some/target", Files.readSymbolicLink(out.toPath()).toString());
    }
}
