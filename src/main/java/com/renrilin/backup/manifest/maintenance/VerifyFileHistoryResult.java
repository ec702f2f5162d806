/*
 * A mutable holder filled in by a file-history check and read by its caller: two flags, false
 * until set, and the history that is left, null until setFileHistory is called.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.FileHistory;

/**
 * What verifying one file's history found: whether it was cut back or lost versions, and the history that is left.
 */
public class VerifyFileHistoryResult {

	private boolean truncated;
	private boolean versionsRemoved;
	private FileHistory fileHistory;

	public boolean isTruncated() {
		return truncated;
	}

	public void setTruncated(boolean truncated) {
		this.truncated = truncated;
	}

	public boolean isVersionsRemoved() {
		return versionsRemoved;
	}

	public void setVersionsRemoved(boolean versionsRemoved) {
		this.versionsRemoved = versionsRemoved;
	}

	public FileHistory getFileHistory() {
		return fileHistory;
	}

	public void setFileHistory(FileHistory fileHistory) {
		this.fileHistory = fileHistory;
	}

	@Override
	public String toString() {
		// Prints only the two flags, not the history itself.
		return "VerifyFileHistoryResult[truncated=" + truncated + ", versionsRemoved=" + versionsRemoved + "]";
	}
}
