/*
 * Carries the version set of one backed up file with the query data of the request it answers, so
 * listeners can match the two.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.event.Event;

/**
 * The versions of a backed up file arrived.
 */
public class VersionsResultEvent extends Event {

	private static final long serialVersionUID = 1L;

	private final BackupQueryData backupQueryData;
	private final VersionSet versionSet;

	public VersionsResultEvent(Object source, BackupQueryData backupQueryData, VersionSet versionSet) {
		super(source);
		this.backupQueryData = backupQueryData;
		this.versionSet = versionSet;
	}

	public BackupQueryData getBackupQueryData() {
		return backupQueryData;
	}

	public VersionSet getVersionSet() {
		return versionSet;
	}
}
