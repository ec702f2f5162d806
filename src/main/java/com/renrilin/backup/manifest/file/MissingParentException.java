/*
 * Checked exception that carries two file ids, the one passed as fileId and a child id, with its
 * message, so a catcher can see which entries were involved.
 */
package com.renrilin.backup.manifest.file;

import com.renrilin.io.path.FileId;

public final class MissingParentException extends Exception {

    private final FileId fileId;
    private final FileId childFileId;

    MissingParentException(FileId fileId, FileId childFileId, String message) {
	super(message);
	this.fileId = fileId;
	this.childFileId = childFileId;
    }

    public FileId getFileId() {
	return fileId;
    }

    public FileId getChildFileId() {
	return childFileId;
    }

}
