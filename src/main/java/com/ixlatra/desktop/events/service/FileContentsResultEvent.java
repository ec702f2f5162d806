/*
 * Carries the contents of one backed up file together with the query data of the request they
 * answer. Both are held exactly as given.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.event.Event;

/**
 * The contents of a backed up file arrived.
 */
public class FileContentsResultEvent extends Event {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept with the result so a listener can match the contents to the query it sent.
	 */
	private final BackupQueryData backupQueryData;
	private final FileContents fileContents;

	public FileContentsResultEvent(Object source, BackupQueryData backupQueryData, FileContents fileContents) {
		super(source);
		this.backupQueryData = backupQueryData;
		this.fileContents = fileContents;
	}

	public BackupQueryData getBackupQueryData() {
		return backupQueryData;
	}

	public FileContents getFileContents() {
		return fileContents;
	}
}
