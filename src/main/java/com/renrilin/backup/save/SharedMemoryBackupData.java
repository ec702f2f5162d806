/*
 * Wraps a block's backup bytes held in a slice of shared memory together with the source block's
 * number, length, checksums, state and type. The caller sends the data and then calls done, which
 * hands the slice back to the shared memory.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;
import com.renrilin.nio.shared.SharedMemoryBuffer;

/**
 * A block's backup data held in a slice of the backup env's shared memory: the source block with its number and
 * type, and the compressed/encrypted bytes between the slice's mark and limit. done() gives the slice back to the
 * shared memory once the data has been sent.
 */
public class SharedMemoryBackupData extends BackupData {

    private final SharedMemoryBuffer sharedMem;

    public SharedMemoryBackupData(SourceBlock sourceBlock, MD5Value backupChecksum, SharedMemoryBuffer sharedMem) {
        // Passes the slice's buffer itself to BackupData, so the data is read from shared memory.
        super(sourceBlock.getBlockNumber(), sourceBlock.getSourceLength(), sourceBlock.getSourceWeakChecksum(),
                sourceBlock.getSourceStrongChecksum(), sourceBlock.getState(), sourceBlock.getType(), backupChecksum,
                sharedMem.getBuffer());
        this.sharedMem = sharedMem;
    }

    /**
     * Call this only once the data has been sent.
     */
    public void done() {
        sharedMem.done();
    }
}
