/*
 * Restores one backed-up file version to a local output file. initRestoreFile must run first: it
 * works out the output path, builds the block checksum tool and the restore strategy, and records
 * the metadata item. restoreBackupData is then called once per block and writes the restored bytes
 * to the strategy's file channel until the block count is reached. finishRestore completes the
 * strategy and applies metadata, and close releases the strategy's temp file. The strategy, the
 * metadata item, the block and byte counters and the latest RestoreResult are shared state across
 * these calls.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.handler.restoretool.RestoreToolException;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.restore.LegacyRestorableBlock;
import com.renrilin.backup.restore.RestorableBlock;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathV3;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.metadata.ResourceForkFile;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.IMetadataServices;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.win.io.NamedStreamFile;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;

/**
 * Restores the blocks of a single file version to its output file.
 */
@SuppressWarnings("OverlyCoupledClass")
public class RestoreHandler {
    private static final Logger log = LoggerFactory.getLogger(RestoreHandler.class);
    /**
     * Used by injectTimestamp as the name prefix pattern; the time part uses hyphens, so the
     * prefix contains no colon.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";
    /**
     * Bytes written since the last progress log line; once progressCount reaches this,
     * restoreBackupData logs progress and resets the count to zero.
     */
    private static final long PROGRESS_COUNT = 1_000_000L;

    private final IMetadataServices metadataServices;
    private final AgentRestoreEnv restoreEnv;
    private final SecureFileVersion secureFileVersion;

    /**
     * Restores each block's data into a ByteBuffer; set in initRestoreFile, or taken from the
     * testing override.
     */
    private BlockRestoreChecksumTool<MD5Value> blockRestoreChecksumTool;
    /**
     * Validates both backup and source checksums when the checksumIncomingRestoreData config flag
     * is set, and neither when it is not.
     */
    private RestoreBlockChecksumHandler blockChecksumHandler;
    /**
     * Owns the output file, temp file and file channel; it stays null until initRestoreFile, so
     * the getters below return null before then.
     */
    private RestoreStrategy<MD5Value> restoreStrategy;
    /**
     * Built in setRestoreMetadata, rebuilt with a new last-modified time for resource files in
     * finishRestore, then applied to the restored file.
     */
    private MetadataItem metadata;
    private FileVersion fileVersion;
    /**
     * Starts when the handler is created and is stopped only when the last block is written, so
     * the logged time covers the whole restore.
     */
    private final Stopwatch stopwatch = new Stopwatch();
    /**
     * Expected block count from initRestoreFile; restoreBackupData compares numBlocksRestored
     * against it to detect completion.
     */
    private int numBlocksToRestore;
    private int numBlocksRestored;
    private long bytesRestored;
    private long progressCount;
    /**
     * Null until a result is set; callers see it through getRestoreResult as an Optional.
     */
    private RestoreResult restoreResult;
    private boolean closed = false;
    /**
     * When non-null, initBlockRestoreChecksumTool returns this instead of building a tool.
     */
    private BlockRestoreChecksumTool<MD5Value> blockRestoreChecksumToolForTesting;

    /**
     * Static and shared by every handler; getRelativePath and the static helpers use it for path
     * handling.
     */
    protected static FileUtilityService fileUtilityService = new FileUtilityService();

    public RestoreHandler(IMetadataServices metadataServices, AgentRestoreEnv restoreEnv, SecureFileVersion secureFileVersion) {
        this.metadataServices = Objects.requireNonNull(metadataServices);
        this.restoreEnv = Objects.requireNonNull(restoreEnv);
        this.secureFileVersion = Objects.requireNonNull(secureFileVersion);
    }

    public void setBlockRestoreChecksumToolForTesting(BlockRestoreChecksumTool<MD5Value> blockRestoreChecksumTool) {
        blockRestoreChecksumToolForTesting = blockRestoreChecksumTool;
    }

    /**
     * The id combines the backup entity's id pair and the file id and is passed to the factory
     * with the job's backup ciphers and the backup id.
     */
    BlockRestoreChecksumTool<MD5Value> initBlockRestoreChecksumTool(String id) {
        if (blockRestoreChecksumToolForTesting != null) {
            return blockRestoreChecksumToolForTesting;
        }

        return ClientRestoreToolFactory.createLegacyRestoreTool(
            id, restoreEnv.getBlockRestoreTool(),
            restoreEnv.getRestoreJob().getBackupCiphers(), restoreEnv.getBackupEntity().getBackupId());
    }

    public SecureFileVersion getSecureFileVersion() {
        return secureFileVersion;
    }

    /**
     * Tolerates being called before initRestoreFile, because the strategy is only touched when it
     * exists; the handler is marked closed in either case.
     */
    public void close() {
        if (restoreStrategy != null) {
            restoreStrategy.closeAndDeleteTempFile();
        }

        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public FileVersion getFileVersion() {
        return fileVersion;
    }

    public MetadataItem getMetadata() {
        return metadata;
    }

    /**
     * Steps run in order: checksum setup, output path, Windows character replacement, output file,
     * strategy init, metadata, then directory or special-file creation. Regular files get no
     * content here; their bytes come later through restoreBackupData.
     */
    public void initRestoreFile(final FileVersion fileVersion,
                                int numBlocksToRestore,
                                RestoreMetadata restoreMetadata,
                                IBackupRule rule)
        throws IOException, RestoreToolException {
        this.fileVersion = fileVersion;
        this.numBlocksToRestore = numBlocksToRestore;

        final BackupConfig config = restoreEnv.getBackupEntity().getBackupManager().getConfig();
        final boolean checksumRestoreBlocks = config.checksumIncomingRestoreData.getValue();
        // The single config flag drives both the backup and source checksum checks.
        blockChecksumHandler = new RestoreBlockChecksumHandler(checksumRestoreBlocks, checksumRestoreBlocks);
        String id = restoreEnv.getBackupEntity().getIdPair() + ": fileId=" + secureFileVersion.getFileId();
        this.blockRestoreChecksumTool = initBlockRestoreChecksumTool(id);

        RestoreJob restoreJob = restoreEnv.getRestoreJob();
        String outputPath;
        String restorePath = restoreJob.getRestorePath();
        // A null restore path means the file goes back to its original source path, with no
        // relative path computed.
        if (restorePath == null) {
            // Restore to original location
            outputPath = fileVersion.getBackupFile().getSourcePath();
        } else {
            String relativePath = getRelativePath(fileVersion);
            // For example, restorePath "/tmp/r" and relative path "Foo/a.txt" give
            // "/tmp/r/Foo/a.txt".
            outputPath = restorePath + '/' + relativePath;
            if (log.isTraceEnabled()) {
                log.trace("restoreOutputPath:: outputPath={}, restorePath={}, relativePath={}", outputPath, restorePath, relativePath);
            }
        }

        // Warning: there is a special case using fileVersion as a directory here; if we're restoring all/every
        // version and it's a directory, we shouldn't use the timestamp injection.
        if (restoreJob.isAllVersions() && fileVersion.isFile()) {
            // When every version is restored, the formatted backup timestamp and a dot are added
            // by prepend, so versions of one file get distinct output names.
            outputPath = injectTimestamp(fileUtilityService.newFile(outputPath), secureFileVersion.getTimestamp());
        }

        // Invalid Windows characters are replaced only on Windows, and only when the original
        // source path is not a Windows absolute path.
        if (SystemProperties.isOs(Os.Windows) &&
            !restoreEnv.getRestoreFileUtilityService().isWindowsAbsolutePath(fileVersion.getBackupFile().getSourcePath())) {
            outputPath = restoreEnv.getRestoreFileUtilityService().replaceInvalidWindowsCharacters(outputPath);
        }

        File outputFile = getRestoreOutputFile(fileVersion, outputPath);
        if (outputFile == null) {
            throw new IOException("Null outputFile for fileVersion=" + fileVersion + " outputPath=" + outputPath);
        }

        // The rule picks the strategy from the file type, source length and source checksum; the
        // first argument is passed as null.
        restoreStrategy = rule.getRestoreStrategy(null, blockRestoreChecksumTool,
            FileType.fromByte(fileVersion.getBackupFile().getFileType()),
            fileVersion.getVersion().getSourceLength(), fileVersion.getVersion().getSourceChecksum(), outputFile,
            restoreEnv.getRestoreJob(), restoreEnv.getRestoreFileUtilityService()
        );
        // The strategy must be initialised before setRestoreMetadata, which reads the strategy's
        // output file and file type.
        restoreStrategy.init();

        setRestoreMetadata(restoreMetadata);

        if (fileVersion.isDirectory()) {
            // Directories are created here and receive no blocks; special files become empty
            // files.
            restoreEnv.getRestoreFileUtilityService().mkDir(outputFile);
        } else if (fileVersion.isSpecialFile()) {
            log.debug("Restoring special file types is no longer supported, creating an empty file for fileVersion={}", fileVersion);
            restoreEnv.getRestoreFileUtilityService().createRestoreFile(outputFile);
        }
    }

    /**
     * Returns one of three shapes: the whole source path made non-absolute, when top-level paths
     * are duplicated or the full path is requested; the source path with a containing top-level
     * path replaced by that path's name; or just the file's own name.
     */
    String getRelativePath(FileVersion fileVersion) {
        RestoreJob job = restoreEnv.getRestoreJob();
        boolean duplicates = job.hasDuplicateTopLevelPaths();

        if (duplicates || job.isRestoreFullPath()) {
            String relativeRestorePath = fileUtilityService.nonAbsolute(fileVersion.getBackupFile().getSourcePath());
            if (log.isTraceEnabled()) {
                log.trace("restoreOutputPath:: duplicates={}, restoreFullPath={}, sourcePath={}, relativeRestorePath={}",
                    duplicates, job.isRestoreFullPath(), fileVersion.getBackupFile().getSourcePath(), relativeRestorePath);
            }
            return relativeRestorePath;
        }

        // todo: removing trailing slashes before doing comparisons
        Collection<Path> paths = job.getAllTopLevelPaths();
        // Each top-level path is checked in order, and the first one that contains this file
        // decides the result.
        for (Path otherPath : paths) {
            Path thisPath = new PathV3(fileVersion.getPath());
            if (otherPath.equals(thisPath)) {
                // An exact match with a top-level path ends the search, so the result falls
                // through to the name-only case.
                break;// Duplicate top-level paths, break and take no action
            }
            if (otherPath.contains(thisPath)) {
                // ex. restoring Foo, original location: /home/foo/Foo, replace "/home/foo/Foo" with "Foo"
                String otherComparePath = otherPath.getComparePath();
                // Directories get a trailing slash, so the replacement keeps a separator before
                // the rest of the path.
                String otherName = getRelativeRestoreName(otherPath.getName()) + (otherPath.isDirectory() ? '/' : "");
                String caseInsensitivePrefix = thisPath.isCaseSensitive() ? "" : "(?i)";
                // The compare path is matched as a literal regex, case-insensitively when the
                // file's path is not case-sensitive. The name, with each backslash doubled by
                // escape, goes in through quoteReplacement, and only the first match is replaced.
                String result = fileVersion.getBackupFile().getSourcePath()
                    .replaceFirst(caseInsensitivePrefix + quote(otherComparePath), Matcher.quoteReplacement(escape(otherName)));
                if (log.isTraceEnabled()) {
                    log.trace("restoreOutputPath:: result={}, sourcePath={}, otherComparePath={}, otherName={}",
                        result, fileVersion.getBackupFile().getSourcePath(), otherComparePath, otherName);
                }
                return result;
            }
        }

        // Reached when no top-level path contains the file or an exact match broke the loop; only
        // the last path element is used.
        String relativeRestorePath = getRelativeRestoreName(fileVersion.getPath().getName());
        if (log.isTraceEnabled()) {
            log.trace("restoreOutputPath:: relativeRestorePath={}, pathName={}", relativeRestorePath, fileVersion.getPath().getName());
        }
        return relativeRestorePath;
    }

    private static String quote(String str) {
        // Wraps the string in \Q...\E so regex metacharacters in a path match literally.
        return "\\Q" + str + "\\E";
    }

    // Doubles every backslash in the given string.
    private static String escape(String str) {
        return str.replace("\\", "\\\\");
    }

    private static String getRelativeRestoreName(String name) {
        // A Windows root name is passed through nonAbsolute; any other name is returned unchanged.
        return fileUtilityService.isWindowsRoot(name) ? fileUtilityService.nonAbsolute(name) : name;
    }

    public File getRestoreOutputFile() {
        return (restoreStrategy != null) ? restoreStrategy.getOutputFile() : null;
    }

    public String getOriginalRestoreFileName() {
        return (restoreStrategy != null) ? restoreStrategy.getOriginalFilePath() : null;
    }

    public File getTempFile() {
        return (restoreStrategy != null) ? restoreStrategy.getTmpFile() : null;
    }

    /**
     * Requires a prior initRestoreFile, since the strategy is dereferenced directly. Metadata is
     * applied only when the strategy reports success, and a failure while applying it replaces the
     * result with RESTORE_FAILED or RESTORE_TOOL_FAILED.
     */
    public void finishRestore() {
        // For a resource file wrapper, the metadata item takes the last-modified time of the real
        // file that holds the resource, not the backed-up value.
        if (restoreStrategy.getOutputFile() instanceof ResourceFile) {
            updateLastModTimeToThatOfParent();
        }

        RestoreResult result = restoreStrategy.finishRestore();
        setRestoreResult(result);
        if (!result.isOk()) {
            return;
        }

        try {
            restoreEnv.getRestoreFileUtilityService().applyMetadata(restoreEnv.getRestoreJob(), metadataServices, metadata);
        } catch (IOException ioe) {
            setRestoreResult(new RestoreResult(RestoreResult.ResultCode.RESTORE_FAILED, getOriginalRestoreFileName(), ioe.getMessage()));
        } catch (RestoreToolException rte) {
            log.info("Problem with restore tool detected while applying metadata to file {}: {}", getOriginalRestoreFileName(), rte.getMessage());
            setRestoreResult(new RestoreResult(RestoreResult.ResultCode.RESTORE_TOOL_FAILED, getOriginalRestoreFileName(), rte.getMessage()));
        }
    }

    private void updateLastModTimeToThatOfParent() {
        File outputFile = restoreStrategy.getOutputFile(); // ResourceFile is a wrapper file
        File actual = ((ResourceFile) outputFile).getActualFile(); // File containing the actual resource
        long lastMod = actual.lastModified();
        // MetadataItem is rebuilt with every other field copied unchanged, because only the
        // last-modified time changes.
        metadata = new MetadataItem(metadata.getOutputFile(),
            metadata.getFileType(),
            lastMod,
            metadata.getMetadata(),
            restoreEnv.getRestoreJob().isOriginalLocation());
    }

    /**
     * Metadata bytes are wrapped as a BackupData block and restored through the checksum tool,
     * checking only the source checksum. The result is turned into AMetadata by the metadata
     * services. Any exception is logged and the metadata item is still built, with null AMetadata.
     */
    private void setRestoreMetadata(RestoreMetadata restoreMetadata) {
        AMetadata aMetadata = null;
        RestoreJob restoreJob = restoreEnv.getRestoreJob();
        if (restoreMetadata != null) {
            try {
                long blockNumber = restoreMetadata.getBlockNumber();
                byte type = restoreMetadata.getBlockType();
                MD5Value sourceStrongChecksum = restoreMetadata.getSourceStrongChecksum();
                ByteBuffer metadata = ByteBuffer.wrap(restoreMetadata.getData());

                // The -1 arguments fill positions that the metadata block does not carry.
                BackupData bd = new BackupData(blockNumber, -1, -1, sourceStrongChecksum, (byte) -1, type, null, metadata);

                final Stopwatch timer = new Stopwatch();
                // This local variable shares the name of the metadata field and is reassigned to
                // the restored buffer; the field is set only at the end.
                metadata = blockRestoreChecksumTool.restoreBackupData(LegacyRestorableBlock.wrap(bd), new RestoreBlockChecksumHandler(false, true), false, restoreJob);
                restoreJob.getInstrumentationStats().incrementWriteMetaDataTime(timer.stop());

                if (metadata != null) {
                    aMetadata = metadataServices.buildMetadata(metadata);
                }
            } catch (Exception e) {
                log.warn(msg("Problem building restore metadata! " + e));
            }
        }
        // The last-modified time comes from the secure file version, and the output file is the
        // strategy's.
        this.metadata = new MetadataItem(restoreStrategy.getOutputFile(),        // already a local file
            FileType.toByte(restoreStrategy.getFileType()),
            secureFileVersion.getVersion().getSourceLastModified(),          // last mod date
            aMetadata,
            restoreJob.isOriginalLocation());
    }

    /**
     * Inflates a block of data and then writes it to the output file.
     *
     * @param backupData a block of data to be restored
     */
    @SuppressWarnings("ReuseOfLocalVariable")
    public void restoreBackupData(BackupData backupData) {
        RestoreStrategy<?> strategy = restoreStrategy;
        final Stopwatch totalTimer = new Stopwatch();
        RestoreJob restoreJob = restoreEnv.getRestoreJob();
        if (restoreJob == null) {
            log.warn("restoreBackupData restore job has been cleared");
            // Without a restore job the result is UNKNOWN, and no instrumentation is recorded
            // because the stats live on the job.
            setRestoreResult(new RestoreResult(RestoreResult.ResultCode.UNKNOWN, strategy.getOutputFile().getAbsolutePath()));
            return;
        }

        try {
            // Data arriving with no open file handle fails the restore. With a handle but a null
            // channel, the block is skipped and not counted.
            if ((backupData != null) && !strategy.haveFileHandle()) {
                setRestoreResult(new RestoreResult(RestoreResult.ResultCode.RESTORE_FAILED, "Missing file handle"));
                return;
            } else if ((backupData != null) && (strategy.getFileChannel() != null)) {
                @SuppressWarnings("unchecked")
                final ByteBuffer restoredData = blockRestoreChecksumTool.restoreBackupData(LegacyRestorableBlock.wrap(backupData), blockChecksumHandler, true, restoreJob);
                final FileChannel channel = strategy.getFileChannel();
                int bytesWritten;
                int len = 0;
                final Stopwatch timer = new Stopwatch();
                // FileChannel.write may write only part of the buffer, so the loop repeats until
                // the buffer is drained or a write returns zero. For example, writes of 4096 and
                // then 904 bytes give len 5000.
                do {
                    bytesWritten = channel.write(restoredData);
                    len += bytesWritten;
                } while (restoredData.hasRemaining() && (bytesWritten > 0));
                restoreJob.getInstrumentationStats().incrementWriteDataTime(timer.stop());

                numBlocksRestored++;

                bytesRestored += len;
                progressCount += len;
            }
            // Completion is an exact equality; for example, with 3 blocks expected, the third
            // counted block sets the success result.
            final boolean done = (numBlocksToRestore == numBlocksRestored);
            if (done) {
                RestoreResult result = new RestoreResult(strategy.getOutputFile().getAbsolutePath());
                setRestoreResult(result);
                log.debug(restoreEnv.getBackupEntity().getRemoteId() + ": Restored " + strategy.getOutputFile() + ", " + bytesRestored + " bytes, time(ms)=" + stopwatch.stop());
                File tempFile = restoreStrategy.getTmpFile();
                // The temp file is only closed here; close() is what deletes it.
                if (tempFile != null) {
                    restoreStrategy.closeTempFile();
                }
            } else if (progressCount >= PROGRESS_COUNT) {
                log.debug(restoreEnv.getBackupEntity().getRemoteId() + " .." + bytesRestored + " bytes restored, " + numBlocksRestored + "/" + numBlocksToRestore + " blocks, " + strategy.getOutputFile());
                progressCount = 0;
            }
        } catch (Exception e) {
            log.info(msg("Problem restoring! backupData=" + backupData + ", " + e), e);
            setRestoreResult(new RestoreResult(e, strategy.getOutputFile().getAbsolutePath()));
        }
        restoreJob.getInstrumentationStats().incrementTotalProcessingTime(totalTimer.stop());
    }

    /**
     * A Windows named stream restored off Windows, or a Mac resource fork restored off the Mac, is
     * redirected to its safe output file. The restore path is then ensured, with the flag true on
     * any OS other than Windows.
     */
    private File getRestoreOutputFile(FileVersion fileVersion, String outputPath) throws RestoreToolException, IOException {
        File file = fileVersion.getFile(outputPath);
        log.trace("Restoring fileVersion={} to outputPath={}, resulting file={}, restoreJob={}", fileVersion, outputPath, file, restoreEnv.getRestoreJob());
        if (file instanceof ResourceFile) {
            if (file instanceof NamedStreamFile) {
                if (!SystemProperties.isOs(Os.Windows)) {
                    file = ((NamedStreamFile) file).getSafeOutputFile();
                    log.debug("Changed path for Windows named stream - new path: " + file);
                }
            } else if (file instanceof ResourceForkFile) {
                if (!SystemProperties.isOs(Os.Macintosh)) {
                    file = ((ResourceForkFile) file).getSafeOutputFile();

                    log.debug("Changed path for Mac resource file to - new path: " + file);
                }
            }
        }

        log.trace("ensuring restore path={}", file);
        restoreEnv.getRestoreFileUtilityService().ensureRestorePath(file,
            !SystemProperties.getOs().equals(Os.Windows));
        return file;
    }

    public RestoreStrategy<?> getRestoreStrategy() {
        return restoreStrategy;
    }

    public Optional<RestoreResult> getRestoreResult() {
        return Optional.ofNullable(restoreResult);
    }

    public void setRestoreResult(RestoreResult restoreResult) {
        this.restoreResult = restoreResult;
    }

    private String injectTimestamp(File path, long timestamp) {
        // The formatted timestamp and a dot are handed to prepend with the file, which builds the
        // new path.
        return restoreEnv.getRestoreFileUtilityService().prepend(
            path, Time.getTimeString(new Date(timestamp), TIME_FORMAT) + ".");
    }

    private String msg(String msg) {
        // Appends this handler's toString, so warnings carry the file id, counters and backup
        // entity.
        return msg + "; " + this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '@' + hashCode() + "[ " +
            restoreEnv.getBackupEntity().getIdPair() + ": fileId=" + secureFileVersion.getFileId() +
            ", numBlocksToRestore=" + numBlocksToRestore + ", numBlocksTransferred=" + numBlocksRestored +
            ", bytesRestored=" + bytesRestored +
            ", progressCount=" + progressCount + ", " + stopwatch + ", " + restoreEnv.getBackupEntity() + ']';
    }

    public static class BlockNotFoundException extends IOException {
        private static final long serialVersionUID = -2158910402584894975L;

        public BlockNotFoundException(String s) {
            super(s);
        }
    }

    /**
     * Non-static so its warnings can use msg and include the handler's state; it only logs, and
     * the restore carries on after a checksum failure.
     */
    private final class RestoreBlockChecksumHandler extends RestoreBlockHandler {
        public RestoreBlockChecksumHandler(final boolean validateBackupChecksum, final boolean validateSourceChecksum) {
            super(validateBackupChecksum, validateSourceChecksum);
        }

        @Override
        public void backupBlockChecksumFailed(final RestorableBlock backupData, final MD5Value checksum) {
            log.warn(msg("Restore: Restore block failed backup MD5 checksum! " +
                "backupData=" + backupData + ", backupChecksum=" + checksum));
        }

        @Override
        public void sourceBlockChecksumFailed(final RestorableBlock backupData, final MD5Value checksum) {
            log.warn(msg("Restore: Restore block failed source MD5 checksum! " +
                "backupData=" + backupData + ", sourceChecksum=" + checksum));
        }
    }
}
