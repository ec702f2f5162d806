/*
 * Pairs a backup session id with a data sync uid as a value object for the tag sets of local
 * files.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.engine.v3.datasession.BackupSessionId;

import java.util.Objects;

/**
 * A mark on a local file: the backup session (under the data sync uid of the time) has taken the file's activity.
 */
public class BackupSessionTag {

	private final BackupSessionId backupSessionId;
	private final DataSyncUid dataSyncUid;

	public BackupSessionTag(BackupSessionId backupSessionId, DataSyncUid dataSyncUid) {
		this.backupSessionId = backupSessionId;
		this.dataSyncUid = dataSyncUid;
	}

	public BackupSessionId getBackupSessionId() {
		return backupSessionId;
	}

	public DataSyncUid getDataSyncUid() {
		return dataSyncUid;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BackupSessionTag)) {
			return false;
		}
		BackupSessionTag other = (BackupSessionTag) o;
		// Both parts must match, so the same session under a different data sync uid is a
		// different tag; a null data sync uid is compared without failing.
		return backupSessionId.equals(other.backupSessionId) && Objects.equals(dataSyncUid, other.dataSyncUid);
	}

	@Override
	public int hashCode() {
		return Objects.hash(backupSessionId, dataSyncUid);
	}

	@Override
	public String toString() {
		return "BackupSessionTag[" + backupSessionId + ", dataSyncUid=" + dataSyncUid + "]";
	}
}
