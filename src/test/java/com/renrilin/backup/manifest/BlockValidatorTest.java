package com.renrilin.backup.manifest;

import static org.junit.Assert.assertEquals;

import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.keys.ArchiveGuid;

import org.junit.After;
import org.junit.Test;

/**
 * The duplicate blocks compaction counts: a block whose source checksum one of the recent blocks already has.
 */
public class BlockValidatorTest {

    @After
    public void clear() {
        System.clearProperty(BlockValidator.BDF_DETECT_DUP_COUNT.getPropertyName());
    }

    private static MD5Value checksum(long blockNumber) {
        return MD5Digest.generateChecksum(("block " + blockNumber).getBytes());
    }

    private static BackupBlock block(long blockNumber) {
        return new BackupBlock(blockNumber, 10, 0, checksum(blockNumber), BlockRecord.State.KEEP_1, (byte) 0, 0, 10,
                checksum(blockNumber));
    }

    @Test
    public void onlyTheConfiguredNumberOfRecentBlocksIsHeld() {
        System.setProperty(BlockValidator.BDF_DETECT_DUP_COUNT.getPropertyName(), "2");
        final BlockValidator validator = new BlockValidator(ArchiveGuid.of(1));
        for (long n = 1; n <= 3; n++) {
            validator.addDupCandidate(block(n));
        }
        validator.checkForDup(9, checksum(1)); // block 1 is no longer held
        validator.checkForDup(9, checksum(3));
        validator.checkForDup(3, checksum(3)); // the block itself
        assertEquals(1, validator.getNumDupsDetected());
    }
}
