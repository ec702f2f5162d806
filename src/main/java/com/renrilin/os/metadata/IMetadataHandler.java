/*
 * Contract of one platform's metadata handler. It reads a file's full or compare metadata, applies
 * stored metadata to a restored file through a MetadataItem, decides which files are supported or
 * excluded, and maps files to the resources stored with them and back.
 */
package com.renrilin.os.metadata;

import com.renrilin.os.file.FileStat;

import java.io.File;

/**
 * Reads and applies the metadata of files on one platform, and tells which files it backs up.
 */
public interface IMetadataHandler {

	public AMetadata getMetadata(File file) throws Exception;

	/**
	 * The metadata that tells whether a file changed; it may leave out parts that change without the file changing.
	 */
	public AMetadata getCompareMetadata(File file) throws Exception;

	/**
	 * The item carries the output file and the metadata to apply, and its applied and deferred
	 * flags are where the outcome of this call is recorded.
	 */
	public void applyMetadata(MetadataItem item) throws Exception;

	public boolean isSupported(FileStat fileStat);

	/**
	 * Tell if the platform marks the file as not to be backed up.
	 */
	public boolean isExcludedForBackup(FileStat fileStat);

	public boolean isExcluded(FileStat fileStat);

	public boolean isExcluded(String path);

	/**
	 * The resources kept with the file, or null when it has none.
	 */
	public ResourceFile[] getResourceFiles(File file);

	/**
	 * The file holding the resource with the given path, or null when the path names no resource.
	 */
	public File getResourceFileParent(String filePath);
}
