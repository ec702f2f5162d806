/*
 * Checks that the source lengths of a file's latest blocks add up to the length recorded for the
 * given version. It walks the latest block list, looks up each block in the block archive, and
 * sums their source lengths. Non-files and a null list pass unchecked.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.target.MultiBlockArchive;
import com.renrilin.io.Control;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;

public class SourceLengthVerifier {
    private static final Logger log = LoggerFactory.getLogger(SourceLengthVerifier.class);

    private final Control control;

    public SourceLengthVerifier(Control control) {
        super();
        this.control = control;
    }

    /**
     * Check if the sum of the lengths of all of the blocks of the last version matches the source length.
     */
    public boolean verify(AgentManifest manifest, SecureBackupFile backupFile, Version version, FileHistory fileHistory) throws IOException {
        boolean result = true;
        if (backupFile.isFile()) {
            // Uses the latest block list rather than the one for the given version. The version
            // supplies only the expected length and log context.
            long[] latestBlockList = fileHistory.getLatestBlockList();
            if (latestBlockList != null) {
                MultiBlockArchive ba = manifest.getBlockArchive();
                long blocksSrcLength = 0;
                for (int i = 0; i < latestBlockList.length; i++) {
                    long blockNumber = latestBlockList[i];
                    control.check();
                    BackupBlock block = ba.getBackupBlock(blockNumber);
                    // A missing or removed block fails the check and stops the loop.
                    if (block == null || block.isRemoved()) {
                        log.warn("SourceLengthVerifier: Block NOT FOUND for blockNumber=" + blockNumber + ", " + backupFile + ", " + version);
                        result = false;
                        break;
                    }
                    int srcLength = block.getSourceLength();
                    // Any block with a source length of zero or below makes the whole check pass
                    // at once, because the sum could not be trusted.
                    if (srcLength <= 0) {
                        log.warn("SourceLengthVerifier: Block with 0 source length, skipping verify source length - blockNum=" + blockNumber + ", srcLength=" + srcLength + ", " + backupFile + ", " + version);
                        return true;
                    }
                    blocksSrcLength += srcLength;
                }
                if (result) {
                    // For example, blocks of 4096, 4096 and 100 bytes sum to 8292, which must
                    // equal the version's source length. An empty list sums to 0.
                    result = blocksSrcLength == version.getSourceLength();
                }
            }
        }
        return result;
    }
}
