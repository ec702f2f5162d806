/*
 * Turns one source file into an ordered list of backup block numbers by streaming its content
 * through a delta-block output stream. saveFile reads the file's history from the file manifest.
 * For a metadata-only change it returns the previous version's blocks and checksums without
 * reading any content. Otherwise it builds the stream over the shared source-block lookup cache
 * and the previous block list, has the Delegate write the file into it, then checks the streamed
 * byte count against the recorded source length. The Delegate supplies the environment, rule,
 * block handler, control and the streaming itself.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.DataDeDuplication;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.input.IInputFile;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.file.FileManifest;
import com.renrilin.backup.manifest.source.BlockLookupCache;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.delta.BlockSizes;
import com.renrilin.backup.save.delta.DeltaBlockOutputStream;
import com.renrilin.backup.save.delta.DeltaBlockResult;
import com.renrilin.backup.save.delta.ExistingBlocks;
import com.renrilin.backup.save.delta.IDeltaBlockStreamHandler;
import com.renrilin.backup.save.delta.IDeltaBlocksContext;
import com.renrilin.crypto.CryptoException;
import com.renrilin.io.Control;
import com.renrilin.io.IOUtilService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;

import gnu.trove.list.array.TLongArrayList;

import java.io.IOException;
import java.util.Objects;

public class BackupHandlerSaveFileHelper {

    private static final Logger log = LoggerFactory.getLogger(BackupHandler.class);

    private final Delegate delegate;
    /**
     * Set by each saveFile call that streams content and replaced on the next such call, so
     * close() can only reach the latest stream.
     */
    private DeltaBlockOutputStream deltaBlockStream;

    public BackupHandlerSaveFileHelper(final Delegate delegate) {
        this.delegate = Objects.requireNonNull(delegate);
    }

    /**
     * Releases the stream from the most recent streaming save; does nothing if no save has created
     * one yet.
     */
    public void close() {
        if (deltaBlockStream != null) {
            deltaBlockStream.close();
        }
    }

    public DeltaBlockResult saveFile(final FileTodo fileTodo,
                                     final IDeltaBlocksContext dBContext,
                                     final BackupFile backupFile,
                                     final IInputFile sourceFile)
            throws CryptoException, IOException, InterruptedException {
        final Stopwatch st = new Stopwatch();
        if (log.isTraceEnabled()) {
            log.trace(delegate.msg("Start building block todo list."));
        }

        final FileManifest fmf = delegate.getBackupEnv().getManifest().getFileManifest();

        FileHistory fileHistory = fmf.getFileHistory(backupFile.getFileId());
        // The history gets the backup queue's throttler before its version data and block list are
        // read below.
        fileHistory.setControl(delegate.getBackupEnv().getBackupQueue().getThrottlerInstance());

        final VersionData lastVersionData = fileHistory.getLastVersionData();
        long[] latestBlockList = fileHistory.getLatestBlockList();

        // Stays null for a file with no previous version; both the metadata-only result and
        // finish() receive it as is.
        Long lastMetadataBlockNumber = null;
        if (lastVersionData != null) {
            lastMetadataBlockNumber = lastVersionData.getMetadataBlockNumber();
        }

        // Metadata-only changes reuse the previous version's blocks and both source checksums
        // without opening the file; a missing block list becomes an empty one.
        if (fileTodo.isMetadataOnly()) {
            return new DeltaBlockResult(new TLongArrayList(latestBlockList == null ? new long[0] : latestBlockList),
                    lastVersionData.getSourceChecksum(),
                    lastVersionData.getSourceBlocksChecksum(),
                    null,
                    lastMetadataBlockNumber);
        }

        // Normalised to an empty array when the history holds no block list, so ExistingBlocks
        // always receives an array.
        if (latestBlockList == null) {
            latestBlockList = new long[0];
        }

        final BlockLookupCache cache = delegate.getBackupEnv()
                .getManifest()
                .getSourceBlockManifest()
                .getInitializedBlockLookupCache();

        // Built from the shared cache and the previous block list, then handed to the delta stream
        // together with that same cache.
        final ExistingBlocks existingBlocks = new ExistingBlocks(cache, latestBlockList);

        final BackupConfig config = delegate.getBackupEnv().getBackupTarget().getBackupManager().getConfig();

        final boolean isLocalBackup = delegate.getBackupEnv().isLocalBackup();
        // With FULL dedup, isRollingEnabled returns true at its first check, so rollingEnabled is
        // always true here; the size limits, newFile, fileSize and noCompressFile do not change it
        // and only show up in the trace log.
        final DataDeDuplication dataDeDuplication = DataDeDuplication.FULL;
        final long autoMaxFileSize = 1000000000L;
        final long autoMaxFileSizeForWan = 1000000000L;
        // A file counts as new when its history has no last version data.
        final boolean newFile = lastVersionData == null;
        final long fileSize = delegate.getSecureFileVersion().getVersion().getSourceLength();
        final boolean noCompressFile = !delegate.getRule().isCompressed();
        final boolean rollingEnabled = BackupHandlerUtilities.isRollingEnabled(
                delegate.isCloud(),
                isLocalBackup,
                dataDeDuplication,
                autoMaxFileSize,
                autoMaxFileSizeForWan,
                newFile,
                fileSize,
                noCompressFile);
        // Block sizes come from the rule, given the configuration and this file's source length.
        final BlockSizes blockSizes = delegate.getRule().getBlockSizes(config, fileSize);

        if (log.isTraceEnabled()) {
            log.trace(delegate.msg("Start streaming... " +
                    "rollingEnabled=" + rollingEnabled +
                    ", cloud=" + delegate.isCloud() +
                    ", localBackup=" + isLocalBackup +
                    ", dedup=" + dataDeDuplication +
                    ", newFile=" + newFile +
                    ", fileSize=" + fileSize +
                    ", autoMaxFileSize=" + autoMaxFileSize +
                    ", autoMaxFileSizeForWan=" + autoMaxFileSizeForWan +
                    ", noCompressFile=" + noCompressFile +
                    ", blockSizes=" + blockSizes +
                    ", sourceFile=" + sourceFile));
        }

        // Assigned to the field before streaming starts, so close() can still release it if
        // streamFile or finish throws.
        deltaBlockStream = new DeltaBlockOutputStream(cache,
                blockSizes,
                delegate.getBlockHandler(),
                dBContext,
                existingBlocks,
                rollingEnabled, delegate.getBackupEnv().getDeltaBuffer(),
                delegate.getBackupEnv().getBackupCiphers(),
                delegate.getBackupEnv().getBackupId());

        // The delegate writes the file's bytes into the stream; finish must follow and receives
        // the previous metadata block number, null for a new file.
        delegate.streamFile(sourceFile, deltaBlockStream, delegate.getControl(), new IOUtilService());
        final DeltaBlockResult deltaBlockResult = deltaBlockStream.finish(lastMetadataBlockNumber);
        deltaBlockStream.close();

        // Read after finish and close; this is the number of bytes the stream counted from
        // streamFile.
        final long actualStreamedSize = deltaBlockStream.getBytes();
        final long originalFileSize = delegate.getSecureFileVersion().getVersion().getSourceLength();

        // ensure that data was streamed for entire file
        if (originalFileSize != actualStreamedSize) {
            // Example: a recorded source length of 5000 bytes with 4096 bytes streamed logs an
            // error and throws an IOException naming the canonical path and both sizes, so no
            // result is returned.
            final String filePath = sourceFile.getNominalFile().getCanonicalPath();
            final String errorMsg = Logger.processObjects(
                    "Unable to backup file (path={}) Reason: Initial file size ({} bytes) does not match what was backed up ({} bytes) ",
                    new Object[]{filePath, originalFileSize, actualStreamedSize});
            log.error(errorMsg);
            throw new IOException(errorMsg);
        }

        if (log.isTraceEnabled()) {
            log.trace(delegate.msg("Done processing blocks. time(ms)=" + st.stop() +
                    ", #blocks=" + deltaBlockResult.getBlockNumbers().size()));
        }
        return deltaBlockResult;
    }

    /**
     * Callbacks that give saveFile everything it needs from the owning handler; streamFile is
     * called once per save that streams content.
     */
    public static interface Delegate {
        BackupEnv getBackupEnv();

        SecureFileVersion getSecureFileVersion();

        Long getBackupSetId();

        String msg(String message);

        boolean isCloud();

        IBackupRule getRule();

        IDeltaBlockStreamHandler getBlockHandler();

        Control getControl();

        /**
         * Must write the whole source file into the given stream, because saveFile afterwards
         * compares the stream's byte count with the recorded source length.
         */
        void streamFile(final IInputFile sourceFile,
                        final DeltaBlockOutputStream deltaBlockStream,
                        final Control control,
                        final IOUtilService ioUtilService)
                throws IOException;
    }
}
