/*
 * Contract for a backup rule. The rule id and compression flag are tied to each stored version.
 * getBlockSizes is asked for the delta's block sizes given the file's length. getRestoreStrategy
 * builds the object that writes the file back from its blocks, checked against an MD5 source
 * checksum.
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
 * How a kind of file is backed up: whether its blocks are compressed and which block sizes its delta uses. Its id
 * is stored with each version (the handler id), so a rule class keeps its id for good.
 */
public interface IBackupRule {

    /**
     * Two rules must not share an id, since a version's stored id is what picks the rule used to
     * restore it.
     */
    short getRuleId();

    boolean isCompressed();

    /**
     * @param fileSize the length of the file to back up
     */
    BlockSizes getBlockSizes(BackupConfig config, long fileSize);

    /**
     * How a file backed up under this rule is written back on restore.
     */
    RestoreStrategy<MD5Value> getRestoreStrategy(Control control, IBlockRestoreChecksumTool<MD5Value> checksumTool,
            FileType fileType, long sourceLength, MD5Value sourceChecksum, File outputFile, RestoreJob restoreJob,
            ARestoreFileUtilityService fileUtilityService);
}
