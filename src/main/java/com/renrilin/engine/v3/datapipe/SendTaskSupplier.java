/*
 * Acts as the file processing delegate for a backup transaction, turning processed output into
 * send tasks queued on a SendTaskHandler. Each block becomes a BlockSendTask carrying its
 * transport metadata and transformed bytes. Each file becomes a FileSendTask carrying a
 * FileVersionInfo built from the processed file and the plan. For every file it also attaches a
 * listener to the transaction that writes a line to the backup files log when the transaction
 * completes. Both handlers return SUCCESS when the task is queued and APPLICATION_ERROR when the
 * handler refuses it.
 */
package com.renrilin.engine.v3.datapipe;

import com.ixlatra.service.backup.BackupFilesLogger;
import com.renrilin.backup.manifest.Version;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.fileprocessing.BlockData;
import com.renrilin.engine.v3.fileprocessing.FileData;
import com.renrilin.engine.v3.fileprocessing.IFileProcessingDelegate;
import com.renrilin.engine.v3.messages.BlockSendTask;
import com.renrilin.engine.v3.messages.FileSendTask;
import com.renrilin.engine.v3.messages.FileVersionInfo;
import com.renrilin.engine.v3.messages.TransportBlock;
import com.renrilin.engine.v3.messages.TransportBlockInfo;
import com.renrilin.engine.v3.messages.TransportBlockMetadata;
import com.renrilin.engine.v3.send.SendTaskHandler;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.metadata.IMetadataServices;
import com.renrilin.os.metadata.MetadataServices;

import java.util.Objects;

public class SendTaskSupplier implements IFileProcessingDelegate {
    private static final Logger log = LoggerFactory.getLogger(SendTaskSupplier.class, "V3E::");

    private final SendTaskHandler sendTaskHandler;
    private final BackupDataPipeTransaction txn;
    private final String userUid;
    private final IMetadataServices metadataServices;

    /**
     * Uses the shared MetadataServices instance; the other constructor lets a caller supply its
     * own.
     */
    public SendTaskSupplier(SendTaskHandler sendTaskHandler, BackupDataPipeTransaction txn, String userUid) {
        this(sendTaskHandler, txn, userUid, MetadataServices.getInstance());
    }

    public SendTaskSupplier(SendTaskHandler sendTaskHandler, BackupDataPipeTransaction txn, String userUid, IMetadataServices metadataServices) {
        this.sendTaskHandler = sendTaskHandler;
        this.txn = txn;
        this.userUid = userUid;
        this.metadataServices = metadataServices;
    }

    @Override
    public DataPipeResultAccumulator.DataPipeResult handleBlockData(BlockData blockData) {
        log.trace("Creating BlockSendTask for {}", blockData);
        // Copies the codes, flags, and source and transformed checksums and lengths one to one
        // from the block data.
        TransportBlockMetadata blockMetadata = new TransportBlockMetadata.Builder()
                .cipherCode(blockData.getCipherCode())
                .compressionCode(blockData.getCompressionCode())
                .isMetadata(blockData.isMetadata())
                .isDeduplicated(blockData.isDeduplicated())
                .sourceChecksum(blockData.getSourceChecksum())
                .sourceLength(blockData.getSourceLength())
                .transportChecksum(blockData.getTransformedChecksum())
                .transportLength(blockData.getTransformedLength())
                .build();

        TransportBlock transportBlock = new TransportBlock(blockMetadata, blockData.getTransformedBlock().array());
        BlockSendTask task = new BlockSendTask(txn, transportBlock);
        // A refused task is only logged; the caller learns of it only through the
        // APPLICATION_ERROR result.
        if (!sendTaskHandler.addTask(task)) { // stage for sending to server
            log.debug("Failed to add task to queue {}", task);
            return DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR;
        }
        return DataPipeResultAccumulator.DataPipeResult.SUCCESS;
    }

    @Override
    public DataPipeResultAccumulator.DataPipeResult handleFileData(FileData fileData) {
        log.trace("Creating FileSendTask for {}", fileData);

        // The version is marked for pruning when the file is excluded for this plan
        PlanUid planUid = txn.getSessionId().getPlanUid();
        boolean isMarkedForPruning = fileData.getProcessedFile().getExcludedForPlanUids().contains(planUid);

        //   If fileType is for a resource file (either $DATA or $RSRC), the parent is the FILE containing the
        //   resource fork; otherwise the parent is the containing folder or FILE.
        FileId parentFileId;
        if (fileData.getFileType().isResourceFile()) {
            // For a resource file, the parent path is resolved through the metadata handler from
            // the file path and then turned into a FileId under the same plan.
            parentFileId = FileId.getFileId(planUid, metadataServices.getHandler().getResourceFileParent(fileData.getFilePath()).getPath());
        } else {
            // get parentFileId actual = folder or FILE
            parentFileId = FileId.getParentFileId(planUid, fileData.getFilePath());
        }

        // metadataOnly is always false here, and versionTimestamp is the time this info is built,
        // not the file's last-modified time.
        FileVersionInfo.Builder fileVersionInfoBuilder = new FileVersionInfo.Builder()
                .metadataOnly(false)
                .cipherCode(fileData.getCipherCode())
                .encryptedPath(fileData.getEncryptedPath())
                .fileId(FileId.getFileId(planUid, fileData.getFilePath()))
                .parentFileId(parentFileId)
                .fileType(fileData.getFileType())
                .sourceChecksumMD5(fileData.getProcessedFile().getMd5())
                .sourceChecksumSHA256(fileData.getProcessedFile().getSha256())
                .sourceLastModified(fileData.getProcessedFile().getLastMod())
                .sourceLength(fileData.getProcessedFile().getLength())
                .userUid(userUid)
                .isMarkedForPruning(isMarkedForPruning)
                .versionTimestamp(System.currentTimeMillis());
        // Source block checksum and metadata block info are set only when the file data has them;
        // otherwise they are left unset on the builder.
        if (fileData.getSrcBlocksChecksum().isPresent()) {
            fileVersionInfoBuilder.sourceBlocksChecksum(fileData.getSrcBlocksChecksum().get());
        }
        if (fileData.getFileMetadataBlockChecksum().isPresent()) {
            fileVersionInfoBuilder.metadataBlockInfo(
                    new TransportBlockInfo(
                            fileData.getFileMetadataBlockChecksum().get(),
                            fileData.getFileMetadataBlockLength()));
        }

        FileVersionInfo fileVersionInfo = fileVersionInfoBuilder.build();
        log.trace("Created FileVersionInfo {}", fileVersionInfo);
        // The listener is added before the task is queued, so completion after the send still logs
        // this file; each call adds one more listener, and it stays attached even when the task is
        // refused below.
        txn.addListener(new FileSendTaskTxnListener(fileVersionInfo)); // Logs the file at the end of txn
        FileSendTask task = new FileSendTask(txn, fileVersionInfo);
        if (!sendTaskHandler.addTask(task)) {
            log.debug("Failed to add task to queue {}", task);
            return DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR;
        }
        return DataPipeResultAccumulator.DataPipeResult.SUCCESS;
    }

    /**
     * Logs the file to the backup files log once the transaction completes.
     */
    private class FileSendTaskTxnListener implements BackupDataPipeTransaction.BackupDataPipeTxnListener {
        private final FileVersionInfo fileVersionInfo;

        FileSendTaskTxnListener(FileVersionInfo fileVersionInfo) {
            this.fileVersionInfo = Objects.requireNonNull(fileVersionInfo);
        }

        @Override
        public void transactionStarted(BackupDataPipeTransaction txn) {
        }

        /**
         * A failed transaction writes nothing to the backup files log.
         */
        @Override
        public void transactionFailed(BackupDataPipeTransaction txn, DataPipeResultAccumulator.DataPipeResult errorResult) {
        }

        @Override
        public void transactionComplete(BackupDataPipeTransaction txn) {
            // The logged line holds the plan uid, file id, SHA-256, file type and path, then the
            // length in brackets or "deleted" when the MD5 equals Version.DELETED, then the data
            // and metadata bytes sent to the server; the first argument is the destination GUID.
            Objects.requireNonNull(txn);
            // Length, file type and path come from the transaction's event, while ids and
            // checksums come from the stored FileVersionInfo.
            long numBytes = txn.getFileActivityEvent().getLength();
            FileActivityEvent event = txn.getFileActivityEvent();
            boolean isDeletedEvent = fileVersionInfo.getSourceChecksumMD5().equals(Version.DELETED);
            BackupFilesLogger.info(txn.getSessionId().getDestinationGuid().asPrimitive(), txn.getSessionId().getPlanUid()
                    + " " + fileVersionInfo.getFileId() + " " + fileVersionInfo.getSourceChecksumSHA256() + " "
                    + event.getFileType() + " " + event.getFilePath() + " (" + (isDeletedEvent ? "deleted" : numBytes)
                    + ") " + txn.getStats().getNumDataBytesSentToServer() + " "
                    + txn.getStats().getNumMetadataBytesSentToServer());
        }

    }
}
