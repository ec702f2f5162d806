/*
 * Static helpers over java.io.File and java.nio.file for paths, directory trees, copying,
 * checksums and compression. Path strings are compared in the '/'-separated form from
 * Path.getSafePath, and the running OS decides whether letter case is ignored. Tree walks use
 * isDirectory, which does not follow symbolic links, so deleting or measuring a tree never leaves
 * it through a link. gzip, gunzip, zip and unzip all copy through transfer, and try-with-resources
 * closes every stream.
 */
package com.renrilin.io;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.Path;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * File system helpers. Paths given as strings may use either separator.
 */
public class FileUtility {

	private static final Logger log = Logger.getLogger(FileUtility.class.getName());

	private static final String[] BUNDLE_EXTENSIONS = { ".app", ".bundle", ".framework", ".plugin", ".kext", ".pkg" };

	/**
	 * The path with '/' as separator.
	 */
	public static String fixSeparators(String path) {
		// Only backslashes change: "C:\a\b" becomes "C:/a/b"; null is returned as null.
		return path == null ? null : path.replace('\\', '/');
	}

	/**
	 * The absolute path of the file with '/' separators and no trailing '/'.
	 */
	public static String getSafePath(File file) {
		return Path.getSafePath(file.getAbsolutePath());
	}

	/**
	 * The safe path of the file as the given operating system writes it; a Windows drive letter is upper case.
	 */
	public static String getSafePath(File file, Os os) {
		String safePath = getSafePath(file);
		// Example: "c:/Users" becomes "C:/Users" on Windows; any other OS, or a path without ':'
		// in second place, is left unchanged. length() > 1 guards charAt(1).
		if (os == Os.Windows && safePath.length() > 1 && safePath.charAt(1) == ':') {
			safePath = Character.toUpperCase(safePath.charAt(0)) + safePath.substring(1);
		}
		return safePath;
	}

	/**
	 * Compare two paths as safe paths, ignoring case where the file system does (Windows, Mac).
	 */
	public static int compareSafePaths(String path1, String path2) {
		String safe1 = Path.getSafePath(path1);
		String safe2 = Path.getSafePath(path2);
		Os os = SystemProperties.getOs();
		// The OS is that of the running JVM, whatever system the paths came from.
		return (os == Os.Windows || os == Os.Macintosh) ? safe1.compareToIgnoreCase(safe2) : safe1.compareTo(safe2);
	}

	/**
	 * The volume name of a Mac path under /Volumes/, or null.
	 */
	public static String getMacVolumeName(String safePath) {
		String prefix = "/Volumes/";
		// "/Volumes/" alone holds no name, so it gives null as well.
		if (safePath == null || !safePath.startsWith(prefix) || safePath.length() == prefix.length()) {
			return null;
		}
		int end = safePath.indexOf('/', prefix.length());
		// Example: "/Volumes/Backup/docs" and "/Volumes/Backup" both give "Backup".
		return end < 0 ? safePath.substring(prefix.length()) : safePath.substring(prefix.length(), end);
	}

	/**
	 * A directory that is not a symbolic link.
	 */
	public static boolean isDirectory(File file) {
		return file.isDirectory() && !Files.isSymbolicLink(file.toPath());
	}

	public static boolean isEmptyDirectory(File dir) {
		String[] names = dir.list();
		// list() returns null when dir is not a directory or cannot be read, which gives false
		// rather than true.
		return names != null && names.length == 0;
	}

	/**
	 * Tell if the path names a Mac bundle (an application or package shown as one file).
	 */
	public static boolean isBundle(String path) {
		// Lowercased before matching, so "Foo.APP" counts as a bundle.
		String name = Path.getSafePath(path).toLowerCase();
		for (String extension : BUNDLE_EXTENSIONS) {
			if (name.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tell if the character may stand in a file name on the given operating system.
	 */
	public static boolean isValidFilenameCharacter(char c, Os os) {
		// '/' and NUL are refused on every OS.
		if (c == '/' || c == 0) {
			return false;
		}
		if (os == Os.Windows) {
			// Windows also refuses control characters below 32 and the listed reserved characters:
			// '?' gives false, 'a' gives true.
			return c >= 32 && "<>:\"\\|?*".indexOf(c) < 0;
		}
		return true;
	}

	/**
	 * Tell if the file exists with exactly this name, letter case included.
	 */
	public static boolean existsWithExactName(File file) {
		if (!file.exists()) {
			return false;
		}
		try {
			// toRealPath gives the name as stored on disk. On a case-insensitive file system
			// "readme.TXT" exists, but if the real path reads "README.txt" the equals fails. Both
			// sides use '/' separators, so separators never cause a mismatch.
			String onDisk = fixSeparators(file.toPath().toRealPath(LinkOption.NOFOLLOW_LINKS).toString());
			return onDisk.equals(fixSeparators(file.getAbsolutePath()));
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Tell if the exception on reading the file came from another process holding a lock on it.
	 */
	public static boolean isLockedException(File file, Exception e) {
		String msg = e != null ? e.getMessage() : null;
		// Decided only by the message text; any other message, or none, gives false.
		return msg != null && (msg.contains("another process") || msg.contains("locked a portion"));
	}

	/**
	 * Tell if another process holds a lock on the file, so that it cannot be read.
	 */
	public static boolean isLocked(File file) {
		// Opening is the test: a successful open means not locked, and try-with-resources closes
		// the stream at once.
		try (InputStream in = new FileInputStream(file)) {
			return false;
		} catch (IOException e) {
			return isLockedException(file, e);
		}
	}

	public static boolean mkdir(File dir) {
		return dir.mkdir();
	}

	public static boolean mkdirs(File dir) {
		return dir.mkdirs();
	}

	/**
	 * Make sure the directory the file is to be in exists. Returns true when it does.
	 */
	public static boolean ensurePath(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		// Short-circuit: no parent, or an existing parent directory, succeeds without creating
		// anything; only otherwise does mkdirs run.
		return parent == null || parent.isDirectory() || parent.mkdirs();
	}

	public static boolean ensurePath(String path) {
		return ensurePath(new File(path));
	}

	/**
	 * The bytes the file, or all files of the directory tree, take (symbolic links are not followed).
	 */
	public static long calcDiskUsage(File file) {
		// A directory counts only its contents; an unreadable one, whose listFiles is null, counts
		// 0.
		if (isDirectory(file)) {
			long total = 0;
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					total += calcDiskUsage(child);
				}
			}
			return total;
		}
		return file.length();
	}

	/**
	 * Tell if the two files are (or would be) on the same volume; for a file that does not exist, its nearest existing
	 * parent counts.
	 */
	public static boolean isSameVolume(File file1, File file2) {
		try {
			// Equality of the FileStore objects decides; any failure gives false and is logged at
			// FINE.
			return getStore(file1).equals(getStore(file2));
		} catch (IOException e) {
			log.log(Level.FINE, "Unable to compare volumes of " + file1 + " and " + file2 + ", e=" + e, e);
			return false;
		}
	}

	private static FileStore getStore(File file) throws IOException {
		File existing = file.getAbsoluteFile();
		// Walks up to the nearest existing ancestor: "/mnt/disk/new/a.txt" with only "/mnt/disk"
		// present uses the store of "/mnt/disk".
		while (existing != null && !existing.exists()) {
			existing = existing.getParentFile();
		}
		if (existing == null) {
			throw new IOException("No existing parent of " + file);
		}
		return Files.getFileStore(existing.toPath());
	}

	/**
	 * Delete the file, or the directory with everything in it.
	 */
	public static boolean deleteAll(File file) {
		return deleteAll(file, true, true);
	}

	/**
	 * Delete what the directory holds (with subdirectories when recursive) and, when deleteSelf, the directory itself;
	 * a plain file is deleted when deleteSelf. Symbolic links are deleted, not followed. Returns true when all went.
	 */
	public static boolean deleteAll(File file, boolean recursive, boolean deleteSelf) {
		boolean deleted = true;
		if (isDirectory(file)) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					// Real subdirectories are entered only when recursive; files and symbolic
					// links are deleted directly, which removes a link, not its target.
					if (isDirectory(child)) {
						if (recursive) {
							// &= carries on after a failure, so as much as possible is removed,
							// and the result is false if anything stayed.
							deleted &= deleteAll(child, true, true);
						}
					} else {
						deleted &= child.delete();
					}
				}
			}
		}
		// exists() is false for a dangling link, so isSymbolicLink lets the link itself be
		// deleted. A directory still holding kept subdirectories fails to delete and makes the
		// result false.
		if (deleteSelf && (file.exists() || Files.isSymbolicLink(file.toPath()))) {
			deleted &= file.delete();
		}
		return deleted;
	}

	/**
	 * Delete the files of the directory whose names match the regular expression; returns how many were deleted.
	 */
	public static int deleteFiles(File dir, String regex) {
		int count = 0;
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				// Only regular files. matches needs the whole name to match, so "log" does not
				// match "app.log", but ".*\\.log" does.
				if (child.isFile() && child.getName().matches(regex) && child.delete()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Copy the file to the destination, or into it when it is a directory. Returns the file written.
	 */
	public static File copyFile(File src, File dst) throws IOException {
		// Example: src "/a/x.txt" with dst "/b", an existing directory, writes "/b/x.txt"; an
		// existing target is replaced, and attributes such as the modified time are copied too.
		File target = dst.isDirectory() ? new File(dst, src.getName()) : dst;
		Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		return target;
	}

	/**
	 * Copy the files into the directory; a null array copies nothing.
	 */
	public static void copyFiles(File dstDir, File[] files) throws IOException {
		if (files != null) {
			for (File file : files) {
				// The first failure stops the loop, and copies already made stay in place.
				copyFile(file, dstDir);
			}
		}
	}

	public static byte[] readBytes(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}

	public static void writeBytes(String path, byte[] bytes) throws IOException {
		Files.write(new File(path).toPath(), bytes);
	}

	/**
	 * The MD5 checksum of the file's contents; null for a directory, which has none.
	 */
	public static MD5Value generateFileChecksum(File file) throws IOException {
		// Only a directory gives null; a missing file fails when the stream opens.
		if (file.isDirectory()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				md5.update(buffer, 0, read);
			}
			return new MD5Value(md5.digest());
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is turned into an unchecked exception
			// rather than added to the throws clause.
			throw new IllegalStateException(e);
		}
	}

	public static void gzip(File src, File dst) throws IOException {
		// Resources close in reverse order, so the GZIPOutputStream writes its trailer and closes
		// before the input does; dst is overwritten.
		try (InputStream in = new FileInputStream(src); OutputStream out = new GZIPOutputStream(new FileOutputStream(dst))) {
			transfer(in, out);
		}
	}

	public static void gunzip(File src, File dst) throws IOException {
		// dst is created or truncated before any data is read.
		try (InputStream in = new GZIPInputStream(new FileInputStream(src)); OutputStream out = new FileOutputStream(dst)) {
			transfer(in, out);
		}
	}

	/**
	 * Zip the files (each under its own name) into the zip file, which is returned.
	 */
	public static File zip(File[] files, File zipFile) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File file : files) {
				// Entries take only the file name, so two files with the same name make
				// ZipOutputStream throw a ZipException for a duplicate entry.
				out.putNextEntry(new ZipEntry(file.getName()));
				try (InputStream in = new FileInputStream(file)) {
					transfer(in, out);
				}
				out.closeEntry();
			}
		}
		return zipFile;
	}

	/**
	 * Unpack the zip file into the directory, which is made when missing.
	 */
	public static void unzip(File zipFile, File dir) throws IOException {
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(dir, entry.getName());
				// Both sides are canonical, so an entry such as "../x" that resolves outside dir
				// is refused before anything is written.
				if (!target.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath())) {
					throw new IOException("Zip entry outside target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// The parent is made first because a file entry can arrive before any entry
					// for its directory.
					target.getParentFile().mkdirs();
					try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
						transfer(in, out);
					}
				}
			}
		}
	}

	private static void transfer(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[64 * 1024];
		int read;
		// Loops to -1 since one read may return less than the buffer; out is neither flushed nor
		// closed here, because the callers' try blocks close it.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
