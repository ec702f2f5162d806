/*
 * Base for the backup rules. It keeps a rule id and the compressed flag, always gives one 32 KiB
 * block size whatever the config or file size, and restores with the plain RestoreStrategy.
 * Subclasses pick the id and flag in their constructor and override getRestoreStrategy when a file
 * must be written back another way.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.handler.IBlockRestoreChecksumTool;
import com.renrilin.backup.handler.restoretool.ARestoreFileUtilityService;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.delta.BlockSizes;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.Control;
import com.renrilin.transport.FileType;

import java.io.File;

/**
 * What the backup rules share: an id stored with each version, whether blocks are compressed, one block size for
 * every file, and a plain restore (the blocks written back in order).
 */
abstract class ABackupRule implements IBackupRule {

    /** The block size files are cut with (the delta buffer of the backup env holds many of them). */
    static final int DEFAULT_BLOCK_SIZE = 32 * 1024;

    private final short ruleId;
    private final boolean compressed;

    ABackupRule(int ruleId, boolean compressed) {
        // The narrowing cast keeps only the low 16 bits, so ids must fit in a short; the rules
        // here use 0 to 6.
        this.ruleId = (short) ruleId;
        this.compressed = compressed;
    }

    @Override
    public short getRuleId() {
        return ruleId;
    }

    @Override
    public boolean isCompressed() {
        return compressed;
    }

    @Override
    public BlockSizes getBlockSizes(BackupConfig config, long fileSize) {
        // config and fileSize are not consulted, so every file under these rules gets the same
        // block size.
        return new BlockSizes(DEFAULT_BLOCK_SIZE);
    }

    @Override
    public RestoreStrategy<MD5Value> getRestoreStrategy(Control control, IBlockRestoreChecksumTool<MD5Value> checksumTool,
            FileType fileType, long sourceLength, MD5Value sourceChecksum, File outputFile, RestoreJob restoreJob,
            ARestoreFileUtilityService fileUtilityService) {
        return new RestoreStrategy<>(control, checksumTool, fileType, sourceLength, sourceChecksum, outputFile,
                restoreJob, fileUtilityService);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[ruleId=" + ruleId + ", compressed=" + compressed + "]";
    }
}
