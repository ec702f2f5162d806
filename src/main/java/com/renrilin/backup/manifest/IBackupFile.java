/*
 * Gives manifest code one view of a backed-up file, whatever form its path takes. getSourcePath is
 * the only member whose answer depends on whether the path can be read.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

/**
 * A backed-up file as the manifest knows it: its id, its parent's id and its file type. BackupFile holds the plain
 * path, SecureBackupFile the encrypted one.
 */
public interface IBackupFile {

    /**
     * The file id written over a removed manifest entry: the all-zero (null) MD5.
     */
    FileId REMOVED_FILE_ID = new FileId(MD5Value.NULL);

    FileId getFileId();

    FileId getParentFileId();

    byte getFileType();

    /**
     * @return the plain path of the file, or null when it is known only encrypted
     */
    String getSourcePath();

    boolean isDirectory();
}
