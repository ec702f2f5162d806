/*
 * Turns incoming backup messages into calls on one BackupServerV1. Each receiveMessage overload
 * takes the fields it needs from its message type and passes them to the matching source method.
 * The migrate, clear and maintain requests act only when the message's sourceId equals the
 * source's own id. Query requests send a result message back through source.sendMessage and pass
 * any exception to logAndClose, and file-contents requests do their work on a separate thread.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServerV1;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileContentsThread;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.message.backup.BackupStartedMessage;
import com.renrilin.backup.message.backup.BackupStoppedMessage;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.message.backup.DeleteBackupFileMessage;
import com.renrilin.backup.message.backup.RemoveBackupFileMessage;
import com.renrilin.backup.message.backup.SaveBackupDataMessage;
import com.renrilin.backup.message.backup.SaveBackupFileMessage;
import com.renrilin.backup.message.manifest.ClearManifestMessage;
import com.renrilin.backup.message.manifest.DataKeyChangedMessage;
import com.renrilin.backup.message.manifest.GetRelatedPathsMessage;
import com.renrilin.backup.message.manifest.MaintainArchiveMessage;
import com.renrilin.backup.message.manifest.MigrateManifestMessage;
import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.backup.message.query.ABackupQueryMessage;
import com.renrilin.backup.message.query.GetAllVersionsMessage;
import com.renrilin.backup.message.query.GetAllVersionsResultMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage2;
import com.renrilin.backup.message.query.GetChildrenFileVersionsResultMessage;
import com.renrilin.backup.message.query.GetFileContentsMessage;
import com.renrilin.backup.message.query.GetFileContentsResultMessage;
import com.renrilin.backup.message.query.SearchFileVersionsMessage;
import com.renrilin.backup.message.query.SearchFileVersionsMessage2;
import com.renrilin.backup.message.query.SearchFileVersionsResultMessage;
import com.renrilin.backup.message.restore.RestoreHardlinkedMessage;
import com.renrilin.backup.message.restore.StartRestoreMessage;
import com.renrilin.backup.message.restore.StopRestoreMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.backup.save.SharedMemoryBackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.IDigestValue;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.Message;

import java.io.IOException;
import java.util.Collection;

/**
 * Receives messages for what backup tasks to run against a {@link BackupServerV1} instance
 */
public class BackupServerMessageReceiver
{
	private static final Logger log = LoggerFactory.getLogger(BackupServerMessageReceiver.class);

	private final BackupServerV1 source;

	public BackupServerMessageReceiver(final BackupServerV1 source)
	{
		this.source = source;
	}

	public void receiveMessage(final Message message)
	{
		// Handles message types that have no more specific overload; it only logs, so such
		// messages change nothing.
		log.warn("BackupServerMessageReceiver: Unhandled message received- message=" + message + ", backupSource=" + source);
	}

	public void receiveMessage(final ValidateManifestMessage message)
	{
		final MD5Value txLogChecksum = message.getTxLogChecksum();
		final long lastSourceBlockNum = message.getLastSourceBlockNum();
		final MD5Value propertiesChecksum = message.getPropertiesChecksum();
		final long pathsLastModSum = message.getPathsLastModifiedSum();
		final boolean selectedForBackup = message.isSelectedForBackup();

		// The five validation values are passed through as they were read.
		this.source.validateManifest(txLogChecksum, lastSourceBlockNum, propertiesChecksum, pathsLastModSum, selectedForBackup);
	}

	public void receiveMessage(final DataKeyChangedMessage message)
	{
		final IDigestValue dataKeyChecksum = message.getDataKeyChecksum();

		this.source.dataKeyChanged(dataKeyChecksum);
	}

	public void receiveMessage(final MigrateManifestMessage message)
	{
		final long sourceId = message.getSourceId();
		// A mismatched id is logged and the migration is skipped, so a message meant for another
		// source leaves this manifest alone.
		if(sourceId == this.source.getSourceId())
		{
			this.source.migrateManifest();
		}
		else
		{
			log.warn("sourceId MISMATCH during migrate manifest request! msg.sourceId=" + sourceId + ", " + this.source);
		}
	}

	public void receiveMessage(final SaveBackupDataMessage message)
	{
		try
		{
			// The release is in finally, so shared memory is returned even when saving throws.
			this.source.saveBackupData(message.getBackupData());
		}
		finally
		{
			// delivered directly (a local destination): give the sender's shared memory back
			if(message.getBackupData() instanceof SharedMemoryBackupData)
			{
				((SharedMemoryBackupData) message.getBackupData()).done();
			}
		}
	}

	public void receiveMessage(final SaveBackupFileMessage message)
	{
		final SecureFileVersion fileVersion = message.getFileVersion();
		final VersionData versionData = message.getVersionData();
		this.source.saveBackupFile(fileVersion, versionData);
	}

	public void receiveMessage(final DeleteBackupFileMessage message)
	{
		this.source.deleteBackupFile(message.getFileVersion());
	}

	public void receiveMessage(final RemoveBackupFileMessage message)
	{
		final FileId fileId = message.getFileId();
		final long timestamp = message.getTimestamp();
		this.source.removeBackupFile(fileId, timestamp);
	}

	public void receiveMessage(final BackupStartedMessage message)
	{
		// Nothing from the message is used; the source is told that a backup started, with null as
		// the first argument.
		this.source.backupStarted(null);
	}

	public void receiveMessage(final BackupStoppedMessage message)
	{
		final BackupStopCode stopReasonCode = message.getStopReasonCode();
		final long lastBackupTimestamp = message.getLastBackupTimestamp();
		final long lastCompletedBackupTimestamp = message.getLastCompletedBackupTimestamp();
		// As with a start, null is passed as the first argument, this time with the stop code and
		// both timestamps.
		this.source.backupStopped(null, stopReasonCode, lastBackupTimestamp, lastCompletedBackupTimestamp);
	}

	public void receiveMessage(final BackupUsageStatsMessage message)
	{
		final BackupUsageStats backupUsageStats = message.getBackupUsageStats();

		this.source.setBackupUsageStats(backupUsageStats);
	}

	public void receiveMessage(final BackupReadyCheckMessage message)
	{
		final BackupNotReadyCode notReadyCode = message.getNotReadyCode();
		this.source.checkBackupReadiness(notReadyCode);
	}

	public void receiveMessage(final StartRestoreMessage message)
	{
		this.source.startRemoteRestore(message.getRemoteRestoreJob());
	}

	public void receiveMessage(final StopRestoreMessage message)
	{
		final boolean cancelled = message.isCancelled();
		this.source.stopRemoteRestore(cancelled);
	}

	public void receiveMessage(final RestoreHardlinkedMessage message)
	{
		// These requests are dropped after logging, and no reply is sent.
		log.warn("RestoreHardlinkedMessage are no longer supported. message={}", message);
	}

	public void receiveMessage(final ClearManifestMessage message)
	{
		final long sourceId = message.getSourceId();
		// Uses the same id guard as migration: a mismatch is logged and nothing is cleared.
		if(sourceId == this.source.getSourceId())
		{
			this.source.clearManifest();
		}
		else
		{
			log.warn("sourceId MISMATCH during clear manifest request! msg.sourceId=" + sourceId + ", " + this.source);
		}

	}

	public void receiveMessage(final MaintainArchiveMessage message)
	{
		final long sourceId = message.getSourceId();
		if(sourceId == this.source.getSourceId())
		{
			final boolean required = message.isRequired();
			// The required flag is forwarded only after the id check passes.
			this.source.maintainArchive(required);
		}
		else
		{
			log.warn("sourceId MISMATCH during maintain archive request! msg.sourceId=" + sourceId + ", " + this.source);
		}
	}

	public void receiveMessage(final GetChildrenFileVersionsMessage message)
	{
		this.doGetChildrenFileVersions(message, false);
	}

	public void receiveMessage(final GetChildrenFileVersionsMessage2 message)
	{
		// The two child-version requests differ only in this flag, which is passed into the result
		// message.
		this.doGetChildrenFileVersions(message, true);
	}

	private void doGetChildrenFileVersions(final ABackupQueryMessage message, final boolean includeEncPathTypeStruct)
	{
		try
		{
			final BackupQueryData backupQueryData = message.getBackupQueryData();
			// The batch is built from the request's last file id and batch size, and its isDone()
			// is read only after getChildrenFileVersions returns, so the reply carries the batch
			// state at that point.
			final FileVersionSetBatch batch = new FileVersionSetBatch(backupQueryData.getBatchLastFileId(), backupQueryData.getBatchSize());
			final SecureFileVersionSet fileVersionSet = this.source.getChildrenFileVersions(backupQueryData, batch);
			this.source.sendMessage(new GetChildrenFileVersionsResultMessage(backupQueryData, fileVersionSet, batch.isDone(), includeEncPathTypeStruct));
		}
		catch(final Exception e)
		{
			// A failure in either the query or the send goes to logAndClose and is not passed on
			// to the caller.
			this.source.logAndClose("Problem getting child versions! message=" + message, e);
		}
	}

	public void receiveMessage(final GetAllVersionsMessage message)
	{
		try
		{
			final BackupQueryData backupQueryData = message.getBackupQueryData();

			// Follows the same pattern as the child query: one result message on success, and
			// logAndClose on any exception.
			final VersionSet versionSet = this.source.getAllVersions(backupQueryData);

			this.source.sendMessage(new GetAllVersionsResultMessage(backupQueryData, versionSet));
		}
		catch(final Exception e)
		{
			this.source.logAndClose("Problem getting all versions! message=" + message, e);
		}
	}

	public void receiveMessage(final GetRelatedPathsMessage message)
	{
		final long sourceId = message.getSourceId();
		// There is no try block here, so an exception from sendRelatedPaths reaches the caller.
		this.source.sendRelatedPaths(sourceId);
	}

	public void receiveMessage(final SearchFileVersionsMessage message)
	{
		// isDone comes from the request itself and is echoed unchanged in the reply.
		this.doSearchFileVersions(message, message.getFileIds(), message.isDone(), false);
	}

	public void receiveMessage(final SearchFileVersionsMessage2 message)
	{
		this.doSearchFileVersions(message, message.getFileIds(), message.isDone(), true);
	}

	private void doSearchFileVersions(final ABackupQueryMessage message, final Collection<FileId> fileIds, final boolean isDone, final boolean includeEncPathTypeStruct)
	{
		try
		{
			final BackupQueryData backupQueryData = message.getBackupQueryData();
			// All of the request's file ids go to getClosestFileVersionForAll in one call, and a
			// single result message carries the answer.
			final SecureFileVersionSet fileVersionSet = this.source.getClosestFileVersionForAll(backupQueryData, fileIds);

			this.source.sendMessage(new SearchFileVersionsResultMessage(backupQueryData, fileVersionSet, isDone, includeEncPathTypeStruct));
		}
		catch(final Exception e)
		{
			this.source.logAndClose("Problem searching file versions! message=" + message, e);
		}
	}

	public void receiveMessage(final GetFileContentsMessage message)
	{
		final BackupQueryData backupQueryData = message.getBackupQueryData();
		// When a thread is already handling this query data, the request is dropped and no reply
		// is sent for it.
		if(FileContentsThread.isProcessing(backupQueryData))
		{
			// A thread is already processing at this level
		}
		else
		{
			// Inside the anonymous class, this refers to the thread, so self keeps a reference to
			// the receiver.
			final BackupServerMessageReceiver self = this;
			final FileContentsThread thread = new FileContentsThread(backupQueryData, 1000L)
			{
				@Override
				protected void sendResults(final FileContents fileContents)
				{
					try
					{
						self.source.sendMessage(new GetFileContentsResultMessage(backupQueryData, fileContents));
					}
					catch(final Exception e)
					{
						// A send failure inside the thread goes to logAndClose, because nothing
						// outside the thread could catch it.
						self.source.logAndClose("Problem GetFileContents progess! message=" + message, e);
					}
				}

				@Override
				protected FileContents countFileContents() throws IOException
				{
					// The thread passes itself to getFileContents, so the source receives the
					// running thread along with the query data.
					final FileContents fileContents = self.source.getFileContents(backupQueryData, this);
					return fileContents;
				}
			};

			// start() runs the work on the new thread, so this method returns without waiting for
			// it.
			thread.start();
		}
	}
}
