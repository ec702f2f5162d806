/*
 * Restores one backed-up entry by writing its data into a uniquely named temp file beside the
 * destination, then, in finishRestore, checking the checksum and moving that temp file into place.
 * For files, symlinks and resource files, init must run first: through createTempFile it sets
 * tmpFile and opens fileHandle, and callers write through getFileChannel. finishRestore closes
 * that handle and may switch outputFile to a fallback path. It reports the outcome as a
 * RestoreResult keyed to originalFilePath. Subclasses can override replace, outputFileExists and
 * validate to change how entries are moved, detected and checked.
 */
package com.renrilin.backup.handler.strategy;

import com.renrilin.backup.handler.IBlockRestoreChecksumTool;
import com.renrilin.backup.handler.restoretool.ARestoreFileUtilityService;
import com.renrilin.backup.handler.restoretool.RestoreFileUtilityService;
import com.renrilin.backup.handler.restoretool.RestoreToolException;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreResult.ResultCode;
import com.renrilin.backup.restore.RestoreType;
import com.renrilin.crypto.CryptoException;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.FileHandle;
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

/**
 * <p>
 * A RestoreStrategy encapsulates the phases of restoring a file to its original location, or to a new location.
 * </p>
 * <p>
 * Data is restored into a temporary file in the same folder as the output file. When the restore finishes, the
 * checksum is validated and the temporary file is moved into place. An existing output file is first renamed aside;
 * if the original cannot be replaced, the restored file is written to a different path.
 * </p>
 */
public class RestoreStrategy<C> {
    private static final Logger log = LoggerFactory.getLogger(RestoreStrategy.class);

    /**
     * getTempFile appends a unique id to this prefix, so several restores into one folder get
     * distinct temp names.
     */
    @VisibleForTesting
    public static final String RESTORE_TMP = ".cprestoretmp";
    
    /**
     * getNextName turns this into prefixes such as original1. and original2. for moving an
     * existing output file aside.
     */
    @VisibleForTesting
    static final String ORIGINAL = "original";
    /**
     * This prefix marks the fallback path used when the original cannot be replaced, and it also
     * starts FAILED.
     */
    @VisibleForTesting
    static final String RESTORE = "restore.";
    /**
     * This gives the prefix restore.failed-checksum., which is passed to prepend when validation
     * fails.
     */
    @VisibleForTesting
    static final String FAILED = RESTORE + "failed-checksum.";

    private final Control control;
    private final IBlockRestoreChecksumTool<C> blockRestoreChecksumTool;
    /**
     * This field is not final because setFileType can change it, and that changes how init,
     * replace, getNextName and getFile behave.
     */
    private FileType fileType;
    private final long sourceLength;
    private final C sourceChecksum;
    /**
     * finishRestore may reassign this to a failed-checksum or fallback path; results still report
     * originalFilePath.
     */
    private File outputFile;
    private final String originalFilePath;
    private File tmpFile;
    private FileHandle fileHandle;
    private final RestoreJob restoreJob;
    protected final ARestoreFileUtilityService fileUtilityService;
    /**
     * Caches a passed validation so repeated validate calls skip the checksum tool.
     */
    private boolean checksumValid;

    public RestoreStrategy(Control control, IBlockRestoreChecksumTool<C> blockRestoreChecksumTool, FileType fileType,
            long sourceLength, C sourceChecksum, File outputFile, RestoreJob job) {
        // Delegates with a default RestoreFileUtilityService; the other constructor lets a
        // different service be supplied.
        this(control, blockRestoreChecksumTool, fileType, sourceLength, sourceChecksum, outputFile, job,
                new RestoreFileUtilityService());
    }

    public RestoreStrategy(Control control, IBlockRestoreChecksumTool<C> blockRestoreChecksumTool, FileType fileType,
            long sourceLength, C sourceChecksum, File outputFile, RestoreJob job,
            ARestoreFileUtilityService fileUtilityService) {
        this.control = control;
        this.blockRestoreChecksumTool = blockRestoreChecksumTool;
        this.fileType = fileType;
        this.sourceLength = sourceLength;
        this.sourceChecksum = sourceChecksum;
        this.outputFile = outputFile;
        // The path is captured here, before finishRestore can reassign outputFile.
        this.originalFilePath = outputFile.getAbsolutePath();
        this.restoreJob = job;
        this.fileUtilityService = fileUtilityService;
        this.checksumValid = false;
    }

    /**
     * Returns a File handle to the temporary file where the data will be restored.
     * 
     * @return tmpFile
     */
    public File getTmpFile() {
        return tmpFile;
    }

    protected void setTmpFile(File tmpFile) {
        this.tmpFile = tmpFile;
    }

    /**
     * Returns the FileHandle for writing to the restored file.  Setter is only visible to package.
     * 
     * @return fileHandle
     */
    FileHandle getFileHandle() {
        return fileHandle;
    }

    protected final Control getControl() {
        return control;
    }

    /**
     * If the output path has no parent, the method throws; for example, new File("a.txt") has a
     * null parent.
     */
    File getTempFile(File outputFile) throws IOException {
        File parent = outputFile.getParentFile();
        if (parent == null) {
            throw new IOException("Parent directory missing");
        }
        // The temp file sits in the same folder as the output, so the final move in replace can be
        // a plain rename.
        return fileUtilityService.newFile(parent.getAbsolutePath() + "/" + RESTORE_TMP + UniqueId.generateId());
    }

    public void init() throws IOException, RestoreToolException {
        // Other types, such as directories, get no temp file; tmpFile stays null and finishRestore
        // just logs and returns OK.
        if (fileType.isFile() || fileType.isSymlink() || fileType.isResourceFile()) {
            // We don't actually create directories or AppleDouble files in the init stage.
            createTempFile();
            log.debug("Creating temp file={} for outputFile={}", tmpFile.getAbsolutePath(), outputFile);
        }
    }

    /**
     * Creates the temp file next to the output file, restricts its permissions and opens it for writing.
     * 
     * @throws IOException
     * @throws RestoreToolException
     */
    void createTempFile() throws IOException, RestoreToolException {
        Stopwatch timer = new Stopwatch();
        // The method warns but carries on, replacing both tmpFile and fileHandle with new ones.
        if (tmpFile != null) {
            log.warn("tmpFile already set. {}", tmpFile.getAbsolutePath());
        }

        File localTmpFile = getTempFile(outputFile);

        fileUtilityService.createRestoreFile(localTmpFile);

        // For a PUSH restore, write is cleared for everyone, read is granted to everyone, and
        // write is then re-granted to the owner only.
        if (restoreJob.getRestoreType() == RestoreType.PUSH) {
            localTmpFile.setWritable(false, false);
            localTmpFile.setReadable(true, false);
            localTmpFile.setWritable(true, true);
        } else {
            // For other restore types, read and write are cleared for everyone and then re-granted
            // to the owner alone.
            localTmpFile.setReadable(false, false);
            localTmpFile.setWritable(false, false);
            localTmpFile.setReadable(true, true);
            localTmpFile.setWritable(true, true);
        }

        // tmpFile is set only after creation and the permission changes finish, so an exception
        // above leaves the previous value in place.
        tmpFile = localTmpFile;
        setFileHandle(tmpFile);

        restoreJob.getInstrumentationStats().incrementCreateTempFileTime(timer.getElapsed());
    }

    public FileType getFileType() {
        return this.fileType;
    }

    /**
     * Opens the given file for writing.
     * 
     * @param file
     * @throws IOException
     */
    void setFileHandle(File file) throws IOException {
        log.trace("Opening file={}.", file.getAbsolutePath());
        fileHandle = FileHandle.getFileHandle(file, true);
    }

    public File getOutputFile() {
        return outputFile;
    }

    public String getOriginalFilePath() {
        return originalFilePath;
    }

    public boolean haveFileHandle() {
        return fileHandle != null;
    }

    /**
     * This needs an open handle, which means createTempFile must have run first.
     */
    public FileChannel getFileChannel() {
        return fileHandle.getFileChannel();
    }

    public synchronized RestoreResult finishRestore() {
        final Stopwatch timer = new Stopwatch();

        RestoreResult result = new RestoreResult(ResultCode.OK, getOriginalFilePath());
        // The handle is closed before validation and the move, so the temp file is not held open
        // while it is renamed or copied.
        FileHandle.close(fileHandle);

        if (tmpFile != null && tmpFile.exists()) {
            try {
                // An invalid checksum does not stop the restore: the data still lands, but under a
                // restore.failed-checksum. name, and the code is CHECKSUM_FAILED.
                boolean valid = validate(tmpFile);
                if (!valid) {
                    result = new RestoreResult(ResultCode.CHECKSUM_FAILED, getOriginalFilePath());
                    outputFile = fileUtilityService.newFile(fileUtilityService.prepend(outputFile, FAILED));
                    log.debug("Checksum invalid!  Restoring to different file name - outputFile={}", outputFile);
                }

                boolean newFile = false;

                // There are two cases. If nothing is at the destination, the temp file is moved
                // straight there. Otherwise the existing file is first moved aside and the temp
                // file takes its place.
                if (!outputFileExists(outputFile)) {
                    try {
                        replace(tmpFile, outputFile, true);
                    } catch (java.io.IOException e) {
                        log.warnWithDebugStack("Failed to restore file. file={} resource={} error={}", e, outputFile, fileType.isResourceFile(),
                            e.getMessage());
                        // If moving a resource file fails, no fallback is tried, and the result
                        // keeps its earlier code.
                        if (fileType.isResourceFile()) {
                            // We failed to create the resource file, do nothing
                        } else {
                            newFile = true;
                        }
                    }
                } else {
                    // Replace outputFile with tmpFile
                    File nextName = getNextName(outputFile);
                    try {
                        // Moving the original aside uses copyAllowed=false, so it must be a
                        // rename. For example, b.txt goes to a name prefixed original1.
                        replace(outputFile, nextName, false);
                        try {
                            replace(tmpFile, outputFile, true);
                            // With overwrite, the moved-aside original is deleted; otherwise it
                            // stays next to the restored file.
                            if (restoreJob.isOverwrite()) {
                                nextName.delete();
                            }
                        } catch (java.io.IOException e) {
                            // we were unable to replace the original with the
                            // restored. re-rename the original and restore
                            // to a new file instead.
                            log.warn("Failed to replace {} with {}", outputFile, tmpFile);
                            // The original is renamed back to its own name before the restored
                            // data goes to a fallback path.
                            nextName.renameTo(outputFile);
                            newFile = true;
                        }
                    } catch (java.io.IOException e) {
                        log.warn("Failed to rename output file! - outputFile={}", outputFile);
                        newFile = true;
                    }
                }

                if (newFile) {
                    // The fallback prefixes restore. to the current outputFile, which may already
                    // carry the failed-checksum prefix. If this move fails, the IOException
                    // handler below reports RESTORE_FAILED.
                    outputFile = getNewFile(outputFile);
                    replace(tmpFile, outputFile, true);

                    result = new RestoreResult(ResultCode.UNABLE_TO_REPLACE_ORIGINAL, getOriginalFilePath());
                    // Here the result keeps the original path, and the actual output path records
                    // where the data really went.
                    result.setActualOutputPath(outputFile.getAbsolutePath());
                }

            } catch (RestoreToolException rte) {
                // A RestoreToolException maps to RESTORE_TOOL_FAILED. An IOException maps to
                // RESTORE_FAILED with its message. Anything else maps to UNKNOWN.
                log.info("Restore tool is not available: {}", rte.getMessage());
                result = new RestoreResult(ResultCode.RESTORE_TOOL_FAILED, getOriginalFilePath());
            } catch (IOException ioe) {
                log.warn("Problem restoring file {}: {}", getOutputFile().getAbsolutePath(), ioe.getMessage());
                result = new RestoreResult(ResultCode.RESTORE_FAILED, getOriginalFilePath(), ioe.getMessage());
            } catch (Exception e) {
                log.warnWithDebugStack("Problem restoring file={}, e={}", e, outputFile, e.getMessage());
                result = new RestoreResult(ResultCode.UNKNOWN, getOriginalFilePath());
            } finally {
                // Time is recorded only when a temp file existed, since the else branch skips this
                // try.
                restoreJob.getInstrumentationStats().incrementFinishRestoreTime(timer.getElapsed());
            }
        } else {
            log.debug("Temp file does not exist. tmpFile={}", tmpFile);
        }

        return result;
    }

    /**
     * Closes the handle of the temp file.
     */
    public void closeTempFile() {
        fileHandle.close();
    }

    public void closeAndDeleteTempFile() {
        // FileHandle.close is the static form used here and in finishRestore, rather than calling
        // close on the field directly.
        FileHandle.close(fileHandle);
        if (tmpFile != null && tmpFile.exists()) {
            try {
                tmpFile.delete();
                log.debug("Deleted {}", new Exception(), tmpFile.getAbsolutePath());
            } catch (Exception e) {
                DebugException d = new DebugException("Problem deleting tmpFile=" + tmpFile + e, e);
                log.warn(d.getMessage(), d);
            }
        }
        // Clearing tmpFile means a later createTempFile doesn't warn, and a later finishRestore
        // takes the no-temp-file branch.
        tmpFile = null;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    protected boolean validate(File tmpFile) {
        // When the job does not request validation, this always returns true. A null
        // sourceChecksum accepts any restored checksum.
        if (restoreJob.isValidate()) {
            if (checksumValid) {
                log.debug("Checksum already validated; outputFile={}, tmpFile={}", outputFile, tmpFile);
                return true;
            }
            log.debug("Validating outputFile={}, tmpFile={}", outputFile, tmpFile);

            C restoreChecksum = null;
            try {
                // The restored checksum comes from blockRestoreChecksumTool; the file passed in is
                // only logged, not read here.
                restoreChecksum = blockRestoreChecksumTool.getFileChecksum();
            } catch (CryptoException e) {
                log.warn("Unable to validate checksum.", e);
                // If the checksum cannot be computed, that counts as a failure, which sends the
                // data to the failed-checksum path.
                return false;
            }
            if (sourceChecksum != null && !sourceChecksum.equals(restoreChecksum)) {
                log.warn("Restore file FAILED checksum! - {}", outputFile);
                return false;
            }

            // Only a passing comparison is cached; failures are rechecked on each call.
            checksumValid = true;
        }

        return true;
    }

    protected boolean outputFileExists(File outputFile) {
        return outputFile.exists();
    }

    protected void replace(File srcFile, File dstFile, boolean copyAllowed) throws java.io.IOException,
        RestoreToolException {
        log.debug("{}: moving {} to {}", restoreJob.getRestoreType(), srcFile.getAbsolutePath(),
            dstFile.getAbsolutePath());

        // first try to rename, if success, return
        if (!fileType.isResourceFile()) {
            // Resource files never try a rename. With copyAllowed=false they always reach the
            // throw below.
            try {
                fileUtilityService.moveRestoreFile(srcFile, dstFile);
                return;
            } catch (java.io.IOException e) {
                log.debug("Failed to rename file {}: {}; trying copy", e.getMessage(), dstFile);
            }
        }

        // A failed rename is only turned into a copy when the caller allows it; finishRestore
        // forbids this when moving the original aside.
        if (!copyAllowed) {
            throw new java.io.IOException("rename of file " + srcFile.getAbsolutePath() + " to "
                    + dstFile.getAbsolutePath() + " failed");
        }

        // Copy src to dst; for resource files, keep the parent file's last modified time.
        final Optional<Pair<File, Long>> maybeBackdatedTimestampPair = getBackdatedTimestampPair(dstFile);
        // For a resource destination, the parent file's last-modified time is read before the copy
        // and written back after it.
        fileUtilityService.copyRestoreFile(srcFile, dstFile);
        maybeBackdatedTimestampPair.ifPresent(p -> backdateLastModifiedTimestamp(p.getOne(), p.getTwo()));

        String filePath = srcFile.getAbsolutePath();
        // The source is deleted only after the copy finishes.
        srcFile.delete();
        log.debug("Deleted {}", new Exception(), filePath);
    }

    /**
     * The path is first corrected to its on-disk form. Then original1. through original999. are
     * tried, and the first unused name is returned. If all are taken, the original999. candidate
     * is returned.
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
        // This builds the fallback destination used when the original cannot be replaced.
        return getFile(fileUtilityService.prepend(file, RESTORE));
    }

    private File getFile(String decryptedPath) {
        // FileStat builds the File from the current fileType and sourceLength, so setFileType also
        // affects these names.
        return FileStat.getFile(FileType.toByte(fileType), decryptedPath, sourceLength);
    }
    
    /**
     * Fetches the last modified date of the file that {@code dstFile} is a resource for
     *
     * @param dstFile Path of the dest file
     * @return Parent file and its last modified date, if {@code dstFile} is a resource file
     */
    static Optional<Pair<File, Long>> getBackdatedTimestampPair(final File dstFile) {
        // The result is empty unless the destination is a ResourceFile whose parent reports a
        // positive lastModified. File.lastModified returns 0 for a missing file, so a missing
        // parent also gives empty.
        if(dstFile instanceof ResourceFile) {
            final File parentFile = ((ResourceFile)dstFile).getActualFile();
            if (parentFile != null && parentFile.lastModified() > 0) {
                log.debug("Destination path {} is a resource file (ADS or resource fork), tracking parent file's last modified date", dstFile);
                return Optional.of(new Pair<>(parentFile, parentFile.lastModified()));
            }
        }
        return Optional.empty();
    }
    
    /**
     * Overwrites the last modified time of <code>lastModifiedFile</code> with the given <code>lastModifiedTimestamp</code>.
     * @param lastModifiedFile The file to override the last modified date
     * @param lastModifiedTimestamp The timestamp to set
     * @return true if the date was overwritten, false if not.
     */
    static boolean backdateLastModifiedTimestamp(final File lastModifiedFile, final long lastModifiedTimestamp) {
        // The outcome of setLastModified is passed back, so callers can tell whether the timestamp
        // stuck.
        final boolean modifiedSuccess = lastModifiedFile.setLastModified(lastModifiedTimestamp);
        if (!modifiedSuccess) {
            log.warn("Failed to restore last mod time for path={}, lastModTime={}", lastModifiedFile.getAbsolutePath(), new Date(lastModifiedTimestamp));
            return false;
        } else {
            log.debug("Successfully restored last mod time for path={}, lastModTime={}", lastModifiedFile.getAbsolutePath(), new Date(lastModifiedTimestamp));
            return true;
        }
    }
}
