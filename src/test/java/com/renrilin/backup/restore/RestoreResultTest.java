/*
 * Builds RestoreResult from an exception or from a result code, and checks which predicate each
 * case sets and what error message it reports.
 */
package com.renrilin.backup.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.handler.restoretool.RestoreToolException;
import com.renrilin.backup.restore.RestoreResult.ResultCode;

import java.io.IOException;

import org.junit.Test;

public class RestoreResultTest {

    @Test
    public void failuresAreCountedUnderTheirCode() {
        // A RestoreToolException maps to the restore-tool problem, which also makes isOk false.
        final RestoreResult tool = new RestoreResult(new RestoreToolException("no tool", null), "/a");
        assertTrue(tool.isProblemRestoreToolFailed());
        assertFalse(tool.isOk());

        // Any other exception, here an IOException, counts as a plain restore failure rather than
        // a tool problem. Its message becomes the error message.
        final RestoreResult failed = new RestoreResult(new IOException("disk full"), "/a");
        assertTrue(failed.isRestoreFailed());
        assertFalse(failed.isProblemRestoreToolFailed());
        assertEquals("disk full", failed.getErrorMessage());

        // A result built from SKIPPED_EXISTING_FILE is not OK either, and its error message is the
        // empty string, not null.
        final RestoreResult skipped = new RestoreResult(ResultCode.SKIPPED_EXISTING_FILE, "/a");
        assertTrue(skipped.isSkippedExistingFile());
        assertFalse(skipped.isOk());
        assertEquals("", skipped.getErrorMessage());
    }
}
