/*
 * Packs what the restore state machine needs when a new file version begins: the version, the
 * rule, the expected block count and the file's metadata block.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.restore.BackupClientRestoreDelegate.RestoreEvent;
import com.renrilin.utils.EventStateMachine.Event;

/**
 * FILE_STARTED: the server starts sending a file version, in numBlocks blocks backed up by the rule ruleId.
 */
class RestoreFileStartedStateEvent extends Event<RestoreEvent> {
	final SecureFileVersion secureFileVersion;
	final short ruleId;
	final int numBlocks;
	final RestoreMetadata restoreMetadata;

	RestoreFileStartedStateEvent(SecureFileVersion secureFileVersion, short ruleId, int numBlocks,
			RestoreMetadata restoreMetadata) {
		super(RestoreEvent.FILE_STARTED);
		this.secureFileVersion = secureFileVersion;
		this.ruleId = ruleId;
		this.numBlocks = numBlocks;
		this.restoreMetadata = restoreMetadata;
	}

	@Override
	public String toString() {
		// Logs only the file id, the rule and the block count, and leaves out the version and
		// metadata contents.
		return "RestoreFileStartedStateEvent[fileId=" + secureFileVersion.getFileId() + ", ruleId=" + ruleId
				+ ", numBlocks=" + numBlocks + "]";
	}
}
