/*
 * Restores one backed-up item by writing its data into a temp file next to the target, then moving
 * that temp file into place once the restore finishes. A caller constructs the strategy and calls
 * init(), which creates the temp file and opens a FileHandle for files, symlinks and resource
 * files. The caller then writes through getFileChannel() and ends with either finishRestore() or
 * closeAndDeleteTempFile(). finishRestore() validates the checksum if the job asks for it, moves
 * any existing file aside, and moves the temp file in, falling back to alternate names. The
 * outcome is reported as a RestoreResult code.
 */
package com.renrilin.backup.handler.strategy;

import com.renrilin.backup.handler.IBlockRestoreChecksumTool;
import com.renrilin.backup.handler.restoretool.ARestoreFileUtilityService;
import com.renrilin.backup.handler.restoretool.RestoreFileUtilityService;
import com.renrilin.backup.handler.restoretool.RestoreToolException;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreType;
import com.renrilin.crypto.CryptoException;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.FileHandle;
import com.renrilin.logging.IntervalLogger;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Pair;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.UniqueId;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.Optional;

public class RestoreStrategy<C> {
	private static final Logger log = LoggerFactory.getLogger(RestoreStrategy.class);
	/**
	 * Shared by every instance and built with a 60000 ms interval; it throttles the
	 * missing-temp-file warning logged under MISSING_TMP_FILE_LOG_KEY.
	 */
	private static final IntervalLogger<String> missingTmpFileLog = new IntervalLogger<String>(log, 60000L);
	private static final String MISSING_TMP_FILE_LOG_KEY = "missingTmpFile";

	/**
	 * Temp file names are this prefix followed by a UniqueId, in the output file's directory.
	 */
	@VisibleForTesting
	public static final String RESTORE_TMP = ".cprestoretmp";

	/**
	 * Joined with a counter and a dot, as in "original1.", to name the existing file that is moved
	 * aside.
	 */
	@VisibleForTesting
	static final String ORIGINAL = "original";

	/**
	 * Prefix for the fallback name used when the original path cannot be replaced.
	 */
	@VisibleForTesting
	static final String RESTORE = "restore.";

	/**
	 * Prefix applied to the output name when the restored data fails its checksum.
	 */
	@VisibleForTesting
	static final String FAILED = "restore.failed-checksum.";

	private final Control control;
	private final IBlockRestoreChecksumTool<C> blockRestoreChecksumTool;
	private FileType fileType;
	private final long sourceLength;
	private final C sourceChecksum;
	/**
	 * Not final because finishRestore may redirect it to a FAILED- or RESTORE-prefixed name;
	 * originalFilePath keeps the path from construction, and every RestoreResult reports that
	 * path.
	 */
	private File outputFile;
	private final String originalFilePath;
	private File tmpFile;
	private FileHandle fileHandle;
	private final RestoreJob restoreJob;
	protected final ARestoreFileUtilityService fileUtilityService;

	/**
	 * Caches a passed check, so later validate calls skip the checksum tool; a failed check is
	 * never cached.
	 */
	private boolean checksumValid;

	public RestoreStrategy(Control control, IBlockRestoreChecksumTool<C> blockRestoreChecksumTool, FileType fileType, long sourceLength, C sourceChecksum, File outputFile, RestoreJob job) {
	    this(control, blockRestoreChecksumTool, fileType, sourceLength, sourceChecksum, outputFile, job, new RestoreFileUtilityService());
	}

    /**
     * outputFile must be non-null, since its absolute path is read here.
     */
    public RestoreStrategy(Control control, IBlockRestoreChecksumTool<C> blockRestoreChecksumTool, FileType fileType, long sourceLength, C sourceChecksum, File outputFile, RestoreJob job, ARestoreFileUtilityService fileUtilityService) {
		this.control = control;
        this.blockRestoreChecksumTool = blockRestoreChecksumTool;
        this.fileType = fileType;
		this.sourceLength = sourceLength;
		this.sourceChecksum = sourceChecksum;
		this.outputFile = outputFile;
		this.originalFilePath = outputFile.getAbsolutePath();
		this.restoreJob = job;
		this.fileUtilityService = fileUtilityService;
		this.checksumValid = false;
	}

	public File getTmpFile() {
        return tmpFile;
    }
	
	protected void setTmpFile(File tmpFile) {
		this.tmpFile = tmpFile;
	}

	FileHandle getFileHandle() {
		return this.fileHandle;
	}

	protected final Control getControl() {
		return control;
	}

	/**
	 * For example, /data/a.txt yields /data/.cprestoretmp followed by a fresh id. A relative name
	 * such as "a.txt" has no parent and triggers the IOException.
	 */
	File getTempFile(File outputFile) throws IOException {
		File parent = outputFile.getParentFile();
		if (parent == null) {
			throw new IOException("Parent directory missing");
		}

		return fileUtilityService.newFile(parent.getAbsolutePath() + "/" + RESTORE_TMP + UniqueId.generateId());
	}

	/**
	 * Directories and other types get no temp file and no handle. finishRestore returns OK at once
	 * for directories, but reports RESTORE_FAILED for any other type without a temp file.
	 */
	public void init() throws IOException, RestoreToolException {
		if (this.fileType.isFile() || this.fileType.isSymlink() || this.fileType.isResourceFile()) {
			createTempFile();
			log.debug("Creating temp file={} for outputFile={}", tmpFile.getAbsolutePath(), this.outputFile);
		}

	}

	void createTempFile() throws IOException, RestoreToolException {
		Stopwatch timer = new Stopwatch();
		// Only warns; the new temp file then replaces the stored reference.
		if (this.tmpFile != null) {
			log.warn("tmpFile already set. {}", this.tmpFile.getAbsolutePath());
		}

		File localTmpFile = getTempFile(this.outputFile);
		fileUtilityService.createRestoreFile(localTmpFile);

		// PUSH leaves the file readable by everyone but writable only by the owner. Other types
		// first clear read and write for everyone, then grant both back to the owner alone, so the
		// order of these calls matters.
		if (restoreJob.getRestoreType() == RestoreType.PUSH) {
			localTmpFile.setWritable(false, false);
			localTmpFile.setReadable(true, false);
			localTmpFile.setWritable(true, true);
		} else {
			localTmpFile.setReadable(false, false);
			localTmpFile.setWritable(false, false);
			localTmpFile.setReadable(true, true);
			localTmpFile.setWritable(true, true);
		}

		// The field is set only after permissions are applied, and the handle is opened on the
		// finished temp file.
		this.tmpFile = localTmpFile;
		this.setFileHandle(tmpFile);
		this.restoreJob.getInstrumentationStats().incrementCreateTempFileTime(timer.getElapsed());
	}

	public FileType getFileType() {
		return fileType;
	}

	void setFileHandle(File file) throws IOException {
		log.trace("Opening file={}.", file.getAbsolutePath());
		this.fileHandle = FileHandle.getFileHandle(file, true);
	}

	public File getOutputFile() {
		return this.outputFile;
	}

	public String getOriginalFilePath() {
		return originalFilePath;
	}

	public boolean haveFileHandle() {
		return this.fileHandle != null;
	}

	/**
	 * Throws NullPointerException when no handle was opened; haveFileHandle() tells callers
	 * whether one exists.
	 */
	public FileChannel getFileChannel() {
		return this.fileHandle.getFileChannel();
	}

	public synchronized RestoreResult finishRestore() {
		Stopwatch timer = new Stopwatch();
		RestoreResult result = new RestoreResult(RestoreResult.ResultCode.OK, getOriginalFilePath());

		// The handle is closed before the temp file is checksummed or moved.
		FileHandle.close(fileHandle);

		if (fileType.isDirectory()) {
            return result;
        }

        if (tmpFile != null && tmpFile.exists()) {
            try {
            	// A failed checksum does not discard the data: the temp file is still moved, but
            	// to the FAILED-prefixed name, and the result stays CHECKSUM_FAILED unless the
            	// fallback below overrides it.
            	boolean valid = validate(tmpFile);
                if (!valid) {
                    result = new RestoreResult(RestoreResult.ResultCode.CHECKSUM_FAILED, getOriginalFilePath());
                    this.outputFile = fileUtilityService.newFile(fileUtilityService.prepend(outputFile, FAILED));
                    log.debug("Checksum invalid!  Restoring to different file name - outputFile={}", outputFile);
                } 
                

                // Set when the temp file could not be placed at outputFile, which triggers the
                // RESTORE-prefixed fallback.
                boolean newFile = false;
                if (!outputFileExists(outputFile)) {
                    try {
                        replace(tmpFile, this.outputFile, true);
                    } catch (IOException e) {
                        log.warnWithDebugStack("Failed to restore file. file={} resource={} error={}", e, this.outputFile, fileType.isResourceFile(), e.getMessage());
                        // Resource files get no fallback; the failure is only logged and the
                        // current result code stands.
                        if (!fileType.isResourceFile()) {
                            newFile = true;
                        }
                    }
                } else {
                    // The existing file is moved aside without a copy fallback, and the temp file
                    // is then moved in. The moved-aside copy is deleted only for overwrite jobs.
                    // If moving the temp file in fails, the old file is renamed back and the
                    // fallback runs.
                    File nextName = getNextName(this.outputFile);
                    try {
                        replace(this.outputFile, nextName, false);
                        try {
                            replace(tmpFile, this.outputFile, true);
                            if (this.restoreJob.isOverwrite()) {
                                nextName.delete();
                            }
                        } catch (IOException e) {
                            log.warn("Failed to replace {} with {}", this.outputFile, tmpFile);
                            nextName.renameTo(this.outputFile);
                            newFile = true;
                        }
                    } catch (IOException e) {
                        log.warn("Failed to rename output file! - outputFile={}", this.outputFile);
                        newFile = true;
                    }
                }

                // This replace allows copying; if it still throws, the outer IOException handler
                // turns the result into RESTORE_FAILED.
                if (newFile) {
                    this.outputFile = getNewFile(this.outputFile);

                    replace(tmpFile, this.outputFile, true);
                    result = new RestoreResult(RestoreResult.ResultCode.UNABLE_TO_REPLACE_ORIGINAL, getOriginalFilePath());
                    result.setActualOutputPath(this.outputFile.getAbsolutePath());
                }
            } catch (RestoreToolException rte) {
                log.info("Restore tool is not available: {}", rte.getMessage());
                result = new RestoreResult(RestoreResult.ResultCode.RESTORE_TOOL_FAILED, getOriginalFilePath());
            } catch (IOException ioe) {
                log.warn("Problem restoring file {}: {}", this.getOutputFile().getAbsolutePath(), ioe.getMessage());
                result = new RestoreResult(RestoreResult.ResultCode.RESTORE_FAILED, getOriginalFilePath(), ioe.getMessage());
            } catch (Exception e) {
                log.warnWithDebugStack("Problem restoring file={}, e={}", e, this.outputFile, e.getMessage());
                result = new RestoreResult(RestoreResult.ResultCode.UNKNOWN, getOriginalFilePath());
            } finally {
                this.restoreJob.getInstrumentationStats().incrementFinishRestoreTime(timer.getElapsed());
            }
        } else {
            // Reached when init created no temp file, when closeAndDeleteTempFile already removed
            // it, or when it vanished from disk.
            missingTmpFileLog.warn(MISSING_TMP_FILE_LOG_KEY, "Temp file does not exist, restore failed. tmpFile={}", tmpFile);
            result = new RestoreResult(RestoreResult.ResultCode.RESTORE_FAILED, getOriginalFilePath());
        }

        return result;
    }

	/**
	 * Unlike closeAndDeleteTempFile, this dereferences the handle directly and throws if none was
	 * opened.
	 */
	public void closeTempFile() {
		this.fileHandle.close();
	}

	public void closeAndDeleteTempFile() {
		FileHandle.close(this.fileHandle);

		if (this.tmpFile != null && this.tmpFile.exists()) {
			try {
				this.tmpFile.delete();
				log.debug("Deleted {}", new Exception(), this.tmpFile.getAbsolutePath());
			} catch (Exception e) {
				DebugException d = new DebugException("Problem deleting tmpFile=" + tmpFile + e, e);
				log.warn(d.getMessage(), d);
			}
		}
		// Clearing the reference makes a later finishRestore report RESTORE_FAILED instead of
		// moving anything.
		this.tmpFile = null;
	}
	
	public void setFileType(FileType fileType) {
		this.fileType = fileType;
	}

	/**
	 * Returns true without any checksum work when the job does not request validation. A null
	 * source checksum accepts whatever the tool computes. A CryptoException from the tool counts
	 * as a failed check.
	 */
	protected boolean validate(File tmpFile) {
		if (restoreJob.isValidate()) {
			if (checksumValid) {
				log.debug("Checksum already validated; outputFile={}, tmpFile={}", this.outputFile, tmpFile);
				return true;
			}

			log.debug("Validating outputFile={}, tmpFile={}", this.outputFile, tmpFile);

			C restoreChecksum = null;
			try {
				restoreChecksum = this.blockRestoreChecksumTool.getFileChecksum();
			} catch (CryptoException e) {
				log.warn("Unable to validate checksum.", e);
				return false;
			}

			if (sourceChecksum != null && !sourceChecksum.equals(restoreChecksum)) {
				log.warn("Restore file FAILED checksum! - {}", this.outputFile);
				return false;
			}

			checksumValid = true;
		}
		return true;
	}

	protected boolean outputFileExists(File outputFile) {
		return outputFile.exists();
	}

	/**
	 * Non-resource files try a move first and return on success. Resource files always go straight
	 * to the copy path, so with copyAllowed false they always throw. The copy path copies,
	 * restores the parent's timestamp, then deletes the source.
	 */
	protected void replace(File srcFile, File dstFile, boolean copyAllowed) throws IOException, RestoreToolException {
		log.debug("{}: moving {} to {}", restoreJob.getRestoreType(), srcFile.getAbsolutePath(), dstFile.getAbsolutePath());

        if (!fileType.isResourceFile()) {
		    try {
	            fileUtilityService.moveRestoreFile(srcFile, dstFile);
	            return;
	        } catch (IOException e) {
	            log.debug("Failed to rename file {}: {}; trying copy", dstFile, e.getMessage());
	        }
		}

		if (!copyAllowed) {
			throw new IOException("rename of file " + srcFile.getAbsolutePath() + " to " + dstFile.getAbsolutePath() + " failed");
		}

		// Check and store a timestamp of the file we're replacing and apply
		// that timestamp to the file we're moving onto it's path if necessary
		Optional<Pair<File, Long>> maybeBackdatedTimestampPair = getBackdatedTimestampPair(dstFile);
		// The timestamp pair was captured before this copy, because writing a resource file
		// changes its parent's last-modified time.
		fileUtilityService.copyRestoreFile(srcFile, dstFile);
		maybeBackdatedTimestampPair.ifPresent(p -> backdateLastModifiedTimestamp(p.getOne(), p.getTwo()));

		final String filePath = srcFile.getAbsolutePath();
		srcFile.delete();
		log.debug("Deleted {}", new Exception(), filePath);
	}

	/**
	 * Tries "original1." through "original999." on the on-disk path and returns the first name not
	 * on disk. If all 999 exist, it returns the last candidate even though that file exists.
	 */
	File getNextName(File file) {
		String correctedName = fileUtilityService.getPathOnDisk(file, fileType.isDirectory());
		File correctedFile = fileUtilityService.newFile(correctedName);

		File rename = null;
		for (int num = 1; num < 1000; num++) {
			rename = getFile(fileUtilityService.prepend(correctedFile, ORIGINAL + num + "."));
			if (!fileUtilityService.fileExists(rename)) {
				return rename;
			}
		}
		return rename;
	}

	private File getNewFile(File file) {
		return getFile(fileUtilityService.prepend(file, RESTORE));
	}

	/**
	 * Names from getNextName and getNewFile are built here from the file type byte and source
	 * length. The FAILED name is instead built by fileUtilityService.newFile.
	 */
	private File getFile(String decryptedPath) {
		return FileStat.getFile(FileType.toByte(this.fileType), decryptedPath, this.sourceLength);
	}

	/**
	 * Check to determine whether or not we need to back date a file after overwriting the path with another file.
	 * @param dstFile the path pending to be overwritten, where it's last modified timestamp will be checked for back dating
	 * @return an Optional containing the back dated file information if such information is present or Optional#empty if not
	 */
    static Optional<Pair<File, Long>> getBackdatedTimestampPair(File dstFile) {
        // If we're restoring an resource file (ADS or resource fork), the last mod date of the destination path will be changed by restoring the file.
        // If the destination file existed previously, or had a different last mod date at the time of backup, we want to restore this timestamp.
        if (dstFile instanceof ResourceFile) {
            // File.lastModified() returns 0 for a missing file, so only an existing parent with a
            // real timestamp produces a pair.
            final File parentFile = ((ResourceFile) dstFile).getActualFile();
            if (parentFile != null && parentFile.lastModified() > 0) {
                log.debug("Destination path {} is a resource file (ADS or resource fork), tracking parent file's last modified date", dstFile);
                return Optional.of(new Pair<>(parentFile, parentFile.lastModified()));
            }
        }
        
        return Optional.empty();
    }

    /**
     * Updates the last modified timestamp of one file with the timestamp of another
     * @param lastModifiedFile the path with a last modified timestamp that was backed up as the state of the path at the time of backup
     * @param lastModifiedTimestamp the last modified timestamp we want to apply to a path
     * @return true when the timestamp is successfully updated or false when a failure occurs
     */
    static boolean backdateLastModifiedTimestamp(File lastModifiedFile, long lastModifiedTimestamp) {
        // set the last mod time on the relevant file
        final boolean modifiedSuccess = lastModifiedFile.setLastModified(lastModifiedTimestamp);

        // log result
        if (!modifiedSuccess) {
            // A failure is only logged; replace ignores the returned flag, so the restore itself
            // still succeeds.
            log.warn("Failed to restore last mod time for path={}, lastModTime={}", lastModifiedFile.getAbsolutePath(), new Date(lastModifiedTimestamp));
            return false;
        }

        log.debug("Successfully restored last mod time for path={}, lastModTime={}", lastModifiedFile.getAbsolutePath(), new Date(lastModifiedTimestamp));
        return true;
    }

}
