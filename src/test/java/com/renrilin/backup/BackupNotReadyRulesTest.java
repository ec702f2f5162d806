/*
 * Checks BackupNotReadyRules.isOkForRestore for several reasons, each with two flags. PAUSED and
 * CAPACITY_REDUCED allow a restore, NOT_AVAILABLE refuses it, and the manifest reasons allow it
 * only in the one case shown, with the second flag true and the third false.
 */
package com.renrilin.backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A destination that is not ready for backup may still serve a restore, depending on why it is not ready.
 */
public class BackupNotReadyRulesTest {

    @Test
    public void restoreGoesOnUnlessTheReasonConcernsTheArchiveItNeeds() {
        // reasons that only stop backup
        assertTrue(BackupNotReadyRules.isOkForRestore(BackupNotReadyCode.PAUSED, false, true));
        assertTrue(BackupNotReadyRules.isOkForRestore(BackupNotReadyCode.CAPACITY_REDUCED, false, false));
        // the client's own manifest: only another source's files, from an archive elsewhere
        assertFalse(BackupNotReadyRules.isOkForRestore(BackupNotReadyCode.MANIFEST_MAINTENANCE, false, false));
        // Same code and second flag as the next line; only the third flag differs: true refuses,
        // false allows.
        assertFalse(BackupNotReadyRules.isOkForRestore(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED, true, true));
        assertTrue(BackupNotReadyRules.isOkForRestore(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED, true, false));
        // no destination at all
        assertFalse(BackupNotReadyRules.isOkForRestore(BackupNotReadyCode.NOT_AVAILABLE, true, false));
    }
}
