/*
 * executeLocalRestore is the whole flow. It decodes the secure version with the job's ciphers and
 * looks up its version data and block list in the manifest. It then builds a block tool and the
 * rule's restore strategy, and either creates a directory or special file or streams each block
 * into the strategy's file channel. The strategy's finishRestore decides the result, and
 * getMetadata decodes and applies the stored metadata block only when that result is OK. A handler
 * is built for one file version and keeps no state between calls.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.handler.BlockRestoreChecksumTool;
import com.renrilin.backup.handler.ClientRestoreToolFactory;
import com.renrilin.backup.handler.RestoreBlockHandler;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.handler.restoretool.RestoreFileUtilityService;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.restore.LegacyRestorableBlock;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.Control;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.IMetadataServices;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.transport.FileType;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Restores one file version straight from the archive's manifest, with no session between: what the destination
 * sends for a file (its rule, blocks and metadata block, see RemoteRestoreQueue) goes through the rule's restore
 * strategy as the client's RestoreHandler writes it. The output is the job's restore path plus the whole source path
 * made relative (/home/joe/a.txt under /tmp/x gives /tmp/x/home/joe/a.txt), so a whole archive keeps its tree.
 */
public class RestoreHandler2 {

	/**
	 * Static, so every handler shares one instance; it serves every path, directory, file and
	 * metadata step below.
	 */
	private static final RestoreFileUtilityService fileUtilityService = new RestoreFileUtilityService();

	private final RestoreEnv2 env;
	private final Control control;
	private final RestoreJob restoreJob;
	private final SecureFileVersion secureFileVersion;

	public RestoreHandler2(RestoreEnv2 env, Control control, RestoreJob restoreJob, SecureFileVersion secureFileVersion) {
		this.env = env;
		this.control = control;
		this.restoreJob = restoreJob;
		this.secureFileVersion = secureFileVersion;
	}

	public RestoreResult executeLocalRestore() throws Exception {
		final FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers());
		// without a restore path, to the original location (as RestoreHandler does)
		final String outputPath = restoreJob.getRestorePath() == null ? fileVersion.getBackupFile().getSourcePath()
				: restoreJob.getRestorePath() + '/' + fileUtilityService.nonAbsolute(fileVersion.getBackupFile().getSourcePath());
		final AgentManifest manifest = env.getManifest();
		final long timestamp = secureFileVersion.getTimestamp();
		final FileHistory fileHistory = manifest.getFileManifest().getFileHistory(secureFileVersion.getFileId());
		// Both the version data and the block list are looked up by the version's timestamp. A
		// file id with no history leaves both null, and the method returns before anything is
		// written.
		final VersionData versionData = fileHistory != null ? fileHistory.getVersionData(timestamp) : null;
		final long[] blockList = fileHistory != null ? fileHistory.getBlockList(timestamp) : null;
		if (versionData == null || blockList == null) {
			return new RestoreResult(RestoreResult.ResultCode.UNKNOWN, outputPath, "Missing version data or block list");
		}

		// The single config flag is passed as both constructor arguments of the block handler.
		final boolean checksum = env.getBackupConfig().checksumIncomingRestoreData.getValue();
		final RestoreBlockHandler blockHandler = new RestoreBlockHandler(checksum, checksum);
		final BlockRestoreChecksumTool<MD5Value> tool = ClientRestoreToolFactory.createLegacyRestoreTool(
				"LocalRestore fileId=" + secureFileVersion.getFileId(), env.getBlockRestoreTool(),
				restoreJob.getBackupCiphers(), restoreJob.getBackupId());
		tool.init();

		final File outputFile = fileVersion.getFile(outputPath);
		// The output's place is prepared before the strategy is built over the same File.
		fileUtilityService.ensureRestorePath(outputFile, true);
		final RestoreStrategy<MD5Value> strategy = BackupRuleFactory.getRuleById(versionData.getHandlerId())
				.getRestoreStrategy(control, tool, FileType.fromByte(fileVersion.getBackupFile().getFileType()),
						fileVersion.getVersion().getSourceLength(), fileVersion.getVersion().getSourceChecksum(),
						outputFile, restoreJob, fileUtilityService);
		strategy.init();
		// Only a regular file with a file handle gets its blocks written; a directory or special
		// file is created directly and its block list is never read.
		if (fileVersion.isDirectory()) {
			fileUtilityService.mkDir(outputFile);
		} else if (fileVersion.isSpecialFile()) {
			fileUtilityService.createRestoreFile(outputFile);
		} else if (strategy.haveFileHandle()) {
			try {
				final FileChannel channel = strategy.getFileChannel();
				for (long blockNumber : blockList) {
					// Checked before every block, so anything it throws leaves the loop between
					// blocks and goes through the cleanup below.
					control.check();
					final BackupData backupData = manifest.getBackupData(blockNumber);
					// A block that is missing from the manifest or marked removed ends the file
					// with BlockNotFoundException rather than leaving a gap.
					if (backupData == null || backupData.isRemoved()) {
						throw new RestoreHandler.BlockNotFoundException("Block NOT FOUND for blockNumber=" + blockNumber);
					}
					final ByteBuffer data = tool.restoreBackupData(LegacyRestorableBlock.wrap(backupData), blockHandler,
							true, restoreJob);
					// A channel write may take only part of the buffer, so it repeats until the
					// buffer is drained; a write of 0 bytes stops the loop.
					while (data.hasRemaining() && channel.write(data) > 0) {
					}
				}
			} catch (Exception e) {
				// On any failure closeAndDeleteTempFile runs before the same exception is rethrown
				// to the caller.
				strategy.closeAndDeleteTempFile();
				throw e;
			}
		}

		// Called for directories and special files as well; the metadata and last-modified time
		// are applied only when it reports OK.
		RestoreResult result = strategy.finishRestore();
		if (result.isOk()) {
			final IMetadataServices metadataServices = MetadataServices.getInstance();
			final MetadataItem item = new MetadataItem(strategy.getOutputFile(), FileType.toByte(strategy.getFileType()),
					fileVersion.getVersion().getSourceLastModified(),
					getMetadata(manifest, versionData, tool, metadataServices), restoreJob.isOriginalLocation());
			fileUtilityService.applyMetadata(restoreJob, metadataServices, item);
		}
		return result;
	}

	/** The version's metadata block (permissions, attributes...), or null when it has none. */
	private AMetadata getMetadata(AgentManifest manifest, VersionData versionData,
			BlockRestoreChecksumTool<MD5Value> tool, IMetadataServices metadataServices) throws Exception {
		// -1 marks a version without a metadata block, so the manifest is not asked.
		final long metadataBlockNumber = versionData.getMetadataBlockNumber();
		final BackupData data = metadataBlockNumber != -1 ? manifest.getBackupData(metadataBlockNumber) : null;
		if (data == null || data.isRemoved()) {
			return null;
		}
		final ByteBuffer metadata = tool.restoreBackupData(LegacyRestorableBlock.wrap(data), null, false, restoreJob);
		// A null buffer from the tool also gives null.
		return metadata != null ? metadataServices.buildMetadata(metadata) : null;
	}
}
