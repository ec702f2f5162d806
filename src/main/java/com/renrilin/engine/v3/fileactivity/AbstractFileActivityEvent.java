/*
 * The base of the file activity events: five values fixed at construction, read by subclasses
 * through the protected fields and by other code through the getters. BackupSession removes a sent
 * event from its queue by the path and lastMod pair, so those two values together identify one
 * queued event.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.transport.FileType;

/**
 * What every file activity event carries: the file's path, type, last modified time and length, and whether its
 * parent path is one that no plan tracks.
 */
public abstract class AbstractFileActivityEvent {

	protected final String filePath;
	protected final FileType fileType;
	protected final long lastMod;
	protected final long length;
	protected final boolean isUntrackedParentPath;

	protected AbstractFileActivityEvent(String filePath, FileType fileType, long lastMod, long length,
			boolean isUntrackedParentPath) {
		this.filePath = filePath;
		this.fileType = fileType;
		this.lastMod = lastMod;
		this.length = length;
		this.isUntrackedParentPath = isUntrackedParentPath;
	}

	public String getFilePath() {
		return filePath;
	}

	public FileType getFileType() {
		return fileType;
	}

	public long getLastMod() {
		return lastMod;
	}

	public long getLength() {
		return length;
	}

	public boolean isUntrackedParentPath() {
		return isUntrackedParentPath;
	}
}
