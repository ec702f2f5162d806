/*
 * Saves one file version during a backup and turns each new data block into encrypted backup data.
 * executeSave picks a path by entry kind: regular and resource files are streamed through the
 * save-file helper, a symlink's target text is stored as one special block, and any other entry
 * gets only a checksum of its path. Unless the entry is a resource file, it then stores the OS
 * metadata as a special block and may skip the save. It finally builds VersionData from the
 * collected block numbers. As the delta stream handler, addNewBlock assigns a manifest block
 * number and queues the data; processBackupDataTask later compresses it if enabled, encrypts and
 * checksums it, records the source block in the manifest and sends it on.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.Compression;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.input.IInputFile;
import com.renrilin.backup.input.InputFileFactory;
import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BlockType;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.HashStrategyHandler;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.backup.ABackupDataMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.backup.save.Duration;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.SharedMemoryBackupData;
import com.renrilin.backup.save.delta.DeltaBlockOutputStream;
import com.renrilin.backup.save.delta.DeltaBlockResult;
import com.renrilin.backup.save.delta.DeltaBlockStats;
import com.renrilin.backup.save.delta.IDeltaBlockStreamHandler;
import com.renrilin.backup.save.delta.IDeltaBlocksContext;
import com.renrilin.backup.save.task.BackupDataTask;
import com.renrilin.backup.util.HashStrategyAwareFileUtil;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.IOUtilService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.nio.shared.SharedMemoryBuffer;
import com.renrilin.os.metadata.IMetadataServices;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Utf8;

import gnu.trove.list.array.TLongArrayList;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Optional;

/**
 * Boxing warnings are suppressed because Long and long values are mixed, for example in the
 * block-number comparison in shouldSkipSave.
 */
@SuppressWarnings("boxing")
public final class BackupHandler implements IDeltaBlockStreamHandler, BackupHandlerSaveSpecialDataHelper.Delegate,
        BackupHandlerSaveFileHelper.Delegate {

    private static final Logger log = LoggerFactory.getLogger(BackupHandler.class);

    private final BackupEnv env;
    private final Long backupSetId;
    private final Control control;
    private final SecureFileVersion secureFileVersion;
    private final IBackupRule rule;
    private final Stopwatch stopwatch = new Stopwatch();
    private final boolean cloud;
    private final boolean compressionEnabled;
    private final BackupCiphers.CipherCode cipherCode;
    private final IMetadataServices metadataServices;
    private final FileUtilityService fileUtilityService;

    /**
     * These null fields name the absent arguments passed to DeltaBlockResult for symlinks and
     * other non-file entries, so those results carry no delta stats.
     */
    final DeltaBlockStats noStats = null;
    final Long noLastMetadataBlockNumber = null;
    final MD5Value noSourceBlocksChecksum = null;

    private final BackupHandlerSaveSpecialDataHelper saveSpecialDataHelper;
    private final BackupHandlerSaveFileHelper saveFileHelper;

    public BackupHandler(BackupEnv env, Long backupSetId, Control control, SecureFileVersion secureFileVersion,
        IBackupRule rule) throws IOException {
        this.env = env;
        this.backupSetId = backupSetId;
        this.control = control;
        this.secureFileVersion = secureFileVersion;
        this.rule = rule;
        this.metadataServices = MetadataServices.getInstance();
        // The control is checked before any configuration lookup or helper construction takes
        // place.
        this.control.check();
        this.cloud = this.env.getBackupTarget().isCloud();
        BackupManager bm = this.env.getBackupTarget().getBackupManager();
        BackupConfig config = bm.getConfig();
        // The backup set id must be present in the config map, because the compression setting is
        // read from the entry found here.
        BackupSetConfig backupSetConfig = config.getBackupSetsConfigMap().get(backupSetId);
        Compression compression = backupSetConfig.compression.get();
        // The compression decision combines three inputs: whether the target is cloud, whether the
        // backup is local, and the set's own compression setting.
        this.compressionEnabled =
            BackupHandlerUtilities.isCompressionEnabled(cloud, this.env.isLocalBackup(), compression);
        // The block cipher code is fixed for the handler's lifetime and is used by
        // processBackupDataTask for every block it encrypts.
        this.cipherCode = bm.getBlockCipherCode();
        this.saveSpecialDataHelper = new BackupHandlerSaveSpecialDataHelper(this);
        this.saveFileHelper = new BackupHandlerSaveFileHelper(this);
        this.fileUtilityService = new FileUtilityService();
    }

    /**
     * This constructor receives all collaborators and derived flags directly, so no BackupManager
     * or config lookup happens here. Only the FileUtilityService is still created internally.
     */
    BackupHandler(BackupEnv env,
                  Long backupSetId,
                  Control control,
                  SecureFileVersion secureFileVersion,
                  IBackupRule rule,
                  IMetadataServices metadataServices,
                  boolean isCloud,
                  boolean isCompressionEnabled,
                  BackupCiphers.CipherCode cipherCode,
                  BackupHandlerSaveSpecialDataHelper saveSpecialDataHelper,
                  BackupHandlerSaveFileHelper saveFileHelper) throws IOException {
        this.env = env;
        this.backupSetId = backupSetId;
        this.control = control;
        this.secureFileVersion = secureFileVersion;
        this.rule = rule;
        this.metadataServices = metadataServices;
        this.control.check();
        this.cloud = isCloud;
        this.compressionEnabled = isCompressionEnabled;
        this.cipherCode = cipherCode;
        this.saveSpecialDataHelper = saveSpecialDataHelper;
        this.saveFileHelper = saveFileHelper;
        this.fileUtilityService = new FileUtilityService();
    }

    @Override
    public SecureFileVersion getSecureFileVersion() {
        return this.secureFileVersion;
    }

    /**
     * Closing is delegated entirely to the save-file helper, which is the only collaborator closed
     * here.
     */
    public void close() {
        saveFileHelper.close();
    }

    /**
     * Returns empty when shouldSkipSave finds no new data blocks and an unchanged metadata block.
     * Otherwise it returns the new VersionData together with the delta stats, which are null for
     * symlinks and other non-file entries.
     */
    public Optional<SaveResult> executeSave(IDeltaBlocksContext dBContext,
        InputFileFactory inputFileFactory) throws CryptoException, IOException, InterruptedException {

        // The context's data must be the FileTodo for this version; the cast fails on anything
        // else.
        FileTodo fileTodo = (FileTodo) dBContext.getData();
        BackupFile backupFile = fileTodo.getBackupFile();

        // The source file is resolved from the version's source length as it stands at this point,
        // before any snapshot size below updates it.
        File sourceFile = getSourceFile(backupFile);
        DeltaBlockResult deltaBlockResult;

        if (backupFile.isFile() || backupFile.isResourceFile()) {

            // A null result means no open strategy produced an input, and the save is aborted with
            // an IOException.
            IInputFile inputFile = inputFileFactory.openFileWithNextStrategy();
            if (inputFile == null) {
                throw new IOException("Unable to open file");
            }

            Optional<Long> snapshotSize = inputFile.getSnapshotSize();
            // When the opened input reports a snapshot size, that size replaces the version's
            // recorded source length before the data is streamed.
            snapshotSize.ifPresent(aLong -> secureFileVersion.getVersion().updateSourceLength(aLong));

            deltaBlockResult = saveFileHelper.saveFile(fileTodo, dBContext, backupFile, inputFile);
        } else if (backupFile.isSymlink()) {

            deltaBlockResult = saveSymlink(fileTodo, sourceFile);
        } else {
            // Not a file, not a symlink
            MD5Digest md5 = new MD5Digest();
            // Entries that are neither files nor symlinks have no content to store, so only their
            // path is hashed and the block list stays empty.
            md5.update(sourceFile.getPath());

            // The raw path digest is passed through HashStrategyHandler together with the backup
            // ciphers and backup id to produce the stored source checksum.
            MD5Value sourceFileChecksum =
                HashStrategyHandler.getSourceFileChecksum(md5.digest().array(), env.getBackupCiphers(),
                    env.getBackupId());

            deltaBlockResult =
                new DeltaBlockResult(new TLongArrayList(), sourceFileChecksum, noSourceBlocksChecksum, noStats,
                    noLastMetadataBlockNumber);
        }

        BlockNumChecksumPair metaDataResult = null;

        // Resource files get no metadata block and are never skipped. Their metadataBlockNumber
        // stays -1.
        if (!backupFile.isResourceFile()) {
            metaDataResult = saveMetadata(fileTodo, sourceFile);

            log.trace("Checking if we should skip fileTodo={}", fileTodo);
            if (shouldSkipSave(fileTodo.getLastVersion() != null, metaDataResult, deltaBlockResult.getDeltaStats(),
                deltaBlockResult.getLastMetadataBlockNumber())) {
                log.debug("No changed data blocks and duplicate metadata block. Skipping save for file={}", backupFile);
                return Optional.empty();
            }
        }

        // The value -1 marks a version that has no metadata block.
        long metadataBlockNumber = (metaDataResult != null ? metaDataResult.blockNumber : -1L);
        boolean refresh = fileTodo.getFileTodoIndex().isStateRefresh();

        VersionData versionData =
            buildVersionData(env.getManifest(), deltaBlockResult, metadataBlockNumber, refresh);

        return Optional
            .of(new SaveResult(versionData, deltaBlockResult.getDeltaStats()));
    }

    /**
     * Skips only if every condition holds: a previous version exists, metadata was saved, stats
     * exist, a previous metadata block number is present, zero new data blocks were written, and
     * the metadata block equals the previous one. For example, metadata block 42, zero new blocks
     * and a last number of 42 gives true, while a last number of 43 gives false. Symlinks and
     * other entries pass null stats and are never skipped.
     */
    boolean shouldSkipSave(boolean lastVersionExists, BlockNumChecksumPair metadataChecksumPair,
        DeltaBlockStats deltaBlockStats, Optional<Long> lastMetadataBlockNumber) {
        if (!lastVersionExists) {
            log.trace("Not skipping - lastVersion doesn't exist");
            return false;
        }
        if (metadataChecksumPair == null) {
            log.trace("Not skipping - metadataChecksumPair is null");
            return false;
        }
        if (deltaBlockStats == null) {
            log.trace("Not skipping - deltaBlockStats is null");
            return false;
        }
        if (lastMetadataBlockNumber.isEmpty()) {
            log.trace("Not skipping - lastMetadataBlockNumber is not present");
            return false;
        }
        if (deltaBlockStats.getNumNewBlocks() != 0) {
            log.trace("Not skipping - there are {} new data blocks", deltaBlockStats.getNumNewBlocks());
            return false;
        }
        // The Optional's Long is unboxed here, so this comparison is numeric.
        if (metadataChecksumPair.blockNumber == lastMetadataBlockNumber.get()) {
            log.trace("Skipping - metadataChecksumPair.blockNumber={} matches lastMetadataBlockNumber={}",
                metadataChecksumPair.blockNumber, lastMetadataBlockNumber.get());
            return true;
        }
        log.trace("Not skipping");
        return false;
    }

    private File getSourceFile(BackupFile backupFile) {
        // The backup file maps the version's recorded source length to the file actually read.
        return backupFile.getSourceFile(secureFileVersion.getVersion().getSourceLength());
    }

    // -------------------------------------------------------------------------
    // Stream handler methods
    // -------------------------------------------------------------------------

    @Override
    public void streamFile(IInputFile inputFile, DeltaBlockOutputStream deltaBlockStream, Control control,
        IOUtilService ioUtilService) throws IOException {

        // The env's shared read buffer is reused for every chunk, so each chunk is written to the
        // delta stream before the next read overwrites it.
        byte[] data = env.getReadBuffer();
        ReadOnlyFileStreamer io = null;

        try {
            Stopwatch stopwatch = new Stopwatch();
            // The control must be a BackupQueue.SaveControl, which holds the read-duration
            // counters.
            Duration readDuration = ((BackupQueue.SaveControl) control).getReadDuration();
            io = new ReadOnlyFileStreamer(inputFile);
            int bytesRead = 0;
            // The reset sits in the loop condition so that timing restarts right before each read.
            // The loop ends when read returns a negative count.
            while (stopwatch.reset() > -1 && (bytesRead = io.read(data)) > -1) {
                readDuration.addTimeAndBytes(stopwatch.getElapsed(), bytesRead);
                control.check();
                deltaBlockStream.write(data, 0, bytesRead);
            }
        }
        finally {
            // A close failure is rethrown, and by Java's rules it takes the place of any exception
            // already leaving the try block.
            Optional<IOException> exceptionFromClose = ioUtilService.close(io);
            if (exceptionFromClose.isPresent()) {
                throw exceptionFromClose.get();
            }
        }

        // These counters come from the delta stream's own buffering and are only logged.
        log.trace("Not-enough-data count: {}", deltaBlockStream.notEnoughDataCount);
        log.trace("Compact count: {}", deltaBlockStream.compactCount);
    }

    private BlockNumChecksumPair saveMetadata(FileTodo fileTodo, File sourceFile)
        throws IOException, CryptoException, InterruptedException {
        // A null result means the platform gave no metadata, so no metadata block is saved and
        // executeSave will not skip.
        byte[] bytes = metadataServices.getMetadataCompareBytes(sourceFile);

        if (bytes != null) {
            return saveSpecialDataHelper
                .saveSpecialData(fileTodo, bytes, env.getBackupCiphers(), env.getBackupId(),
                    env.getManifest().getSourceBlockManifest()
                        .getInitializedBlockLookupCache());
        }
        else {
            log.trace(msg("No metadata bytes for " + sourceFile));
        }
        return null;
    }

    private DeltaBlockResult saveSymlink(FileTodo fileTodo, File sourceFile)
        throws IOException, CryptoException, InterruptedException {
        BlockNumChecksumPair pair;
        TLongArrayList blocks = new TLongArrayList();
        // The symlink's target text is stored as UTF-8 special data, which yields at most one
        // block.
        String linkContents = fileUtilityService.readlink(sourceFile);

        if (linkContents != null) {
            byte[] bytes = Utf8.getBytes(linkContents);
            pair =
                saveSpecialDataHelper.saveSpecialData(fileTodo, bytes, env.getBackupCiphers(),
                    env.getBackupId(), env.getManifest().getSourceBlockManifest()
                        .getInitializedBlockLookupCache());
        }
        else {
            log.trace(msg("No symlink contents for " + sourceFile));
            pair = null;
        }

        MD5Value sourceFileChecksum;
        MD5Value sourceBlocksChecksum = null;
        // With a saved block, the file checksum is that block's strong checksum, and the blocks
        // checksum is an MD5 over those checksum bytes.
        if (pair != null) {
            blocks.add(pair.blockNumber);
            sourceFileChecksum = pair.strongChecksum;
            sourceBlocksChecksum = MD5Digest.generateChecksum(pair.strongChecksum.array());
        }
        else {
            // Without link contents, the checksum is computed from the file itself and the block
            // list stays empty.
            sourceFileChecksum =
                HashStrategyAwareFileUtil.generateFileChecksum(sourceFile, env.getBackupCiphers(),
                    env.getBackupId());
        }

        return new DeltaBlockResult(blocks, sourceFileChecksum, sourceBlocksChecksum, noStats, noLastMetadataBlockNumber);
    }

    // -------------------------------------------------------------------------
    // Block Number handler methods
    // -------------------------------------------------------------------------

    private VersionData buildVersionData(AgentManifest manifest, DeltaBlockResult deltaBlockResult,
        long metadataBlockNumber, boolean refreshList) throws IOException {

        Version version = secureFileVersion.getVersion();
        // This sets the source checksum on the shared Version object, which is the same object
        // later handed to newVersionData.
        version.setSourceChecksum(deltaBlockResult.getSourceFileChecksum());
        MD5Value sourceBlocksChecksum = deltaBlockResult.getSourceBlocksChecksum();
        TLongArrayList blockTodoList = deltaBlockResult.getBlockNumbers();
        FileHistory fileHistory = manifest.getFileManifest()
            .getFileHistory(secureFileVersion.getFileId());
        // The file history builds the version entry from the rule id, the metadata block number
        // (-1 if none), the blocks checksum and the ordered block numbers.
        VersionData versionData =
            fileHistory.newVersionData(version, rule.getRuleId(), metadataBlockNumber,
                sourceBlocksChecksum, blockTodoList.toArray(), refreshList);

        // Guarded so the version-data string is only built when trace logging is on.
        if (finer()) {
            log.trace(msg("** Done building version data. " + versionData));
        }

        return versionData;
    }

    @Override
    public long handleNewBlock(IDeltaBlocksContext context, byte[] buffer, int offset,
                               SourceBlock sourceBlock) throws IOException {
        FileTodo fileTodo = (FileTodo) context.getData();
        int length = sourceBlock.getSourceLength();
        // Only this block's bytes are wrapped, starting at offset for the source block's length,
        // and the buffer is not copied.
        ByteBuffer data = ByteBuffer.wrap(buffer, offset, length);
        return addNewBlock(fileTodo, data, sourceBlock, false);
    }

    @Override
    public long addNewBlock(FileTodo fileTodo, ByteBuffer data, SourceBlock sourceBlock, boolean specialData)
        throws IOException {
        // The block number is taken from the manifest before queuing, so the caller gets it back
        // at once, and sourceBlock already carries it when the task is processed.
        long blockNumber = env.getManifest().getSourceBlockManifest().getNewBlockNum();
        sourceBlock.setBlockNumber(blockNumber);
        env.getBackupQueue().addNewBlock(this, fileTodo, data, sourceBlock, specialData);
        return blockNumber;
    }

    /**
     * Pipeline order is compress, then encrypt, then checksum the encrypted bytes, then save the
     * source block to the manifest, then send. The source shared memory is freed in finally
     * whatever the outcome.
     */
    public void processBackupDataTask(BackupDataTask backupDataTask) throws IOException, CryptoException,
            MessageException {
        SharedMemoryBuffer sourceSharedMem = backupDataTask.getSharedMem();
        try {
            ByteBuffer data = sourceSharedMem.getBuffer();
            SourceBlock sourceBlock = backupDataTask.getSourceBlock();
            boolean specialData = backupDataTask.isSpecialData();

            // The block type starts with no flags. The compress flag and cipher code are added as
            // each step runs.
            byte type = 0;
            SharedMemoryBuffer sharedMem = null;

            // Compression requires it to be enabled for the handler, and then applies to special
            // data or to rules that ask for compression.
            boolean isCompressed = compressionEnabled && (specialData || rule.isCompressed());

            // The header length is reserved in every shared-memory buffer so the message header
            // can be placed ahead of the data.
            int headerLen = ABackupDataMessage.getMessageHeaderSize(env.getSessionCipher());

            if (isCompressed) {
                int lenToCompress = data.remaining();
                // The deflate output length bounds the compressed size so the buffer is large
                // enough even when the data does not shrink.
                int outputLen = CompressUtility.getDeflateOutputLength(lenToCompress);
                sharedMem = env.getTaskSharedMemoryForBackupData(headerLen, outputLen);

                long start = System.currentTimeMillis();
                int compressedLength = env.deflate(data, sharedMem.getBuffer());
                sharedMem.updateOriginalLimit();
                // The compressed form is kept only if it is strictly smaller; 4096 bytes
                // compressing to 4100 keeps the original data, and the compress flag stays unset.
                if (compressedLength < lenToCompress) {
                    data = sharedMem.getBuffer();
                    type = BlockType.setCompress(type);
                }
                else {
                    // The original data then goes to encryption.
                    sharedMem = null;
                    if (log.isTraceEnabled()) {
                        log.trace(msg("Compressed length >= length to compress. Don't used compressed block. compressedLength="
                                + compressedLength + ", " + sourceBlock));
                    }
                }

                ((BackupQueue.SaveControl) control).getCompressDuration().addTimeAndBytes(
                        System.currentTimeMillis() - start, lenToCompress);

                control.check();
            }

            // encrypt
            ICipherPair cipher = env.getBackupCiphers().getCipherPair(cipherCode);
            // Without a cipher for the configured code, the block cannot be stored, and a
            // QueueNotRunning is thrown.
            if (cipher == null) {
                throw new QueueNotRunning(msg("Cipher is NULL! for cipherCode=" + cipherCode));
            }

            int lenToEncrypt = data.remaining();
            int outputLen = cipher.getEncryptOutputSize(lenToEncrypt);
            // Encryption writes into a fresh shared-memory buffer sized by the cipher. The
            // reference to the compression buffer is replaced here.
            sharedMem = env.getTaskSharedMemoryForBackupData(headerLen, outputLen);

            long start = System.currentTimeMillis();
            env.encrypt(cipher, data, sharedMem.getBuffer());
            sharedMem.updateOriginalLimit();
            data = sharedMem.getBuffer();

            // The cipher code is written into the type bits so the block records how it was
            // encrypted.
            type = BlockType.setCipherCode(type, cipherCode);

            ((BackupQueue.SaveControl) control).getEncryptDuration().addTimeAndBytes(
                    System.currentTimeMillis() - start, lenToEncrypt);

            control.check();

            // The type is set only after both steps so that it reflects both compression and
            // encryption.
            sourceBlock.setType(type);

            // generate a checksum
            MD5Value backupChecksum = MD5Digest.generateChecksum(data);
            BackupData backupData = new SharedMemoryBackupData(sourceBlock, backupChecksum, sharedMem);

            // The source block, now carrying its number and type, is saved to the manifest before
            // the data is sent to the queue.
            env.getManifest().saveSourceBlock(sourceBlock);

            env.getBackupQueue().sendBackupData(backupDataTask.getFileTodo(),
                                                backupData.getBackupLength(), sourceBlock.getSourceLength(), backupData,
                                                specialData);
        }
        finally {
            // The source buffer is released only here, once its data has been compressed or
            // encrypted into another buffer.
            sourceSharedMem.free();
        }
    }

    @Override
    public void handleExistingBlock(IDeltaBlocksContext context, long blockNumber, long numSourceBytes) {
        FileTodo fileTodo = (FileTodo) context.getData();
        // An already-stored block sends no data. The queue only records how many source bytes it
        // covered.
        env.getBackupQueue().addExistingBlock(fileTodo, numSourceBytes);
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    private static boolean finer() {
        return log.isTraceEnabled();
    }

    @Override
    public String msg(String msg) {
        // The handler's toString is appended to each message so log lines name the file, rule and
        // target.
        return msg + "; " + this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + hashCode() + "[ " + env.getBackupTarget().getIdPair() + ": " +
                "fileId=" + secureFileVersion.getFileId() +
                ", ruleId=" + rule.getRuleId() +
                ", compressionEnabled=" + compressionEnabled +
                ", cipherCode=" + cipherCode +
                ", " + stopwatch +
                ", " + env.getBackupTarget() + "]";
    }

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public BackupCiphers.CipherCode getCipherCode() {
        return cipherCode;
    }

    @Override
    public BackupEnv getBackupEnv() {
        return env;
    }

    @Override
    public Long getBackupSetId() {
        return backupSetId;
    }

    @Override
    public boolean isCloud() {
        return cloud;
    }

    @Override
    public IBackupRule getRule() {
        return rule;
    }

    @Override
    public IDeltaBlockStreamHandler getBlockHandler() {
        return this;
    }

    @Override
    public Control getControl() {
        return control;
    }

    // -------------------------------------------------------------------------
    // Static Classes
    // -------------------------------------------------------------------------

    public static final class BlockNumChecksumPair {
        /**
         * Holds the block number and strong checksum returned when special data (metadata or
         * symlink text) is saved as a block.
         */
        final long blockNumber;
        final MD5Value strongChecksum;

        public BlockNumChecksumPair(long blockNumber, MD5Value strongChecksum) {
            this.blockNumber = blockNumber;
            this.strongChecksum = strongChecksum;
        }

        public long getBlockNumber() {
            return blockNumber;
        }

        public MD5Value getStrongChecksum() {
            return strongChecksum;
        }
    }

    // -------------------------------------------------------------------------
    // Nested Classes
    // -------------------------------------------------------------------------

    public static final class SaveResult {

        /**
         * Returned by executeSave; deltaStats is null for symlinks and other non-file entries.
         */
        public final VersionData versionData;
        public final DeltaBlockStats deltaStats;

        public SaveResult(VersionData versionData, DeltaBlockStats deltaStats) {
            this.versionData = versionData;
            this.deltaStats = deltaStats;
        }
    }
}
