/*
 * Writes per-file backup activity and warnings to one dedicated backup logger, which it takes from
 * the custom logger factory and which every static method here shares. The two event overloads
 * take the target id, the file and the version out of a backup-done or remove-done event and pass
 * them to a private formatter. That formatter builds a single line: guid, file id, type, path, a
 * size or status in parentheses, and delta stats when they exist. The public logFile writes a
 * session-level line through placeholders instead, and the remaining methods prefix a free-text
 * message with the destination guid.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileRemoveDoneEvent;
import com.renrilin.backup.manifest.IBackupFile;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.save.delta.DeltaBlockStats;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.transport.FileType;
import com.renrilin.utils.LangUtils;

public class BackupFilesLogger {
    //get backupLogger from the custom logger
    private static final Logger backupFilesLog = LoggerFactory.getCustomLogger().getBackupLogger();

    public static void info(long destinationGuid, String msg) {
        // Don't log empty messages
        if (LangUtils.hasValue(msg)) {
            // Prepending the empty string turns the long guid into text, so the message is built
            // in full before the logger is called.
            backupFilesLog.info("" + destinationGuid + " " + msg);
        }
    }

    public static void info(FileBackupDoneEvent event) {
        // Don't log null events
        if (event != null) {
            long guid = event.getBackupEntity().getTargetId();
            final IBackupFile backupFile = event.getFileVersion().getBackupFile();
            final Version version = event.getFileVersion().getVersion();
            logFile(guid, backupFile, version, event);
        }
    }

    public static void info(FileRemoveDoneEvent event) {
        // Don't log null events
        if (event != null) {
            long guid = event.getBackupEntity().getTargetId();
            final IBackupFile backupFile = event.getBackupFile();
            // A remove event carries no version; passing null makes the formatter print "removed"
            // for a non-directory file.
            final Version version = null;
            logFile(guid, backupFile, version, event);
        }
    }

    public static void logFile(
        BackupSessionId backupSessionId,
        FileId fileId,
        SHA256Value checksumSHA256,
        FileType fileType,
        String filePath,
        long fileSize,
        long dataBytesSent,
        long metadataBytesSent,
        boolean deleted) {

        // When deleted is true, the word "deleted" takes the place of the size inside the
        // parentheses; otherwise a 2048-byte file shows as "(2048)".
        backupFilesLog.info("{} {} {} {} {} ({}) {} {}",
            backupSessionId,
            fileId,
            checksumSHA256,
            fileType,
            filePath,
            deleted ? "deleted" : fileSize,
            dataBytesSent,
            metadataBytesSent);

    }

    public static void logFileError(
        String filePath,
        String error) {

        backupFilesLog.warn("{}: {}", filePath, error);
    }

    /**
     * Only a FileBackupDoneEvent that has delta stats adds a details suffix, and the leading space
     * keeps it apart from the size part.
     */
    private static void logFile(long guid, IBackupFile backupFile, Version version, ABackupEntityEvent event) {
        String details = null;
        if (event instanceof FileBackupDoneEvent) {
            final DeltaBlockStats ds = ((FileBackupDoneEvent)event).getDeltaStats();
            if (ds != null) {
                details = " " + ds.toOutputString();
            }
        }
        // Directories get no parenthesised part; a null version gives "(removed)", a deleted
        // version "(deleted)", and otherwise the source length, so guid 42, path /a/b and length
        // 10 give "42 <fileId> <type> /a/b (10)".
        final String msg = "" + guid + " " + backupFile.getFileId() + " " + backupFile.getFileType() + " "
                            + backupFile.getSourcePath()
                            + (backupFile.isDirectory() ? "" : (" (" + (version != null ? (version.isDeleted() ? "deleted" : version.getSourceLength()) : "removed") + ")"))
                            + (details != null ? details : "");
        backupFilesLog.info(msg);
    }

    public static void warning(long destinationGuid, String msg) {
        // Don't log empty messages
        if (LangUtils.hasValue(msg)) {
            backupFilesLog.warn("" + destinationGuid + " " + msg);
        }
    }

}
