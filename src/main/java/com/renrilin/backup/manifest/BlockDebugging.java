package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.source.SourceManifestManager;
import com.renrilin.backup.save.BackupData;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Debug helpers only: every failure is logged and swallowed, so no caller ever sees an exception
 * from here.
 */
public class BlockDebugging {
    private static final Logger log = LoggerFactory.getLogger(BlockDebugging.class);
    private static final String PREFIX = "debugblock.";
    private static final String BAD_PREFIX = "bad.";

    protected static FileUtilityService fileUtilityService = new FileUtilityService();

    /**
     * This debugging method writes out the block data to a local file in the manifest directory. Any failure is
     * logged and otherwise ignored.
     * 
     * @param mm local {@link ManifestManager} (for getting backupId and file location)
     * @param backupData the {@link BackupData}
     * @param msg additional msg to log
     */
    public static final void
            dumpBlockForDebugging(final ManifestManager mm, final BackupData backupData, final String msg) {
        try {
            // The timestamp keeps repeated dumps of one block apart, e.g. block 42 gives
            // "debugblock.42.<millis>".
            final String name = PREFIX + backupData.getBlockNumber() + "." + System.currentTimeMillis();
            final String path = mm.getManifestPath(name);
            final ByteBuffer buf = backupData.getDataBuffer();
            // Copies only the bytes from position to limit, leaving the buffer's position
            // untouched. array() requires an array-backed buffer; otherwise the catch below logs
            // the failure.
            final byte[] copy = new byte[buf.remaining()];
            System.arraycopy(buf.array(), buf.position(), copy, 0, buf.remaining());
            log.warn(mm.getBackupId() + ": DEBUG Writing block for debugging. " + name + ", length=" + copy.length
                + ", backupLen=" + backupData.getBackupLength() + ", backupChecksum="
                + backupData.getBackupChecksum() + (msg != null ? msg : ""), new Object[0]);
            fileUtilityService.writeBytes(path, copy);
        }
        catch (Exception e) {
            final DebugException d =
                    new DebugException(mm.getBackupId() + ": Exception writing debug block! " + backupData + ", " + e, e);
            log.warn(d.getMessage(), new Object[] { d });
        }
    }

    /**
     * Keeps the locally dumped debug blocks for the given block number by marking them as bad, and deletes all other
     * locally dumped debug blocks. Any failure is logged and otherwise ignored.
     * 
     * @param mm local {@link SourceManifestManager} (for getting backupId and file location)
     * @param blockNumber the blockNumber whose debug blocks are kept
     */
    public static final void retainBadDebuggingBlock(final SourceManifestManager mm, final long blockNumber) {
        try {
            final String manifestPath = mm.getManifestPath();
            final File manifestFile = fileUtilityService.newFile(manifestPath);
            // Without a manifest directory there is nothing to keep or delete.
            if (!manifestFile.exists() || !manifestFile.isDirectory()) { return; }
            final File[] children = manifestFile.listFiles();
            // listFiles returns null on an I/O error; that case and an empty directory both end
            // here.
            if (children == null || children.length == 0) { return; }
            int numDeleted = 0;
            for (final File child : children) {
                final String name = child.getName();
                // Only files carrying the dump prefix are touched; other manifest files are left
                // alone.
                if (name.startsWith(PREFIX)) {
                    final boolean keep = name.startsWith(PREFIX + blockNumber);
                    if (keep) {
                        final File badFile = fileUtilityService.newFile(fileUtilityService.prepend(child, BAD_PREFIX));
                        log.info(mm.getBackupId() + ": DEBUG Marking debug block as bad. " + child + " to " + badFile,
                            new Object[0]);
                        // The results of renameTo and delete are ignored, so a file that cannot be
                        // moved or removed stays in place silently.
                        child.renameTo(badFile);
                    }
                    else {
                        child.delete();
                        numDeleted++;
                    }
                }
            }
            // Nothing is logged when only renames happened.
            if (numDeleted > 0) {
                log.info(mm.getBackupId() + ": DEBUG Deleted debug blocks. numDeleted=" + numDeleted, new Object[0]);
            }
        }
        catch (Exception e) {
            final DebugException d =
                    new DebugException(mm.getBackupId() + ": DEBUG Exception retaining debug block! blockNumber="
                        + blockNumber + ", " + e, e);
            log.warn(d.getMessage(), new Object[] { d });
        }
    }
}
