/*
 * Carries the ids of the sessions that BackupSessionControllerService removed in one refresh, in a
 * copied, unmodifiable set; it is posted only when that set is not empty.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.engine.v3.datasession.BackupSessionId;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Backup sessions were removed (their plan or destination left): the removed sessions.
 */
public class BackupSessionsV3RemovedEvent {

	private final Set<BackupSessionId> backupSessions;

	public BackupSessionsV3RemovedEvent(Set<BackupSessionId> backupSessions) {
		this.backupSessions = Collections.unmodifiableSet(new HashSet<>(backupSessions));
	}

	public Set<BackupSessionId> getRemovedBackupSessions() {
		return backupSessions;
	}

	@Override
	public String toString() {
		return "BackupSessionsV3RemovedEvent[" + backupSessions + "]";
	}
}
