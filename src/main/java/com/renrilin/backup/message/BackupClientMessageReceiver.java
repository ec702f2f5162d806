/*
 * Unpacks each message a destination sends to one backup client and calls the matching
 * BackupClientV1 method with the message's fields, keeping no state beyond that client. State and
 * restore messages become direct calls on the client. Query results are wrapped in query events,
 * each built with the client as its first argument, and sent through the client's sendEvent. There
 * is one overload per message type, and the generic Message overload only logs.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.message.backup.BackupServerStatsMessage;
import com.renrilin.backup.message.manifest.ArchiveMaintenanceMessage;
import com.renrilin.backup.message.manifest.ClearManifestResultMessage;
import com.renrilin.backup.message.manifest.OutOfSpaceMessage;
import com.renrilin.backup.message.manifest.RelatedPathsDataMessage;
import com.renrilin.backup.message.manifest.ValidateManifestResultMessage;
import com.renrilin.backup.message.query.GetAllVersionsResultMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsResultMessage;
import com.renrilin.backup.message.query.GetFileContentsResultMessage;
import com.renrilin.backup.message.query.SearchFileVersionsResultMessage;
import com.renrilin.backup.message.restore.FileRestoreFailedMessage;
import com.renrilin.backup.message.restore.FileRestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreBackupDataMessage;
import com.renrilin.backup.message.restore.RestoreNotReadyMessage;
import com.renrilin.backup.message.restore.RestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreStoppedMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.Message;

/**
 * Receives the messages a destination sends to a {@link BackupClientV1} (registered for IBackupServerMessage): the
 * answers to validation, ready checks and queries, the destination's state (stats, out of space, maintenance) and the
 * restore it pushes. The answers to queries go on as events, as the client's local queries do.
 */
public class BackupClientMessageReceiver
{
	private static final Logger log = LoggerFactory.getLogger(BackupClientMessageReceiver.class);

	private final BackupClientV1 target;

	public BackupClientMessageReceiver(final BackupClientV1 target)
	{
		this.target = target;
	}

	/**
	 * Accepts any Message, only logs it at warn level together with the client, and changes
	 * nothing; the typed overloads below are chosen over it when the argument's type matches
	 * theirs.
	 */
	public void receiveMessage(final Message message)
	{
		log.warn("BackupClientMessageReceiver: Unhandled message received- message=" + message + ", backupTarget=" + target);
	}

	public void receiveMessage(final ValidateManifestResultMessage message)
	{
		// Passes every field on unchanged in the order of validateManifestResult's parameters, so
		// the client alone interprets the validity flags, the target's last block number and the
		// tx log checksum.
		this.target.validateManifestResult(message.isTxValid(), message.isBmfValid(), message.isPropsValid(),
			message.isPathsValid(), message.getTargetLastBlockNum(), message.getSyncTimestamp(), message.isReplace(),
			message.isCancelValidating(), message.getTargetTxLogChecksum());
	}

	public void receiveMessage(final BackupReadyMessage message)
	{
		// Both the ready and not-ready messages carry a not-ready code, which is passed on as is
		// to the matching client method.
		this.target.backupReady(message.getNotReadyCode());
	}

	public void receiveMessage(final BackupNotReadyMessage message)
	{
		this.target.backupNotReady(message.getNotReadyCode());
	}

	public void receiveMessage(final BackupServerStatsMessage message)
	{
		this.target.setRemoteBackupStats(message.getBackupStats());
	}

	public void receiveMessage(final OutOfSpaceMessage message)
	{
		this.target.setOutOfSpace(message.getOutOfSpaceStats());
	}

	public void receiveMessage(final ArchiveMaintenanceMessage message)
	{
		this.target.setArchiveMaintenanceStats(message.getArchiveMaintenanceStats());
	}

	public void receiveMessage(final ClearManifestResultMessage message)
	{
		this.target.clearManifestResult(message.isOk());
	}

	public void receiveMessage(final RelatedPathsDataMessage message)
	{
		// Forwards one chunk of related paths data for the source along with its done flag;
		// buildRelatedPathsFile is called once for each message.
		this.target.buildRelatedPathsFile(message.getSourceId(), message.getData(), message.isDone());
	}

	public void receiveMessage(final GetChildrenFileVersionsResultMessage message)
	{
		// The done flag goes into the event unchanged alongside the file version set, as it does
		// for search results.
		this.target.sendEvent(new ChildrenFileVersionsEvent(this.target, message.getBackupQueryData(),
			message.getFileVersionSet(), message.isDone()));
	}

	public void receiveMessage(final GetAllVersionsResultMessage message)
	{
		this.target.sendEvent(new AllVersionsEvent(this.target, message.getBackupQueryData(), message.getVersionSet()));
	}

	public void receiveMessage(final SearchFileVersionsResultMessage message)
	{
		// Only search results carry the data key; when the client has no ciphers, the event gets
		// null instead of failing here.
		final BackupCiphers ciphers = this.target.getBackupCiphers();
		this.target.sendEvent(new SearchFileVersionsEvent(this.target, message.getBackupQueryData(),
			message.getFileVersionSet(), message.isDone(), ciphers != null ? ciphers.getDataKey() : null));
	}

	public void receiveMessage(final GetFileContentsResultMessage message)
	{
		this.target.sendEvent(new FileContentsEvent(this.target, message.getBackupQueryData(), message.getFileContents()));
	}

	public void receiveMessage(final RestoreStartedMessage message)
	{
		this.target.restoreStarted();
	}

	public void receiveMessage(final FileRestoreStartedMessage message)
	{
		this.target.fileRestoreStarted(message.getFileVersion(), message.getHandlerId(), message.getNumberOfBlocks(),
			message.getRestoreMetadata());
	}

	public void receiveMessage(final RestoreBackupDataMessage message)
	{
		this.target.restoreBackupData(message.getBackupData());
	}

	public void receiveMessage(final FileRestoreFailedMessage message)
	{
		this.target.fileRestoreFailed(message.getFileVersion());
	}

	public void receiveMessage(final RestoreStoppedMessage message)
	{
		// Passes the completed and error flags and the session timestamp to restoreStopped
		// unchanged.
		this.target.restoreStopped(message.isCompleted(), message.isError(), message.getSessionTimestamp());
	}

	public void receiveMessage(final RestoreNotReadyMessage message)
	{
		// This message carries no fields, so only the call to restoreNotReady matters.
		this.target.restoreNotReady();
	}
}
