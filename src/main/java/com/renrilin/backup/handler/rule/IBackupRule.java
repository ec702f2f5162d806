package com.renrilin.backup.handler.rule;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.save.delta.BlockSizes;

/**
 * How a kind of file is backed up: whether its blocks are compressed and which block sizes its delta uses. Its id
 * is stored with each version (the handler id), so a rule class keeps its id for good.
 */
public interface IBackupRule {

    short getRuleId();

    boolean isCompressed();

    /**
     * @param fileSize the length of the file to back up
     */
    BlockSizes getBlockSizes(BackupConfig config, long fileSize);
}
