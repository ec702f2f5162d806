/*
 * Builds silo folder names by appending the block number, padded with '0' to 19 characters, to a
 * prefix; the one-argument form uses the multi-folder prefix.
 */
package com.renrilin.backup.manifest.target;

import com.renrilin.backup.manifest.IArchiveFileNames;
import com.renrilin.utils.Formatter;

public class ManifestSiloFolderName {
    private static final char PAD = '0';

    public static String getFolderName(String prefix, long blockNumber){
        // 19 is the digit count of Long.MAX_VALUE, so any non-negative block number fits the
        // width.
        return prefix + Formatter.padString(String.valueOf(blockNumber), 19, PAD, true);
    }

    public static String getFolderName(long blockNumber){
        return getFolderName(IArchiveFileNames.MULTI_FOLDER_PREFIX,blockNumber);
    }
}
