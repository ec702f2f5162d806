/*
 * Casts a restore job's own protobuf form to the LegacyStructure message type; a job whose
 * toProtobuf returns another type fails with ClassCastException.
 */
package com.renrilin.engine.v3;

import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.protos.shared.legacy.LegacyStructure;

/**
 * The backup model as the v3 messages carry it.
 */
public final class BackupV3ProtoAdapter {

	private BackupV3ProtoAdapter() {
	}

	/** The restore job as the v3 restore messages name it (its own protobuf form). */
	public static LegacyStructure.SecureRestoreJob toProto(SecureRestoreJob job) {
		return (LegacyStructure.SecureRestoreJob) job.toProtobuf();
	}
}
