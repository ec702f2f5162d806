/*
 * Runs the source side of manifest synchronization with a target. performNextStep picks the first
 * step whose validity flag is still false, in the order backup paths, transaction log, block
 * manifest, properties, and revalidates once all four are set. Steps that need a reply send a
 * message and return, and the matching receiveMessage overload applies the target's data, stores a
 * resume position in the source archive properties (bmfRecordNumber or fmfEntryNumber) and calls
 * performNextStep when the transfer reports done. Transaction log results are handed to the work
 * queue created in open, where applyTargetTransactionsAtSource replays target transactions and
 * commits each applied one; a MissingParent transaction may block up to 30 seconds on
 * missingParentLock until the missing-parent response handler signals it. Each method here that
 * opens the manifest closes it in a finally block.
 */
package com.renrilin.backup.manifest.source

import com.renrilin.backup.BackupClientV1
import com.renrilin.backup.event.backup.BackupStatsChangedEvent
import com.renrilin.backup.event.manifest.CorruptionDetectedEvent
import com.renrilin.backup.manifest.AgentManifest
import com.renrilin.backup.manifest.BackupFileHistory
import com.renrilin.backup.manifest.BlockConfirmation
import com.renrilin.backup.manifest.BlockManifestRuntimeException
import com.renrilin.backup.manifest.IMultiBlockManifest
import com.renrilin.backup.manifest.SecureBackupFile
import com.renrilin.backup.manifest.SecureFileVersion
import com.renrilin.backup.manifest.SourceBlock
import com.renrilin.backup.manifest.SyncHandler
import com.renrilin.backup.manifest.TransactionLog
import com.renrilin.backup.manifest.maintenance.ClearTxLogException
import com.renrilin.backup.manifest.transaction.BlockRemoved
import com.renrilin.backup.manifest.transaction.CorruptionDetected
import com.renrilin.backup.manifest.transaction.FileRefresh
import com.renrilin.backup.manifest.transaction.FileRemoved
import com.renrilin.backup.manifest.transaction.FileTruncated
import com.renrilin.backup.manifest.transaction.ITransaction
import com.renrilin.backup.manifest.transaction.MissingParent
import com.renrilin.backup.manifest.transaction.VersionAdded
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted
import com.renrilin.backup.manifest.transaction.VersionReductionPoint
import com.renrilin.backup.manifest.transaction.VersionReductionStarted
import com.renrilin.backup.manifest.transaction.VersionRemoved
import com.renrilin.backup.message.manifest.sync.BackupFileHistoriesMessage
import com.renrilin.backup.message.manifest.sync.BlockManifestDataMessage
import com.renrilin.backup.message.manifest.sync.GetBackupFileHistoriesMessage2
import com.renrilin.backup.message.manifest.sync.GetBlockManifestMessage
import com.renrilin.backup.message.manifest.sync.MissingParentMessage
import com.renrilin.backup.message.manifest.sync.MissingParentNotFoundMessage
import com.renrilin.backup.message.manifest.sync.MissingParentNotFoundResponseMessage
import com.renrilin.backup.message.manifest.sync.SyncBackupPathsMessage
import com.renrilin.backup.message.manifest.sync.SyncManifestPropertiesMessage
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogMessage
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogResultMessage
import com.renrilin.backup.retention.RetentionPolicy
import com.renrilin.backup.save.BackupClientStats
import com.renrilin.concurrent.WaitLock
import com.renrilin.crypto.CryptoException
import com.renrilin.crypto.MD5Value
import com.renrilin.exception.DebugException
import com.renrilin.exception.DebugRuntimeException
import com.renrilin.io.path.FileId
import com.renrilin.io.path.PathSet
import com.renrilin.io.path.SecurePathSet
import com.renrilin.io.path.SecurePathSetBuilder
import com.renrilin.lang.ThreadUtils
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.messaging.MessageException
import com.renrilin.queue.BackgroundWorkQueue
import com.renrilin.utils.SizedMap

import java.io.IOException
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * This class handles synchronization for a source manifest.
 * The loop is always:
 * 
 * syncBackupPaths
 * syncTransactionLog
 * syncBlockManifest
 * syncProperties
 * 
 * Sync builds from the bottom up, so an upper step cannot happen withOUT the lower
 * steps having succeeded. The client may drive the sync process (call these sync methods
 * in succession), or may wait for the target to request the next sync step which will
 * trigger the next client call.
 */
class SourceSyncHandler(private val backupEntity: BackupClientV1) : SyncHandler(backupEntity) {

    /**
     * Read through mgr() on every access, so the !! throws NullPointerException when the backup
     * entity has no manifest manager; syncBlockManifest copies it into a local once and reuses
     * that instance for the whole method.
     */
    private val clientProps: SourceArchiveProperties
        @Throws(IOException::class)
        get() = mgr()!!.properties

    /**
     * Returns the entity's manager as is; every caller in this class dereferences it with !!, so a
     * null manager fails at the call site rather than here.
     */
    override fun mgr(): SourceManifestManager? {
        return backupEntity.manifestMgr
    }

    override fun getBackupEntity(): BackupClientV1 {
        return backupEntity
    }

    /**
     * Last block number of the target, set through setServerLastBlockNum; syncBlockManifest
     * compares the source BMF against it. It starts at 0, and a value of -1 or lower makes
     * syncBlockManifest clear the source BMF instead of truncating it.
     */
    private var serverLastBlockNum = 0L

    /**
     * Created on first use by the cache getter as SizedMap(10000) and handed to every reduce job
     * built by buildReduceJob, so those jobs share one map; close clears it but keeps the
     * instance.
     */
    private var securePathCache: SizedMap<FileId, String>? = null
    private val cache: SizedMap<FileId, String>
        get() {
            if (securePathCache == null) {
                securePathCache = SizedMap(10000)
            }
            return securePathCache!!
        }

    /**
     * Closes the sync handler, its work queue and the secure path cache.
     */
    @Synchronized
    override fun close(): Boolean {
        // The work queue is closed only when the base close reports a change, so a repeated close
        // leaves clientWorkQueue untouched; the cache below is cleared either way.
        val changed = super.close()
        val q = clientWorkQueue
        if (changed && q != null) {
            q.close()
            clientWorkQueue = null
            // brief pause after closing the work queue
            ThreadUtils().sleep(100)
        }
        val cache = securePathCache
        cache?.clear()
        return changed
    }

    /**
     * Created in open only when enableWorker is true, with a name built from the sync timestamp;
     * receiveMessage(SyncTransactionLogResultMessage) throws when it is null, so a handler opened
     * with enableWorker false cannot process transaction log results.
     */
    private var clientWorkQueue: BackgroundWorkQueue? = null

    /**
     * Open the source manifest.
     */
    @Synchronized
    override fun open(
        syncTimestamp: Long,
        txValid: Boolean,
        bmfValid: Boolean,
        propsValid: Boolean,
        pathsValid: Boolean
    ) {
        // The five-flag open delegates here with enableWorker set to true.
        open(syncTimestamp, txValid, bmfValid, propsValid, pathsValid, true)
    }

    @Synchronized
    fun open(
        syncTimestamp: Long,
        txValid: Boolean,
        bmfValid: Boolean,
        propsValid: Boolean,
        pathsValid: Boolean,
        enableWorker: Boolean
    ) {
        // The base open runs first, and the queue name reads timestamp after it.
        super.open(syncTimestamp, txValid, bmfValid, propsValid, pathsValid)

        if (enableWorker) {
            clientWorkQueue = BackgroundWorkQueue("Sync-$timestamp", 1)
        }
    }

    /**
     * Must be set before syncBlockManifest runs, directly or through performNextStep; otherwise
     * the comparison uses the previous value, or 0 if it was never set.
     */
    fun setServerLastBlockNum(serverLastBlockNum: Long) {
        this.serverLastBlockNum = serverLastBlockNum
    }

    /**
     * Closes this sync handler and then revalidates the manifest.
     */
    fun revalidate() {
        // Used as the last step of performNextStep and as the fallback when a null last
        // transaction or an empty tx log result shows the sync cannot continue.
        close()
        backupEntity.revalidateManifest()
    }

    /**
     * The COMPLETE source manifest sync sequence.
     * Please see performNextStep().
     */
    @Throws(IOException::class, MessageException::class)
    fun syncManifest() = performNextStep()

    /**
     * Checks the flags in a fixed order and runs the first invalid step. Example: after open with
     * pathsValid and txValid true and the other two false, the call goes to
     * syncBlockManifest(true); if the last block numbers match, that step sets bmfValid and calls
     * back here, which runs syncProperties(true), which sets propsValid and calls back here again,
     * reaching revalidate. Steps that wait for a reply return without calling back, and the reply
     * handler continues the chain.
     */
    @Throws(IOException::class, MessageException::class)
    private fun performNextStep() {
        backupEntity.setValidateTime()

        when {
            !pathsValid -> {
                log.trace(msg("syncManifest: calling syncBackupPaths..."))
                syncBackupPaths(true)
            }

            !txValid -> {
                log.trace(msg("syncManifest: calling syncTransactionLog..."))
                syncTransactionLog()
            }

            !bmfValid -> {
                log.trace(msg("syncManifest: calling syncBlockManifest - serverLastBlockNum=$serverLastBlockNum"))
                syncBlockManifest(true)
            }

            !propsValid -> {
                log.trace(msg("syncManifest: calling syncProperties..."))
                syncProperties(true)
            }

            else -> {
                revalidate()
            }
        }
    }

    /**
     * Compares the source BMF's last block number with serverLastBlockNum. Examples: source 120
     * and server 100 truncates after block 100 and marks the BMF valid; server -1 clears it and
     * resets bmfRecordNumber; source 80 and server 100 requests records from the target; equal
     * numbers mark it valid at once. Only the request branch leaves bmfValid false.
     */
    @Throws(IOException::class, MessageException::class)
    fun syncBlockManifest(followWithNextStep: Boolean) {
        backupEntity.setValidateTime()

        // If the manifest cannot be opened, the step returns silently and bmfValid stays false.
        val manifest = openAndConfirmManifest() ?: return

        try {
            val bmf = manifest.sourceBlockManifest
            bmf.resetNewBlockNumber() // reset before we do anything!

            val sourceLastBlockNum = bmf.getLastBlockNum()
            val clientProps = clientProps

            if (sourceLastBlockNum > serverLastBlockNum) {
                // more blocks at the source than the server, truncate then set source to valid
                if (serverLastBlockNum > -1) {
                    log.info(msg("syncBlockManifest: Truncating source bmf to serverLastBlockNum=$serverLastBlockNum"))
                    bmf.truncateAfterBlockNumber(serverLastBlockNum)
                } else {
                    log.info(msg("syncBlockManifest: Clearing source bmf! - serverLastBlockNum=$serverLastBlockNum"))
                    bmf.clear()
                    clientProps.setBmfRecordNumber(0).store()
                }

                bmfValid = true

                if (followWithNextStep) {
                    performNextStep()
                }
            } else if (sourceLastBlockNum < serverLastBlockNum) {
                // less blocks at the source than the server
                // resume if appropriate (recordNumber in props > 0), otherwise we
                // rebuild the whole bmf

                var bmfRecordNumber = clientProps.bmfRecordNumber

                // The resume position is trusted only if it does not exceed the records present.
                // Example: bmfRecordNumber 500 with 500 records resumes at record 500, while 600
                // with 500 records is reset to 0 and the BMF is rebuilt from the first record.
                if (bmfRecordNumber > 0) {
                    // check if the bmf record number really points to valid records
                    if (bmfRecordNumber <= bmf.numRecords) {
                        log.info(msg("syncBlockManifest: RESUME Replacing source bmf! - bmfRecordNumber=$bmfRecordNumber, serverLastBlockNum=$serverLastBlockNum, $bmf"))
                    } else {
                        log.warn(msg("syncBlockManifest: Resume point found but INCORRECT numRecords! - bmfRecordNumber=$bmfRecordNumber, serverLastBlockNum=$serverLastBlockNum, $bmf"))
                        bmfRecordNumber = 0
                    }
                }

                if (bmfRecordNumber == 0L) {
                    bmf.clear()
                    clientProps.setBmfRecordNumber(0).store() // reset record number when cleared
                    log.info(msg("syncBlockManifest: REPLACING source bmf! - serverLastBlockNum=$serverLastBlockNum, $bmf"))
                }

                // Starts or resumes the download at bmfRecordNumber;
                // receiveMessage(BlockManifestDataMessage) handles each chunk and finishes the
                // step.
                sendMessage(GetBlockManifestMessage(timestamp, bmfRecordNumber))
            } else {
                // block nums match
                log.info(msg("syncBlockManifest: LAST BLOCK NUMS MATCH! - serverLastBlockNum=$serverLastBlockNum"))
                bmfValid = true

                if (followWithNextStep) {
                    performNextStep()
                }
            }
        } finally {
            // A recursive performNextStep runs before this finally, so the next step opens the
            // manifest while this one is still open.
            mgr()!!.closeManifest(manifest)
        }
    }

    /**
     * Requests maintenance of the archive.
     */
    private fun sendMaintenanceRequired() {
        // Called only when a BlockManifestRuntimeException interrupts a block manifest download.
        backupEntity.maintainArchive(true)
    }

    /**
     * Applies one chunk of target block records to the source BMF. Each record is either added as
     * a removed block or confirmed against the local file and added, and the position after the
     * chunk is stored as bmfRecordNumber. The chunk marked done ends the step and continues the
     * chain.
     */
    @Throws(Exception::class)
    fun receiveMessage(message: BlockManifestDataMessage) {
        if (!confirmMessage(message)) {
            return
        }
        backupEntity.setValidateTime()

        val manifest = openAndConfirmManifest() ?: return

        try {
            val blockData = message.data
            val done = message.isDone
            val firstRecordNum = message.firstRecordNum
            val totalNumRecords = message.totalNumberRecords
            // each block record is 34 bytes
            if (blockData.size % 34 != 0) {
                // Example: 3400 bytes hold 100 records, while 3401 bytes throw before any record
                // is read.
                throw DebugRuntimeException(msg("UNEXPECTED block data length=" + blockData.size))
            }
            val numRecords = blockData.size / 34
            val progress = BackupClientStats.SyncProgressStats(false, firstRecordNum, totalNumRecords)

            log.info(msg("BlockManifestDataMessage: Accepting block manifest - done=$done, numInMsg=$numRecords, progress=$progress"))
            backupEntity.setSyncProgressStats(progress)
            backupEntity.sendEvent(BackupStatsChangedEvent(backupEntity))

            val bmf = manifest.sourceBlockManifest
            val path = bmf.path
            // Read once before the loop, so blocks added by this chunk do not raise it. Records at
            // or below it are skipped. Example: with lastBlockNum 250, records for blocks 240 to
            // 260 add only blocks 251 to 260, which lets a resent chunk overlap data that is
            // already stored.
            val lastBlockNum = bmf.getLastBlockNum()
            val buffer = ByteBuffer.wrap(blockData)

            for (i in 0..<numRecords) {
                val block = getSourceBlockFromByteBuffer(buffer)

                if (block.blockNumber > -1 && block.blockNumber > lastBlockNum) {
                    // will add removed and confirmed blocks to the manifest, will not get added if already exist
                    // add removed blocks as-is, confirm others and add if confirmed

                    if (block.isRemoved()) {
                        val block1 = SourceBlock.newRemovedBlock(block.blockNumber)
                        bmf.addExistingBlockRecord(block1)
                    } else {
                        try {
                            // Absolute position of this record in the target's manifest. Example:
                            // firstRecordNum 1000 and i 5 give 1005.
                            val recordNum = firstRecordNum + i

                            BlockConfirmation.confirmBlock(block, recordNum, path)
                            bmf.addExistingBlockRecord(block)
                        } catch (e: BlockConfirmation.BadBlock) {
                            // A block that fails confirmation is dropped, not added;
                            // confirmBlockManifestReplacement later patches the last block number
                            // if the dropped block was the last one.
                            log.warn("BadBlock! Ignoring. {}, {}, {}", block, e, path)
                        }
                    }
                }

                // Polled at i = 0, 100, 200 and so on, so a stop request is noticed within 100
                // records; the SyncStopped catch below only logs it.
                if (i % 100 == 0) {
                    control.check()
                }
            } // for each block

            if (done) {
                // bmfValid is set before the confirmation, so it stays true even if
                // confirmBlockManifestReplacement throws.
                bmfValid = true

                try {
                    val otherLastBlockNumber = message.lastBlockNumber
                    confirmBlockManifestReplacement(bmf, otherLastBlockNumber)

                    bmf.resetNewBlockNumber()
                    bmf.reset()
                } finally {
                    // Resetting on failure makes the next attempt restart the download from the
                    // first record instead of resuming.
                    clientProps.setBmfRecordNumber(0).store() // reset if success or failure!
                }

                log.info(msg("BlockManifestDataMessage: After replace of BMF. $bmf"))
                if (finest()) {
                    log.trace(msg("BlockManifestDataMessage: Dumping source bmf *after*"))
                    val s = dumpName(".after.csv")
                    bmf.dumpBMF(s)
                }

                // Runs while this method still holds the manifest open.
                performNextStep()
            } else {
                // Example: firstRecordNum 1000 with 200 records in this chunk stores 1200, which
                // syncBlockManifest checks against numRecords before resuming from there.
                val endRecordNumber = firstRecordNum + numRecords

                clientProps.setBmfRecordNumber(endRecordNumber).store()
            }
        } catch (stopped: SyncHandler.SyncStopped) {
            log.info(msg("BlockManifestDataMessage: STOPPED"))
        } catch (e: BlockManifestRuntimeException) {
            // Maintenance is requested and the tx log cleared before closing, so the next sync
            // starts from an empty transaction log.
            sendMaintenanceRequired()
            manifest.txLog.clear()
            logAndClose(
                msg(
                    "BlockManifestDataMessage: BlockManifestRuntimeException receiving block manifest data! "
                            + "TxLog cleared and required maintenance requested. " + e
                ),
                e
            )
        } catch (e: Throwable) {
            logAndClose("Problem receiving block manifest data!", e)
        } finally {
            mgr()!!.closeManifest(manifest)
        }
    }

    /**
     * Called after the complete BMF transfer. If the other side's last block number differs from ours, a removed
     * block record is added so the last block numbers match; skipped blocks are logged.
     */
    @Throws(IOException::class)
    private fun confirmBlockManifestReplacement(bmf: IMultiBlockManifest, otherLastBlockNumber: Long) {
        // compare the LAST block number in the block record in case one or more blocks were not added
        // while reading the incoming records

        if (otherLastBlockNumber > -1) {
            // A value of -1 or lower from the target skips this comparison. Example: target 500
            // and source 498 add a removed record for block 500, so both sides end on the same
            // last block number; blocks 499 and any other gaps get no record.
            val thisLastBlockNumber = bmf.lastBlockNum

            if (otherLastBlockNumber != thisLastBlockNumber) {
                val d = DebugException(msg("Last block nums DO NOT MATCH, add existing blocks to get to other last block number! otherLastBlockNumber=$otherLastBlockNumber, thisLastBlockNumber=$thisLastBlockNumber"))

                log.warn(d.message, d)

                val lastBlock = SourceBlock.newRemovedBlock(otherLastBlockNumber)

                // force a block record carrying the last block number from the target

                bmf.addExistingBlockRecord(lastBlock)
            }
        }

        // The skipped count is available only on MultiSourceBlockManifest and is just logged.
        if (bmf is MultiSourceBlockManifest) {
            val numSkipped = bmf.numSkipped

            if (numSkipped > 0) {
                val d = DebugException(msg("Blocks SKIPPED during sync! numSkipped=$numSkipped"))
                log.warn(d.message, d)
            }
        }
    }

    /**
     * Sends the identity properties without waiting for a reply, so propsValid is set as soon as
     * the message is sent.
     */
    @Throws(IOException::class, MessageException::class)
    fun syncProperties(performNextStep: Boolean) {
        backupEntity.setValidateTime()

        val props = backupEntity.backupSourceIdentityProperties
        log.debug(msg("syncProperties: Sending props=$props"))
        sendMessage(SyncManifestPropertiesMessage(timestamp, props))

        propsValid = true

        if (performNextStep) {
            performNextStep()
        }
    }

    /**
     * Sends the checksum of the last local transaction to the target, or revalidates if there is none.
     */
    @Throws(IOException::class, MessageException::class)
    fun syncTransactionLog() {
        // txValid is not set here; the chain continues only from the handling of the target's
        // reply.
        backupEntity.setValidateTime()

        val manifest = openAndConfirmManifest()
        if (manifest != null) {
            try {
                val lastTx = manifest.txLog.lastTransaction
                if (fine()) {
                    log.debug(msg("syncTransactionLog: Sending last tx=$lastTx"))
                }
                if (lastTx != null) {
                    // Only the checksum of the last local transaction is sent; the target answers
                    // with SyncTransactionLogResultMessage.
                    sendMessage(SyncTransactionLogMessage(timestamp, lastTx.txChecksum))
                } else {
                    // something is wrong at the source, re-validate here
                    log.warn(msg("NULL last tx found, unexpected.  Re-validate!"))
                    revalidate()
                }
            } finally {
                mgr()!!.closeManifest(manifest)
            }
        }
    }

    /**
     * Created for each MissingParent wait in applyTargetTransactionsAtSource and set back to null
     * afterwards. receiveMessage(MissingParentNotFoundResponseMessage) signals it in its finally
     * block, even when the message fails confirmation or carries no file, so the waiter wakes
     * early instead of waiting out the 30 seconds.
     */
    private var missingParentLock: WaitLock? = null

    // the transactions are applied on the client work queue, not on the calling thread

    fun receiveMessage(message: SyncTransactionLogResultMessage) {
        if (!confirmMessage(message)) {
            return
        }

        backupEntity.setValidateTime()

        try {
            val lastTargetTxChecksum = message.lastTxChecksum
            val targetTxs = message.transactions

            if (lastTargetTxChecksum == null && targetTxs == null) {
                // this is a problem case, just re-validate
                log.warn(msg("SyncTransactionLogResultMessage: UNEXPECTED, both values are NULL. Re-validate!"))
                revalidate()
            } else {
                // A missing queue throws here, and the catch below closes the handler.
                val q = clientWorkQueue
                    ?: throw DebugRuntimeException("CLIENT WORK QUEUE IS NULL! - message=$message")
                val work = SyncTransactionLogOnSourceWork(message, backupEntity, this)

                q.enqueue(work)
            }
        } catch (e: Throwable) {
            logAndClose("Problem receiving sync tx log result!", e)
        }
    }

    /**
     * Replays target transactions on the source manifest and returns how many were applied. Each
     * applied transaction is committed to the local tx log right after it is applied, so a stop
     * signalled through control.check partway through leaves the earlier ones committed.
     * Transaction types without a branch below are neither counted nor committed.
     */
    @Throws(IOException::class, MessageException::class, ClearTxLogException::class)
    fun applyTargetTransactionsAtSource(
        targetTxs: List<ITransaction>,
        manifest: AgentManifest,
        securePathSets: Collection<SecurePathSet>?,
        retentionPolicy: RetentionPolicy?
    ): Int {
        log.debug(msg("TX-CLIENT: REMOTE MATCH; Remote match found, applying #remote txs=" + targetTxs.size))

        val txLog = manifest.txLog
        var numTransactionsApplied = 0

        for (tx in targetTxs) {
            control.check()

            var applied = true

            when (tx) {
                is BlockRemoved -> {
                    // The block is looked up in sourceBlockManifest but removed through
                    // blockManifest; a missing or already removed block is only logged, and the
                    // transaction is still counted and committed.
                    val blockNum = tx.blockNumber
                    val block = manifest.sourceBlockManifest.getSourceBlock(blockNum)
                    if (block != null && !block.isRemoved()) {
                        log.warn(msg("TX-CLIENT: Removing block=$block"))
                        manifest.blockManifest.removeBlock(block.blockNumber)
                    } else {
                        log.debug(msg("TX-CLIENT: BlockRemoved transaction but block not found for blockNum=$blockNum"))
                    }
                }

                is FileRefresh -> {
                    log.debug(msg("TX-CLIENT: Adding file for refresh...fileId=" + tx.fileId))
                    // A file missing from the FMF is not queued for refresh, but the transaction
                    // is still committed.
                    val entry = manifest.fileManifest.getEntry(tx.fileId)
                    if (entry != null) {
                        addForRefresh(entry.secureFileVersion.backupFile)
                    }
                }

                is FileRemoved -> {
                    // Removes only the FMF entry, using the transaction's timestamp.
                    manifest.removeBackupFile(tx.fileId, tx.timestamp, AgentManifest.RemoveBackupFileReason.JUST_DELETE_FMF)
                    log.debug(msg("TX-CLIENT: File removed...fileId=" + tx.fileId))
                }

                is FileTruncated -> {
                    // Read before the removal below, because the entry is no longer available
                    // afterwards and its backup file is needed for the retry.
                    val entry = manifest.fileManifest.getEntry(tx.fileId)

                    // remove the file from the FMF as we don't know which version was truncated,
                    // then add it for retry

                    manifest.removeBackupFile(tx.fileId, AgentManifest.RemoveBackupFileReason.JUST_DELETE_FMF)

                    log.debug(msg("TX-CLIENT: File truncated, adding for retry...fileId=" + tx.fileId))
                    if (entry != null) {
                        addForRetry("FileTruncated", entry.secureFileVersion.backupFile)
                    }
                }

                is VersionRemoved -> {
                    // Both the entry and its history are required; without either, nothing is
                    // rolled back, but the transaction is still committed.
                    val entry = manifest.fileManifest.getEntry(tx.fileId)

                    if (entry != null) {
                        val fileHistory = manifest.fileManifest.getFileHistory(tx.fileId)
                        if (fileHistory != null) {
                            val backupFile = entry.secureFileVersion.backupFile
                            // roll back the version(s) with the tx timestamp along with the history

                            manifest.removeVersion(backupFile, tx.timestamp, fileHistory, false)

                            log.debug(msg("TX-CLIENT: Latest version removed, adding for retry...fileId=" + entry.fileId))

                            // the file needs a new version, so retry it
                            addForRetry("VersionRemoved", entry.secureFileVersion.backupFile)
                        }
                    }
                }

                is MissingParent -> {
                    val fmf = manifest.fileManifest
                    val childFileId = tx.fileId
                    // If the child is known locally, its missing parents are built and sent at
                    // once; otherwise the target is asked for the child and this thread waits up
                    // to 30 seconds for receiveMessage(MissingParentNotFoundResponseMessage) to
                    // apply the parents and signal the lock.
                    val childSvf = fmf.getSecureBackupFileVersion(childFileId)

                    if (childSvf != null) {
                        //  child within the tx
                        val childSecureBackupFile = childSvf.backupFile
                        applyMissingParent(manifest, childSecureBackupFile)
                    } else {
                        // don't have it, request it!

                        missingParentLock = WaitLock()
                        // Stays false on timeout or interruption, because the InterruptedException
                        // is swallowed.
                        var signaled = false

                        try {
                            // The lock is taken before the request is sent, and it is released and
                            // cleared in the finally block even if sendMessage throws.
                            missingParentLock!!.lock()

                            log.warn(msg("TX-CLIENT: Missing Parent entry NOT FOUND, request from target (waiting up to 30s) - childFileId=$childFileId"))
                            sendMessage(MissingParentNotFoundMessage(timestamp, childFileId))

                            // waiting for response child secure backup file back...
                            signaled = missingParentLock!!.await(30L, TimeUnit.SECONDS)
                        } catch (ignore: InterruptedException) {
                        } finally {
                            missingParentLock!!.unlock()
                            missingParentLock = null
                        }

                        // A timeout is only logged; the MissingParent transaction is still counted
                        // and committed.
                        if (!signaled) {
                            log.warn(msg("TX-CLIENT: Failed to receive missing parent response - childFileId=$childFileId"))
                        }
                    }
                }

                is CorruptionDetected -> {
                    // No manifest change is made; only the UI event carries the timestamp and
                    // counts.
                    log.warn(msg("TX-CLIENT: CorruptionDetected - $tx"))
                    // event so UI can be aware
                    backupEntity.sendEvent(
                        CorruptionDetectedEvent(
                            backupEntity,
                            tx.timestamp,
                            tx.numFilesRemoved,
                            tx.numBadBlocks,
                        )
                    )
                }

                is VersionReductionStarted -> {
                    log.info(msg("TX-CLIENT: VersionReductionStarted - $tx"))
                    // Each reduction transaction builds a fresh job from the same path sets and
                    // retention policy, either of which may be null; only the shared secure path
                    // cache carries data from one job to the next.
                    val job = buildReduceJob(securePathSets, retentionPolicy)
                    job.applyReductionStartedTx(tx)
                }

                is VersionReductionPoint -> {
                    log.info(msg("TX-CLIENT: VersionReductionPoint - $tx"))
                    val job = buildReduceJob(securePathSets, retentionPolicy)
                    job.applyReductionPointTx(tx)
                }

                is VersionReductionCompleted -> {
                    log.info(msg("TX-CLIENT: VersionReductionCompleted - $tx"))
                    val job = buildReduceJob(securePathSets, retentionPolicy)
                    job.applyReductionCompletedTx(tx)
                }

                else -> {
                    applied = false
                }
            }

            // Only transactions handled by a branch above are committed.
            if (applied) {
                numTransactionsApplied++

                // commit this target tx as we applied it
                txLog.commitTransaction(tx)
            }
        } // for each tx

        log.debug(msg("TX-CLIENT: DONE APPLYING REMOTE TXS; numTransactionsApplied=$numTransactionsApplied"))
        return numTransactionsApplied
    }

    @Throws(IOException::class, MessageException::class)
    private fun applyMissingParent(manifest: AgentManifest, childSecureBackupFile: SecureBackupFile) {
        try {
            val ciphers = backupEntity.backupCiphers
            val missingParents = ArrayList<Any?>()
            val child = childSecureBackupFile.toBackupFile(ciphers)
            val cipher = ciphers.getCipherPair(childSecureBackupFile.encPathType)

            // collect the missing parent items of the child

            manifest.buildMissingParentItems(missingParents, child, cipher)

            log.info(msg("TX-CLIENT: Checking missing parents for child=$child"))
            manifest.addMissingParents(missingParents)
            sendMessage(MissingParentMessage(timestamp, missingParents))
        } catch (e: CryptoException) {
            // CryptoException - problem getting child secure backup file
            val d = DebugException(msg("TX-CLIENT: CryptoException getting child of missing parent - $childSecureBackupFile, $e"), e)
            log.warn(d.message, d)
        }
    }

    /**
     * Builds a new resource and job on each call; the job gets this handler's control, so a stop
     * request interrupts it as well, and the shared secure path cache.
     */
    private fun buildReduceJob(securePathSets: Collection<SecurePathSet>?, retentionPolicy: RetentionPolicy?): SourceMaintenanceJob {
        val resource = SourceMaintenanceResource(backupEntity)
        val job = SourceMaintenanceJob(resource, this.control)
        job.setSecurePathCache(this.cache)
        job.enableReduce(retentionPolicy, securePathSets)
        return job
    }

    /**
     * Only CryptoException is caught and logged here; any other exception from addForRetry reaches
     * the caller.
     */
    private fun addForRetry(msg: String, sbf: SecureBackupFile) {
        try {
            backupEntity.addForRetry(sbf)
        } catch (e: CryptoException) {
            // CryptoException - problem adding for retry
            val d = DebugException(msg("TX-CLIENT: $msg- CryptoException adding for retry- $e, $sbf"))
            log.warn(d.message, d)
        }
    }

    /**
     * Unlike addForRetry, every Exception is caught, so a refresh failure never stops transaction
     * replay.
     */
    private fun addForRefresh(sbf: SecureBackupFile) {
        try {
            backupEntity.addForRefresh(sbf)
        } catch (e: Exception) {
            // problem adding for refresh
            val d = DebugException(msg("TX-CLIENT: Exception adding for refresh- $e, $sbf"))
            log.warn(d.message, d)
        }
    }

    /**
     * Handles the target's answer to MissingParentNotFoundMessage: if it carries the child file,
     * its missing parents are applied and sent back. Failures close the handler after a manifest
     * check, and the outer finally wakes any thread waiting in applyTargetTransactionsAtSource,
     * whatever the outcome.
     */
    fun receiveMessage(message: MissingParentNotFoundResponseMessage) {
        try {
            if (!confirmMessage(message)) {
                return
            }

            val manifest = openAndConfirmManifest()
            if (manifest != null) {
                try {
                    val secureBackupFile = message.secureBackupFile
                    if (secureBackupFile == null) {
                        log.info(msg("TX-CLIENT: MissingParentNotFoundResponseMessage: secureBackupFile is null"))
                        // The manifest is still closed by the inner finally and the waiter is
                        // still signalled by the outer one.
                        return
                    }

                    log.info(msg("TX-CLIENT: MissingParentNotFoundResponseMessage: applying missing parents - secureBackupFile=$secureBackupFile"))
                    applyMissingParent(manifest, secureBackupFile)
                } catch (stopped: SyncHandler.SyncStopped) {
                    log.info(msg("TX-CLIENT: STOPPED"))
                } catch (e: Throwable) {
                    logAndCloseWithManifestCheck("Problem receiving missing parent not found response msg!", e)
                } finally {
                    mgr()!!.closeManifest(manifest)
                }
            }
        } finally {
            WaitLock.signalAll(missingParentLock)
        }
    }

    @Throws(IOException::class, MessageException::class)
    fun syncBackupPaths(followWithNextStep: Boolean) {
        backupEntity.setValidateTime()

        val securePathSets = ArrayList<SecurePathSet>()

        // get sets that apply to this client
        val backupSetsConfigMap = backupEntity.backupSetsConfigMap

        val bsets = backupSetsConfigMap.values
            .filter { b -> !b.backupPaths.pathSet.isEmpty() }
            .filter { b -> b.isDestination(backupEntity.remoteId) }
            .toList()

        // require throws IllegalArgumentException when no set qualifies, so nothing is sent and
        // pathsValid stays false.
        require(bsets.isNotEmpty()) { "No backup set paths configured for backup client " + backupEntity.idPair }

        for (bset in bsets) {
            // safety net here, for a backup set to be applicable to sync, it must contain this backup client
            if (bset.isDestination(backupEntity.remoteId)) {
                val backupPaths = bset.backupPaths
                val pathSet = backupPaths.pathSet.value as PathSet
                val lastModified = backupPaths.lastModified.value as Long

                // Example: a stored lastModified of 0 is replaced with the current time before the
                // sum is taken below.
                if (lastModified <= 0) {
                    // an invalid lastModified would break the pathset lastModified sum, so reset it to now
                    log.warn(msg("syncBackupPaths: INVALID lastModified=$lastModified for backupSetId=${bset.id}, resetting to now!"))
                    backupPaths.setLastModifiedToNow()
                }

                val securePathSet = com.renrilin.io.path.SecurePathSetBuilder.buildSecurePathSet(pathSet)

                securePathSets.add(securePathSet)

                val agentManagedPathSet = backupPaths.agentManagedPathSet.value as PathSet?
                if (agentManagedPathSet != null && !agentManagedPathSet.allPaths.isEmpty()) {
                    val agentManagedSecurePathSet = SecurePathSetBuilder.buildSecurePathSet(agentManagedPathSet)
                    log.debug(
                        "Including agent-managed pathSet into SecurePathSet.  agentManagedPathSet={}, agentManagedSecurePathSet={}",
                        agentManagedPathSet,
                        agentManagedSecurePathSet
                    )
                    securePathSets.add(agentManagedSecurePathSet)
                }
            }
        }

        // Computed after the loop, so any lastModified reset above is already in place when the
        // sum is taken.
        val lastModifiedSum = backupSetsConfigMap.getBackupSetPathsLastModifiedSum(backupEntity.remoteId)

        val retentionPolicy = backupEntity.retentionPolicy
        log.debug(msg("syncBackupPaths: Sending lastModifiedSum=$lastModifiedSum, sets=$bsets, retentionPolicy=$retentionPolicy"))
        sendMessage(SyncBackupPathsMessage(timestamp, lastModifiedSum, securePathSets, retentionPolicy))

        pathsValid = true

        if (followWithNextStep) {
            performNextStep()
        }
    }

    /**
     * Replaces the source manifest with the backup file histories requested from the target, resuming from the
     * stored FMF entry number when it is still valid.
     */
    @Throws(IOException::class, MessageException::class)
    fun replaceManifest() {
        // Rebuilds the source FMF from the target's backup file histories. All four flags are
        // cleared first, so once the final chunk arrives, performNextStep runs every remaining
        // step again.
        backupEntity.setValidateTime()

        bmfValid = false
        txValid = false
        propsValid = false
        pathsValid = false

        val props = clientProps
        var fmfEntryNumber = props.fmfEntryNumber

        if (fmfEntryNumber > 0) {
            val manifest = openAndConfirmManifest()

            if (manifest != null) {
                try {
                    val numEntries = manifest.fileManifest.numEntries

                    // check if the fmf dir record number really points to valid records
                    if (fmfEntryNumber <= numEntries) {
                        log.info(msg("replaceManifest(): RESUMING replace manifest called! fmfEntryNumber=$fmfEntryNumber, numEntries=$numEntries"))
                    } else {
                        log.warn(msg("replaceManifest(): Resume point found but INCORRECT numEntries...start over! fmfEntryNumber=$fmfEntryNumber, numEntries=$numEntries"))
                        fmfEntryNumber = 0
                    }
                } finally {
                    mgr()!!.closeManifest(manifest)
                }
            }
        }

        if (fmfEntryNumber == 0) {
            log.info(msg("replaceManifest(): REPLACE MANIFEST called!"))
            // Passes false so the chain does not continue yet; this sets pathsValid, so after a
            // full replace the chain later begins with the transaction log step.
            syncBackupPaths(false) // send the recovered backup paths set to server

            // RECOVER OUR LAST TIMESTAMPS
            var lastBackupTimestamp = props.lastBackupTimestamp
            // A missing or non-positive last backup timestamp is replaced with the current time
            // before it is preserved.
            if (lastBackupTimestamp <= 0L) {
                log.info(msg("No last backup, setting lastBackupTimestamp to now."))
                lastBackupTimestamp = System.currentTimeMillis()
            }
            val lastCompletedCheckTimestamp = props.lastCompletedBackupTimestamp

            // Both timestamps were read before this clear and props.reset, so they survive the
            // reset and are stored again below.
            mgr()!!.clear()

            props.reset()
            // restore the property values which, "can be recovered"
            props.setLastBackupTimestamp(lastBackupTimestamp)
            props.setLastCompletedBackupTimestamp(lastCompletedCheckTimestamp)
            props.store()
        }

        // Sends 0 for a full replace or the checked resume position;
        // receiveMessage(BackupFileHistoriesMessage) handles each chunk of the reply.
        sendMessage(GetBackupFileHistoriesMessage2(timestamp, fmfEntryNumber))
    }

    /**
     * Stores one chunk of backup file histories in the FMF. An entry whose history has last
     * version data is saved with that version and history; any other entry is saved as removed.
     * The chunk marked done sets txValid, marks the manifest validated and continues the chain;
     * otherwise the next entry number is stored.
     */
    fun receiveMessage(message: BackupFileHistoriesMessage) {
        if (!confirmMessage(message)) {
            return
        }
        backupEntity.setValidateTime()

        val manifest = openAndConfirmManifest() ?: return

        try {
            val fm = manifest.fileManifest

            val backupFileHistories = message.backupFileHistories
            val lastEntryNumber = message.entryNumber
            val numSavedFiles = message.numSavedFiles
            val done = message.isDone()
            // Progress counts from lastEntryNumber + 1. Example: entryNumber 499 of 1000 saved
            // files reports 500 of 1000.
            val progress = BackupClientStats.SyncProgressStats(true, lastEntryNumber + 1, numSavedFiles)

            log.info(msg("Accepting backup files and file history - done=$done, progress=$progress, num=${backupFileHistories.size}"))
            backupEntity.stats.setSyncProgressStats(progress)
            backupEntity.sendEvent(BackupStatsChangedEvent(backupEntity))

            for (bfBytes in backupFileHistories) {
                control.check()

                val bfh = BackupFileHistory(ByteBuffer.wrap(bfBytes))
                val backupFile = bfh.backupFile
                val fileHistory = bfh.fileHistory

                if (fileHistory != null) {
                    val lastVersionData = fileHistory.lastVersionData

                    if (lastVersionData != null) {
                        fm.saveSecureBackupFileVersionAndFileHistory(
                            SecureFileVersion(backupFile, lastVersionData), fileHistory
                        )
                        // Skips saveRemovedEntry below, which is reached only when the history or
                        // its last version data is null.
                        continue
                    }
                }

                fm.saveRemovedEntry(backupFile)
            }

            if (done) {
                txValid = true

                try {
                    markAsValidated(manifest)
                } finally {
                    // The resume position is reset even if markAsValidated throws, so the next
                    // replace starts over.
                    clientProps.setFmfEntryNumber(0).store()
                }

                log.info(msg("BackupFileHistoriesMessage: After replace of FMF. $fm"))

                // After a resumed replace pathsValid is still false, so the chain goes on to
                // syncBackupPaths, then the block manifest and properties.
                performNextStep()
            } else {
                // checkpoint the next entry number
                clientProps.setFmfEntryNumber(lastEntryNumber + 1).store()
            }
        } catch (stopped: SyncHandler.SyncStopped) {
            log.info(msg("BackupFileHistoriesMessage: STOPPED"))
        } catch (e: Throwable) {
            logAndClose("Problem receiving backup file histories!", e)
        } finally {
            mgr()!!.closeManifest(manifest)
        }
    }

    /**
     * Rollback callback for the local tx log. init records how many transactions will be rolled
     * back, and rollback is then called with batches. Each VersionAdded in a batch has its version
     * rolled back and its file queued for retry, and done marks the last batch. Counters
     * accumulate across batches and appear only in the logs.
     */
    class SourceRollbackHandler(
        private val manifest: AgentManifest,
        private val syncHandler: SourceSyncHandler
    ) : TransactionLog.IRollbackHandler {

        private var numToRollback: Long = 0
        private var numRolledBack: Long = 0
        /**
         * Counts every transaction seen, while numRolledBack counts only VersionAdded entries, so
         * both are needed for the logged ratios.
         */
        private var count: Long = 0

        override fun init(numToRollback: Long) {
            this.numToRollback = numToRollback

            log.info(syncHandler.msg("TX-CLIENT: LOCAL MATCH; START Rolling back. numToRollback=$numToRollback"))
        }

        @Throws(Exception::class)
        override fun rollback(transactions: List<ITransaction>, done: Boolean) {
            for (tx in transactions) {
                // Uses the owning handler's control, so a stop request also interrupts a rollback.
                syncHandler.control.check()

                if (tx is VersionAdded) {
                    val sbf = manifest.rollbackVersion(tx.fileId, tx.timestamp)

                    if (sbf != null) {
                        log.debug(syncHandler.msg("TX-CLIENT: LOCAL MATCH; Adding for retry...fileId=" + sbf.fileId))
                        syncHandler.addForRetry("VersionAdded", sbf)
                    } else {
                        log.debug(syncHandler.msg("TX-CLIENT: Rollback version NOT FOUND! $tx"))
                    }

                    // Incremented even when no version was found to roll back.
                    numRolledBack++
                }

                count++
            }

            log.debug(syncHandler.msg("TX-CLIENT: LOCAL MATCH; Rolled backup $count/$numToRollback, numRolledBack=$numRolledBack"))

            if (done) {
                log.info(syncHandler.msg("TX-CLIENT: LOCAL MATCH; DONE Rolling back. numToRollback=$numToRollback, numRolledBack=$numRolledBack"))
            }
        }
    }

    companion object {
        /**
         * The nested rollback handler also logs through this logger.
         */
        private val log: Logger = LoggerFactory.getLogger(SourceSyncHandler::class.java)

        /**
         * Reads one 34-byte record and advances the buffer past it: an 8-byte block number, two
         * 4-byte ints, 16 MD5 bytes, then one byte each for state and type. The buffer comes from
         * ByteBuffer.wrap, so the numbers are read big-endian.
         */
        private fun getSourceBlockFromByteBuffer(record: ByteBuffer): SourceBlock {
            val blockNumber = record.long
            val sourceLen = record.int
            val sourceWeak = record.int
            val sourceMD5 = ByteArray(16)
            // Bulk get that fills the 16-byte array from the current position.
            record[sourceMD5]
            val state = record.get()
            val type = record.get()
            return SourceBlock(blockNumber, sourceLen, sourceWeak, MD5Value(sourceMD5), state, type)
        }
    }
}
