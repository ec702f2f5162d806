/*
 * Snapshots existence, type, modification time and size when built, and never refreshes them.
 * Plain files go through NIO attributes read without following links, so a link reports itself as
 * SYMLINK. ResourceFile instances, and callers that pass the type, go through java.io.File
 * instead, whose calls follow links. The static byte tests let callers check stored types without
 * building a FileStat.
 */
package com.renrilin.os.file;

import com.renrilin.io.path.Path;
import com.renrilin.os.metadata.ResourceFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * What the file system says of a file, read once without following a symbolic link. The file types stored in backups
 * are: 0 file, 1 directory, 2 Windows named stream, 3 Mac resource fork (2 and 3 are resource files), 4 symbolic link,
 * 5 special file (device, pipe or socket).
 */
public class FileStat {

	public static final byte FILE = 0;

	public static final byte DIRECTORY = 1;

	public static final byte NAMED_STREAM = 2;

	public static final byte RESOURCE_FORK = 3;

	public static final byte SYMLINK = 4;

	public static final byte SPECIAL = 5;

	private final File file;

	private final boolean exists;

	private final byte fileType;

	private final long lastModified;

	private final long length;

	private FileStat(File file, boolean exists, byte fileType, long lastModified, long length) {
		this.file = file;
		this.exists = exists;
		this.fileType = fileType;
		this.lastModified = lastModified;
		this.length = length;
	}

	public static FileStat getFileStat(String path) {
		return getFileStat(new File(path));
	}

	public static FileStat getFileStat(File file) {
		// A ResourceFile takes its type from itself rather than from the file system.
		if (file instanceof ResourceFile) {
			return getFileStat(file, ((ResourceFile) file).getFileType());
		}
		try {
			BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			return new FileStat(file, true, getFileType(attrs), attrs.lastModifiedTime().toMillis(), attrs.size());
		} catch (IOException e) {
			return new FileStat(file, false, FILE, 0, 0);
		}
	}

	/**
	 * The stat of the file, taking it to be of the given type (for example a link to a directory seen as the
	 * directory).
	 */
	public static FileStat getFileStat(File file, byte fileType) {
		// A dangling link counts as existing: File.exists follows it and is false, but the link
		// itself is there. File.lastModified and File.length also follow links and give 0 when the
		// target is missing.
		boolean exists = file.exists() || Files.isSymbolicLink(file.toPath());
		return new FileStat(file, exists, fileType, file.lastModified(), file.length());
	}

	public static byte getFileType(File file) {
		return getFileStat(file).getFileType();
	}

	private static byte getFileType(BasicFileAttributes attrs) {
		// The link test comes first. Because the attributes were read with NOFOLLOW_LINKS, a link
		// to a directory is SYMLINK here, not DIRECTORY. Anything that is neither a directory nor
		// a regular file, such as a device, pipe or socket, falls to SPECIAL.
		if (attrs.isSymbolicLink()) {
			return SYMLINK;
		} else if (attrs.isDirectory()) {
			return DIRECTORY;
		} else if (attrs.isRegularFile()) {
			return FILE;
		}
		return SPECIAL;
	}

	/**
	 * The file to restore to for the given type and path.
	 */
	public static File getFile(byte fileType, String path, long sourceLength) {
		return new File(path);
	}

	public static boolean isValidType(byte fileType) {
		// Example: 5 is valid; 6 and -1 are not.
		return fileType >= FILE && fileType <= SPECIAL;
	}

	public static boolean isFile(byte fileType) {
		return fileType == FILE;
	}

	public static boolean isDirectory(byte fileType) {
		return fileType == DIRECTORY;
	}

	public static boolean isResourceFile(byte fileType) {
		return fileType == NAMED_STREAM || fileType == RESOURCE_FORK;
	}

	public static boolean isSymlink(byte fileType) {
		return fileType == SYMLINK;
	}

	public static boolean isSpecialFile(byte fileType) {
		return fileType == SPECIAL;
	}

	public File getFile() {
		return file;
	}

	public String getSafePath() {
		return Path.getSafePath(file.getAbsolutePath());
	}

	public boolean exists() {
		return exists;
	}

	public byte getFileType() {
		return fileType;
	}

	public boolean isFile() {
		return isFile(fileType);
	}

	public boolean isDirectory() {
		return isDirectory(fileType);
	}

	public boolean isResourceFile() {
		return isResourceFile(fileType);
	}

	public boolean isSymlink() {
		return isSymlink(fileType);
	}

	public long lastModified() {
		return lastModified;
	}

	public long length() {
		return length;
	}

	@Override
	public String toString() {
		return "FileStat[" + file + ", exists = " + exists + ", fileType = " + fileType + ", lastModified = " + lastModified
				+ ", length = " + length + "]";
	}
}
