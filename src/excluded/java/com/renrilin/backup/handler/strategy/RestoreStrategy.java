/*
 * Stages a restored file in a uniquely named temp file, then moves it into place under the right
 * name. The caller calls init, which creates the temp file and opens a handle on it, and then
 * writes through getFileChannel. finishRestore closes the handle, checks the checksum through the
 * restore tool, and moves or copies the temp file to the output path. If the output cannot be put
 * in place, it falls back to other names and records the problem on the RestoreResult. close
 * releases the handle and deletes any leftover temp file, and getOutputFile reflects any name
 * change made while finishing.
 */
package com.renrilin.backup.handler.strategy;

import com.renrilin.backup.handler.IRestoreTool;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.crypto.CryptoException;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.FileHandle;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.transport.FileType;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.UniqueId;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class RestoreStrategy<C> {
	private static final Logger log = LoggerFactory.getLogger(RestoreStrategy.class);
	/**
	 * Prefix of each staging file's name; a generated unique id is appended, giving every temp
	 * file its own name.
	 */
	@VisibleForTesting
	static final String RESTORE_TMP = ".cprestoretmp";
	@VisibleForTesting
	static final String ORIGINAL = "original";
	@VisibleForTesting
	static final String RESTORE = "restore.";
	@VisibleForTesting
	static final String FAILED = RESTORE + "failed-checksum.";

	private final Control control;
	private final IRestoreTool<C> restoreTool;
	private final FileType fileType;
	private final long sourceLength;
	private final C sourceChecksum;
	private File outputFile;
	private File tmpFile;
	private FileHandle fileHandle;
	private final RestoreJob restoreJob;
	private final FileUtilityService fileUtility;

	public RestoreStrategy(Control control, IRestoreTool<C> restoreTool, FileType fileType, long sourceLength,
			C sourceChecksum, File outputFile, RestoreJob job) {
		// Delegates with a new FileUtilityService; the eight-argument form lets a caller supply
		// its own.
		this(control, restoreTool, fileType, sourceLength, sourceChecksum, outputFile, job, new FileUtilityService());
	}

	public RestoreStrategy(Control control, IRestoreTool<C> restoreTool, FileType fileType, long sourceLength,
			C sourceChecksum, File outputFile, RestoreJob job, FileUtilityService fileUtility) {
		this.control = control;
		this.restoreTool = restoreTool;
		this.fileType = fileType;
		this.sourceLength = sourceLength;
		this.sourceChecksum = sourceChecksum;
		this.outputFile = outputFile;
		this.restoreJob = job;
		this.fileUtility = fileUtility;
	}

	File getTmpFile() {
		return tmpFile;
	}

	FileHandle getFileHandle() {
		return fileHandle;
	}

	protected final Control getControl() {
		return control;
	}

	/**
	 * Puts the temp file in the output file's own directory and falls back to the JVM temp
	 * directory only when the path has no parent, e.g. /data/a.txt is staged as
	 * /data/.cprestoretmp followed by the id.
	 */
	private File getTempFile(File outputFile) {
		File parent = outputFile.getParentFile();
		String dir;
		if (parent != null) {
			dir = parent.getAbsolutePath();
		} else {
			dir = SystemProperties.getOptional("java.io.tmpdir");
		}
		return new File(dir + "/" + RESTORE_TMP + UniqueId.generateId());
	}

	public void init() throws IOException {
		// Other file types get no temp file or handle, so tmpFile stays null and finishRestore and
		// close have nothing to move or delete.
		if (fileType.isFile() || fileType.isSymlink() || fileType.isResourceFile()) {
			try {
				log.debug("Creating temp file for, outputFile={}", outputFile);
				createTempFile();
			} catch (IOException e) {
				// Closes any handle left by the failed attempt before retrying; the retry builds a
				// fresh temp name.
				if (fileHandle != null) {
					fileHandle.close();
				}
				log.infoWithDebugStack("Tempfile create failed, attempting retry. tmpFile={}, outputFile={}", e, tmpFile,
						outputFile);
				// Only one retry is made; a second failure propagates to the caller.
				try {
					createTempFile();
					if (tmpFile.exists()) {
						log.info("Tempfile create retry attempt succeeded! tmpFile={}, outputFile{}", tmpFile, outputFile);
					}
				} catch (IOException e2) {
					log.info("Second tempfile create attempt failed! tmpFile={}, outputFile{}", e2, tmpFile, outputFile);
					throw e2;
				}
			}
		}
	}

	private void createTempFile() throws IOException {
		this.tmpFile = getTempFile(outputFile);
		setFileHandle(tmpFile);
	}

	public FileType getFileType() {
		return fileType;
	}

	private final void setFileHandle(File file) throws IOException {
		this.fileHandle = FileHandle.getFileHandle(file, true);
	}

	public File getOutputFile() {
		return outputFile;
	}

	/**
	 * Usable only after init has opened a handle and before finishRestore or close closes it.
	 */
	public FileChannel getFileChannel() {
		return fileHandle.getFileChannel();
	}

	/**
	 * Synchronized so two finishRestore calls on this instance cannot interleave.
	 */
	public synchronized void finishRestore(RestoreResult result) {
		// Closed first so the temp file is no longer held open when it is validated and moved.
		FileHandle.close(fileHandle);
		if (tmpFile != null && tmpFile.exists()) {
			try {
				boolean valid = validate(tmpFile);
				if (!valid) { // restore failed validation.
					result.setProblemChecksumFailed();
					outputFile = new File(fileUtility.prepend(outputFile, FAILED));
					// create name that signifies the file failed the restore
					// checksum verification.
					log.debug("Checksum invalid!  Restoring to different file name - outputFile={}", outputFile);
				}
				boolean newFile = false;
				// Checks the possibly renamed failed-checksum path, not necessarily the original
				// one.
				if (!outputFileExists(outputFile)) {
					// just replace the original
					try {
						replace(tmpFile, outputFile);
					} catch (IOException e) {
						if (fileType.isResourceFile()) {
							log.warn("Failed to restore resource file={}, skipping. e={}", outputFile, e.toString());
							// resource files are skipped rather than restored
							// under a different name.
						} else {
							log.warn("Problem restoring file={}, e={}", outputFile, e.toString(), e);
							newFile = true;
						}
					}
				} else {
					// destination already exists; move it aside first.
					File nextName = getNextName(outputFile);
					// Moves the existing file to the first free name of the form original1.,
					// original2. and so on, so the restored data can take its name.
					if (fileUtility.move(outputFile, nextName)) {
						try {
							replace(tmpFile, outputFile);
							// Only an overwrite job discards the moved-aside original, and only
							// after the replacement succeeded; otherwise both copies remain.
							if (restoreJob.isOverwrite()) {
								nextName.delete();
							}
						} catch (IOException e) {
							log.warn("Failed to replace {} with {}", outputFile, tmpFile);
							// roll-back the rename.
							nextName.renameTo(outputFile);
							// ensure newFile is true to guarantee file gets
							// restored under a different filename.
							newFile = true;
						}
					} else {
						log.warn("Failed to rename output file! - outputFile={}", outputFile);
						newFile = true;
					}
				}
				// Reached when the output could not be put in place: "restore." is prepended to
				// the name, and if this last replace fails, the outer catch marks the problem as
				// unknown.
				if (newFile) {
					// we weren't able to replace the original for some reason.
					// use a different filename
					outputFile = getNewFile(outputFile);
					replace(tmpFile, outputFile);

					result.setActualOutputPath(outputFile.getAbsolutePath());
					result.setProblemUnableToReplaceOriginal();
				}
			} catch (Exception e) {
				log.warn("Problem restoring file={}, e={}", outputFile, e.toString(), e);
				result.setProblemUnknown();
			}
		}
	}

	/**
	 * Removes the temp file if it still exists, e.g. when finishRestore never ran or a replace
	 * left it behind; tmpFile is cleared either way.
	 */
	public void close() {
		FileHandle.close(fileHandle);
		if (tmpFile != null && tmpFile.exists()) {
			try {
				tmpFile.delete();
			} catch (Exception e) {
				DebugException d = new DebugException("Problem deleting tmpFile=" + tmpFile + e, e);
				log.warn(d.getMessage(), d);
			}
		}
		tmpFile = null;
	}

	/**
	 * Checks the restored file's checksum against the source checksum when the
	 * job asks for validation.
	 */
	protected boolean validate(File tmpFile) {
		if (restoreJob.isValidate()) {// some calls do not validate
			log.debug("Validating outputFile={}, tmpFile={}", outputFile, tmpFile);
			C restoreChecksum = null;
			try {
				restoreChecksum = this.restoreTool.getFileChecksum();
			} catch (CryptoException e) {
				log.warn("Unable to validate checksum.", e);
				return false;
			}
			// A null source checksum skips the comparison and counts as valid, while a checksum
			// read error counts as invalid.
			if (sourceChecksum != null && !sourceChecksum.equals(restoreChecksum)) {
				// validation failed
				log.warn("Restore file FAILED checksum! - {}", outputFile);
				return false;
			}
		}
		return true;
	}

	protected boolean outputFileExists(File outputFile) {
		return outputFile.exists();
	}

	protected void replace(File tmpFile, File outputFile) throws IOException {
		// Resource files always go by copy then delete; other types try a move first and copy only
		// if the move returns false.
		if (!fileType.isResourceFile()) {
			if (fileUtility.move(tmpFile, outputFile)) {
				return;
			} else {
				log.debug("Failed to rename file.  Try copy/delete. {}", outputFile);
			}
		}
		fileUtility.copyFile(tmpFile, outputFile);
		// Runs only after copyFile returns; if the copy throws, the temp file stays in place for
		// close to remove.
		tmpFile.delete();
	}

	File getNextName(File file) {
		// Builds candidates from the on-disk form of the path.
		String correctedName = fileUtility.getPathOnDisk(file);
		File correctedFile = new File(correctedName);
		File rename = null;
		// Tries original1. through original999. and returns the first candidate that does not
		// exist; if all 999 exist, it returns the last candidate anyway.
		for (int num = 1; num < 1000; num++) {
			rename = getFile(fileUtility.prepend(correctedFile, ORIGINAL + num + "."));
			if (!fileUtility.fileExists(rename)) {
				return rename;
			}
		}
		return rename;
	}

	private File getNewFile(File file) {
		return getFile(fileUtility.prepend(file, RESTORE));
	}

	private File getFile(String decryptedPath) {
		// Passes this restore's type byte and source length along with the path, so every renamed
		// target is built with the same type as the original.
		return FileStat.getFile(FileType.toByte(fileType), decryptedPath, sourceLength);
	}

}
