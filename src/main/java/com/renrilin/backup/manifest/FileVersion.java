/*
 * Pairs one backed-up file's identity (a BackupFile) with one of its versions (a Version) and
 * answers questions about it, mostly by delegating to those two objects. fromBytes decodes
 * serialized entries into a TreeSet ordered by compareTo. FileUtilityService is consulted only to
 * tell bundle directories from plain ones.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.RestorePath;
import com.renrilin.os.file.FileStat;
import com.renrilin.transport.FileType;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.TreeSet;

public class FileVersion implements IFileVersion, Comparable<FileVersion>, Serializable {
    private static final long serialVersionUID = -6347171424551070558L;

    private final BackupFile backupFile;
    private final Version version;
    private final FileUtilityService fileUtilityService;

    public FileVersion(BackupFile backupFile, Version version) {
    	this(backupFile, version, new FileUtilityService());
    }
    
    /**
     * Lets code in this package supply the FileUtilityService used by isDirectoryAndNotBundle; the
     * public constructor creates a new one instead.
     */
    FileVersion(BackupFile backupFile, Version version, FileUtilityService fileUtilityService) {
        this.backupFile = backupFile;
        this.version = version;
        this.fileUtilityService = fileUtilityService;
    }

    private FileVersion(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    /**
     * Both objects read from the same buffer, BackupFile first and then Version from where it
     * stopped, so this order must match the serialized layout.
     */
    private FileVersion(ByteBuffer buf) {
        backupFile = new BackupFile(buf);
        version = new Version(buf);
        fileUtilityService = new FileUtilityService();
    }
    
    public FileId getFileId() {
        return backupFile.getFileId();
    }

    public FileType getFileTypeEnum() {
        return FileType.fromByte(version.getFileType());
    }

    public boolean isFile() {
        return version.isFile();
    }

    public boolean isDirectory() {
        return version.isDirectory();
    }

    public boolean isSymlink() {
        return version.isSymlink();
    }

    public boolean isResourceFile() {
        return version.isResourceFile();
    }

    public boolean isSpecialFile() {
        return version.isSpecialFile();
    }
    
    /**
     * Non-directories return false without consulting the service; directories are checked using
     * the comparison form of their source path.
     */
    public boolean isDirectoryAndNotBundle() {
    	if (!isDirectory()) {
    		return false;
    	}
    	
    	String path = Path.getComparePath(backupFile.getSourcePath(), isDirectory());
		boolean bundle = fileUtilityService.isBundle(path);
		return !bundle;
    }

    public long getTimestamp() {
        return version.getTimestamp();
    }

    public long getSourceLength() {
    	return getVersion().getSourceLength();
    }

    public long getSourceLastModified() {
    	return getVersion().getSourceLastModified();
    }

    public FileId getParentFileId() {
        return backupFile.getParentFileId();
    }

    public BackupFile getBackupFile() {
        return backupFile;
    }

    public Version getVersion() {
        return version;
    }

	/**
	 * A missing Version is treated as not deleted rather than failing.
	 */
	public boolean isDeleted() {
		if (getVersion() != null)
		    return getVersion().isDeleted();
		else 
			return false;
	}

    public File getFile(String path) {
        return FileStat.getFile(version.getFileType(), path, version.getSourceLength());
    }

    public String getSourcePath() {
        return backupFile.getSourcePath();
    }

    public Path getPath() {
        return new Path(getSourcePath(), isDirectory());
    }

    public RestorePath getRestorePath() {
    	return getRestorePath(version);
    }

    /**
     * The directory flag comes from the given version, while the source path and file id always
     * come from this object's BackupFile.
     */
    public RestorePath getRestorePath(Version version) {
        return new RestorePath(getSourcePath(), version.isDirectory(), getFileId());
    }

    /**
     * Each element must be a byte array, or the cast fails. Entries that compare equal under
     * compareTo collapse into one entry in the returned set.
     */
    public static TreeSet<FileVersion> fromBytes(Object[] byteArrays) {
        TreeSet<FileVersion> fileVersions = new TreeSet<FileVersion>();

	    for ( Object element : byteArrays ) {
		    byte[] byteArray = (byte[]) element;
		    fileVersions.add( new FileVersion(byteArray) );
	    }
        return fileVersions;
    }

    /**
     * Orders directories before everything else, then by source path, then by file id, then by
     * version. For example, directory "/b" sorts before file "/a" because the directory test is
     * decided first.
     */
    public int compareTo(FileVersion another) {
        String thisSourcePath = backupFile.getSourcePath();
        String anotherSourcePath = another.backupFile.getSourcePath();

        boolean thisIsDir = isDirectory();
        boolean anotherIsDir = another.isDirectory();

        // Yields -1 when only this one is a directory, 1 when only the other is, and 0 when both
        // agree so the path decides.
        int compare = (thisIsDir == anotherIsDir ? 0 : (thisIsDir && !anotherIsDir ? -1 : 1));
        if (compare == 0) {
            compare = thisSourcePath.compareTo(anotherSourcePath);
            if (compare == 0) {
                compare = getFileId().compareTo(another.getFileId());
            }
        }
        if (compare == 0) {
        	compare = getVersion().compareTo(another.getVersion());
        }
        return compare;
    }

    @Override
    public String toString() {
        return "FileVersion[backupFile = " + backupFile + ", version = " + version + "]";
    }
}
