/*
 * Splits a restore's file work in two. There are abstract restore-specific operations (folders,
 * files, moves, copies, links, metadata) that subclasses do in their own way. There are also
 * concrete helpers they can build on: linking, changing owners, comparing paths, checking links,
 * fixing Windows names and gunzipping. Failures in symlink and lchown are logged at debug level
 * and turned into a false result or nothing, rather than thrown.
 */
package com.renrilin.backup.handler.restoretool;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtility;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.metadata.IMetadataServices;
import com.renrilin.os.metadata.MetadataItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;

/**
 * The file operations of a restore: the restore-specific ones, which a subclass does (as this service's user, or
 * through a restore tool with other rights), and the plain file operations it builds them on.
 */
public abstract class ARestoreFileUtilityService extends FileUtilityService {

	private static final Logger log = LoggerFactory.getLogger(ARestoreFileUtilityService.class);

	public abstract boolean isReadyForRestore();

	public abstract void mkDir(File outputPath) throws RestoreToolException, IOException;

	public abstract void ensureRestorePath(File outputFile, boolean restoreOriginalMetadata) throws RestoreToolException, IOException;

	public abstract void createRestoreFile(File outputFile) throws RestoreToolException, IOException;

	public abstract void moveRestoreFile(File tmpFile, File outputFile) throws RestoreToolException, IOException;

	public abstract void copyRestoreFile(File inputFile, File outputFile) throws RestoreToolException, IOException;

	public abstract void symlinkRestoreFile(String srcFile, String linkFile) throws IOException, RestoreToolException;

	public abstract void applyMetadata(RestoreJob restoreJob, IMetadataServices metadataServices, MetadataItem metadataItem)
			throws RestoreToolException, IOException;

	/**
	 * Makes the missing folders above the file. The folders made get their own metadata when the restore reaches
	 * them.
	 */
	protected boolean ensurePath(File outputFile, boolean restoreOriginalMetadata) {
		// restoreOriginalMetadata is not consulted here; a subclass may override this to use it.
		return ensurePath(outputFile);
	}

	/**
	 * Makes linkFile a symbolic link to srcFile.
	 */
	protected boolean symlink(String srcFile, String linkFile) {
		try {
			// Files.createSymbolicLink takes the link path first and the target second, the
			// reverse of this method's parameters.
			Files.createSymbolicLink(Paths.get(linkFile), Paths.get(srcFile));
			return true;
		} catch (IOException | UnsupportedOperationException e) {
			log.debug("Failed to link {} to {}: {}", linkFile, srcFile, e.toString());
			return false;
		}
	}

	/**
	 * Sets the owner and group of the file itself (a link is not followed).
	 */
	protected void lchown(File file, long osUid, long osGid) {
		try {
			// NOFOLLOW_LINKS changes the link itself rather than its target; the unix attribute
			// view takes the ids as int, hence the casts.
			Files.setAttribute(file.toPath(), "unix:uid", (int) osUid, LinkOption.NOFOLLOW_LINKS);
			Files.setAttribute(file.toPath(), "unix:gid", (int) osGid, LinkOption.NOFOLLOW_LINKS);
		} catch (IOException | UnsupportedOperationException | IllegalArgumentException | SecurityException e) {
			log.debug("Failed to change owner of {} to {}/{}: {}", file, osUid, osGid, e.toString());
		}
	}

	protected int compareSafePaths(String path1, String path2) {
		return FileUtility.compareSafePaths(path1, path2);
	}

	/**
	 * Compares two paths as the file system does (ignoring case where it does).
	 */
	public int compareTo(String path1, String path2) {
		// Does the same as compareSafePaths, but is public.
		return FileUtility.compareSafePaths(path1, path2);
	}

	/**
	 * Tells if the path is a Windows absolute path: a drive ("C:\...", "C:/...") or a share ("\\server\...").
	 */
	public boolean isWindowsAbsolutePath(String path) {
		// (?s) lets the dot match line breaks too. Example: "C:\x" and "c:/x" match, while "C:x"
		// (no separator after the colon) does not.
		return path != null && (path.matches("(?s)[A-Za-z]:[/\\\\].*") || path.startsWith("\\\\"));
	}

	/**
	 * The path with each character that a Windows file name cannot hold (control characters and < > : " | ? *)
	 * replaced by '_'; a leading drive keeps its colon, the separators stay.
	 */
	public String replaceInvalidWindowsCharacters(String path) {
		// start is 2 only for a drive prefix such as "D:", so that colon is kept. Example:
		// "D:\a:b?" becomes "D:\a_b_".
		int start = path.length() > 1 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0)) ? 2 : 0;
		StringBuilder sb = new StringBuilder(path.substring(0, start));
		for (char c : path.substring(start).toCharArray()) {
			// Characters below 32 are control characters; '/' and '\' are not in the list, so
			// separators survive.
			sb.append(c < 32 || "<>:\"|?*".indexOf(c) >= 0 ? '_' : c);
		}
		return sb.toString();
	}

	public String getPathOnDisk(File file, boolean directory) {
		// The directory flag is not consulted here.
		return getPathOnDisk(file);
	}

	/**
	 * Tells if there is a file at the path, a symbolic link counting even when what it points to is missing.
	 */
	public boolean symlinkExists(File file) {
		// Plain Files.exists follows the link and would report a dangling link as missing;
		// NOFOLLOW_LINKS checks the entry itself.
		return Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
	}

	public boolean isSymlink(File file) {
		return Files.isSymbolicLink(file.toPath());
	}

	public long length(File file) {
		return file.length();
	}

	/**
	 * Writes the gzip-decompressed content of inputFile to outputFile, letting the control stop it between chunks.
	 */
	public void gunzip(File inputFile, File outputFile, Control control) throws IOException {
		// Both streams are closed by try-with-resources even when the control throws mid-copy, and
		// outputFile keeps what was written up to then.
		try (InputStream in = new GZIPInputStream(new FileInputStream(inputFile)); OutputStream out = new FileOutputStream(outputFile)) {
			final byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				if (control != null) {
					// Checked after each chunk of up to 64 KiB is read and before it is written.
					control.check();
				}
				out.write(buf, 0, n);
			}
		}
	}
}
