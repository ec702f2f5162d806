/*
 * Drives one RestoreStrategy through a RestoreToolFileUtilityService whose restore-tool proxy is
 * swapped during the test, so the same strategy sees no tool, then a live tool, then a closed
 * tool, then a replacement. The order matters. init must fail before any proxy is set and succeed
 * after one is. finishRestore is then called twice on the same strategy: first after the tool is
 * closed, and again after a new proxy for the same user is installed.
 */
package com.renrilin.backup.handler.restoretool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrilin.backup.handler.IBlockRestoreChecksumTool;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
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

/**
 * A restore for a user goes through the user's restore tool: without a live tool nothing is written and finishing
 * reports RESTORE_TOOL_FAILED (the restore then waits for a tool), and a new tool finishes the same file.
 */
public class RestoreToolFileUtilityServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void restoreWaitsForTheUsersToolAndFinishesWithANewOne() throws Exception {
        final RestoreJob job = new RestoreJob(1, 2L, 3L);
        job.setUserName("joe");
        // Setting a user name is what routes this job through the restore tool, and every later
        // step assumes it.
        assertTrue(job.isUsingRestoreTool());

        final byte[] data = "restored through the tool".getBytes();
        final File out = new File(tmp.getRoot(), "a.txt");
        final RestoreToolFileUtilityService service = new RestoreToolFileUtilityService();
        // The written checksum is the MD5 of exactly the bytes written below, and the same value
        // is passed as expected, so only the tool state decides each outcome.
        final IBlockRestoreChecksumTool<MD5Value> written = () -> MD5Digest.generateChecksum(data);
        final RestoreStrategy<MD5Value> strategy = new RestoreStrategy<>(null, written, FileType.FILE, data.length,
                MD5Digest.generateChecksum(data), out, job, service);

        // With no proxy set, the service reports not ready and init throws RestoreToolException
        // instead of creating the temp file.
        assertFalse(service.isReadyForRestore());
        try {
            strategy.init();
            fail("no tool: the temp file cannot be made");
        } catch (RestoreToolException expected) {
            // the restore waits for a tool
        }

        final RestoreToolProxy tool = new RestoreToolProxy("joe");
        service.setRestoreToolProxy(tool);
        assertTrue(service.isReadyForRestore());
        strategy.init();
        strategy.getFileChannel().write(ByteBuffer.wrap(data));

        // The proxy is closed after the data is written, so finishing fails with the restore-tool
        // problem and the destination is not created.
        tool.close();
        assertFalse(service.isReadyForRestore());
        final RestoreResult failed = strategy.finishRestore();
        assertTrue(failed.isProblemRestoreToolFailed());
        assertFalse(out.exists());

        // A fresh proxy for the same user lets a second finishRestore on the same strategy
        // complete, and the file holds the bytes written before the first tool was closed.
        service.setRestoreToolProxy(new RestoreToolProxy("joe"));
        assertTrue(strategy.finishRestore().isOk());
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }
}
