/*
 * Supplies defaults for IMetadataHandler, so a platform handler need only implement getMetadata
 * and applyMetadata and override what differs.
 */
package com.renrilin.os.metadata;

import com.renrilin.os.file.FileStat;

import java.io.File;

/**
 * Base of the platform metadata handlers: by default every file is supported and none is excluded, a file has no
 * resources, and the compare metadata is the metadata.
 */
public abstract class AMetadataHandler implements IMetadataHandler {

	public AMetadata getCompareMetadata(File file) throws Exception {
		return getMetadata(file);
	}

	public boolean isSupported(FileStat fileStat) {
		return true;
	}

	public boolean isExcludedForBackup(FileStat fileStat) {
		return false;
	}

	/**
	 * A subclass that overrides isExcludedForBackup changes this answer too, unless it also
	 * overrides this method. The path form below stays false independently.
	 */
	public boolean isExcluded(FileStat fileStat) {
		return isExcludedForBackup(fileStat);
	}

	public boolean isExcluded(String path) {
		return false;
	}

	/**
	 * Null, not an empty array, is the "no resources" answer callers must handle.
	 */
	public ResourceFile[] getResourceFiles(File file) {
		return null;
	}

	public File getResourceFileParent(String filePath) {
		return null;
	}
}
