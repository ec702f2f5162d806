/*
 * Carries a file id fixed at construction, which getFileId returns instead of one computed from
 * the path, and PathSet's file id queries use it.
 */
package com.renrilin.io.path;

/**
 * A path chosen for restore: it keeps the file id of the backed-up file it came from.
 */
public class RestorePath extends Path {

	private static final long serialVersionUID = 1L;

	private final FileId fileId;

	public RestorePath(String path, boolean directory, FileId fileId) {
		super(path, directory);
		this.fileId = fileId;
	}

	@Override
	public FileId getFileId() {
		return fileId;
	}
}
