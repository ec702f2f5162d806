/*
 * Gives file operations as instance methods, most of them forwarding to FileUtility or
 * java.nio.file.Files, so a subclass can override any one of them. The class declares no fields,
 * so a serialized instance carries no state. Failures are reported in two ways. Some methods
 * return a flag or fallback value (move, getPathOnDisk, getScrubbedLastModified, getOwner); the
 * others throw IOException. writeBytesParanoid forces a temporary file to disk and then moves it
 * over the target atomically.
 */
package com.renrilin.io;

import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * The file system as an object, so that the classes using it can be given another one. The methods named like those
 * of FileUtility do the same. Serializable: a FileVersion, which the service sends to the desktop, holds one.
 */
public class FileUtilityService implements java.io.Serializable {

	public File newFile(String path) {
		return new File(path);
	}

	public FileInputStream newFileInputStream(File file) throws FileNotFoundException {
		return new FileInputStream(file);
	}

	public FileInputStream newFileInputStream(String path) throws FileNotFoundException {
		return new FileInputStream(path);
	}

	public FileOutputStream newFileOutputStream(File file) throws FileNotFoundException {
		return new FileOutputStream(file);
	}

	public FileOutputStream newFileOutputStream(String path) throws FileNotFoundException {
		return new FileOutputStream(path);
	}

	public String fixSeparators(String path) {
		return FileUtility.fixSeparators(path);
	}

	public String getSafePath(File file) {
		return FileUtility.getSafePath(file);
	}

	public String getSafePath(File file, Os os) {
		return FileUtility.getSafePath(file, os);
	}

	public String getMacVolumeName(String safePath) {
		return FileUtility.getMacVolumeName(safePath);
	}

	public boolean isBundle(String path) {
		return FileUtility.isBundle(path);
	}

	public boolean isDirectory(File file) {
		return FileUtility.isDirectory(file);
	}

	public boolean isEmptyDirectory(File dir) {
		return FileUtility.isEmptyDirectory(dir);
	}

	public boolean mkdir(File dir) {
		return FileUtility.mkdir(dir);
	}

	public boolean ensurePath(File file) {
		return FileUtility.ensurePath(file);
	}

	public boolean ensurePath(String path) {
		return FileUtility.ensurePath(path);
	}

	/**
	 * Make the directory (with its parents), or the empty file, when it does not exist.
	 */
	public void ensureExists(File file, boolean directory) throws IOException {
		if (directory) {
			// An existing directory is left as it is.
			file.mkdirs();
		} else {
			// The parent is made first, since createNewFile fails when the directory is missing.
			FileUtility.ensurePath(file);
			// An existing file is left untouched, not truncated.
			file.createNewFile();
		}
	}

	public boolean exists(Path path) {
		// Follows symbolic links, so a dangling link gives false; fileActuallyExists does not
		// follow them.
		return Files.exists(path);
	}

	public boolean fileExists(File file) {
		return file.exists();
	}

	/**
	 * Like fileExists, but a symbolic link exists even when what it points to does not.
	 */
	public boolean fileActuallyExists(File file) {
		return Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
	}

	public long calcDiskUsage(File file) {
		return FileUtility.calcDiskUsage(file);
	}

	public boolean deleteAll(File file) {
		return FileUtility.deleteAll(file);
	}

	public boolean deleteAll(String path) {
		return FileUtility.deleteAll(new File(path));
	}

	public File copyFile(File src, File dst) throws IOException {
		return FileUtility.copyFile(src, dst);
	}

	/**
	 * Move the file, replacing what is at the destination. Returns false when it could not be moved.
	 */
	public boolean move(File src, File dst) {
		try {
			// Any IOException, such as a missing source, becomes false and its cause is dropped.
			Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The path of a file beside the given one, its name preceded by the prefix.
	 */
	public String prepend(File file, String prefix) {
		File parent = file.getParentFile();
		String name = prefix + file.getName();
		// Example: "/a/b.txt" with prefix "old." gives "/a/old.b.txt"; a bare "b.txt" gives
		// "old.b.txt".
		return parent != null ? new File(parent, name).getPath() : name;
	}

	/**
	 * Tell if the name is a Windows drive root such as "C:" or "C:/".
	 */
	public boolean isWindowsRoot(String name) {
		// The whole string must match: "C:", "c:\" and "C:/" pass; "C:/x" and "CC:" do not.
		return name != null && name.replace('\\', '/').matches("[A-Za-z]:/?");
	}

	/**
	 * The path made relative: without the leading '/' and the drive colon ("C:/Users/joe" gives "C/Users/joe").
	 */
	public String nonAbsolute(String path) {
		String relative = fixSeparators(path);
		// Drops only the colon: "C:/Users/joe" becomes "C/Users/joe"; a path without a drive goes
		// straight to the slash loop.
		if (relative.length() > 1 && relative.charAt(1) == ':') {
			relative = relative.charAt(0) + relative.substring(2);
		}
		// Removes every leading slash, so "//server/share" gives "server/share".
		while (relative.startsWith("/")) {
			relative = relative.substring(1);
		}
		return relative;
	}

	/**
	 * The absolute path with the letter case the file system has for it; the path as given when it does not exist.
	 */
	public String getPathOnDisk(File file, boolean directory) {
		// a directory's real path is found the same way as a file's
		return getPathOnDisk(file);
	}

	public String getPathOnDisk(File file) {
		try {
			// With NOFOLLOW_LINKS a link gives its own path, not its target's, in the letter case
			// stored on disk; any failure, such as a missing file, returns the absolute path as
			// given.
			return file.toPath().toRealPath(LinkOption.NOFOLLOW_LINKS).toString();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	/**
	 * The file's last modified time without following a symbolic link; 0 when it has none or one before 1970.
	 */
	public long getScrubbedLastModified(File file) {
		try {
			long lastModified = Files.getLastModifiedTime(file.toPath(), LinkOption.NOFOLLOW_LINKS).toMillis();
			// Times before 1970 are negative and become 0; a read failure also gives 0, so callers
			// cannot tell these from a real 0.
			return lastModified < 0 ? 0 : lastModified;
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * @return the name of the path's owner, or null when it cannot be read
	 */
	public String getOwner(Path path) {
		try {
			// File systems without owner attributes throw UnsupportedOperationException; that and
			// I/O failures both give null.
			return Files.getOwner(path, LinkOption.NOFOLLOW_LINKS).getName();
		} catch (IOException | UnsupportedOperationException e) {
			return null;
		}
	}

	public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options) throws IOException {
		return Files.readAttributes(path, type, options);
	}

	public void walkFileTree(Path start, FileVisitor<? super Path> visitor) throws IOException {
		Files.walkFileTree(start, visitor);
	}

	/**
	 * The target of the symbolic link.
	 */
	public String readlink(File file) throws IOException {
		// Returns the link's stored target as text, which may be relative and is not resolved
		// further.
		return Files.readSymbolicLink(file.toPath()).toString();
	}

	public byte[] readBytes(String path) throws IOException {
		return FileUtility.readBytes(path);
	}

	public String readTextFile(String path) throws IOException {
		// Always decoded as UTF-8; malformed bytes become replacement characters rather than an
		// error.
		return new String(FileUtility.readBytes(path), StandardCharsets.UTF_8);
	}

	public void writeBytes(String path, byte[] bytes) throws IOException {
		FileUtility.writeBytes(path, bytes);
	}

	/**
	 * Write the bytes to a new file beside the target, force them to the disk, then move it over the target, so the
	 * target holds either the old or the new bytes, never part of them.
	 */
	public void writeBytesParanoid(String path, byte[] bytes) throws IOException {
		File target = new File(path);
		// The temporary file sits in the target's directory, so the move is a rename on the same
		// volume, as ATOMIC_MOVE needs; an existing "<name>.tmp" is overwritten.
		File tmp = new File(target.getAbsoluteFile().getParentFile(), target.getName() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			out.write(bytes);
			FileChannel channel = out.getChannel();
			// force(true) writes content and metadata to the device, so the bytes are stored
			// before the rename makes them visible under the target name.
			channel.force(true);
		}
		// If an atomic move is not possible, this throws AtomicMoveNotSupportedException instead
		// of falling back to a copy.
		Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	public MD5Value generateFileChecksum(File file) throws IOException {
		return FileUtility.generateFileChecksum(file);
	}
}
