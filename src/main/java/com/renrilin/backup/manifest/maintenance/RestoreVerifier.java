package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.handler.BlockChecksumFailedException;
import com.renrilin.backup.handler.BlockRestoreChecksumTool;
import com.renrilin.backup.handler.RestoreBlockHandler;
import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.restore.LegacyRestorableBlock;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.Control;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.MathUtils;

import java.io.IOException;

public class RestoreVerifier {
    private static final Logger log = LoggerFactory.getLogger(RestoreVerifier.class);

    private final Control control;
    private final BlockRestoreChecksumTool<?> restoreTool;

    public RestoreVerifier(Control control, BlockRestoreChecksumTool<?> restoreTool) {
        super();
        this.control = control;
        this.restoreTool = restoreTool;
    }

    /**
     * Try to restore every block to see if it verifies
     */
    public boolean verify(AgentManifest manifest, SecureBackupFile backupFile, Version version, FileHistory fileHistory, RestoreBlockHandler rbHandler) throws IOException {
        // Directories and empty block lists leave this true without restoring anything.
        boolean result = true;
        if (backupFile.isDirectory() == false) {
            // Called once per file before its blocks are restored, so the file checksum read after
            // the loop reflects this file's restores.
            restoreTool.init();
            MD5Value fileSourceChecksum = version.getSourceChecksum();
            // Fetches the blocks recorded for this version's timestamp; a null list counts as a
            // failure.
            long[] blockList = fileHistory.getBlockList(version.getTimestamp());
            if (blockList == null) {
                log.warn("RestoreVerifier: NULL block list! " + backupFile + ", " + version);
                result = false;
            }
            else if (blockList.length > 0) {
                try {
                    long then = System.currentTimeMillis();
                    long bytesDecr = 0;
                    for (int i = 0; i < blockList.length; i++) {
                        long blockNumber = blockList[i];
                        control.check();
                        BackupData backupData = manifest.getBackupData(blockNumber);
                        // A missing or removed block fails the file and breaks out, which also
                        // skips the whole-file checksum comparison.
                        if (backupData == null || backupData.isRemoved()) {
                            log.warn("RestoreVerifier: Block NOT FOUND for blockNumber=" + blockNumber + ", " + backupFile + ", " + version);
                            result = false;
                            break;
                        }
                        restoreTool.restoreBackupData(LegacyRestorableBlock.wrap(backupData), rbHandler, true);
                        bytesDecr += backupData.getSourceLength();
                        // Logs progress every 1000 blocks after the first. For example, at i=1000
                        // the rate covers blocks 0 to 1000, and at i=2000 it covers blocks 1001 to
                        // 2000, because the byte count and start time are reset after each log.
                        if (i % 1000 == 0 && i > 0) {
                            long now = System.currentTimeMillis();
                            log.info("RestoreVerifier:   ... " + i + "/" + blockList.length + ", fileId=" + backupFile.getFileId() + ", rate=" + Formatter.getFileSizeStringAsBits((long) MathUtils.getRate(bytesDecr, now - then)) + "ps");
                            then = now;
                            bytesDecr = 0;
                        }
                    }
                    if (result) {
                        // After every block restores, the tool's accumulated file checksum must
                        // equal the source checksum recorded for the version.
                        result = fileSourceChecksum.equals(restoreTool.getFileChecksum());
                    }
                }
                catch (BlockChecksumFailedException e) {
                    log.warn("RestoreVerifier: BlockChecksumFailedException! " + backupFile + ", " + version + ", " + e);
                    result = false;
                }
                catch (CompressionIOException e) {
                    DebugException d = new DebugException("RestoreVerifier: CompressionIOException! " + backupFile + ", " + version + ", " + e, e);
                    log.warn(d.getMessage(), d);
                    result = false;
                }
                catch (CryptoException e) {
                    DebugException d = new DebugException("RestoreVerifier: CryptoException! " + backupFile + ", " + version + ", " + e, e);
                    log.warn(d.getMessage(), d);
                    result = false;
                }
            }
        }
        return result;
    }
}
