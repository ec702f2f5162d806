/*
 * Its five values go to the AAlert constructor in the order source, target, time, files removed,
 * bad blocks; unlike most alerts it defines no GUID constant.
 */
package com.ixlatra.common.alert;

/**
 * Tells the authority that a backup archive of this computer at a destination was found damaged (source, target,
 * when, files removed, bad blocks); it is mailed to the user.
 */
public class BackupArchiveCorruptionAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    public BackupArchiveCorruptionAlert(long sourceId, long targetId, long timestamp, long numFilesRemoved, long numBadBlocks) {
        super(sourceId, targetId, timestamp, numFilesRemoved, numBadBlocks);
    }
}
