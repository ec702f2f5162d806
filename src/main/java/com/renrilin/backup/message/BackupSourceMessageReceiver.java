/*
 * Dispatches incoming backup messages by overload: each receiveMessage variant reads the message's
 * fields and calls the matching method on the wrapped BackupServerV1. Java picks the overload from
 * the static type of the argument, so a caller that holds only a Message reference reaches the
 * catch-all variant, which only logs a warning. The four query handlers build a result message
 * from the server's answer and send it back through that same server, and any exception there is
 * routed to logAndClose. The other handlers have no try block, so their exceptions propagate to
 * the caller.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServerV1;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.message.backup.BackupCompletedMessage;
import com.renrilin.backup.message.backup.BackupStartedMessage;
import com.renrilin.backup.message.backup.BackupStoppedMessage;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.message.backup.DeleteBackupFileMessage;
import com.renrilin.backup.message.backup.RemoveBackupFileMessage;
import com.renrilin.backup.message.backup.SaveBackupDataMessage;
import com.renrilin.backup.message.backup.SaveBackupFileMessage;
import com.renrilin.backup.message.backup.UpdateMetadataMessage;
import com.renrilin.backup.message.manifest.ClearManifestMessage;
import com.renrilin.backup.message.manifest.GetRelatedPathsMessage;
import com.renrilin.backup.message.manifest.MaintainArchiveMessage;
import com.renrilin.backup.message.manifest.MigrateManifestMessage;
import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.backup.message.query.GetAllVersionsMessage;
import com.renrilin.backup.message.query.GetAllVersionsResultMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsResultMessage;
import com.renrilin.backup.message.query.GetFileContentsMessage;
import com.renrilin.backup.message.query.GetFileContentsResultMessage;
import com.renrilin.backup.message.query.SearchFileVersionsMessage;
import com.renrilin.backup.message.query.SearchFileVersionsResultMessage;
import com.renrilin.backup.message.restore.StartRestoreMessage;
import com.renrilin.backup.message.restore.StopRestoreMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.messaging.message.Message;

import java.util.Collection;
import java.util.logging.Logger;

/**
 * Receives backup messages and hands each one to the matching call on a BackupSource. Query messages are answered
 * with a result message; failures while answering are logged and the source is closed.
 * 
 */
public class BackupSourceMessageReceiver {

    private final static Logger log = Logger.getLogger(BackupSourceMessageReceiver.class.getName());

    /**
     * The single server that every handler calls; it is set at construction and shared by all
     * calls.
     */
    private final BackupServerV1 source;

    public BackupSourceMessageReceiver(BackupServerV1 source) {
        this.source = source;
    }

    /**
     * Fallback for any message that has no more specific overload; it does nothing beyond the
     * warning.
     */
    public void receiveMessage(Message message) {
        log.warning("BackupSourceMessageReceiver: Unhandled message received" + "- message=" + message
                        + ", backupSource=" + this.source);
    }

    public void receiveMessage(ValidateManifestMessage message) {
        MD5Value txLogChecksum = message.getTxLogChecksum();
        long lastSourceBlockNum = message.getLastSourceBlockNum();
        MD5Value propertiesChecksum = message.getPropertiesChecksum();
        long pathsLastMod = message.getPathsLastModifiedSum();
        // All five values of the message are forwarded unchanged, in the order validateManifest
        // takes them.
        this.source.validateManifest(txLogChecksum, lastSourceBlockNum, propertiesChecksum, pathsLastMod, message.isSelectedForBackup());
    }

    public void receiveMessage(MigrateManifestMessage message) {
        this.source.migrateManifest();
    }

    public void receiveMessage(SaveBackupDataMessage message) {
        this.source.saveBackupData(message.getBackupData());
    }

    public void receiveMessage(SaveBackupFileMessage message) {
        SecureFileVersion fileVersion = message.getFileVersion();
        VersionData versionData = message.getVersionData();
        this.source.saveBackupFile(fileVersion, versionData);
    }

    public void receiveMessage(DeleteBackupFileMessage message) {
        this.source.deleteBackupFile(message.getFileVersion());
    }

    /**
     * Removal is keyed by file id plus timestamp, while deleteBackupFile above receives a whole
     * file version.
     */
    public void receiveMessage(RemoveBackupFileMessage message) {
        FileId fileId = message.getFileId();
        long timestamp = message.getTimestamp();
        this.source.removeBackupFile(fileId, timestamp);
    }

    public void receiveMessage(UpdateMetadataMessage message) {
        FileId fileId = message.getFileId();
        long metadataBlockNumber = message.getMetadataBlockNumber();
        long sourceLastModified = message.getLastModified();
        this.source.updateMetadata(fileId, metadataBlockNumber, sourceLastModified);
    }

    public void receiveMessage(BackupStartedMessage message) {
        // None of the message's fields are read; backupStarted gets null as its argument.
        this.source.backupStarted(null);
    }

    public void receiveMessage(BackupStoppedMessage message) {
        BackupStopCode stopReasonCode = message.getStopReasonCode();
        // Forwards the stop reason and both timestamps, again with null as the first argument.
        this.source.backupStopped(null, stopReasonCode, message.getLastBackupTimestamp(),
                message.getLastCompletedBackupTimestamp());
    }

    public void receiveMessage(BackupCompletedMessage message) {
        this.source.backupCompleted();
    }

    public void receiveMessage(BackupUsageStatsMessage message) {
        BackupUsageStats backupUsageStats = message.getBackupUsageStats();
        this.source.setBackupUsageStats(backupUsageStats);
    }

    /**
     * BackupReadyCheckMessage has no import, so it resolves to a class in this same package.
     */
    public void receiveMessage(BackupReadyCheckMessage message) {
        BackupNotReadyCode notReadyCode = message.getNotReadyCode();
        this.source.checkBackupReadiness(notReadyCode);
    }

    public void receiveMessage(StartRestoreMessage message) {
        this.source.startRemoteRestore(message.getRemoteRestoreJob());
    }

    public void receiveMessage(StopRestoreMessage message) {
        this.source.stopRemoteRestore(message.isCancelled());
    }

    public void receiveMessage(ClearManifestMessage message) {
        this.source.clearManifest();
    }

    public void receiveMessage(MaintainArchiveMessage message) {
        this.source.maintainArchive(message.isRequired());
    }

    /**
     * The request's query data is passed back in the result alongside the version set, and the two
     * boolean arguments are fixed at true and false for every reply.
     */
    public void receiveMessage(GetChildrenFileVersionsMessage message) {
        try {
            BackupQueryData backupQueryData = message.getBackupQueryData();
            SecureFileVersionSet fileVersionSet = this.source.getChildrenFileVersions(backupQueryData);
            this.source.sendMessage(new GetChildrenFileVersionsResultMessage(backupQueryData, fileVersionSet, true, false));
        } catch (Exception e) {
            // The failing message is included in the log text and the exception is handed over
            // with it, so the caller never sees the exception.
            this.source.logAndClose("Exception getting child versions! message=" + message, e);
        }
    }

    public void receiveMessage(GetAllVersionsMessage message) {
        try {
            BackupQueryData backupQueryData = message.getBackupQueryData();
            VersionSet versionSet = this.source.getAllVersions(backupQueryData);
            this.source.sendMessage(new GetAllVersionsResultMessage(backupQueryData, versionSet));
        } catch (Exception e) {
            this.source.logAndClose("Exception getting all versions! message=" + message, e);
        }
    }

    /**
     * Unlike the other queries, this reply is produced inside sendRelatedPaths, and it has no try
     * block around it.
     */
    public void receiveMessage(GetRelatedPathsMessage message) {
        long sourceId = message.getSourceId();
        this.source.sendRelatedPaths(sourceId);
    }

    public void receiveMessage(SearchFileVersionsMessage message) {
        try {
            BackupQueryData backupQueryData = message.getBackupQueryData();
            Collection<FileId> fileIds = message.getFileIds();
            // Resolves all requested file ids against the query data in one server call, then
            // replies with the same fixed flags as the children query.
            SecureFileVersionSet fileVersionSet = this.source.getClosestFileVersionForAll(backupQueryData, fileIds);
            this.source.sendMessage(new SearchFileVersionsResultMessage(backupQueryData, fileVersionSet, true, false));
        } catch (Exception e) {
            this.source.logAndClose("Exception searching file versions! message=" + message, e);
        }
    }

    /**
     * Same pattern as the other queries: fetch with the query data, reply carrying that query
     * data, and log and close on any exception from either step.
     */
    public void receiveMessage(GetFileContentsMessage message) {
        try {
            BackupQueryData backupQueryData = message.getBackupQueryData();
            FileContents fileContents = this.source.getFileContents(backupQueryData);
            this.source.sendMessage(new GetFileContentsResultMessage(backupQueryData, fileContents));
        } catch (Exception e) {
            this.source.logAndClose("Exception getting file contents! message=" + message, e);
        }
    }

}
