/*
 * Names a Mac file's resource fork by appending the named-fork path to the data file's path. It
 * maps between the data file and its ".rsrc" companion in both directions.
 */
package com.renrilin.os.mac.metadata;

import com.renrilin.os.file.FileStat;
import com.renrilin.os.metadata.ResourceFile;

import java.io.File;

/**
 * The resource fork of a Mac file ("name/..namedfork/rsrc"). Off a Mac it is restored to a safe output file beside
 * the data file, "name.rsrc", whose data then goes into the file's AppleDouble file.
 */
public class ResourceForkFile extends ResourceFile {

	private static final long serialVersionUID = 1L;

	public static final String FORK_PATH = "/..namedfork/rsrc";

	public static final String SAFE_SUFFIX = ".rsrc";

	public ResourceForkFile(File actualFile) {
		// For "/a/doc" the resource path is "/a/doc/..namedfork/rsrc", with /a/doc as the actual
		// file and the resource fork as the file type.
		super(actualFile.getPath() + FORK_PATH, actualFile, FileStat.RESOURCE_FORK);
	}

	/**
	 * @return the file beside the data file that holds the fork's data off a Mac
	 */
	public File getSafeOutputFile() {
		return new File(getActualFile().getPath() + SAFE_SUFFIX);
	}

	/**
	 * @return the data file of a safe output file, or null when the file is no safe output file
	 */
	public static File getActualFileFromSafeOutputFile(File safeOutputFile) {
		final String path = safeOutputFile.getPath();
		// "/a/doc.rsrc" gives "/a/doc". A path that is only ".rsrc" has no data file name left and
		// gives null, as does any path without the suffix.
		if (!path.endsWith(SAFE_SUFFIX) || path.length() == SAFE_SUFFIX.length()) {
			return null;
		}
		return new File(path.substring(0, path.length() - SAFE_SUFFIX.length()));
	}
}
