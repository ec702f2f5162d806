/*
 * Handles the file-system side of a restore by wrapping the base class's path, move, copy and
 * symlink helpers and turning their false results into IOException with the path in the message.
 * applyMetadata runs after a file is written and takes four steps in order. It restores the
 * modification time, then applies the stored metadata through the handler from IMetadataServices.
 * It then falls back to the job's owner and group when needed. Last, on a non-Mac system, it folds
 * resource-fork data into an AppleDouble file.
 */
package com.renrilin.backup.handler.restoretool;

import com.renrilin.backup.restore.FilePermissionsRestoreStrategy;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.mac.appledouble.AppleDouble;
import com.renrilin.os.mac.metadata.ResourceForkFile;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.IMetadataServices;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.win.metadata.WindowsMetadataHandler;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class RestoreFileUtilityService extends ARestoreFileUtilityService {

	private static final Logger log = LoggerFactory.getLogger(RestoreFileUtilityService.class);

	public RestoreFileUtilityService() {
	}

	/**
	 * No checks are made, so callers may always go ahead with a restore.
	 */
	@Override
	public boolean isReadyForRestore() {
		return true;
	}

	@Override
	public void mkDir(File outputPath) throws RestoreToolException, IOException {
		// Only the last path element is created, so a missing parent makes mkdir fail and raises
		// IOException; a path that already exists passes untouched.
		if (!outputPath.exists()) {
			if (!outputPath.mkdir()) {
				throw new IOException("Failed to create path: " + outputPath);
			}
		}
	}

	@Override
	public void ensureRestorePath(File outputFile, boolean restoreOriginalMetadata) throws RestoreToolException, IOException {
		if (!super.ensurePath(outputFile, restoreOriginalMetadata)) {
			throw new IOException("Failed to create path for file: " + outputFile);
		}
	}

	@Override
	public void createRestoreFile(File outputFile) throws RestoreToolException, IOException {
		// createNewFile returns false when the file already exists, so a leftover output file is
		// reported as a failure rather than overwritten.
		if (!outputFile.createNewFile()) {
			throw new IOException("Failed to create path for file: " + outputFile);
		}
	}

	@Override
	public void moveRestoreFile(File tmpFile, File outputFile) throws RestoreToolException, IOException {
		if (!super.move(tmpFile, outputFile)) {
			throw new IOException("rename of file " + tmpFile.getAbsolutePath() + " to " + outputFile.getAbsolutePath() + " failed");
		}
	}

	@Override
	public void copyRestoreFile(File inputFile, File outputFile) throws RestoreToolException, IOException {
		// The base copy returns nothing, so any failure reaches the caller only as an exception
		// thrown from there.
		super.copyFile(inputFile, outputFile);
	}

	@Override
	public void symlinkRestoreFile(String srcFile, String linkFile) throws IOException, RestoreToolException {
		if (!super.symlink(srcFile, linkFile)) {
			throw new IOException("Failed create link " + linkFile + " to " + srcFile);
		}
	}

	@Override
	public void applyMetadata(RestoreJob restoreJob, IMetadataServices metadataServices, MetadataItem metadataItem) throws RestoreToolException, IOException {
		boolean metadataApplied = true;
		byte fileType = metadataItem.getFileType();
		File timeFile = null;

		long lastModTime = metadataItem.getLastModified();
		// Symlinks get no time file, so setLastModified is never called on them. A resource file
		// uses the real file behind a ResourceFile, or nothing if the output is not one. Every
		// other type uses the output file itself.
		if (FileStat.isSymlink(fileType) || FileStat.isResourceFile(fileType)) {
			if (FileStat.isResourceFile(fileType)) {
				File f = metadataItem.getOutputFile();
				if (f instanceof ResourceFile) {
					timeFile = ((ResourceFile)f).getActualFile();
				}
			}
		} else {
			timeFile = metadataItem.getOutputFile();
		}

		// A stored time of zero or less counts as unknown and leaves the file's current time in
		// place.
		if ((timeFile != null) && (lastModTime > 0)) {
			boolean result = timeFile.setLastModified(lastModTime);
			// Failures on directories are not logged.
			if (!result && !FileStat.isDirectory(fileType)) {
				log.warn("Failed to restore last mod time.  file={}, lastModTime={}", timeFile.getAbsolutePath(), new Date(lastModTime));
			}
		}

		IMetadataHandler metadataHandler = metadataServices.getHandler();

		if (metadataItem.getMetadata() != null) {
			try {
				boolean isRestorePathDirectory = false;
				// Don't set metadata on the restore path.
				if (FileStat.isDirectory(fileType) && !restoreJob.isOriginalLocation()) {
					File outputFile = metadataItem.getOutputFile();
					String restorePath = restoreJob.getRestorePath();
					int pathEqual = compareSafePaths(outputFile.getPath(), restorePath);
					if (pathEqual == 0) {
						// this is the local path that the user chose to restore
						isRestorePathDirectory = true;
						log.debug("Skip applying metadata for restore path file " + restorePath);
					}
				}

				if (!isRestorePathDirectory) {
					// On Windows the handler is told whether to use the original permissions, and
					// it must be told before applyMetadata runs.
					if (SystemProperties.isOs(Os.Windows) && (metadataHandler instanceof WindowsMetadataHandler)) {
						WindowsMetadataHandler winMetadataHandler = (WindowsMetadataHandler)metadataHandler;
						winMetadataHandler.setUseOriginalPermissions(restoreJob.getFilePermissionsRestoreStrategy() == FilePermissionsRestoreStrategy.ORIGINAL);
					}

					metadataHandler.applyMetadata(metadataItem);
					// A deferred item gets a second application pass.
					if (metadataItem.isDeferred()) {
						metadataHandler.applyMetadata(metadataItem);
					}
					// If the item was skipped as the restore-path directory, metadataApplied stays
					// true.
					metadataApplied = metadataItem.isApplied();
				}
			} catch (Exception ex) {
				String msg = "Failed to apply metadata. " + metadataItem + ", " + restoreJob + ", " + ex;
				log.warn(msg, new DebugException(msg, ex));
			}
		}

		// Ownership comes from the job's uid and gid when the metadata did not apply or when the
		// job asks for current permissions.
		if (!metadataApplied || (restoreJob.getFilePermissionsRestoreStrategy() == FilePermissionsRestoreStrategy.CURRENT)) {
			// fall back to setting the owner/group from the restore job
			changeOwnership(metadataItem.getOutputFile(), metadataItem.getFileType(), restoreJob.getOsUid(), restoreJob.getOsGid());
		}

		// off a Mac, resource data is appended to an AppleDouble file next to the data file
		if (FileStat.isResourceFile(fileType) &&
				!(SystemProperties.isOs(Os.Macintosh)) &&
				(fileType == FileStat.RESOURCE_FORK)) {
			// The fork's output file is mapped back to its data file; when no data file is found,
			// the fork is left as it is.
			File resourceFile = metadataItem.getOutputFile();
			File actualFile = ResourceForkFile.getActualFileFromSafeOutputFile(resourceFile);
			if (actualFile != null) {
				try {
					actualFile = AppleDouble.addResouceData(actualFile, resourceFile);
					// Once its data is in the AppleDouble file, the separate fork file is removed.
					resourceFile.delete();
					resourceFile = actualFile;
					changeOwnership(resourceFile, fileType, restoreJob.getOsUid(), restoreJob.getOsGid());
				} catch (Throwable t) {
					DebugException de = new DebugException("Problem appending resource data to the AppleDouble file for " + resourceFile + ", " + t, t);
					log.warn(de.getMessage(), de);
				}
			}
		}
	}

	/**
	 * Ownership changes only off Windows, only for types other than resource forks, and only when
	 * a uid is given (at least 0). A gid of -1 takes the uid, so uid 501 with gid -1 gives
	 * 501/501.
	 */
	private void changeOwnership(File resourceFile, byte fileType, long osUid, long osGid) {
		if ((!SystemProperties.isOs(Os.Windows)) && (fileType != FileStat.RESOURCE_FORK) && (osUid > -1)) {
			if (osGid == -1) {
				osGid = osUid;
			}
			log.trace("Changing owner/group to: " + osUid + "/" + osGid + " for " + resourceFile);
			lchown(resourceFile, osUid, osGid);
		}
	}
}
