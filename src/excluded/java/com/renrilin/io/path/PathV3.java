package com.renrilin.io.path;

import java.io.File;

/**
 * A path as the v3 engine names it: a {@link Path} with its file id (when known) and whether it is selected.
 */
public class PathV3 extends Path {

	private static final long serialVersionUID = 1L;

	private final FileId fileId;

	public PathV3(String path, FileId fileId, boolean directory, boolean selected) {
		super(path, directory);
		this.fileId = fileId;
		setSelected(selected);
	}

	public PathV3(String path, boolean directory) {
		this(path, null, directory, true);
	}

	public PathV3(File file) {
		this(file.getAbsolutePath(), file.isDirectory());
	}

	@Override
	public FileId getFileId() {
		return fileId != null ? fileId : super.getFileId();
	}
}
