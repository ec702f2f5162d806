/*
 * Identifies a file by id, parent id, type byte and plain source path, and chooses which
 * java.io.File is read for it. The four identity fields never change. Only the transient
 * sourceFile can be set, through setSourceFile or the FileStat constructor, and it is lost on
 * serialization, after which getSourceFile falls back to the source path. The ByteBuffer
 * constructor reads the entry layout SecureBackupFile uses, but with a plain UTF-8 path. Type
 * checks go to FileStat with the type byte.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * A file to back up or that was backed up, with its plain source path: used in memory (file todos, queues, file
 * versions). The manifest stores SecureBackupFile, whose path is encrypted.
 */
public class BackupFile implements IBackupFile, Serializable {

    private static final long serialVersionUID = 1L;

    private final FileId fileId;
    private final FileId parentFileId;
    private final byte fileType;
    private final String sourcePath;

    /** The file to read, when another than the one at the source path (a shadow copy) or one already built. */
    private transient File sourceFile;

    public BackupFile(FileId fileId, FileId parentFileId, byte fileType, String sourcePath) {
        this.fileId = fileId;
        this.parentFileId = parentFileId;
        this.fileType = fileType;
        this.sourcePath = sourcePath;
    }

    public BackupFile(FileId fileId, FileId parentFileId, FileStat fileStat) {
        // FileStat's safe path becomes the source path, while FileStat's own File is kept as the
        // file to read.
        this(fileId, parentFileId, fileStat.getFileType(), fileStat.getSafePath());
        this.sourceFile = fileStat.getFile();
    }

    /**
     * Reads a file entry: file id, parent file id, type, path length (short) and the UTF-8 path, the layout of
     * SecureBackupFile with a plain path. The buffer is left just past the entry.
     */
    public BackupFile(ByteBuffer buf) {
        this.fileId = new FileId(MD5Value.getMD5Bytes(buf));
        this.parentFileId = new FileId(MD5Value.getMD5Bytes(buf));
        this.fileType = buf.get();
        // The length is a signed short, so this layout holds a path of at most 32767 UTF-8 bytes;
        // a negative length throws when the array is allocated.
        final byte[] pathBytes = new byte[buf.getShort()];
        buf.get(pathBytes);
        this.sourcePath = Utf8.newString(pathBytes);
    }

    @Override
    public FileId getFileId() {
        return fileId;
    }

    @Override
    public FileId getParentFileId() {
        return parentFileId;
    }

    @Override
    public byte getFileType() {
        return fileType;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public Path getPath() {
        // A new Path is built on every call, and the type byte tells it whether the path is a
        // directory.
        return new Path(sourcePath, isDirectory());
    }

    public String getName() {
        return getPath().getName();
    }

    /**
     * @return the file to read: the one set (or given by the FileStat) or else the file at the source path
     */
    public File getSourceFile() {
        // When no file was set, including after deserialization, a new File is built from
        // sourcePath on each call.
        return sourceFile != null ? sourceFile : new File(sourcePath);
    }

    /**
     * @return as getSourceFile(), built for a file of this length when none was set
     */
    public File getSourceFile(long sourceLength) {
        // sourceLength is used only when no file was set; a file that was set is always returned
        // as it is.
        return sourceFile != null ? sourceFile : FileStat.getFile(fileType, sourcePath, sourceLength);
    }

    public void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    public boolean isFile() {
        return FileStat.isFile(fileType);
    }

    @Override
    public boolean isDirectory() {
        return FileStat.isDirectory(fileType);
    }

    public boolean isSymlink() {
        return FileStat.isSymlink(fileType);
    }

    public boolean isResourceFile() {
        return FileStat.isResourceFile(fileType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BackupFile)) {
            return false;
        }
        final BackupFile other = (BackupFile) o;
        // All four fields decide equality, while hashCode uses the file id alone; this holds
        // together because equal objects always share a file id.
        return fileId.equals(other.fileId) && parentFileId.equals(other.parentFileId) && fileType == other.fileType
                && sourcePath.equals(other.sourcePath);
    }

    @Override
    public int hashCode() {
        return fileId.hashCode();
    }

    @Override
    public String toString() {
        return "BackupFile[" + fileId + ", parent=" + parentFileId + ", type=" + fileType + ", path=" + sourcePath
                + "]";
    }
}
