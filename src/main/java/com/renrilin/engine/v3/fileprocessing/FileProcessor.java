/*
 * Runs one file of a backup data pipe through extraction. processFile builds a per-file
 * SendTaskSupplier and wraps it in a delegate that transforms each raw block with the plan's
 * archive spec before passing it on. File data is passed on unchanged. The extraction service
 * drives the delegate, and its result is what processFile returns.
 */
package com.renrilin.engine.v3.fileprocessing;

import com.renrilin.dataextraction.BlockDataTransformResult;
import com.renrilin.dataextraction.BlockDataTransformer;
import com.renrilin.engine.v3.LocalIdentity;
import com.renrilin.engine.v3.dataextraction.DataExtractionService;
import com.renrilin.engine.v3.datapipe.BackupDataPipeTransaction;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.datapipe.IDataPipeDelegate;
import com.renrilin.engine.v3.datapipe.SendTaskSupplier;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.send.SendTaskHandler;
import com.renrilin.io.Control;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.PlanArchiveSpec;

/**
 * Processes one file event of a backup data pipe: the file is extracted on the data extraction service's threads,
 * each content block is transformed (compressed, encrypted with the plan's cipher) as it is cut, and blocks and file
 * version become send tasks of the pipe's send task handler (SendTaskSupplier), sent to the destination in batches.
 */
public class FileProcessor {

	private static final Logger log = LoggerFactory.getLogger(FileProcessor.class, "V3E::");

	private final DataExtractionService dataExtractionService;
	private final SendTaskHandler sendTaskHandler;
	/**
	 * Supplies the local computer's user id for the send tasks.
	 */
	private final LocalIdentity localIdentity;

	/**
	 * The local storage and the backup sessions are those of the pipe's sessions; the processing of one file reads
	 * neither.
	 */
	public FileProcessor(ILocalStorageService localStorageService, DataExtractionService dataExtractionService,
			BackupSessionStateService backupSessionStateService, SendTaskHandler sendTaskHandler,
			LocalIdentity localIdentity) {
		this.dataExtractionService = dataExtractionService;
		this.sendTaskHandler = sendTaskHandler;
		this.localIdentity = localIdentity;
	}

	public DataPipeResult processFile(BackupDataPipeTransaction transaction, FileActivityEvent fileActivityEvent,
			PlanArchiveSpec planArchiveSpec, IDataPipeDelegate delegate, Control control) {
		// The numeric user id is turned into a string for the SendTaskSupplier.
		String userUid = String.valueOf(localIdentity.getLocalComputer().getUserId());
		// A new supplier is made for every file, so its send state is never shared between files.
		SendTaskSupplier sendTasks = new SendTaskSupplier(sendTaskHandler, transaction, userUid);
		// The anonymous delegate captures the supplier, the plan spec and the event for the whole
		// of this file's extraction.
		IFileProcessingDelegate transforming = new IFileProcessingDelegate() {

			@Override
			public DataPipeResult handleBlockData(BlockData blockData) {
				// A block that is already transformed, or deduplicated so that only its checksum
				// is sent, goes straight to the send tasks.
				if (blockData.getTransformedBlock() != null || blockData.isDeduplicated()) {
					return sendTasks.handleBlockData(blockData);
				}
				BlockDataTransformResult transformed = BlockDataTransformer.transform(blockData.getSourceBlock(),
						planArchiveSpec);
				// A failed transform returns APPLICATION_ERROR. As a non-success result, it stops
				// this file's extraction.
				if (!transformed.isSuccessful()) {
					log.warn("Unable to transform block {} of {}", blockData, fileActivityEvent.getFilePath());
					return DataPipeResult.APPLICATION_ERROR;
				}
				// The cipher code comes from the plan's archive spec, while the compression code
				// comes from the transform result. The source fields are carried over by
				// toBuilder().
				return sendTasks.handleBlockData(blockData.toBuilder()
						.transformedBlock(transformed.getTransformedBlockData())
						.transformedLength(transformed.getTransformedBlockDataLength())
						.transformedChecksum(transformed.getTransformedBlockDataChecksum())
						.compressionCode(transformed.getCompressionCode()).cipherCode(planArchiveSpec.getCipherCode())
						.build());
			}

			@Override
			public DataPipeResult handleFileData(FileData fileData) {
				return sendTasks.handleFileData(fileData);
			}
		};
		// Extraction is keyed by the transaction's session id, and the control passed in is handed
		// on.
		return dataExtractionService.extract(transaction.getSessionId(), fileActivityEvent, planArchiveSpec,
				transforming, control);
	}
}
