package com.renrilin.backup.handler;

import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;

/**
 * Decision rules for delta segmentation and compression. In both methods the checks run in a fixed
 * order and the first match wins.
 */
public class BackupHandlerUtilities {
    public static boolean isRollingEnabled(final boolean cloudBackup,
                                           final boolean localBackup,
                                           final DataDeDuplication dataDeDuplication,
                                           final long autoMaxFileSize,
                                           final long autoMaxFileSizeForWan,
                                           final boolean newFile,
                                           final long fileSize,
                                           final boolean noCompressFile) {
        /**
         * If full-dedup is on for any backup type, all files are segmented;
         * otherwise, only files that change are subject to segmentation.
         */
        if (DataDeDuplication.FULL.equals(dataDeDuplication)) {
            return true;
        }

        // If this is not cloud backup and minimal dedup is on,
        // changed files are not segmented
        if (!cloudBackup && DataDeDuplication.MINIMAL.equals(dataDeDuplication)) {
            return false;
        }

        // Uncompressed files are not segmented.
        if (noCompressFile) {
            return false;
        }

        // Local backups never segment new files and cap the size. For example, a limit of 1000
        // allows 999 bytes but not 1000.
        if (localBackup) {
            return !newFile && fileSize < autoMaxFileSize;
        }

        // A WAN limit of zero or less disables the size cap.
        return autoMaxFileSizeForWan <= 0 ||
                fileSize < autoMaxFileSizeForWan;
    }

    /**
     * ON always compresses. OFF is honoured for non-cloud backups only. For example, cloud with
     * OFF still compresses unless the backup is local.
     */
    public static boolean isCompressionEnabled(boolean cloudBackup, boolean localBackup, Compression compression) {
        if (Compression.ON.equals(compression)) {
            return true;
        }

        // If this is not cloud backup and compression is off,
        // we don't need to compress.
        if (!cloudBackup && Compression.OFF.equals(compression)) {
            return false;
        }

        // Local backup doesn't need to compress.
        return !localBackup;
    }
}
