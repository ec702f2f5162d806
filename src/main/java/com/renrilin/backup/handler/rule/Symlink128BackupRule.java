/*
 * Rule id 3 for symbolic links, stored uncompressed. Restore uses SymlinkRestoreStrategy with the
 * same arguments as the plain strategy, so the output becomes a link to the stored target.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.handler.IBlockRestoreChecksumTool;
import com.renrilin.backup.handler.restoretool.ARestoreFileUtilityService;
import com.renrilin.backup.handler.strategy.SymlinkRestoreStrategy;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.Control;
import com.renrilin.transport.FileType;

import java.io.File;

/**
 * Symbolic links of the 128-bit cipher era: the link's target is the content; restore makes the link.
 */
public class Symlink128BackupRule extends ABackupRule {

    public Symlink128BackupRule() {
        // Differs from SymlinkBackupRule only in its id, 3 instead of 6.
        super(3, false);
    }

    @Override
    public RestoreStrategy<MD5Value> getRestoreStrategy(Control control, IBlockRestoreChecksumTool<MD5Value> checksumTool,
            FileType fileType, long sourceLength, MD5Value sourceChecksum, File outputFile, RestoreJob restoreJob,
            ARestoreFileUtilityService fileUtilityService) {
        return new SymlinkRestoreStrategy(control, checksumTool, fileType, sourceLength, sourceChecksum, outputFile,
                restoreJob, fileUtilityService);
    }
}
