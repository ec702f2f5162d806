package com.renrilin.engine.v3.dataextraction;

import com.renrilin.backup.BackupCiphers.CipherCode;
import com.renrilin.backup.util.RabinBlockHandler;
import com.renrilin.backup.util.RabinBlockHandlerException;
import com.renrilin.backup.util.RabinFileBlockBuilder.RabinBlock;
import com.renrilin.crypto.MD5Value;
import com.renrilin.dataextraction.BlockDataTransformResult;
import com.renrilin.dataextraction.BlockDataTransformer;
import com.renrilin.dataextraction.DataChecksumResult;
import com.renrilin.dataextraction.DataChecksummer;
import com.renrilin.dataextraction.DataEncryptionResult;
import com.renrilin.dataextraction.DataEncryptor;
import com.renrilin.engine.v3.dataextraction.AFileExtractor.FileProcessorException;
import com.renrilin.engine.v3.dataextraction.BlockExtractor.BlockExtractorFactory;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.fileprocessing.BlockData;
import com.renrilin.engine.v3.fileprocessing.FileData;
import com.renrilin.engine.v3.fileprocessing.IFileProcessingDelegate;
import com.renrilin.engine.v3.fileprocessing.ProcessedFile;
import com.renrilin.engine.v3.vss.VSSService;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.metadata.IMetadataServices;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Stopwatch;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * {@code DataExtractor} is the preferred starting point for the data extraction stage of the data pipeline. Use this
 * class for executing the operations necessary for extracting data from a file.
 * 
 */
public class DataExtractor {

	/**
	 * Logger tag shared with DirectoryExtractor, so the whole extraction stage logs under one
	 * prefix.
	 */
	private static final Logger log = LoggerFactory.getLogger(DataExtractor.class, "V3E::");
	/**
	 * One encryptor is shared by every instance and thread; each call receives the file and spec
	 * it needs.
	 */
	private static final DataEncryptor DATA_ENCRYPTOR = new DataEncryptor();

	private final File file;
	private final FileType fileType;
	private final IFileProcessingDelegate fileProcessingDelegate;
	private final PlanArchiveSpec planArchiveSpec;
	private final Control control;
	private final VSSService vssService;
	private final BlockExtractorFactory blockExtractorFactory;
	/**
	 * Copied into a set owned by this instance, so later changes to the caller's set do not alter
	 * this extraction. A null argument fails at the addAll below.
	 */
	private final Set<PlanUid> excludedForPlanUids = new HashSet<>();
	private final DataExtractionStats dataExtractionStats;
	private final ExecutorService fileBlockingExecutorService;
	private final IMetadataServices metadataServices;
	private final FileUtilityService fileUtility;

	private final boolean shouldExtractBlockData;
	private final boolean getEncryptedPath;

	/**
	 * Use static factory functions in this class to instantiate a data extractor.
	 * 
	 * @param file
	 *            file to be processed
	 * @param fileType
	 *            type of the file to be processed
	 * @param planArchiveSpec
	 *            specification of the cipher and plan key used to process the data
	 * @param fileProcessingDelegate
	 *            delegate which accepts the data produced for the transform stage
	 * @param control
	 *            control for coordinating cancel requests
	 * @param dataExtractionStats
	 *            tracks stats around file processing and exclusions
	 * @param vssService
	 *            service used for extracting windows vss operations
	 * @param fileBlockingExecutorService
	 *            executor used for blocking file IO operations
	 * @param blockExtractorFactory
	 *            factory used to create a new instance of BlockExtractor to use on a file
	 * @param metadataServices
	 *            services to retrieve file metadata
	 * @param fileUtility
	 *            shared java file utility
	 * @param excludedForPlanUids
	 *            the current set of planUids that this file is excluded for
	 * @param shouldExtractBlockData
	 *            a flag that governs if this version of DataExtractor is equipped for extracting block-level data
	 * @param getEncryptedPath
	 *            a flag that specifies if the DataExtractor should store the filepath in an encrypted byte array
	 */
	@VisibleForTesting
	protected DataExtractor(File file, FileType fileType, PlanArchiveSpec planArchiveSpec,
			IFileProcessingDelegate fileProcessingDelegate, Control control, DataExtractionStats dataExtractionStats,
			VSSService vssService, ExecutorService fileBlockingExecutorService,
			BlockExtractorFactory blockExtractorFactory, IMetadataServices metadataServices,
			FileUtilityService fileUtility, Set<PlanUid> excludedForPlanUids, boolean shouldExtractBlockData,
			boolean getEncryptedPath) {
		this.file = Objects.requireNonNull(file);
		this.fileType = Objects.requireNonNull(fileType);
		this.planArchiveSpec = Objects.requireNonNull(planArchiveSpec);
		this.fileProcessingDelegate = Objects.requireNonNull(fileProcessingDelegate);
		this.control = Objects.requireNonNull(control);
		this.dataExtractionStats = Objects.requireNonNull(dataExtractionStats);
		this.vssService = Objects.requireNonNull(vssService);
		this.blockExtractorFactory = blockExtractorFactory;
		this.fileBlockingExecutorService = fileBlockingExecutorService;
		this.metadataServices = metadataServices;
		this.fileUtility = fileUtility;
		// A null set throws NullPointerException here, even though it is not checked with
		// requireNonNull.
		this.excludedForPlanUids.addAll(excludedForPlanUids);
		this.shouldExtractBlockData = shouldExtractBlockData;
		this.getEncryptedPath = getEncryptedPath;
	}

	/**
	 * Extracts data from the file assigned to this {@link DataExtractor}, and annotates the extracted data using the
	 * provided {@link PlanUid}
	 * 
	 * @param planUid
	 *            uid of the plan being used for annotation
	 * @return the result of the data pipe operation
	 */
	protected DataPipeResult extract(PlanUid planUid) {
		final boolean fileExists = fileUtility.fileActuallyExists(file);
		final boolean isExcluded = excludedForPlanUids.contains(planUid);
		// Evaluated even for missing files, where it is false for anything but symlinks and
		// resource files. Only the combination with fileExists below turns it into an error.
		final boolean isNotReadable = !canActuallyRead(file, fileType);

		// A missing file is not an error: it continues and is recorded as deleted.
		if (fileExists && isNotReadable) {
			log.warn("Non-deleted file cannot be read. path={}", file.getAbsolutePath());
			return DataPipeResult.FILE_ERROR;
		}

		log.debug("Extracting data for {}='{}' (fileExists={}, isExcluded={}, isNotReadable={})", fileType, file,
				fileExists, isExcluded, isNotReadable);
		Stopwatch sw = new Stopwatch();

		String filePath = file.getPath();

		CipherCode cipherCode = planArchiveSpec.getCipherCode();
		// Encrypted for every branch, deleted files included. With the flag off the path stays
		// null and is passed on as null.
		byte[] encryptedPath = (getEncryptedPath) ? getEncryptedPath() : null;
		MD5Value srcBlocksChecksum = null;

		// check path encryption
		if (encryptedPath == null && getEncryptedPath) {
			return DataPipeResult.APPLICATION_ERROR;
		}

		// OS X case-insensitive disks show the actual file with different case in the path
		boolean caseMismatch = false;
		// Runs only for existing, included files. A mismatch routes the file through
		// DeletedFileExtractor below, so the recorded path is treated as gone.
		if (fileExists && !(isExcluded)) {
			String pathOnDisk = fileUtility.getPathOnDisk(file);
			if (!pathOnDisk.equals(filePath)) {
				log.debug("Skipping data extraction due to a case change pathOnDisk={}, filePath={}", pathOnDisk,
						filePath);
				caseMismatch = true;
			}
		}

		// gather the file metadata block
		BlockDataTransformResult fileMetadataBlockResult;
		// Gathered before content processing but posted only after it succeeds. If processing
		// fails, this block is discarded unposted.
		final boolean shouldGatherMetadataBlock = (fileExists && !(isExcluded) && !(caseMismatch) && shouldExtractBlockData);
		if (shouldGatherMetadataBlock) {
			fileMetadataBlockResult = extractFileMetadataBlock(file, planArchiveSpec);
		} else {
			fileMetadataBlockResult = BlockDataTransformResult.UNSUCCESSFUL;
		}

		ProcessedFile processedFile;
		try {

			// Deletion, exclusion and case mismatch are checked before the file type. For example,
			// an excluded directory is recorded as deleted, not as a directory. The first matching
			// branch wins.
			if (!fileExists || isExcluded || caseMismatch) {
				processedFile = new DeletedFileExtractor().processFile(file, fileType, excludedForPlanUids);
				dataExtractionStats.onDeleteProcessed();

			} else if (fileType == FileType.DIR) {
				processedFile = new DirectoryExtractor(fileUtility, planArchiveSpec).processFile(file, fileType,
						excludedForPlanUids);
				dataExtractionStats.onDirectoryProcessed();

			} else if (fileType == FileType.SYMLINK) {
				SymlinkExtractor processor = new SymlinkExtractor(fileUtility, planArchiveSpec, fileProcessingDelegate);
				processedFile = processor.processFile(file, fileType, excludedForPlanUids);
				// Symlinks and normal files are the only branches that set srcBlocksChecksum; the
				// others leave it null.
				srcBlocksChecksum = processor.getChecksumResult().getMd5();
				dataExtractionStats.onFileProcessed();

			} else if (fileType.isSpecialFile()) {
				processedFile = new SpecialFileExtractor(fileUtility, planArchiveSpec).processFile(file, fileType,
						excludedForPlanUids);
				dataExtractionStats.onFileProcessed();

			} else {
				// A fresh handler per file, because its digest accumulates across every block of
				// that one file.
				DataExtractorRabinBlockHandler handler = new DataExtractorRabinBlockHandler();
				NormalFileExtractor processor = new NormalFileExtractor(metadataServices, fileUtility, vssService,
						handler, blockExtractorFactory, fileBlockingExecutorService, control, planArchiveSpec, planUid,
						shouldExtractBlockData);
				processedFile = processor.processFile(file, fileType, excludedForPlanUids);
				srcBlocksChecksum = handler.getSourceBlocksChecksum();
				dataExtractionStats.onFileProcessed();
			}

		} catch (FileProcessorException e) {
			// The processor chose the result itself; it is returned unchanged.
			return e.getResult();
		} catch (ControlException e) {
			log.info("DataExtraction interrupted for file={}, {}", file, e.getMessage());
			return DataPipeResult.APPLICATION_ERROR;
		} catch (DataExtractorRabinBlockHandlerException e) {
			log.warn("BlockExtraction was unsuccessful for file={}, dataPipeResult={}, {}", file, e.dataPipeResult,
					e.getMessage());
			return e.dataPipeResult;
		} catch (DataExtractorVssException e) {
			log.warn("BlockExtraction was unsuccessful for file={}", file);
			return DataPipeResult.FILE_ERROR;
		} catch (IOException e) {
			log.warn("BlockExtraction was unsuccessful for file={}", file, e);
			return DataPipeResult.FILE_ERROR;
		} catch (Exception e) {
			log.error("BlockExtraction error for file={}", file, e);
			return DataPipeResult.APPLICATION_ERROR;
		}

		// post the file metadata block
		if (fileMetadataBlockResult.isSuccessful()) {
			BlockData fileMetadataBlockInfo = new BlockData.Builder()
					.sourceBlock(fileMetadataBlockResult.getSourceBlockData())
					.sourceChecksum(fileMetadataBlockResult.getSourceChecksum())
					.sourceLength(fileMetadataBlockResult.getSourceLength())
					.transformedBlock(fileMetadataBlockResult.getTransformedBlockData())
					.transformedLength(fileMetadataBlockResult.getTransformedBlockDataLength())
					.transformedChecksum(fileMetadataBlockResult.getTransformedBlockDataChecksum()).isMetadata(true)
					.isDeduplicated(false).cipherCode(cipherCode)
					.compressionCode(fileMetadataBlockResult.getCompressionCode()).build();

			DataPipeResult result = fileProcessingDelegate.handleBlockData(fileMetadataBlockInfo);
			if (!result.isSuccess()) {
				log.info("Metadata block handling failed. {}, result={}", fileMetadataBlockInfo, result);
				return result;
			}
			log.trace("Handled metadata: {}", fileMetadataBlockInfo);
		}

		FileData.Builder fileDataBuilder = new FileData.Builder().filePath(filePath).fileType(fileType)
				.cipherCode(cipherCode).encryptedPath(encryptedPath).processedFile(processedFile)
				.srcBlocksChecksum(srcBlocksChecksum);
		// only set the file metadata block checksum, if the block was in fact processed
		if (fileMetadataBlockResult.isSuccessful()) {
			fileDataBuilder.fileMetadataBlockChecksum(fileMetadataBlockResult.getSourceChecksum());
			fileDataBuilder.fileMetadataBlockLength(fileMetadataBlockResult.getSourceLength());
		}
		FileData fileData = fileDataBuilder.build();

		log.debug("Finished extraction for {}='{}', ms={}", fileType, file, sw.getElapsed());
		// The delegate's verdict on the file data is the final result of extraction.
		return fileProcessingDelegate.handleFileData(fileData);
	}

	// Metadata Block Steps
	// The metadata is gathered and features surrounding the metadata block are passed along
	private BlockDataTransformResult extractFileMetadataBlock(File file, PlanArchiveSpec planArchiveSpec) {
		// ensure file exists
		if (!fileUtility.fileActuallyExists(file)) {
			// Checked again because the file can vanish between the check in extract and this
			// read.
			return BlockDataTransformResult.UNSUCCESSFUL;
		}

		// get metadata bytes
		byte[] fileMetadataBlock = null;
		try {
			fileMetadataBlock = metadataServices.getMetadataBytes(file);
			// Missing metadata is not fatal. The file is still processed, just without a metadata
			// block or its checksum.
			if (fileMetadataBlock == null) {
				return BlockDataTransformResult.UNSUCCESSFUL;
			}
		} catch (IOException e) {
			log.warn("Failed to get metadata for file={}", file, e);
			return BlockDataTransformResult.UNSUCCESSFUL;
		}

		// transform the metadata bytes
		return BlockDataTransformer.transform(ByteBuffer.wrap(fileMetadataBlock), planArchiveSpec);
	}

	/**
	 * Null signals failure; extract turns it into APPLICATION_ERROR.
	 */
	private byte[] getEncryptedPath() {
		DataEncryptionResult pathEncryptionResult = encryptFilePath();
		if (!pathEncryptionResult.isSuccessful()) {
			log.error("Encrypting the file's path was unsuccessful");
			return null;
		}
		return pathEncryptionResult.getEncryptedData();
	}

	/**
	 * Kept overridable so tests can force encryption success or failure.
	 */
	@VisibleForTesting
	protected DataEncryptionResult encryptFilePath() {
		return DATA_ENCRYPTOR.encryptFilePath(file, planArchiveSpec);
	}

	private boolean canActuallyRead(File file, FileType fileType) {
		// These return true before the existence check, so they count as readable even when
		// missing.
		if (fileType.isSymlink() || fileType.isResourceFile()) {
			// symlinks and resource files are always treated as readable
			return true;
		}

		if (!file.exists()) {
			return false;
		}

		// paths with the \\?\ prefix are checked by actually reading from the file
		if (file.getAbsolutePath().startsWith("\\\\?\\")) {
			if (file.isDirectory()) {
				return file.canRead();
			}

			try (FileReader fileReader = new FileReader(file.getAbsolutePath());) {
				fileReader.read();
				return true;
			} catch (IOException ignored) {

			}

			return false;
		} else {
			return filesIsReadable(file);
		}
	}

	/**
	 * Package-private so tests can replace the NIO readability check.
	 */
	boolean filesIsReadable(File file) {
		return Files.isReadable(file.toPath());
	}

	/**
	 * Non-static inner class: it reads the outer planArchiveSpec, delegate and stats. Every block
	 * is posted to the delegate as soon as it is cut.
	 */
	class DataExtractorRabinBlockHandler implements RabinBlockHandler {

		final MD5Digest md5Digest = new MD5Digest();

		@Override
		public void handleBlock(RabinBlock rabinBlock) throws RabinBlockHandlerException {
			// The finally block releases the rabin block on every path, failures included. The
			// copy taken first is what lets the posted block outlive that release.
			try {
				// capture the block data
				// cloning the ByteBuffer guarantees it will outlive its rabin block
				ByteBuffer blockCopy = cloneByteBuffer(rabinBlock.getBlockData());

				// checksum the block
				DataChecksumResult sourceChecksumResult = DataChecksummer.sourceBlockChecksum(blockCopy,
						planArchiveSpec);
				if (!sourceChecksumResult.isSuccessful()) {
					log.warn("Failed to checksum rabin block");
					throw new DataExtractorRabinBlockHandlerException(DataPipeResult.FILE_ERROR);
				}

				// create file block info object
				BlockData fileBlockInfo = new BlockData.Builder().sourceBlock(blockCopy)
						.sourceLength(blockCopy.remaining()).sourceChecksum(sourceChecksumResult.getMd5())
						.isMetadata(false).isDeduplicated(false).build();

				// delegate handling
				DataPipeResult result = fileProcessingDelegate.handleBlockData(fileBlockInfo);
				if (!result.isSuccess()) {
					throw new DataExtractorRabinBlockHandlerException(result);
				}
				// Updated only after the delegate accepts the block. The file's source checksum is
				// therefore an MD5 over the per-block MD5s in block order, not over the raw file
				// bytes.
				md5Digest.update(fileBlockInfo.getSourceChecksum().getArray());

				// notify stats
				dataExtractionStats.onBytesProcessed(1, fileBlockInfo.getSourceLength());

				log.trace("Handled block: {}", fileBlockInfo);
			} finally {
				if (rabinBlock != null) {
					rabinBlock.releaseBlock();
				}
			}
		}

		public MD5Value getSourceBlocksChecksum() {
			return md5Digest.getChecksum();
		}

	}

	/**
	 * Carries a DataPipeResult out through the rabin handler interface so extract can return it.
	 */
	private static class DataExtractorRabinBlockHandlerException extends RabinBlockHandlerException {

		private static final long serialVersionUID = 2391013742525681797L;
		private final DataPipeResult dataPipeResult;

		public DataExtractorRabinBlockHandlerException(DataPipeResult dataPipeResult) {
			this.dataPipeResult = dataPipeResult;
		}

	}

	/**
	 * Extends IOException so it can cross IO-declared signatures, yet extract maps it apart from
	 * other IO failures.
	 */
	static class DataExtractorVssException extends IOException {

		private static final long serialVersionUID = 9164368574939138477L;

		public DataExtractorVssException(String message) {
			super(message);
		}
	}

	/**
	 * Copies only the remaining bytes. For example, position 10 and limit 50 give a 40-byte clone
	 * at position 0. The original's position is untouched because the read-only view has its own
	 * position.
	 */
	private static ByteBuffer cloneByteBuffer(final ByteBuffer original) {
		ByteBuffer clone = ByteBuffer.allocate(original.remaining());
		ByteBuffer origReadOnly = original.asReadOnlyBuffer();
		clone.put(origReadOnly);
		clone.flip();
		return clone;
	}

	/**
	 * Same flags as forBackup, but the caller supplies the FileUtilityService, and the spec's
	 * ciphers are not touched up front.
	 */
	static DataExtractor of(File file, FileType fileType, PlanArchiveSpec planArchiveSpec,
			IFileProcessingDelegate fileProcessingDelegate, Control control, DataExtractionStats dataExtractionStats,
			VSSService vssService, ExecutorService fileBlockingExecutorService,
			BlockExtractorFactory blockExtractorFactory, Set<PlanUid> excludedForPlanUids,
			FileUtilityService fileUtilityService) {
		return new DataExtractor(file, fileType, planArchiveSpec, fileProcessingDelegate, control, dataExtractionStats,
				vssService, fileBlockingExecutorService, blockExtractorFactory, MetadataServices.getInstance(),
				fileUtilityService, excludedForPlanUids, true, true);
	}

	/**
	 * Static factory instantiate a {@link DataExtractor} according to the needs of a backup operation.
	 * 
	 * @param file
	 *            file to be processed
	 * @param fileType
	 *            type of the file to be processed
	 * @param planArchiveSpec
	 *            specification of the cipher and plan key used to process the data
	 * @param fileProcessingDelegate
	 *            delegate which accepts the data produced for the transform stage
	 * @param control
	 *            control for coordinating cancel requests
	 * @param dataExtractionStats
	 *            tracks stats around file processing and exclusions
	 * @param vssService
	 *            service used for extracting windows vss operations
	 * @param fileBlockingExecutorService
	 *            executor used for blocking file IO operations
	 * @param excludedForPlanUids
	 *            the current set of planUids that this file is excluded for
	 * @return a new data extractor
	 */
	public static DataExtractor forBackup(File file, FileType fileType, PlanArchiveSpec planArchiveSpec,
			IFileProcessingDelegate fileProcessingDelegate, Control control, DataExtractionStats dataExtractionStats,
			VSSService vssService, ExecutorService fileBlockingExecutorService, Set<PlanUid> excludedForPlanUids) {

		BlockExtractorFactory blockExtractorFactory = new BlockExtractorFactory();

		planArchiveSpec.getBackupCiphers(); // NPE check
		return new DataExtractor(file, fileType, planArchiveSpec, fileProcessingDelegate, control, dataExtractionStats,
				vssService, fileBlockingExecutorService, blockExtractorFactory, MetadataServices.getInstance(),
				new FileUtilityService(), excludedForPlanUids, true, true);
	}

	/**
	 * Static factory instantiate a {@link DataExtractor} according to the needs of a forensic operation. A forensic
	 * operation disables block data extraction and path encryption.
	 * 
	 * @param file
	 *            file to be processed
	 * @param fileType
	 *            type of the file to be processed
	 * @param planArchiveSpec
	 *            specification of the cipher and plan key used to process the data
	 * @param fileProcessingDelegate
	 *            delegate which accepts the data produced for the transform stage
	 * @param control
	 *            control for coordinating cancel requests
	 * @param dataExtractionStats
	 *            tracks stats around file processing and exclusions
	 * @param vssService
	 *            service used for extracting windows vss operations
	 * @param fileBlockingExecutorService
	 *            executor used for blocking file IO operations
	 * @param excludedForPlanUids
	 *            the current set of planUids that this file is excluded for
	 * @return a new data extractor
	 */
	public static DataExtractor forForensics(File file, FileType fileType, PlanArchiveSpec planArchiveSpec,
			IFileProcessingDelegate fileProcessingDelegate, Control control, DataExtractionStats dataExtractionStats,
			VSSService vssService, ExecutorService fileBlockingExecutorService, Set<PlanUid> excludedForPlanUids) {
		BlockExtractorFactory blockExtractorFactory = new BlockExtractorFactory();
		// Both flags off: no metadata block, no encrypted path (null in FileData), and
		// NormalFileExtractor is told not to extract block data.
		return new DataExtractor(file, fileType, planArchiveSpec, fileProcessingDelegate, control, dataExtractionStats,
				vssService, fileBlockingExecutorService, blockExtractorFactory, MetadataServices.getInstance(),
				new FileUtilityService(), excludedForPlanUids, false, false);
	}

}
