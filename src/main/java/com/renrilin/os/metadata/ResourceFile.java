/*
 * Makes a resource usable wherever a File is expected. The File path is the resource's own path,
 * so inherited File methods act on it, while the holding file and the file type travel alongside.
 */
package com.renrilin.os.metadata;

import java.io.File;

/**
 * A resource kept with a file rather than as a file of its own (a Mac resource fork, file type 3, or a Windows named
 * stream, file type 2), named by a path of its own. getActualFile() is the file holding it.
 */
public abstract class ResourceFile extends File {

	private static final long serialVersionUID = -3215394497007325226L;

	private final File actualFile;

	private final byte fileType;

	/**
	 * Subclasses build the resource path themselves, as ResourceForkFile and NamedStreamFile do
	 * from their actual file.
	 */
	protected ResourceFile(String pathname, File actualFile, byte fileType) {
		super(pathname);
		this.actualFile = actualFile;
		this.fileType = fileType;
	}

	public File getActualFile() {
		return actualFile;
	}

	public byte getFileType() {
		return fileType;
	}
}
