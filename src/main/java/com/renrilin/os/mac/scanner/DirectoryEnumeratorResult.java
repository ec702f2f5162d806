/*
 * Immutable pair of a found entry and its directory flag, both fixed at construction. The flag is
 * what the enumerator reported and is not rechecked against the file system.
 */
package com.renrilin.os.mac.scanner;

import java.io.File;

/**
 * One entry a MacDirectoryEnumerator found, and whether it is a directory.
 */
public class DirectoryEnumeratorResult {

	private final File file;

	private final boolean directory;

	public DirectoryEnumeratorResult(File file, boolean directory) {
		this.file = file;
		this.directory = directory;
	}

	public File getFile() {
		return file;
	}

	public boolean isDirectory() {
		return directory;
	}
}
