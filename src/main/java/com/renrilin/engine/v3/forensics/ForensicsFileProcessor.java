/*
 * Runs data extraction for one file activity event and turns its result into a queued send task.
 * processFile builds an archive spec and a per-event delegate, then hands both to the extraction
 * service under the transaction's plan uid. The extraction service calls back into the delegate:
 * block data is skipped, and file data becomes a FileEventSendTask added to the shared
 * ForensicsTaskHandler. The caller gets the extraction result as it is returned.
 */
package com.renrilin.engine.v3.forensics;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupCiphers.CipherCode;
import com.renrilin.engine.v3.dataextraction.DataExtractionService;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.datapipe.ForensicsDataPipeTransaction;
import com.renrilin.engine.v3.fileprocessing.BlockData;
import com.renrilin.engine.v3.fileprocessing.FileData;
import com.renrilin.engine.v3.fileprocessing.IFileProcessingDelegate;
import com.renrilin.engine.v3.send.ForensicsTaskHandler;
import com.renrilin.io.Control;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.PlanArchiveSpec;

/**
 * Invokes the data extraction service with a delegate that queues a file event send task for the extracted file data.
 *
 */
public class ForensicsFileProcessor {

    private static final Logger log = LoggerFactory.getLogger(ForensicsFileProcessor.class, "V3E::");

    private final DataExtractionService dataExtractionService;
    private final ForensicsTaskHandler taskHandler;

    public ForensicsFileProcessor(DataExtractionService dataExtractionService, ForensicsTaskHandler sendTaskHandler) {
        this.dataExtractionService = dataExtractionService;
        this.taskHandler = sendTaskHandler;
    }

    public DataPipeResult processFile(ForensicsDataPipeTransaction transaction,
            ForensicsFileActivityEvent fileActivityEvent, Control control) {
        // The archive spec uses the enterprise cipher code, and its other two arguments are fixed
        // for every file.
        CipherCode cipherCode = BackupCiphers.getCipherCodeEnterprise();
        PlanArchiveSpec planArchiveSpec = new PlanArchiveSpec(null, cipherCode, 1);
        IFileProcessingDelegate forensicsDelegate =
                new ForensicsFileProcessingDelegate(fileActivityEvent, transaction, taskHandler);
        // The plan uid comes from the transaction's session id, so every file in one transaction
        // is extracted under the same plan.
        DataPipeResult extractionResult =
                dataExtractionService.extract(transaction.getSessionId().getPlanUid(), fileActivityEvent,
                        planArchiveSpec, forensicsDelegate, control);
        return extractionResult;
    }

    /**
     * The IFileProcessingDelegate implementation needed by forensics.
     */
    public static class ForensicsFileProcessingDelegate implements IFileProcessingDelegate {

        private final ForensicsDataPipeTransaction transaction;
        private final ForensicsTaskHandler handler;
        private final ForensicsFileActivityEvent fileActivityEvent;

        ForensicsFileProcessingDelegate(ForensicsFileActivityEvent fileActivityEvent,
                ForensicsDataPipeTransaction transaction, ForensicsTaskHandler handler) {
            this.fileActivityEvent = fileActivityEvent;
            this.transaction = transaction;
            this.handler = handler;
        }

        @Override
        public DataPipeResult handleBlockData(BlockData blockData) {
            // we ignore all block data.
            log.trace("Ignoring blockData received while forensics processing");
            // Every block reports success, so skipping block content never shows up as an error.
            return DataPipeResult.SUCCESS;
        }

        @Override
        public DataPipeResult handleFileData(FileData fileData) {
            // The task carries the transaction, the triggering event and the extracted file data,
            // so it can be sent later without going back to this delegate.
            FileEventSendTask task = new FileEventSendTask(transaction, fileActivityEvent, fileData);
            boolean taskAdded = handler.addTask(task);
            if (taskAdded) {
                return DataPipeResult.SUCCESS;
            }

            // When the handler refuses the task, the file data is dropped and APPLICATION_ERROR is
            // reported instead of SUCCESS.
            return DataPipeResult.APPLICATION_ERROR;
        }

    }
}
