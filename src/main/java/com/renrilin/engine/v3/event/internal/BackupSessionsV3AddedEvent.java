/*
 * Carries the ids of the sessions that BackupSessionControllerService made in one refresh, in a
 * copied, unmodifiable set; it is posted only when that set is not empty.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.engine.v3.datasession.BackupSessionId;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Backup sessions were made (a plan got a v3 destination, or a plan came): the new sessions.
 */
public class BackupSessionsV3AddedEvent {

	private final Set<BackupSessionId> backupSessions;

	public BackupSessionsV3AddedEvent(Set<BackupSessionId> backupSessions) {
		this.backupSessions = Collections.unmodifiableSet(new HashSet<>(backupSessions));
	}

	public Set<BackupSessionId> getAddedBackupSessions() {
		return backupSessions;
	}

	@Override
	public String toString() {
		return "BackupSessionsV3AddedEvent[" + backupSessions + "]";
	}
}
