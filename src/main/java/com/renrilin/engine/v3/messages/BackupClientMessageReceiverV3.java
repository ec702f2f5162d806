/*
 * Turns each message type a destination sends into a call on the backup client fixed at
 * construction, one overload per type, passing on only the fields that call needs. The receiver
 * keeps no state of its own; every message goes to the same client. Messages with no matching
 * overload reach the generic one, which only logs them.
 */
package com.renrilin.engine.v3.messages;

import com.renrilin.backup.message.BackupNotReadyMessage;
import com.renrilin.backup.message.BackupReadyMessage;
import com.renrilin.backup.message.manifest.OutOfSpaceMessage;
import com.renrilin.backup.message.restore.FileRestoreFailedMessage;
import com.renrilin.backup.message.restore.FileRestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreBackupDataMessage;
import com.renrilin.backup.message.restore.RestoreNotReadyMessage;
import com.renrilin.backup.message.restore.RestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreStoppedMessage;
import com.renrilin.engine.v3.BackupClientV3;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.Message;

/**
 * Receives the messages a destination sends to a {@link BackupClientV3} (registered for IBackupServerMessage): its
 * backup readiness, out-of-space state and the restore it pushes. The backup itself runs in the v3 engine, which
 * talks to the destination on its own.
 */
public class BackupClientMessageReceiverV3 {

	private static final Logger log = LoggerFactory.getLogger(BackupClientMessageReceiverV3.class, "BCV3::");

	private final BackupClientV3 target;

	public BackupClientMessageReceiverV3(final BackupClientV3 target) {
		this.target = target;
	}

	public void receiveMessage(final Message message) {
		// Catch-all for any message without its own overload: it is logged with the client's id
		// pair and dropped, so a new message type needs an overload here to reach the client.
		log.warn("Unhandled message received - message={}, backupClient={}", message, target.getIdPair());
	}

	public void receiveMessage(final BackupReadyMessage message) {
		// A ready message passes its not-ready code to backupReady as it is.
		target.backupReady(message.getNotReadyCode());
	}

	public void receiveMessage(final BackupNotReadyMessage message) {
		target.backupNotReady(message.getNotReadyCode());
	}

	public void receiveMessage(final OutOfSpaceMessage message) {
		// Only the out-of-space stats are forwarded; the client decides what to do with them.
		target.setOutOfSpace(message.getOutOfSpaceStats());
	}

	public void receiveMessage(final RestoreStartedMessage message) {
		target.restoreStarted();
	}

	public void receiveMessage(final FileRestoreStartedMessage message) {
		target.fileRestoreStarted(message.getFileVersion(), message.getHandlerId(), message.getNumberOfBlocks(),
				message.getRestoreMetadata());
	}

	public void receiveMessage(final RestoreBackupDataMessage message) {
		target.restoreBackupData(message.getBackupData());
	}

	public void receiveMessage(final FileRestoreFailedMessage message) {
		target.fileRestoreFailed(message.getFileVersion());
	}

	public void receiveMessage(final RestoreStoppedMessage message) {
		// The completed and error flags are passed as given; nothing here checks them against each
		// other.
		target.restoreStopped(message.isCompleted(), message.isError(), message.getSessionTimestamp());
	}

	public void receiveMessage(final RestoreNotReadyMessage message) {
		target.restoreNotReady();
	}
}
