/*
 * Runs the source side of a manifest sync with the remote target as a fixed sequence: backup
 * paths, then transaction log, then block manifest, then properties, then a final revalidation.
 * performNextStep picks the first step whose validity flag is still false. Steps that need no
 * reply set their flag and continue straight away. Steps that ask the target for data return
 * early, and the matching receiveMessage handler sets the flag and calls performNextStep again.
 * Large block manifest and file manifest transfers arrive in chunks, and a resume record number
 * stored in SourceArchiveProperties after each chunk lets an interrupted transfer continue.
 * Transaction log results are handed to a background work queue that only exists between open and
 * close.
 */
package com.renrilin.backup.manifest.source;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.manifest.CorruptionDetectedEvent;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BackupFileHistory;
import com.renrilin.backup.manifest.BlockConfirmation;
import com.renrilin.backup.manifest.BlockManifestRuntimeException;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.IMultiBlockManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.SyncHandler;
import com.renrilin.backup.manifest.TransactionLog;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.file.FileManifest;
import com.renrilin.backup.manifest.file.FileManifestEntry;
import com.renrilin.backup.manifest.maintenance.ClearTxLogException;
import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.backup.manifest.transaction.CorruptionDetected;
import com.renrilin.backup.manifest.transaction.FileRefresh;
import com.renrilin.backup.manifest.transaction.FileRemoved;
import com.renrilin.backup.manifest.transaction.FileTruncated;
import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.manifest.transaction.MissingParent;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted;
import com.renrilin.backup.manifest.transaction.VersionReductionPoint;
import com.renrilin.backup.manifest.transaction.VersionReductionStarted;
import com.renrilin.backup.manifest.transaction.VersionRemoved;
import com.renrilin.backup.message.manifest.sync.BackupFileHistoriesMessage;
import com.renrilin.backup.message.manifest.sync.BlockManifestDataMessage;
import com.renrilin.backup.message.manifest.sync.GetBackupFileHistoriesMessage2;
import com.renrilin.backup.message.manifest.sync.GetBlockManifestMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentNotFoundMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentNotFoundResponseMessage;
import com.renrilin.backup.message.manifest.sync.SyncBackupPathsMessage;
import com.renrilin.backup.message.manifest.sync.SyncManifestPropertiesMessage;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogMessage;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogResultMessage;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.concurrent.WaitLock;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.io.path.SecurePathSetBuilder;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.SizedMap;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Source-side sync handler whose state (validity flags, the timestamp of the current sync,
 * control) comes from SyncHandler. This subclass adds the target's last block number, a work
 * queue, a path cache and a lock for missing-parent lookups.
 */
public class SourceSyncHandler extends SyncHandler {

    private static final Logger log = LoggerFactory.getLogger(SourceSyncHandler.class);

    /**
     * Last block number reported by the target, set from outside through setServerLastBlockNum.
     * syncBlockManifest compares it with the local last block number, and a value of -1 or below
     * is treated as "target has no blocks", which clears the local block manifest.
     */
    private long serverLastBlockNum;
    /**
     * Created lazily by getCache with a size of 10000 and handed to every reduce job built by
     * buildReduceJob, so those jobs share one cache. close clears it but keeps the instance.
     */
    private SizedMap<FileId, String> securePathCache;
    /**
     * Created by open only when enableWorker is true. close shuts it down and drops it only when
     * super.close reports a change. The handler for SyncTransactionLogResultMessage throws if this
     * is null, so transaction log results can only be processed on a handler opened with the
     * worker.
     */
    private BackgroundWorkQueue clientWorkQueue;
    /**
     * Non-null only while applyTargetTransactionsAtSource is waiting for the target's reply to a
     * MissingParentNotFoundMessage. The MissingParentNotFoundResponseMessage handler signals it to
     * end that wait.
     */
    private WaitLock missingParentLock;
    protected final BackupClientV1 backupEntity;

    public SourceSyncHandler(BackupClientV1 backupEntity) {
        super(backupEntity);
        this.backupEntity = backupEntity;
    }

    private SourceArchiveProperties getClientProps() throws IOException {
        return mgr().getProperties();
    }

    @Override
    protected SourceManifestManager mgr() {
        return backupEntity.getManifestMgr();
    }

    @Override
    protected BackupClientV1 getBackupEntity() {
        return this.backupEntity;
    }

    /**
     * The work queue is torn down only when the base close actually changed state, which keeps a
     * second close call from touching an already dropped queue. The path cache is cleared on every
     * call.
     */
    @Override
    public synchronized boolean close() {
        boolean changed = super.close();
        if (changed && clientWorkQueue != null) {
            clientWorkQueue.close();
            clientWorkQueue = null;
            // Short pause after closing the queue, before close returns.
            ThreadUtils.delay(100);
        }
        if (securePathCache != null) {
            securePathCache.clear();
        }

        return changed;
    }

    @Override
    public synchronized void open(long syncTimestamp, boolean txValid, boolean bmfValid, boolean propsValid, boolean pathsValid) {
        open(syncTimestamp, txValid, bmfValid, propsValid, pathsValid, true);
    }

    /**
     * Passing enableWorker=false leaves clientWorkQueue null, so any later transaction log result
     * message fails with a DebugRuntimeException.
     */
    public synchronized void open(long syncTimestamp, boolean txValid, boolean bmfValid, boolean propsValid, boolean pathsValid, boolean enableWorker) {
        super.open(syncTimestamp, txValid, bmfValid, propsValid, pathsValid);
        if (enableWorker) {
            // The queue name carries the sync timestamp set by super.open.
            clientWorkQueue = new BackgroundWorkQueue("Sync-" + timestamp, 1);
        }
    }

    private SizedMap<FileId, String> getCache() {
        if (securePathCache == null) {
            securePathCache = new SizedMap<FileId, String>(10000);
        }
        return securePathCache;
    }

    public void setServerLastBlockNum(long serverLastBlockNum) {
        this.serverLastBlockNum = serverLastBlockNum;
    }

    /**
     * Used as the final step once all four flags are valid, and as the fallback when a reply is
     * unusable. It closes this handler first and then asks the client to revalidate its manifest.
     */
    void revalidate() {
        close();
        backupEntity.revalidateManifest();
    }

    /**
     * Entry point that starts the flag-driven step sequence. Each call runs only as far as the
     * first step that must wait for a target reply.
     */
    public void syncManifest() throws IOException, MessageException {
        performNextStep();
    }

    /**
     * The order is paths, transaction log, block manifest, properties. Example: with only bmfValid
     * and propsValid false, syncBlockManifest runs. If the block numbers already match it sets
     * bmfValid and recurses into syncProperties, which sets propsValid and recurses once more into
     * revalidate.
     */
    private void performNextStep() throws IOException, MessageException {
        backupEntity.setValidateTime();
        // Paths go first, and syncBackupPaths marks them valid before recursing, so this branch is
        // not re-entered in the same pass.
        if (!pathsValid) {
            log.trace(msg("syncManifest: calling syncBackupPaths..."));
            syncBackupPaths(true);
        } else if(!txValid) {
            log.trace(msg("syncManifest: calling syncTransactionLog..."));
            // syncTransactionLog does not set txValid itself. The flow stops here until the
            // target's reply is handled.
            syncTransactionLog();
        } else if(!bmfValid) {
            log.trace(msg("syncManifest: calling syncBlockManifest - serverLastBlockNum=" + serverLastBlockNum));
            syncBlockManifest(true);
        } else if(!propsValid) {
            log.trace(msg("syncManifest: calling syncProperties..."));
            syncProperties(true);
        } else {
            revalidate();
        }
    }

    /**
     * Brings the local block manifest in line with serverLastBlockNum. A longer local manifest is
     * cut back locally, a shorter one is refilled from the target, and equal lengths are accepted
     * as valid. followWithNextStep controls whether a locally settled outcome continues into the
     * next step.
     */
    void syncBlockManifest(boolean followWithNextStep) throws IOException, MessageException {
        backupEntity.setValidateTime();

        AgentManifest manifest = openAndConfirmManifest();
        if (manifest == null) {
            return;
        }
        try {
            MultiSourceBlockManifest bmf = manifest.getSourceBlockManifest();
            bmf.resetNewBlockNumber();

            // Example: local 120 and server 100 truncates after block 100. Local 120 and server -1
            // clears everything. Local 80 and server 100 requests data from the target. 100 and
            // 100 is accepted unchanged.
            long sourceLastBlockNum = bmf.getLastBlockNum();
            SourceArchiveProperties clientProps = getClientProps();
            if (sourceLastBlockNum > serverLastBlockNum) {
                // Truncation only makes sense when the target has at least one block number.
                // Otherwise the whole local manifest is dropped.
                if (serverLastBlockNum > -1) {
                    log.info(msg("syncBlockManifest: Truncating source bmf to serverLastBlockNum=" + serverLastBlockNum));
                    bmf.truncateAfterBlockNumber(serverLastBlockNum);
                } else {
                    log.info(msg("syncBlockManifest: Clearing source bmf! - serverLastBlockNum=" + serverLastBlockNum));
                    bmf.clear();
                    // Update our bmf resume record record number to zero
                    clientProps.setBmfRecordNumber(0).store();
                }
                // After we truncate the bmf on the client we can valid bmf
                bmfValid = true;
                if (followWithNextStep) {
                    performNextStep();
                }
            } else if (sourceLastBlockNum < serverLastBlockNum) {
                // A positive stored record number means an earlier chunked download was
                // interrupted and can resume from that record instead of restarting.
                long bmfRecordNumber = clientProps.getBmfRecordNumber();
                if (bmfRecordNumber > 0) {
                    long numRecords = bmf.getNumRecords();
                    // The resume point is trusted only if the local manifest already holds at
                    // least that many records. Example: resume record 500 with only 400 local
                    // records resets to 0 and starts over.
                    if (bmfRecordNumber <= numRecords) {
                        log.info(msg("syncBlockManifest: RESUME Replacing source bmf! - bmfRecordNumber=" + bmfRecordNumber + ", serverLastBlockNum=" + serverLastBlockNum + ", " + bmf));
                    } else {
                        log.warn(msg("syncBlockManifest: Resume point found but INCORRECT numRecords! - bmfRecordNumber=" + bmfRecordNumber + ", serverLastBlockNum=" + serverLastBlockNum + ", " + bmf));
                        bmfRecordNumber = 0;
                    }
                }

                // A fresh download clears the local manifest and zeroes the stored resume number
                // before requesting from record 0, so stale records are not mixed with new ones.
                if (bmfRecordNumber == 0) {
                    bmf.clear();
                    clientProps.setBmfRecordNumber(0).store();
                    log.info(msg("syncBlockManifest: REPLACING source bmf! - serverLastBlockNum=" + serverLastBlockNum + ", " + bmf));
                }
                // The reply arrives as one or more BlockManifestDataMessage chunks. bmfValid stays
                // false until the chunk marked done is handled.
                sendMessage(new GetBlockManifestMessage(timestamp, bmfRecordNumber));
            } else {
                log.info(msg("syncBlockManifest: LAST BLOCK NUMS MATCH! - serverLastBlockNum=" + serverLastBlockNum));
                bmfValid = true;
                if (followWithNextStep) {
                    performNextStep();
                }
            }
        } finally {
            // The manifest is closed even when performNextStep or a send throws.
            mgr().closeManifest(manifest);
        }
    }

    private void sendMaintenanceRequired() {
        backupEntity.maintainArchive(true);
    }

    /**
     * Appends one chunk of the target's block manifest to the local one, checking each non-removed
     * block against the local data before keeping it. After every chunk it updates the resume
     * record number, and on the final chunk it marks the block manifest valid and moves to the
     * next step.
     */
    public void receiveMessage(BlockManifestDataMessage message) throws Exception {
        if (!confirmMessage(message)) {
            return;
        }
        backupEntity.setValidateTime();

        AgentManifest manifest = openAndConfirmManifest();
        if (manifest == null) {
            return;
        }
        try {
            byte[] blockData = message.getData();
            boolean done = message.isDone();
            long firstRecordNum = message.getFirstRecordNum();
            long totalNumRecords = message.getTotalNumberRecords();

            // Each record is exactly 34 bytes: 8 for the block number, 4 for the length, 4 for the
            // weak checksum, 16 for the MD5, 1 for the state and 1 for the type. Example: 340
            // bytes gives 10 records, while 350 bytes is rejected.
            if (blockData.length % 34 != 0) {
                throw new DebugRuntimeException(msg("UNEXPECTED block data length=" + blockData.length));
            }
            int numRecords = blockData.length / 34;

            BackupClientStats.SyncProgressStats progress = new BackupClientStats.SyncProgressStats(false, firstRecordNum, totalNumRecords);
            log.info(msg("BlockManifestDataMessage: Accepting block manifest - done=" + done + ", numInMsg=" + numRecords + ", progress=" + progress));
            backupEntity.setSyncProgressStats(progress);
            backupEntity.sendEvent(new BackupStatsChangedEvent(backupEntity));

            MultiSourceBlockManifest bmf = manifest.getSourceBlockManifest();
            File path = bmf.getPath();
            // Read once before the loop. Every record is compared with this starting value rather
            // than with blocks added in this chunk.
            long lastBlockNum = bmf.getLastBlockNum();
            ByteBuffer buffer = ByteBuffer.wrap(blockData);
            for (long i = 0; i < numRecords; ++i) {
                SourceBlock block = getSourceBlockFromByteBuffer(buffer);

                // Only take blocks with a valid block number beyond the current last block
                long blockNumber = block.getBlockNumber();
                // Example: with a local last block of 99, block 100 is taken, while 99 or a
                // negative number is skipped.
                if (blockNumber > -1 && blockNumber > lastBlockNum) {
                    // Removed blocks carry no data to check, so only a removed-block placeholder
                    // with the same number is stored.
                    if (block.isRemoved()) {
                        bmf.addExistingBlockRecord(SourceBlock.newRemovedBlock(blockNumber));
                    } else {
                        // Confirm the block against the target block
                        try {
                            // Absolute position of the record in the target's manifest. Example: a
                            // chunk starting at record 1000 gives index 5 the record number 1005.
                            long recordNum =  firstRecordNum + i;
                            // A block that fails confirmation is logged and dropped instead of
                            // failing the whole chunk.
                            BlockConfirmation.confirmBlock(block, recordNum, path);
                            bmf.addExistingBlockRecord(block);
                        } catch (BlockConfirmation.BadBlock e) {
                            log.warn("BadBlock! Ignoring. " + block + ", " + e + ", " + path);
                        }
                    }
                }

                // Checks the sync control at i = 0, 100, 200 and so on, so a long chunk can be
                // interrupted. A SyncStopped is caught below and only logged.
                if (i % 100 == 0) {
                    control.check();
                }
            }

            // The final chunk sets bmfValid before confirmation runs. The finally block zeroes the
            // resume number even if confirmation throws, so a failed final step does not leave a
            // resume point behind.
            if (done) {
                bmfValid = true;
                try {
                    // The target's last block number is passed on so
                    // confirmBlockManifestReplacement can pad the local manifest up to it.
                    long otherLastBlockNumber = message.getLastBlockNumber();
                    confirmBlockManifestReplacement(bmf, otherLastBlockNumber);
                    bmf.resetNewBlockNumber();
                    bmf.reset();
                } finally {
                    // Update our file manifest bmf resume record number
                    getClientProps().setBmfRecordNumber(0).store();
                }
                log.info(msg("BlockManifestDataMessage: After replace of BMF. " + bmf));
                if (finest()) {
                    log.trace(msg("BlockManifestDataMessage: Dumping source bmf *after*"));
                    bmf.dumpBMF(dumpName(".after.csv"));
                }
                // Continues the sequence, normally with syncProperties.
                performNextStep();
            } else {
                // Update our file manifest bmf resume record number
                long endRecordNumber = firstRecordNum + numRecords;
                getClientProps().setBmfRecordNumber(endRecordNumber).store();
            }
        } catch (SyncStopped e) {
            log.info(msg("BlockManifestDataMessage: STOPPED"));
        } catch (BlockManifestRuntimeException e) {
            // A block manifest error triggers a request for archive maintenance and a clear of the
            // local transaction log before the handler is closed.
            sendMaintenanceRequired();
            manifest.getTxLog().clear();
            logAndClose(msg("BlockManifestDataMessage: BlockManifestRuntimeException receiving block manifest data! TxLog cleared and required maintenance requested. " + e), e);
        } catch (Throwable e) {
            // Any other failure closes the handler. The manifest is still closed in the finally
            // below.
            logAndClose("Problem receiving block manifest data!", e);
        } finally {
            mgr().closeManifest(manifest);
        }
    }

    /**
     * Makes the local last block number agree with the target's after a full replacement and logs
     * how many blocks were skipped. A target value of -1 or below skips the padding step.
     */
    private void confirmBlockManifestReplacement(IMultiBlockManifest bmf, long otherLastBlockNumber) throws IOException {
        if (otherLastBlockNumber > -1) {
            long thisLastBlockNumber = bmf.getLastBlockNum();
            // Example: the target reports 500 and the local manifest ends at 497. A removed-block
            // record numbered 500 is appended, so the local last block number becomes 500.
            if (otherLastBlockNumber != thisLastBlockNumber) {
                // Log this as a warning and add a removed block up to the other last block number
                DebugException d = new DebugException(msg("Last block nums DO NOT MATCH, add existing blocks to get to other last block number! otherLastBlockNumber=" + otherLastBlockNumber + ", thisLastBlockNumber=" + thisLastBlockNumber));
                log.warn(d.getMessage(), d);
                SourceBlock lastBlock = SourceBlock.newRemovedBlock(otherLastBlockNumber);
                bmf.addExistingBlockRecord(lastBlock);
            }
        }

        // Log this as a warning for tracking purposes with skipped blocks
        if (bmf instanceof MultiSourceBlockManifest) {
            // The skipped count is only available from MultiSourceBlockManifest, so other manifest
            // types skip this warning.
            long numSkipped = ((MultiSourceBlockManifest) bmf).getNumSkipped();
            if (numSkipped > 0) {
                DebugException d = new DebugException(msg("Blocks SKIPPED during sync! numSkipped=" + numSkipped));
                log.warn(d.getMessage(), d);
            }
        }
    }

    /**
     * Reads one 34-byte record in the same field order that receiveMessage's length check assumes,
     * moving the buffer position forward by exactly one record. The buffer uses ByteBuffer's
     * default big-endian order.
     */
    private static SourceBlock getSourceBlockFromByteBuffer(ByteBuffer record) {
        // The read order must match the target's layout. Reordering these reads would shift every
        // later field.
        long blockNumber = record.getLong();
        int sourceLen = record.getInt();
        int sourceWeak = record.getInt();
        byte[] sourceMD5 = new byte[16];
        record.get(sourceMD5);
        byte state = record.get();
        byte type = record.get();
        return new SourceBlock(blockNumber, sourceLen, sourceWeak, new MD5Value(sourceMD5), state, type);
    }

    /**
     * Sends the client's identity properties to the target. No reply is awaited, so propsValid is
     * set as soon as the send returns.
     */
    void syncProperties(boolean performNextStep) throws IOException, MessageException {
        backupEntity.setValidateTime();

        BackupSourceIdentityProperties props = backupEntity.getBackupSourceIdentityProperties();
        log.debug(msg("syncProperties: Sending props=" + props));
        sendMessage(new SyncManifestPropertiesMessage(timestamp, props));
        propsValid = true;
        if (performNextStep) {
            performNextStep();
        }
    }

    /**
     * Sends the checksum of the newest local transaction so the target can work out where the two
     * logs diverge. The reply is handled by receiveMessage(SyncTransactionLogResultMessage).
     */
    void syncTransactionLog() throws IOException, MessageException {
        backupEntity.setValidateTime();

        AgentManifest manifest = openAndConfirmManifest();
        if (manifest == null) {
            return;
        }
        try {
            ITransaction lastTx = manifest.getTxLog().getLastTransaction();
            if (fine()) {
                log.debug(msg("syncTransactionLog: Sending last tx=" + lastTx));
            }
            if (lastTx != null) {
                sendMessage(new SyncTransactionLogMessage(timestamp, lastTx.getTxChecksum()));
            } else {
                // An empty local log gives no checksum to compare, so the sync restarts through
                // revalidate.
                log.warn(msg("NULL last tx found, unexpected.  Re-validate!"));
                revalidate();
            }
        } finally {
            mgr().closeManifest(manifest);
        }
    }

    /**
     * Checks the target's transaction log verdict and hands it to the background work queue, so
     * the heavier processing runs off the message thread. Any failure here closes the handler.
     */
    public void receiveMessage(SyncTransactionLogResultMessage message) {
        if (!confirmMessage(message)) {
            return;
        }
        backupEntity.setValidateTime();
        try {
            MD5Value lastTargetTxChecksum = message.getLastTxChecksum();
            List<ITransaction> targetTxs = message.getTransactions();

            // A reply carrying neither a checksum nor transactions gives nothing to act on, so the
            // manifest is revalidated.
            if (lastTargetTxChecksum == null && targetTxs == null) {
                log.warn(msg("SyncTransactionLogResultMessage: UNEXPECTED, both values are NULL. Re-validate!"));
                revalidate();

            } else {
                // Copied to a local so a concurrent close cannot null it between the check and the
                // enqueue.
                BackgroundWorkQueue queue = clientWorkQueue;
                if (queue == null) {
                    throw new DebugRuntimeException("CLIENT WORK QUEUE IS NULL! - message=" + message);
                }
                // The work item receives the message, the client and this handler. It does not run
                // inside this method.
                SyncTransactionLogOnSourceWork<BackupClientV1> work = new SyncTransactionLogOnSourceWork<BackupClientV1>(message, backupEntity, this);
                queue.enqueue(work);
            }
        } catch (Throwable e) {
            logAndClose("Problem receiving sync tx log result!", e);
        }
    }


    /**
     * Applies, in list order, transactions that the target recorded and the source has not. Each
     * recognised type updates the local manifest or queues follow-up work, and is then committed
     * to the local transaction log. The return value counts the committed transactions. An
     * unrecognised type is neither applied nor committed.
     */
    int applyTargetTransactionsAtSource(List<ITransaction> targetTxs,
                                                AgentManifest manifest, Collection<SecurePathSet> securePathSets,
                                                RetentionPolicy retentionPolicy) throws IOException, MessageException, ClearTxLogException{
        log.debug(msg("TX-CLIENT: REMOTE MATCH; Remote match found, applying #remote txs=" + targetTxs.size()));
        TransactionLog txLog = manifest.getTxLog();
        int numTransactionsApplied = 0;
        for (ITransaction tx : targetTxs) {
            // Checked before each transaction, so a stop can land between two transactions that
            // were already committed.
            control.check();
            boolean applied = true;
            if (tx instanceof BlockRemoved) {
                long blockNum = ((BlockRemoved) tx).getBlockNumber();
                SourceBlock block = manifest.getSourceBlockManifest().getSourceBlock(blockNum);
                // Only a block that exists and is not already removed is removed, so replaying the
                // same BlockRemoved is harmless. The removal goes through getBlockManifest rather
                // than the source block manifest used for the lookup.
                if (block != null && !block.isRemoved()) {
                    log.warn(msg("TX-CLIENT: Removing block=" + block));
                    manifest.getBlockManifest().removeBlock(block.getBlockNumber());
                } else {
                    log.debug(msg("TX-CLIENT: BlockRemoved transaction but block not found for blockNum=" + blockNum));
                }

            } else if (tx instanceof FileRefresh) {
                log.debug(msg("TX-CLIENT: Adding file for refresh...fileId=" + tx.getFileId()));
                // A missing entry means there is nothing to refresh, but the transaction is still
                // counted and committed.
                FileManifestEntry entry = manifest.getFileManifest().getEntry(((FileRefresh) tx).getFileId());
                if (entry != null) {
                    addForRefresh(entry.getSecureFileVersion().getBackupFile());
                }

            } else if (tx instanceof FileRemoved) {
                // Drops the file from the file manifest using the transaction's own timestamp.
                FileRemoved removed = (FileRemoved) tx;
                manifest.removeBackupFile(removed.getFileId(), tx.getTimestamp(), AgentManifest.RemoveBackupFileReason.JUST_DELETE_FMF);
                log.debug(msg("TX-CLIENT: File removed...fileId=" + tx.getFileId()));

            } else if (tx instanceof FileTruncated) {
                FileTruncated truncated = (FileTruncated) tx;
                // The entry is looked up before removeBackupFile, so its backup file is still in
                // hand to be queued for retry afterwards.
                FileManifestEntry entry = manifest.getFileManifest().getEntry(truncated.getFileId());
                manifest.removeBackupFile(truncated.getFileId(), AgentManifest.RemoveBackupFileReason.JUST_DELETE_FMF);
                log.debug(msg("TX-CLIENT: File truncated, adding for retry...fileId=" + truncated.getFileId()));
                if (entry != null) {
                    addForRetry("FileTruncated", entry.getSecureFileVersion().getBackupFile());
                }

            } else if (tx instanceof VersionRemoved) {
                VersionRemoved versionRemoved = (VersionRemoved)tx;
                FileManifestEntry entry = manifest.getFileManifest().getEntry(versionRemoved.getFileId());
                if (entry != null){
                    // The version is removed only when both the entry and its history exist. In
                    // every other case the transaction is still committed, with no local change.
                    FileHistory fileHistory = manifest.getFileManifest().getFileHistory(versionRemoved.getFileId());
                    if (fileHistory != null){
                        // After the version is removed, the file is queued for retry so the source
                        // can back it up again.
                        manifest.removeVersion(entry.getSecureFileVersion().getBackupFile(),
                                versionRemoved.getTimestamp(), fileHistory, false);
                        log.debug(msg("TX-CLIENT: Latest version removed, adding for retry...fileId=" + entry.getFileId()));
                        addForRetry("VersionRemoved", entry.getSecureFileVersion().getBackupFile());
                    }
                }

            } else if (tx instanceof MissingParent) {
                // A child reported with a missing parent is handled locally if the source knows
                // the child. Otherwise the source asks the target and blocks until the reply
                // arrives.
                FileManifest fmf = manifest.getFileManifest();
                FileId childFileId = tx.getFileId();
                SecureFileVersion childSvf = fmf.getSecureBackupFileVersion(childFileId);
                if (childSvf != null) {
                    SecureBackupFile childSecureBackupFile = childSvf.getBackupFile();
                    applyMissingParent(manifest, childSecureBackupFile);
                } else {
                    // We did not find the missing parent entry on the source so we have not seen this file yet.
                    // Ask the target about this file and wait for its response.
                    missingParentLock = new WaitLock();
                    // The lock is stored in the field before the request is sent, so the response
                    // handler can find and signal it. The field is reset to null in the finally.
                    boolean signaled = false;
                    try {
                        missingParentLock.lock();
                        log.warn(msg("TX-CLIENT: Missing Parent entry NOT FOUND, request from target (waiting up to 30s) - childFileId=" + childFileId));
                        sendMessage(new MissingParentNotFoundMessage(timestamp, childFileId));

                        // Waits up to 30 seconds. An interrupt is swallowed, and on timeout only a
                        // warning is logged. In every case the MissingParent transaction is still
                        // committed below.
                        signaled = missingParentLock.await(30, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Ignored
                    } finally {
                        missingParentLock.unlock();
                        missingParentLock = null;
                    }
                    if (!signaled) {
                        log.warn(msg("TX-CLIENT: Failed to receive missing parent response - childFileId=" + childFileId));
                    }
                }

            } else if (tx instanceof CorruptionDetected) {
                // Corruption found on the target only raises a client event here and does not
                // change the local manifest.
                CorruptionDetected corruption = (CorruptionDetected) tx;
                log.warn(msg("TX-CLIENT: CorruptionDetected - " + corruption));
                backupEntity.sendEvent(new CorruptionDetectedEvent(backupEntity, corruption.getTimestamp(),
                        corruption.getNumFilesRemoved(), corruption.getNumBadBlocks()));
            } else if (tx instanceof VersionReductionStarted) {
                VersionReductionStarted reductionStarted = (VersionReductionStarted)tx;
                log.info(msg("TX-CLIENT: VersionReductionStarted - " + reductionStarted));
                // Each reduction transaction gets a newly built job. Only the path cache is shared
                // between these jobs.
                SourceMaintenanceJob job = buildReduceJob(securePathSets, retentionPolicy);
                job.applyReductionStartedTx(manifest, reductionStarted);

            } else if (tx instanceof VersionReductionPoint) {
                VersionReductionPoint point = (VersionReductionPoint)tx;
                log.info(msg("TX-CLIENT: VersionReductionPoint - " + point));
                SourceMaintenanceJob job = buildReduceJob(securePathSets, retentionPolicy);
                job.applyReductionPointTx(point);

            } else if (tx instanceof VersionReductionCompleted) {
                VersionReductionCompleted reductionCompleted = (VersionReductionCompleted)tx;
                log.info(msg("TX-CLIENT: VersionReductionCompleted - " + reductionCompleted));
                SourceMaintenanceJob job = buildReduceJob(securePathSets, retentionPolicy);
                job.applyReductionCompletedTx(reductionCompleted);

            } else {
                // Leaves the transaction out of both the count and the commit.
                applied = false;
            }

            if (applied) {
                ++numTransactionsApplied;
                // Committing each transaction right after it is applied means a stop partway
                // through leaves the applied prefix recorded.
                txLog.commitTransaction(tx);
            }
        }
        log.debug(msg("TX-CLIENT: DONE APPLYING REMOTE TXS; numTransactionsApplied=" + numTransactionsApplied));
        return numTransactionsApplied;
    }

    /**
     * Decrypts the child's path with the client ciphers, collects the parent entries it lacks,
     * adds them to the local manifest and reports them to the target. A CryptoException is logged
     * and nothing is added or sent.
     */
    private void applyMissingParent(AgentManifest manifest, SecureBackupFile childSecureBackupFile) throws IOException, MessageException {
        try {
            BackupCiphers ciphers = backupEntity.getBackupCiphers();
            List<Manifest.MissingParentItem> missingParents = new ArrayList<Manifest.MissingParentItem>();
            BackupFile child = childSecureBackupFile.toBackupFile(ciphers);
            // The cipher pair is chosen by the child's own path encryption type.
            ICipherPair cipher = ciphers.getCipherPair(childSecureBackupFile.getEncPathType());
            manifest.buildMissingParentItems(missingParents, child, cipher);
            log.info(msg("TX-CLIENT: Checking missing parents for child=" + child));
            manifest.addMissingParents(missingParents);
            sendMessage(new MissingParentMessage(timestamp, missingParents));
        } catch (CryptoException e) {
            DebugException d = new DebugException(msg("TX-CLIENT: CryptoException getting child of missing parent - " + childSecureBackupFile + ", " + e), e);
            log.warn(d.getMessage(), d);
        }
    }

    /**
     * Rollback callback for the local transaction log. Only VersionAdded transactions are undone:
     * each rolled-back version's file is queued for retry. Batches may arrive in several calls,
     * with done true on the last one. count and numRolledBack add up across calls.
     */
    static class SourceRollbackHandler implements TransactionLog.IRollbackHandler {

        private final AgentManifest manifest;
        /**
         * Total announced by init and used only for logging.
         */
        private long numToRollback;
        /**
         * Counts VersionAdded transactions handled, including those whose version was not found.
         */
        private long numRolledBack;
        /**
         * Counts every transaction seen. Example: a batch of 10 holding 3 VersionAdded adds 10
         * here and 3 to numRolledBack.
         */
        private long count;
        private final SourceSyncHandler syncHandler;

        public SourceRollbackHandler(AgentManifest manifest, SourceSyncHandler syncHandler) {
            this.manifest = manifest;
            this.syncHandler = syncHandler;
        }

        public void init(long numToRollback) {
            this.numToRollback = numToRollback;
            log.info(syncHandler.msg("TX-CLIENT: LOCAL MATCH; START Rolling back. numToRollback=" + numToRollback));
        }

        public void rollback(List<ITransaction> transactions, boolean done) throws Exception {
            for (ITransaction tx : transactions) {
                syncHandler.control.check();

                if (tx instanceof VersionAdded) {
                    VersionAdded version = (VersionAdded) tx;
                    // A null result means there was no matching version to roll back, so nothing
                    // is queued.
                    SecureBackupFile sbf = manifest.rollbackVersion(version.getFileId(), version.getTimestamp());
                    if (sbf != null) {
                        log.debug(syncHandler.msg("TX-CLIENT: LOCAL MATCH; Adding for retry...fileId=" + sbf.getFileId()));
                        syncHandler.addForRetry("VersionAdded", sbf);
                    } else {
                        log.debug(syncHandler.msg("TX-CLIENT: Rollback version NOT FOUND! " + version));
                    }
                    ++numRolledBack;
                }
                ++count;
            }
            log.debug(syncHandler.msg("TX-CLIENT: LOCAL MATCH; Rolled backup " + count + "/" + numToRollback + ", numRolledBack=" + numRolledBack));
            if (done) {
                log.info(syncHandler.msg("TX-CLIENT: LOCAL MATCH; DONE Rolling back. numToRollback=" + numToRollback + ", numRolledBack=" + numRolledBack));
            }
        }
    }

    /**
     * Builds a maintenance job set up only for version reduction under the given retention policy
     * and path sets. The job shares this handler's sync control, so it can be stopped along with
     * the sync.
     */
    private SourceMaintenanceJob buildReduceJob(Collection<SecurePathSet> securePathSets, RetentionPolicy retentionPolicy) {
        SourceMaintenanceResource resource = new SourceMaintenanceResource(backupEntity);
        SourceMaintenanceJob job = new SourceMaintenanceJob(resource, control);
        // Uses the shared cache, so each new job can reuse path entries cached by earlier reduce
        // jobs on this handler.
        job.setSecurePathCache(getCache());
        job.enableReduce(retentionPolicy, securePathSets);
        return job;
    }

    /**
     * Queues a file for another backup attempt. A CryptoException is logged with the given label
     * and otherwise ignored, so the caller carries on.
     */
    private void addForRetry(String msg, SecureBackupFile sbf) {
        try {
            backupEntity.addForRetry(sbf);
        } catch (CryptoException e) {
            DebugException d = new DebugException(msg("TX-CLIENT: " + msg + "- CryptoException adding for retry- " + e + ", " + sbf));
            log.warn(d.getMessage(), d);
        }
    }

    /**
     * Unlike addForRetry, this catches any Exception and logs it.
     */
    private void addForRefresh(SecureBackupFile sbf) {
        try {
            backupEntity.addForRefresh(sbf);
        } catch (Exception e) {
            DebugException d = new DebugException(msg("TX-CLIENT: Exception adding for refresh- " + e + ", " + sbf));
            log.warn(d.getMessage(), d);
        }
    }

    /**
     * Applies the parent entries for a child that the target had to supply. The outer finally
     * signals the waiting lock in every case, including a rejected message or an unavailable
     * manifest, so the waiting transaction loop resumes without running out its 30-second timeout.
     */
    public void receiveMessage(MissingParentNotFoundResponseMessage message) {
        try {
            if (!confirmMessage(message)) {
                return;
            }
            AgentManifest manifest = openAndConfirmManifest();
            if (manifest == null) {
                return;
            }
            try {
                SecureBackupFile secureBackupFile = message.getSecureBackupFile();
                log.info(msg("TX-CLIENT: MissingParentNotFoundResponseMessage: applying missing parents - secureBackupFile=" + secureBackupFile));
                applyMissingParent(manifest, secureBackupFile);
            } catch (SyncStopped e) {
                log.info(msg("TX-CLIENT: STOPPED"));
            } catch (Throwable e) {
                logAndCloseWithManifestCheck("Problem receiving missing parent not found response msg!", e);
            } finally {
                mgr().closeManifest(manifest);
            }
        } finally {
            // Wakes the thread waiting in applyTargetTransactionsAtSource, if one is waiting.
            WaitLock.signalAll(missingParentLock);
        }
    }

    /**
     * Sends the target every configured path set meant for this client's remote, together with the
     * sum of their last-modified values and the retention policy. A configured, non-empty
     * agent-managed path set is added as its own entry. No reply is awaited, so pathsValid is set
     * after the send.
     */
    void syncBackupPaths(boolean followWithNextStep) throws IOException, MessageException {
        backupEntity.setValidateTime();

        Collection<SecurePathSet> securePathSets = new ArrayList<SecurePathSet>();
        BackupSetsConfigMap backupSetsConfigMap = backupEntity.getBackupSetsConfigMap();
        // Only sets with a non-empty path set that name this remote as a destination take part. If
        // no set qualifies, an IllegalArgumentException ends the step before anything is sent.
        List<BackupSetConfig> sets = backupSetsConfigMap.values().stream()
                .filter(b -> !b.backupPaths.pathSet.isEmpty())
                .filter(b->b.isDestination(backupEntity.getRemoteId()))
                .toList();
        if (sets.isEmpty()) {
            throw new IllegalArgumentException("No backup set paths configured for backup client " + backupEntity.getIdPair());
        }

        for (BackupSetConfig set : sets) {
            if (set.isDestination(backupEntity.getRemoteId())) {
                BackupPathsConfig backupPaths = set.backupPaths;
                /*
                 * Add the pathSet to the list of securePathSets to be backed up.
                 */
                PathSet pathSet = backupPaths.pathSet.getValue();
                Long lastModified = backupPaths.lastModified.getValue();
                // A last-modified value of zero or below is replaced with the current time before
                // the sum is taken below.
                if (lastModified <= 0) {
                    log.warn(msg("syncBackupPaths: INVALID lastModified=" + lastModified + " for backupSetId=" + set.getId() + ", resetting to now!"));
                    backupPaths.setLastModifiedToNow();
                }
                SecurePathSet securePathSet = SecurePathSetBuilder.buildSecurePathSet(pathSet);
                securePathSets.add(securePathSet);

                /*
                 * Add the agentManagedPathSet to the list of securePathSets to be backed up.
                 */
                PathSet agentManagedPathSet = backupPaths.agentManagedPathSet.getValue();
                // The agent-managed set is optional. It is skipped when absent or when it has no
                // paths.
                if (agentManagedPathSet != null && agentManagedPathSet.getAllPaths().size() > 0) {
                    SecurePathSet agentManagedSecurePathSet = SecurePathSetBuilder.buildSecurePathSet(agentManagedPathSet);
                    log.debug("Including agent-managed pathSet into SecurePathSet.  agentManagedPathSet={}, agentManagedSecurePathSet={}", agentManagedPathSet, agentManagedSecurePathSet);
                    securePathSets.add(agentManagedSecurePathSet);
                }
            }
        }
        // Taken after the loop, so any last-modified value reset above has already been applied.
        Long lastModifiedSum = backupSetsConfigMap.getBackupSetPathsLastModifiedSum(backupEntity.getRemoteId());
        RetentionPolicy retentionPolicy = backupEntity.getRetentionPolicy();
        log.debug(msg("syncBackupPaths: Sending lastModifiedSum=" + lastModifiedSum + ", sets=" + sets + ", retentionPolicy=" + retentionPolicy));
        sendMessage(new SyncBackupPathsMessage(timestamp, lastModifiedSum, securePathSets, retentionPolicy));
        pathsValid = true;
        if (followWithNextStep) {
            performNextStep();
        }
    }

    /**
     * Rebuilds the local file manifest from the target. All four validity flags are cleared first,
     * so the following steps all run again. A stored file manifest entry number lets an
     * interrupted rebuild resume. Otherwise the local manifests are wiped, keeping the two backup
     * timestamps, before the histories are requested.
     */
    public void replaceManifest() throws IOException, MessageException {
        backupEntity.setValidateTime();

        // Reset validation state
        bmfValid = false;
        txValid = false;
        propsValid = false;
        pathsValid = false;

        SourceArchiveProperties props = getClientProps();
        // A positive value is the entry where an earlier chunked download stopped.
        int fmfEntryNumber = props.getFmfEntryNumber();
        if (fmfEntryNumber > 0) {
            // Previously started, make sure we have entries
            AgentManifest manifest = openAndConfirmManifest();
            if (manifest != null) {
                try {
                    int numEntries = manifest.getFileManifest().getNumEntries();
                    // Resume only if the local manifest holds at least that many entries. Example:
                    // a stored 300 with 250 local entries restarts from 0.
                    if (fmfEntryNumber <= numEntries) {
                        log.info(msg("replaceManifest(): RESUMING replace manifest called! fmfEntryNumber=" + fmfEntryNumber + ", numEntries=" + numEntries));
                    } else {
                        log.warn(msg("replaceManifest(): Resume point found but INCORRECT numEntries...start over! fmfEntryNumber=" + fmfEntryNumber + ", numEntries=" + numEntries));
                        fmfEntryNumber = 0;
                    }
                } finally {
                    mgr().closeManifest(manifest);
                }
            }
        }

        if (fmfEntryNumber == 0) {
            log.info(msg("replaceManifest(): REPLACE MANIFEST called!"));

            // Sends the paths up front without continuing the sequence. This sets pathsValid, so
            // performNextStep will not send them again.
            syncBackupPaths(false);
            long lastBackupTimestamp = props.getLastBackupTimestamp();
            // A missing last backup time is replaced with the current time so the value stored
            // after the reset is positive.
            if (lastBackupTimestamp <= 0) {
                log.info(msg("No last backup, setting lastBackupTimestamp to now."));
                lastBackupTimestamp = System.currentTimeMillis();
            }
            long lastCompletedCheckTimestamp = props.getLastCompletedBackupTimestamp();
            // Proactively clear all manifests values
            mgr().clear();
            props.reset();
            props.setLastBackupTimestamp(lastBackupTimestamp);
            props.setLastCompletedBackupTimestamp(lastCompletedCheckTimestamp);
            props.store();
        }

        // The target answers with BackupFileHistoriesMessage chunks starting at this entry (0 for
        // a fresh rebuild).
        sendMessage(new GetBackupFileHistoriesMessage2(timestamp, fmfEntryNumber));
    }

        /**
         * Saves one chunk of the target's file histories into the local file manifest and stores
         * the resume entry number. The chunk marked done completes the rebuild, marks the
         * transaction log valid and continues the sequence.
         */
        public void receiveMessage(BackupFileHistoriesMessage message) {
            if (!confirmMessage(message)) {
                return;
            }
            backupEntity.setValidateTime();

            AgentManifest manifest = openAndConfirmManifest();
            if (manifest == null) {
                return;
            }
            try {
                FileManifest fm = manifest.getFileManifest();
                Collection<byte[]> backupFileHistories = message.getBackupFileHistories();
                int lastEntryNumber = message.getEntryNumber();
                int numSavedFiles = message.getNumSavedFiles();
                boolean done = message.isDone();

                // Progress counts from lastEntryNumber + 1. Example: a chunk ending at entry 499
                // reports 500 of the total saved files.
                BackupClientStats.SyncProgressStats progress = new BackupClientStats.SyncProgressStats(true, lastEntryNumber+1, numSavedFiles);
                log.info(msg("Accepting backup files and file history - done=" + done + ", progress=" + progress + ", num=" + backupFileHistories.size()));
                backupEntity.getStats().setSyncProgressStats(progress);
                backupEntity.sendEvent(new BackupStatsChangedEvent(backupEntity));

                for (byte[] bfBytes : backupFileHistories) {
                    control.check();
                    // Each byte array decodes into one backup file plus its history.
                    BackupFileHistory bfh = new BackupFileHistory(ByteBuffer.wrap(bfBytes));
                    SecureBackupFile backupFile = bfh.getBackupFile();
                    FileHistory fileHistory = bfh.getFileHistory();
                    VersionData lastVersionData;
                    // With no history, or no last version in it, the file is stored as a removed
                    // entry rather than as a version.
                    if (fileHistory == null || (lastVersionData = fileHistory.getLastVersionData()) == null) {
                        // No file history, file removed
                        fm.saveRemovedEntry(backupFile);
                    } else {
                        // Otherwise the newest version is stored along with the full history.
                        fm.saveSecureBackupFileVersionAndFileHistory(new SecureFileVersion(backupFile, lastVersionData), fileHistory);
                    }

                }

                if (done) {
                    // A completed rebuild makes the local transaction log match the target's, so
                    // txValid is set here rather than through syncTransactionLog.
                    txValid = true;
                    try {
                        // The stored resume number is zeroed in the finally even if validation
                        // fails, so a later replaceManifest starts from scratch.
                        markAsValidated(manifest);
                    } finally {
                        // Reset the store number to 0
                        getClientProps().setFmfEntryNumber(0).store();
                    }
                    log.info(msg("BackupFileHistoriesMessage: After replace of FMF. " + fm));
                    // With paths and the transaction log valid, this normally moves on to
                    // syncBlockManifest.
                    performNextStep();
                } else {
                    // Update our file manifest entry resume record number
                    getClientProps().setFmfEntryNumber(lastEntryNumber+1).store();
                }
            } catch (SyncStopped e) {
                log.info(msg("BackupFileHistoriesMessage: STOPPED"));
            } catch (Throwable e) {
                logAndClose("Problem receiving backup file histories!", e);
            } finally {
                mgr().closeManifest(manifest);
            }
        }


}
