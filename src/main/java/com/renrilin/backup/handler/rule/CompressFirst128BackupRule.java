/*
 * Rule id 1, stored with the compressed flag false because the whole file was gzipped before
 * cutting, so its blocks are not compressed again. Restore goes through
 * CompressFirstRestoreStrategy instead of the plain strategy, with the same arguments.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.handler.IBlockRestoreChecksumTool;
import com.renrilin.backup.handler.restoretool.ARestoreFileUtilityService;
import com.renrilin.backup.handler.strategy.CompressFirstRestoreStrategy;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.Control;
import com.renrilin.transport.FileType;

import java.io.File;

/**
 * Files of the 128-bit cipher era that were compressed whole before they were cut into blocks: restore gunzips the file.
 */
public class CompressFirst128BackupRule extends ABackupRule {

    public CompressFirst128BackupRule() {
        // Id 1 must stay fixed, since stored versions name their rule by it.
        super(1, false);
    }

    @Override
    public RestoreStrategy<MD5Value> getRestoreStrategy(Control control, IBlockRestoreChecksumTool<MD5Value> checksumTool,
            FileType fileType, long sourceLength, MD5Value sourceChecksum, File outputFile, RestoreJob restoreJob,
            ARestoreFileUtilityService fileUtilityService) {
        return new CompressFirstRestoreStrategy(control, checksumTool, fileType, sourceLength, sourceChecksum, outputFile,
                restoreJob, fileUtilityService);
    }
}
