/*
 * Carries one restored file's metadata to the platform handler. The file, type, time, metadata and
 * location fields are fixed at construction. Applied and deferred are the only mutable state, and
 * both are false until the handler sets them. The class is Serializable, so it relies on AMetadata
 * being Serializable as well.
 */
package com.renrilin.os.metadata;

import java.io.File;
import java.io.Serializable;

/**
 * Metadata to apply to a restored file. A handler may defer applying it (for example a mode that would make the file
 * unwritable before the restore is done); applied tells whether it took effect.
 */
public class MetadataItem implements Serializable {

	private static final long serialVersionUID = -7440305305911216337L;

	private final File outputFile;

	private final byte fileType;

	private final long lastModified;

	private final AMetadata metadata;

	private final boolean originalLocation;

	/**
	 * The two flags are set separately, so an item can be deferred and not yet applied.
	 */
	private boolean applied;

	private boolean deferred;

	public MetadataItem(File outputFile, byte fileType, long lastModified, AMetadata metadata, boolean originalLocation) {
		this.outputFile = outputFile;
		this.fileType = fileType;
		this.lastModified = lastModified;
		this.metadata = metadata;
		this.originalLocation = originalLocation;
	}

	public File getOutputFile() {
		return outputFile;
	}

	public byte getFileType() {
		return fileType;
	}

	public long getLastModified() {
		return lastModified;
	}

	public AMetadata getMetadata() {
		return metadata;
	}

	/**
	 * Tell if the file is restored to the place it was backed up from.
	 */
	public boolean isOriginalLocation() {
		return originalLocation;
	}

	public boolean isApplied() {
		return applied;
	}

	public void setApplied(boolean applied) {
		this.applied = applied;
	}

	public boolean isDeferred() {
		return deferred;
	}

	public void setDeferred(boolean deferred) {
		this.deferred = deferred;
	}

	@Override
	public String toString() {
		// lastModified and originalLocation are left out of this text.
		return "MetadataItem[" + outputFile + ", fileType = " + fileType + ", metadata = " + metadata + ", applied = " + applied
				+ ", deferred = " + deferred + "]";
	}
}
