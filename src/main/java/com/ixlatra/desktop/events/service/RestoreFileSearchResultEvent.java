/*
 * Carries the version set that a search of backed up files found, with the query data of that
 * search. Both are held exactly as given.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.event.Event;

/**
 * The backed up files that a search found arrived.
 */
public class RestoreFileSearchResultEvent extends Event {

	private static final long serialVersionUID = 1L;

	/**
	 * Lets a listener match the found files to the search it started.
	 */
	private final BackupQueryData backupQueryData;
	private final SecureFileVersionSet fileVersionSet;

	public RestoreFileSearchResultEvent(Object source, BackupQueryData backupQueryData, SecureFileVersionSet fileVersionSet) {
		super(source);
		this.backupQueryData = backupQueryData;
		this.fileVersionSet = fileVersionSet;
	}

	public BackupQueryData getBackupQueryData() {
		return backupQueryData;
	}

	public SecureFileVersionSet getFileVersionSet() {
		return fileVersionSet;
	}
}
