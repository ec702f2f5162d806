/*
 * Synchronizes a backup entity's manifest with its peer through a chain of messages, one step at a
 * time. The four validity flags given to open pick what is synced next: the transaction log, then
 * the block manifest, then the properties, then the backup paths. When every flag is set, the
 * manifest is revalidated. Most steps end by setting their flag and calling performNextStep again.
 * The transaction-log exchange is different: it ends in revalidation. Message handlers that do
 * heavy work only enqueue an inner ABackupWork, which later calls a private perform method. A full
 * replacement streams file histories, the log and optionally the block manifest in resumable
 * batches. The closed flag, polled by loops and by SyncControl, stops the work.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupPathsConfig;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.event.manifest.CorruptionDetectedEvent;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceResource;
import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.backup.manifest.transaction.CorruptionDetected;
import com.renrilin.backup.manifest.transaction.FileRemoved;
import com.renrilin.backup.manifest.transaction.FileTruncated;
import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.manifest.transaction.IVersionReductionTransaction;
import com.renrilin.backup.manifest.transaction.MissingParent;
import com.renrilin.backup.manifest.transaction.Transaction;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted;
import com.renrilin.backup.manifest.transaction.VersionReductionPoint;
import com.renrilin.backup.manifest.transaction.VersionReductionStarted;
import com.renrilin.backup.manifest.transaction.VersionRemoved;
import com.renrilin.backup.message.manifest.sync.BackupFileHistoriesMessage;
import com.renrilin.backup.message.manifest.sync.BlockManifestDataMessage;
import com.renrilin.backup.message.manifest.sync.GetBlockManifestMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentMessage;
import com.renrilin.backup.message.manifest.sync.ReplaceManifestMessage;
import com.renrilin.backup.message.manifest.sync.SyncBackupPathsMessage;
import com.renrilin.backup.message.manifest.sync.SyncBackupPathsResultMessage;
import com.renrilin.backup.message.manifest.sync.SyncManifestPropertiesMessage;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogMessage;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogResultMessage;
import com.renrilin.backup.message.manifest.sync.TransactionLogDataMessage;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.io.path.SecurePathSetBuilder;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Throttler;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One instance serves one backup entity. Its fields describe a single sync run, which open begins
 * and close ends. The run's public entry points are syncManifest, replaceManifest and the
 * receiveMessage overloads.
 */
public class SyncHandler {

	/**
	 * The fine() and finest() helpers check this logger's level, so expensive dumps of the block
	 * manifest and the transaction log run only when FINEST logging is on.
	 */
	private final static Logger log = Logger.getLogger(SyncHandler.class.getName());

	/** batch size in bytes of a backup file histories message */
	private static final long REPLACE_MSG_SIZE = 512 * 1024;

	/* *************************************************************************
	 * Fields
	 **************************************************************************/

	private final BackupEntity backupEntity;
	/** backup target or backup source */
	private final String idPair;

	/** whether sync is open */
	private boolean closed = true;

	/** indicates when sync started */
	private long timestamp;

	/** sync validation data */
	private boolean txValid, bmfValid, propsValid, pathsValid;

	/** throttles the sync work of this backup entity */
	private final Throttler.ThrottlerInstance throttlerInstance;
	/**
	 * The same instance is passed to every ArchiveMaintenanceJob and to FileManifest.buildIndexes.
	 * That way, closing the sync also stops those long-running jobs at their next check.
	 */
	private final SyncControl control;

	/** secure paths cache - useful on the client side */
	private SizedMap<FileId, String> securePathCache;

	/** tracker of block numbers */
	private long serverLastBlockNum;
	/**
	 * Stays -1 until setClientBackupPathsLastModified is called.
	 * receiveMessage(SyncBackupPathsMessage) treats any value not above zero as missing and stamps
	 * the current time instead.
	 */
	private long clientPathsLastModified = -1;

	/* *************************************************************************
	 * Constructor.
	 **************************************************************************/

	public SyncHandler(BackupEntity backupEntity) {
		this.backupEntity = backupEntity;
		// The BT- or BS- prefix comes from the entity's runtime type and tags every log line that
		// msg builds.
		this.idPair = (backupEntity instanceof BackupTarget) ? "BT-" + backupEntity.getIdPair() : "BS-" + backupEntity.getIdPair();
		// Fetched once. Every throttle() call, including those made through SyncControl, uses this
		// same instance.
		this.throttlerInstance = backupEntity.getThrottlerInstance();
		this.control = new SyncControl();
		log.finer("SyncHandler: Constructed. " + idPair);
	}

	/* *************************************************************************
	 * Validated/sync state helpers.
	 **************************************************************************/

	private ManifestManager mgr() {
		// Fetched from the entity on every call rather than held in a field.
		return backupEntity.getManifestMgr();
	}

	private BackupClientProperties getClientProps() throws IOException {
		// The cast requires the manager's properties to be BackupClientProperties. The block
		// manifest and file history handlers use it to store their resume positions.
		return (BackupClientProperties) mgr().getProperties();
	}

	private BackupServerProperties getServerProps() throws IOException {
		// Same lookup as getClientProps, but cast to the server-side properties type.
		return (BackupServerProperties) mgr().getProperties();
	}

	/**
	 * Returns null when the manager has no manifest, after reporting MANIFEST_NOT_INITIALIZED and
	 * closing the sync. Every caller checks for null and hands a non-null manifest back through
	 * mgr().closeManifest in a finally block.
	 */
	private Manifest openAndConfirmManifest() {
		Manifest manifest = mgr().openManifest();
		if (manifest == null) {
			log.info(msg("Manifest NOT initialized during sync, sending NOT READY and closing sync."));
			backupEntity.backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
			close();
		}
		return manifest;
	}

	/**
	 * Safe to call repeatedly: only the first call after open logs. The cache map is emptied but
	 * kept for reuse. Loops in progress see the closed flag at their next iteration, and
	 * SyncControl.check throws from then on.
	 */
	public void close() {
		if (!this.closed) {
			log.fine(msg("SyncHandler CLOSED"));
		}
		if (this.securePathCache != null) {
			this.securePathCache.clear();
		}
		this.closed = true;
	}

	/** Secure path cache is allocated on first use. */
	private SizedMap<FileId, String> getCache() {
		// Created with a size argument of 1000. Each job from buildReduceJob gets this same map,
		// so secure paths cached during one reduction transaction are reused by later ones in the
		// same sync. close() empties it.
		if (this.securePathCache == null) {
			this.securePathCache = new SizedMap<FileId, String>(1000);
		}
		return this.securePathCache;
	}

	/**
	 * Marks the sync open and stores the four flags that performNextStep reads in order. It does
	 * not send anything; syncManifest or replaceManifest must follow. syncTimestamp is later
	 * passed to manifestValidated and used in dump file names.
	 */
	public void open(final long syncTimestamp, final boolean txValid, final boolean bmfValid, final boolean propsValid, final boolean pathsValid) throws IOException {
		this.closed = false;
		this.timestamp = syncTimestamp;
		this.txValid = txValid;
		this.bmfValid = bmfValid;
		this.propsValid = propsValid;
		this.pathsValid = pathsValid;
		this.backupEntity.setValidateTime();
		log.fine(msg("SyncHandler: OPENED."));
	}

	public void setServerLastBlockNum(long serverLastBlockNum) {
		// Compared with the local last block number in syncBlockManifest. A value of -1 or lower
		// makes that step clear the block manifest instead of truncating it. It stays 0 if never
		// set.
		this.serverLastBlockNum = serverLastBlockNum;
	}

	public void setClientBackupPathsLastModified(long clientPathsLastModified) {
		this.clientPathsLastModified = clientPathsLastModified;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	/**
	 * Hands the final check to the entity's revalidateManifest. The cast requires the entity to be
	 * a BackupTarget.
	 */
	private void revalidate() {
		((BackupTarget) this.backupEntity).revalidateManifest();
	}

	/* *************************************************************************
	 * Synchronization protocol
	 **************************************************************************/

	/**
	 * Start the sync process by determining what payloads, if any, are in need
	 * of synchronization.
	 * 
	 * @throws IOException
	 * @throws MessageException
	 */
	public void syncManifest() throws IOException, MessageException {
		// Only the first pending step runs here. Later steps are started by the handlers that
		// process the peer's replies.
		performNextStep();
	}

	/**
	 * Checks the flags in a fixed order and runs only the first one that is false. For example,
	 * with txValid true and bmfValid false, syncBlockManifest runs, even if propsValid and
	 * pathsValid are also false. With all four true, the manifest is revalidated. A step either
	 * finishes locally and calls back in (block truncation, properties), or it sends a message
	 * whose reply handler continues the chain.
	 */
	private void performNextStep() throws IOException, MessageException {
		this.backupEntity.setValidateTime();
		if (!this.txValid) {
			log.finer(msg("syncManifest: calling syncTransactionLog..."));
			syncTransactionLog();
		} else if (!this.bmfValid) {
			log.finer(msg("syncManifest: calling syncBlockManifest - lastBlockNum=" + this.serverLastBlockNum));
			syncBlockManifest();
		} else if (!this.propsValid) {
			log.finer(msg("syncManifest: calling syncProperties..."));
			syncProperties();
		} else if (!this.pathsValid) {
			log.finer(msg("syncManifest: calling syncBackupPaths..."));
			syncBackupPaths();
		} else {
			revalidate();
		}
	}

	/**
	 * Refreshes the entity's validate time before every outgoing message, so a long batched
	 * transfer keeps updating it.
	 */
	private void sendMessage(final IMessage message) throws MessageException {
		this.backupEntity.setValidateTime();
		this.backupEntity.sendMessage(message);
	}

	/* *************************************************************************
	 * Block manifest sync
	 **************************************************************************/

	/**
	 * Sync block manifest.
	 * 
	 * 1. If sourceLastBlockNum > serverLastBlockNum then truncate or clear the
	 * BMF.
	 * 
	 * 2. If sourceLastBlockNum < serverLastBlockNum then clear the BMF and
	 * replace.
	 * 
	 * 3. If sourceLastBlockNum == serverLastBlockNum, nothing is done.
	 * 
	 * @see IBlockManifest
	 * 
	 * @throws IOException
	 * @throws MessageException
	 */
	private void syncBlockManifest() throws IOException, MessageException {
		this.backupEntity.setValidateTime();
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				ISourceBlockManifest bmf = manifest.getSourceBlockManifest();
				// The block number is reset before getLastBlockNum is read, so the comparison
				// below uses the number the reset leaves in place.
				bmf.resetBlockNumber();
				long sourceLastBlockNum = bmf.getLastBlockNum();
				// Example: source last block 120, server last block 100. The source is truncated
				// after block 100. If the server reports -1, the whole source manifest is cleared
				// instead. Either way the step counts as done and the chain moves on at once.
				if (sourceLastBlockNum > this.serverLastBlockNum) {
					if (this.serverLastBlockNum > -1) {
						log.info(msg("syncBlockManifest: Block manifest validation failed. Truncating source bmf to serverLastBlockNum=" + this.serverLastBlockNum));
						bmf.truncateAfterBlockNumber(this.serverLastBlockNum);
					} else {
						log.info(msg("syncBlockManifest: Block manifest validation failed. Clearing source bmf! - serverLastBlockNum=" + this.serverLastBlockNum));
						bmf.clear();
					}
					this.bmfValid = true;
					performNextStep();
				} else if (sourceLastBlockNum < this.serverLastBlockNum) {
					long bmfRecordNumber = 0L;
					bmf.clear();
					log.info(msg("syncBlockManifest: Block manifest validation failed! Replacing source bmf!" + " - bmfRecordNumber=" + bmfRecordNumber + ", serverLastBlockNum=" + this.serverLastBlockNum + ", bmf"));
					sendMessage(new GetBlockManifestMessage(bmfRecordNumber));
				}
				// Scenario 3: bmf file is valid.
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/** Entry point from the queue */
	public void receiveMessage(final GetBlockManifestMessage message) {
		this.backupEntity.setValidateTime();
		// The request is only enqueued here, at priority 50 through GetBlockManifestWork. The
		// actual read and send run later on the backup work queue, off the messaging path.
		this.backupEntity.getBackupManager().enqueueBackupWork(new GetBlockManifestWork(this.backupEntity, message.getRecordNumber()));
	}

	private void performGetBlockManifest(final long recordNumber) {
		// Any Throwable during the send is logged, and the entity is closed with a manifest check
		// instead of being thrown back to the queue.
		try {
			backupEntity.setValidateTime();
			boolean siteLocal = setSiteLocalIfAppropriate();
			sendBlockManifest(recordNumber);
			if (siteLocal) {
				resetSiteLocalIfAppropriate();
			}
		} catch (Throwable t) {
			logAndCloseWithManifestCheck("Exception receiving get block manifest!", t);
		}
	}

	/** Unless a remote restore is in progress, site-local is taken from the backup entity. */
	private boolean setSiteLocalIfAppropriate() {
		// While a remote restore is in progress, the manager's site-local setting is left alone
		// and false is returned, so the caller also skips the reset afterwards.
		if (!backupEntity.getBackupManager().isRemoteRestoreInProgress()) {
			boolean siteLocal = backupEntity.isSiteLocal();
			backupEntity.getBackupManager().setCurrentBackupEntitySiteLocal(siteLocal, "Sync started for " + backupEntity);
			return siteLocal;
		}
		return false;
	}

	/** Reset site-local to false since our backup or sync is complete. */
	private void resetSiteLocalIfAppropriate() {
		// Clears site-local again under the same remote-restore condition as
		// setSiteLocalIfAppropriate.
		if (!backupEntity.getBackupManager().isRemoteRestoreInProgress()) {
			backupEntity.getBackupManager().setCurrentBackupEntitySiteLocal(false, "Sync done for " + backupEntity);
		}
	}

	/**
	 * Send the entire block manifest from the source to the target.
	 * 
	 * @see IBlockArchive
	 * @see BlockManifestDataMessage
	 * @param resumeRecordNumber
	 *            resume the transfer.
	 * @throws IOException
	 * @throws MessageException
	 */
	private void sendBlockManifest(final long resumeRecordNumber) throws IOException, MessageException {
		// Streams block archive records in batches of at most 15420, starting at the resume record
		// number when it is positive. Example: with 40000 records and no resume, the batches start
		// at 0, 15420 and 30840. The last one holds 9160 records and is marked done. Closing the
		// sync mid-transfer returns without a done message.
		this.backupEntity.setValidateTime();
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				Stopwatch st = new Stopwatch();
				DecimalFormat per = new DecimalFormat("0.0%");
				IBlockArchive blockArchive = manifest.getBlockArchive();
				// The block number is reset before lastBlockNum is read. That number is sent in
				// every batch, and the receiver uses it to pad its own manifest.
				blockArchive.resetBlockNumber();
				long lastBlockNum = blockArchive.getLastBlockNum();
				long totalNumRecords = blockArchive.getNumRecords();
				long start = 0L;
				if (resumeRecordNumber > 0L) {
					start = resumeRecordNumber;
				}
				log.info(msg("Sending block manifest...startRecordNumber=" + start));
				// number of block records per message
				int num = 15420;
				while (start < totalNumRecords) {
					// Checked before each batch, so close() stops the transfer between messages
					// and not in the middle of one.
					if (this.closed) {
						log.info(msg("sendBlockManifest: closed!"));
						return;
					}
					// Shrinks only the final batch. num stays lowered, but the loop ends right
					// after this batch.
					if ((start + num) > totalNumRecords) {
						num = (int) (totalNumRecords - start);
					}
					long firstRecordNum = start;
					byte[] data = blockArchive.getSourceBlocks(start, num);
					start = start + num;
					// Done is computed from the advanced start, so the receiver learns from the
					// same message that no more batches follow.
					boolean done = (start) >= totalNumRecords;
					log.info(msg("Sending batch of blocks - first=" + firstRecordNum + ", total=" + totalNumRecords + " (" + per.format(MathUtils.getRatio(firstRecordNum, totalNumRecords)) + ")" + ", data.length=" + data.length + ", done=" + done + ", " + this.backupEntity.getSession()));
					sendMessage(new BlockManifestDataMessage(data, lastBlockNum, done, firstRecordNum, totalNumRecords));
					// Throttles after each message so the transfer does not run at full speed.
					throttle();
					if (done) {
						break;
					}
				}
				// An empty archive sends nothing in the loop. This single empty batch marked done
				// still lets the receiver finish the step and reset its resume position.
				if (totalNumRecords == 0L) {
					sendMessage(new BlockManifestDataMessage(new byte[0], lastBlockNum, true, 0, 0));
				}
				log.info(msg("DONE sending block manifest - time(ms)=" + st.stop() + ", totalNumRecords=" + totalNumRecords + ", lastBlockNum=" + lastBlockNum));
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/**
	 * Rebuilds the local block manifest one batch at a time. Blocks with a negative number are
	 * dropped. Removed blocks become fresh removed records. Other blocks are checked against the
	 * manifest file before being added. On the final batch it pads the manifest to the sender's
	 * last block number, sets bmfValid and moves to the next step. Earlier batches store a resume
	 * record number in the client properties.
	 */
	public void receiveMessage(final BlockManifestDataMessage message) throws Exception {
		this.backupEntity.setValidateTime();
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				byte[] blockData = message.getData();
				boolean done = message.isDone();
				long firstRecordNum = message.getFirstRecordNum();
				long totalNumRecords = message.getTotalNumberRecords();
				// each block record is 34 bytes, see getSourceBlockFromByteBuffer
				if ((blockData.length % 34) != 0L) {
					throw new DebugRuntimeException(msg("UNEXPECTED block data length=" + blockData.length));
				}
				int numRecords = blockData.length / 34;
				DecimalFormat per = new DecimalFormat("0.0%");
				log.info(msg("BlockManifestDataMessage: Accepting block manifest - " + "numInMsg=" + numRecords + ", first=" + firstRecordNum + ", total=" + totalNumRecords + " (" + per.format(MathUtils.getRatio(firstRecordNum, totalNumRecords)) + ")" + ", done=" + done));
				ISourceBlockManifest bmf = manifest.getSourceBlockManifest();
				File path = bmf.getPath();
				ByteBuffer buffer = ByteBuffer.wrap(blockData);
				for (long i = 0L; i < numRecords; i++) {
					SourceBlock block = getSourceBlockFromByteBuffer(buffer);
					if (block.getBlockNumber() > -1L) {
						if (block.isRemoved()) {
							bmf.addExistingBlockRecord(SourceBlock.newRemovedBlock(block.getBlockNumber()));
						} else {
							try {
								// The record's position in the sender's archive is its batch
								// offset plus firstRecordNum. Example: record 5 of a batch
								// starting at 15420 is checked as record 15425.
								long recordNum = firstRecordNum + i;
								BlockConfirmation.confirmBlock(block, recordNum, path);
								bmf.addExistingBlockRecord(block);
							} catch (BlockConfirmation.BadBlock e) {
								// A block that fails confirmation is logged and skipped, so the
								// rest of the batch is still applied and the manifest simply has
								// no record for it.
								log.warning("BadBlock! Ignoring. " + block + ", " + e + ", " + path);
							}
						}
					}
					// Throttles at i = 0, 100, 200 and so on, not after every record.
					if ((i % 100L) == 0L) {
						throttle();
					}
				}
				if (done) {
					// The resume position is reset to 0 once the transfer completes, so a later
					// transfer starts from the beginning.
					getClientProps().setBmfRecordNumber(0L).store();
					long otherLastBlockNumber = message.getLastBlockNumber();
					if (otherLastBlockNumber > -1L) {
						long thisLastBlockNumber = bmf.getLastBlockNum();
						// Example: the sender's last block is 500 but the local manifest ends at
						// 480. A removed-block record numbered 500 is appended so both sides
						// report the same last block number.
						if (otherLastBlockNumber != thisLastBlockNumber) {
							DebugException d = new DebugException(msg("Last block nums DO NOT MATCH, add existing blocks to get " + "to other last block number!" + " otherLastBlockNumber=" + otherLastBlockNumber + ", thisLastBlockNumber=" + thisLastBlockNumber));
							log.log(Level.WARNING, d.getMessage(), d);
							SourceBlock lastBlock = SourceBlock.newRemovedBlock(otherLastBlockNumber);
							bmf.addExistingBlockRecord(lastBlock);
						}
					}
					// Skipped blocks are only counted and logged. Nothing here tries to recover
					// them.
					if (bmf instanceof MultiSourceBlockManifest) {
						long numSkipped = ((MultiSourceBlockManifest) bmf).getNumSkipped();
						if (numSkipped > 0L) {
							DebugException d = new DebugException(msg("Blocks SKIPPED during sync! numSkipped=" + numSkipped));
							log.log(Level.WARNING, d.getMessage(), d);
						}
					}

					this.bmfValid = true;
					bmf.reset();
					log.info(msg("BlockManifestDataMessage: After replace of BMF. " + bmf));
					if (finest()) {
						log.finest(msg("BlockManifestDataMessage: Dumping source bmf *after*"));
						bmf.dumpBMF(dumpName(".after.csv"));
					}
					performNextStep();
				} else {
					// Stores where the next batch starts. Example: first record 15420 with 15420
					// records in the message stores 30840.
					long endRecordNumber = firstRecordNum + numRecords;
					getClientProps().setBmfRecordNumber(endRecordNumber).store();
				}
			} catch (Throwable t) {
				logAndClose("Exception receiving block manifest data!", t);
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	private static final SourceBlock getSourceBlockFromByteBuffer(ByteBuffer record) {
		// Reads the six fields in the order the 34-byte record lays them out, advancing the
		// buffer's position by one record. ByteBuffer.wrap gives big-endian order, so the sender
		// must write the fields in that order.
		long blockNumber = record.getLong();
		int sourceLen = record.getInt();
		int sourceWeak = record.getInt();
		byte[] sourceMD5 = new byte[16];
		record.get(sourceMD5);
		byte state = record.get();
		byte type = record.get();
		return new SourceBlock(blockNumber, sourceLen, sourceWeak, new MD5Value(sourceMD5), state, type);
	}

	/* *************************************************************************
	 * Properties sync.
	 **************************************************************************/

	/**
	 * Synchronizes manifest properties from the backup source to the backup
	 * target.
	 * 
	 * @throws IOException
	 * @throws MessageException
	 */
	public void syncProperties() throws IOException, MessageException {
		this.backupEntity.setValidateTime();
		// Sends the manager's source identity properties and sets propsValid at once, without
		// waiting for a reply, then continues to the backup paths step.
		BackupSourceIdentityProperties props = this.backupEntity.getBackupManager().getBackupSourceIdentityProperties();
		log.fine(msg("syncProperties: Sending props=" + props));
		sendMessage(new SyncManifestPropertiesMessage(props));
		this.propsValid = true;
		performNextStep();
	}

	public void receiveMessage(final SyncManifestPropertiesMessage message) {
		// The manifest is opened only to confirm it is initialized. The received identity is
		// stored in the server properties, which are loaded through the manager.
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				BackupServerProperties sp = mgr().getServerProperties();
				BackupSourceIdentityProperties srcProps = message.getProperties();
				sp.setFromBackupSourceIdentityProperties(srcProps).store();
			} catch (Throwable t) {
				logAndCloseWithManifestCheck("SyncManifestPropertiesMessage: Exception receiving sync properties on target side!", t);
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/* *************************************************************************
	 * Transaction log synchronization
	 **************************************************************************/

	/**
	 * Sends the checksum of the last local transaction to the backup target.
	 * If the transaction log has no last transaction, the manifest is
	 * re-validated.
	 * 
	 * @throws IOException
	 * @throws MessageException
	 */
	private void syncTransactionLog() throws IOException, MessageException {
		this.backupEntity.setValidateTime();
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				// Only the checksum of the newest local transaction is sent. The peer answers with
				// SyncTransactionLogResultMessage, whose handler continues the exchange.
				ITransaction lastTx = manifest.getTxLog().getLastTransaction();
				if (fine()) {
					log.fine(msg("syncTransactionLog: Sending last tx=" + lastTx));
				}
				if (lastTx != null) {
					sendMessage(new SyncTransactionLogMessage(lastTx.getTxChecksum()));
				} else {
					log.warning(msg("NULL last tx found, unexpected.  Re-validate!"));
					revalidate();
				}
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/** Entry point from the queue */
	public void receiveMessage(final SyncTransactionLogMessage message) {
		this.backupEntity.setValidateTime();
		MD5Value lastSourceTxChecksum = message.getLastTxChecksum();
		// Only the checksum is captured. Matching and rollback run later in
		// SyncTransactionLogOnTargetWork at priority 100.
		this.backupEntity.getBackupManager().enqueueBackupWork(new SyncTransactionLogOnTargetWork(this.backupEntity, lastSourceTxChecksum));
	}

	/**
	 * Finds the local transaction whose checksum matches the source's last one. With a match,
	 * local VersionAdded transactions after it are rolled back, and the full list of transactions
	 * after it is returned with a null checksum. Without a match, the list is null and this side's
	 * last checksum is returned instead. Both are null when there is no match and the log is
	 * empty, and the receiver then revalidates.
	 */
	private void performSyncTransactionLogOnTarget(final MD5Value lastSourceTxChecksum) {
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				MD5Value lastTxChecksum = null;
				RollbackResult rollbackResult = new RollbackResult(null, 0, false);
				log.fine(msg("TX-SERVER: tx log is invalid...received lastSourceTxChecksum=" + lastSourceTxChecksum));
				TransactionLog txLog = manifest.getTxLog();
				ITransaction matchTx = txLog.getMatchingTransaction(lastSourceTxChecksum);
				log.fine(msg("TX-SERVER: matchTx=" + matchTx));
				if (matchTx != null) {
					rollbackResult = rollbackTransactionsOnTarget(matchTx, manifest);
				} else {
					ITransaction lastTx = txLog.getLastTransaction();
					log.info(msg("TX-SERVER: NO MATCH; lastSourceTxChecksum=" + lastSourceTxChecksum + ".  Sending lastTx=" + lastTx));
					lastTxChecksum = ((lastTx != null) ? lastTx.getTxChecksum() : null);
				}
				// Marks the manifest validated when nothing else must be applied on the other side
				// and the sync is still open. This includes the no-match case, where the count
				// stays 0.
				if (rollbackResult.numSourceTransactionsToApply == 0 && !this.closed) {
					markAsValidated(manifest);
				}
				RetentionPolicy retentionPolicy = null;
				// The retention policy is attached only when the rollback saw a version-reduction
				// transaction, because the other side needs it to rebuild reduction jobs.
				if (rollbackResult.needRetentionPolicy) {
					retentionPolicy = mgr().getRemoteRetentionPolicy();
				}
				log.fine(msg("TX-SERVER: DONE; sending response. retentionPolicy=" + retentionPolicy));
				sendMessage(new SyncTransactionLogResultMessage(lastTxChecksum, rollbackResult.transactions, retentionPolicy));
			} catch (Throwable t) {
				logAndCloseWithManifestCheck("TX-SERVER: Exception performing sync on target side!", t);
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/**
	 * Walks the transactions after the match from newest to oldest. VersionAdded entries are
	 * rolled back here. Every other type is counted as work for the other side. Example: after the
	 * match come VersionAdded, FileRemoved and VersionReductionStarted. One version is rolled
	 * back, the count is 2, and needRetentionPolicy becomes true. If the sync closes midway the
	 * loop stops, but the whole list is still returned.
	 */
	private RollbackResult rollbackTransactionsOnTarget(ITransaction matchTx, Manifest manifest) throws IOException {
		TransactionLog txLog = manifest.getTxLog();
		int numSourceTransactionsToApply = 0;
		boolean needRetentionPolicy = false;

		final List<Transaction> transactions = txLog.getTransactionsAfterTxChecksum(matchTx.getTxChecksum());
		log.fine(msg("TX-SERVER: FOUND MATCH; rolling back...#txns after last match=" + transactions.size()));
		int numToRollback = transactions.size();
		int count = 0;
		ListIterator<Transaction> iterator = transactions.listIterator(transactions.size());
		while (iterator.hasPrevious()) {
			ITransaction tx = iterator.previous();
			if (this.closed) {
				log.info(msg("TX-SERVER: FOUND MATCH; closed!"));
				break;
			}
			throttle();
			if (tx instanceof VersionAdded) {
				manifest.rollbackVersion(tx.getFileId(), tx.getTimestamp());
			} else {
				numSourceTransactionsToApply++;
				if (tx instanceof IVersionReductionTransaction) {
					needRetentionPolicy = true;
				}
			}
			count++;
			// Logs progress at 100, 200, 300 and so on. The first clause only excludes count 0,
			// which the increment above never produces.
			if (count >= 100 && (count % 100) == 0) {
				log.fine(msg("TX-SERVER: FOUND MATCH; Rolled backup " + count + "/" + numToRollback));
			}
		}
		if (finest()) {
			log.finest(msg("TX-SERVER: FOUND MATCH; Dumping tl *after rollback*"));
			txLog.dumpTL(dumpName(".rollback.csv"));
		}
		log.fine(msg("TX-SERVER: FOUND MATCH; returning matchTx=" + matchTx + ", #transactions=" + transactions.size()));
		return new RollbackResult(transactions, numSourceTransactionsToApply, needRetentionPolicy);
	}

	/**
	 * Uses the timestamp given to open, so the validation time records when this sync started, not
	 * when it finished.
	 */
	private final void markAsValidated(Manifest manifest) throws IOException {
		log.info(msg("MARKING MANIFEST AS VALIDATED."));
		manifest.manifestValidated(this.timestamp);
	}

	/**
	 * Runs on the side that sent its last checksum. A null checksum means the peer found a match
	 * and sent its later transactions. A non-null checksum is the peer's last transaction when it
	 * found none.
	 */
	public void receiveMessage(final SyncTransactionLogResultMessage message) {
		this.backupEntity.setValidateTime();
		try {
			MD5Value lastTargetTxChecksum = message.getLastTxChecksum();
			List<Transaction> targetTxs = message.getTransactions();
			RetentionPolicy retentionPolicy = message.getRetentionPolicy();
			/*
			 * Defensive, in case both targetTxs and lastTxChecksum are null.
			 * Re-validate in that case.
			 */
			if ((lastTargetTxChecksum == null) && (targetTxs == null)) {
				log.warning(msg("SyncTransactionLogResultMessage: UNEXPECTED, both values are NULL. Re-validate!"));
				revalidate();
			} else {
				// The transactions and retention policy are handed to
				// SyncTransactionLogOnSourceWork, so they are applied off the messaging path.
				this.backupEntity.getBackupManager().enqueueBackupWork(new SyncTransactionLogOnSourceWork(this.backupEntity, lastTargetTxChecksum, targetTxs, retentionPolicy));
			}
		} catch (Throwable t) {
			logAndClose("Exception receiving sync tx log result!", t);
		}
	}

	/**
	 * With no target checksum, the target's transactions are applied here, and if a maintenance
	 * job throws ClearTxLogException the local log is cleared. Otherwise the target's last
	 * transaction is looked up locally. With a match, local transactions after it are rolled back.
	 * With none, the whole local log is discarded. Unless an exception is thrown, the manifest is
	 * revalidated afterwards.
	 */
	private void performSyncTransactionLogOnSource(MD5Value lastTargetTxChecksum, List<Transaction> targetTxs, RetentionPolicy retentionPolicy) {
		this.backupEntity.setValidateTime();
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			TransactionLog txLog = manifest.getTxLog();
			try {
				if (lastTargetTxChecksum == null) {
					try {
						applyTargetTransactionsAtSource(targetTxs, manifest, retentionPolicy);
					} catch (ArchiveMaintenanceJob.ClearTxLogException e) {
						txLog.clear();
					}
				} else {
					ITransaction lastMatchTx = txLog.getMatchingTransaction(lastTargetTxChecksum);
					log.fine(msg("TX-CLIENT: lastMatchTx=" + lastMatchTx));
					/* We found a local tx that matches the remote. Roll back the local txs after it... */
					if (lastMatchTx != null) {
						rollbackTransactionsOnSource(lastMatchTx, manifest);
					} else {
						log.warning(msg("TX-CLIENT: NO MATCH; Failed to find match for " + "lastTargetTxChecksum=" + lastTargetTxChecksum));
						/*
						 * Discard the entire local transaction log.
						 */
						txLog.clear();
					}
				}
				if (finest()) {
					log.finest(msg("TX-CLIENT: Dumping tl *after*"));
					txLog.dumpTL(dumpName(".after.csv"));
				}
				log.fine(msg("TX-CLIENT: DONE; Re-valiating..."));
				revalidate();

			} catch (Throwable t) {
				logAndClose("TX-CLIENT: Exception performing sync on source side!", t);
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/**
	 * Do not modify the supplied target tx list.
	 * @param targetTxs
	 * @param manifest
	 * @param retentionPolicy
	 * @throws IOException
	 * @throws MessageException
	 */
	private void applyTargetTransactionsAtSource(List<Transaction> targetTxs, Manifest manifest, RetentionPolicy retentionPolicy) throws IOException, MessageException {
		// Applies each target transaction by its type and counts those it acts on. Any type not
		// listed below, VersionAdded included, is visited but not counted as applied. The loop
		// stops at the next transaction once the sync closes, and numVisited records how far it
		// got.
		log.fine(msg("TX-CLIENT: REMOTE MATCH; Remote match found, applying " + "#remote txs=" + targetTxs.size()));
		int numTransactionsApplied = 0;
		int numVisited = 0;
		for (final Iterator i = targetTxs.iterator(); i.hasNext();) {
			ITransaction tx = (Transaction) i.next();
			if (this.closed) {
				log.info(msg("TX-CLIENT: closed!"));
				break;
			}
			boolean applied = true;
			// The block is removed only if it exists and is not already removed. The transaction
			// counts as applied in both cases.
			if (tx instanceof BlockRemoved) {
				long blockNum = ((BlockRemoved) tx).getBlockNumber();
				SourceBlock block = manifest.getSourceBlockManifest().getSourceBlock(blockNum);
				if (block == null || block.isRemoved()) {
					log.fine(msg("TX-CLIENT: BlockRemoved transaction but block not found " + "for blockNum=" + blockNum));
				} else {
					log.warning(msg("TX-CLIENT: Removing block=" + block));
					manifest.getBlockManifest().removeBlock(block.getBlockNumber());
				}
			} else if (tx instanceof FileRemoved) {
				FileRemoved fr = (FileRemoved) tx;
				manifest.removeBackupFile(fr.getFileId(), tx.getTimestamp(), false);
				log.fine(msg("TX-CLIENT: File removed...fileId=" + tx.getFileId()));
			} else if (tx instanceof FileTruncated) {
				FileTruncated ft = (FileTruncated) tx;
				// The entry is read before truncation, so its backup file can still be queued for
				// retry after the manifest entry changes.
				final FileManifest.FileManifestEntry entry = manifest.getFileManifest().getEntry(ft.getFileId());
				manifest.truncateBackupFile(ft.getFileId(), false);
				log.fine(msg("TX-CLIENT: File truncated, adding for retry...fileId=" + ft.getFileId()));
				if (entry != null) {
					addForRetry(entry.getSecureFileVersion().getBackupFile());
				}
			} else if (tx instanceof VersionRemoved) {
				VersionRemoved vr = (VersionRemoved) tx;
				final FileManifest.FileManifestEntry entry = manifest.getFileManifest().getEntry(vr.getFileId());
				// The version is removed only when both the manifest entry and its history exist.
				// Otherwise the transaction is skipped silently but still counts as applied.
				if (entry != null) {
					FileHistory fileHistory = manifest.getFileManifest().getFileHistory(vr.getFileId());
					if (fileHistory != null) {
						manifest.removeVersion(entry.getSecureFileVersion().getBackupFile(), vr.getTimestamp(), fileHistory, false);
						log.fine(msg("TX-CLIENT: Latest version removed, adding for retry..." + "fileId=" + entry.getFileId()));
						addForRetry(entry.getSecureFileVersion().getBackupFile());
					}
				}
			} else if (tx instanceof MissingParent) {
				// The key is read up front because the MissingParentMessage below may need it even
				// when the child entry is not found locally.
				byte[] privateKey = this.backupEntity.getPrivateKey();
				FileManifest fmf = manifest.getFileManifest();
				SecureFileVersion svf = fmf.getSecureBackupFileVersion(tx.getFileId());
				if (svf != null) {
					// A parent is added only when the child's parent file id is not in the file
					// manifest already, so repeated MissingParent transactions do not add it
					// twice.
					if (!fmf.contains(svf.getBackupFile().getParentFileId())) {
						Blowfish128 blowfish128 = ((BackupTarget) this.backupEntity).getCipher128();
						BackupFile child = svf.getBackupFile().toBackupFile(blowfish128);
						log.info(msg("TX-CLIENT: Adding missing parent for child=" + child));
						manifest.addMissingParent(child, blowfish128);
					}
				} else {
					log.warning(msg("TX-CLIENT: Missing Parent entry NOT FOUND - " + tx));
				}
				MissingParent mpTx = (MissingParent) tx;
				// When the transaction says a key is needed, the private key is sent to the peer,
				// whether or not the local parent was added.
				if (mpTx.isKeyNeeded()) {
					log.warning(msg("TX-CLIENT: Sending missing parent message for child " + "fileId=" + tx.getFileId()));
					sendMessage(new MissingParentMessage(tx.getFileId(), privateKey));
				}
			} else if (tx instanceof CorruptionDetected) {
				CorruptionDetected cd = (CorruptionDetected) tx;
				log.warning(msg("TX-CLIENT: CorruptionDetected - " + cd));
				// Create a CorruptionDetectedEvent to pass along.
				backupEntity.sendEvent(new CorruptionDetectedEvent(backupEntity, cd.getTimestamp(), cd.getNumFilesRemoved(), cd.getNumBadBlocks()));
			} else if (tx instanceof VersionReductionStarted) {
				VersionReductionStarted rs = (VersionReductionStarted) tx;
				log.info(msg("TX-CLIENT: VersionReductionStarted - " + rs));
				// Each reduction transaction builds a new job, using the policy the target
				// attached after its rollback saw a reduction transaction. The jobs share the
				// secure path cache and the sync's control, so a close stops them.
				ArchiveMaintenanceJob job = buildReduceJob(retentionPolicy);
				job.applyReductionStartedTx(manifest, rs);
			} else if (tx instanceof VersionReductionPoint) {
				VersionReductionPoint point = (VersionReductionPoint) tx;
				log.info(msg("TX-CLIENT: VersionReductionPoint - " + point));
				ArchiveMaintenanceJob job = buildReduceJob(retentionPolicy);
				job.applyReductionPointTx(point);
			} else if (tx instanceof VersionReductionCompleted) {
				VersionReductionCompleted rc = (VersionReductionCompleted) tx;
				log.info(msg("TX-CLIENT: VersionReductionCompleted - " + rc));
				ArchiveMaintenanceJob job = buildReduceJob(retentionPolicy);
				job.applyReductionCompletedTx(rc);
			} else {
				applied = false;
			}
			if (applied) {
				numTransactionsApplied++;
			}
			numVisited++;
		}

		// If the loop reached every target transaction and none needed work here, the manifest is
		// validated directly.
		final boolean markedWithoutApplying = numTransactionsApplied == 0 && numVisited == targetTxs.size();

		if (markedWithoutApplying) {
			markAsValidated(manifest);
		} else {
			/*
			 * Remote txs were applied, so mark those reached as committed locally.
			 */
            TransactionLog txLog = manifest.getTxLog();
            // Every target transaction reached by the loop above is committed, including types that
            // were not applied, so the local log follows the target's in the same order.
            for (final Iterator i = targetTxs.subList(0, numVisited).iterator(); i.hasNext();) {
                // Commits every visited transaction in target order, applied or not. Example: if
                // the sync closes after 2 of 5 transactions, only the first 2 are committed, and
                // the local log ends where the target's prefix ends.
                ITransaction tx = (Transaction) i.next();
                txLog.commitTransaction(tx);
            }
		}
		log.fine(msg("TX-CLIENT: DONE APPLYING REMOTE TXS; numTransactionsApplied=" + numTransactionsApplied));
	}

	/**
	 * Rolls back local transactions after the match from newest to oldest. Each VersionAdded
	 * undoes its version, and the file is queued for retry when the rollback returns it. A close
	 * mid-loop returns at once, so the manifest is marked validated only after every transaction
	 * has been visited.
	 */
	private void rollbackTransactionsOnSource(ITransaction lastMatchTx, Manifest manifest) throws IOException {
		List<Transaction> sourceTxs = manifest.getTxLog().getTransactionsAfterTxChecksum(lastMatchTx.getTxChecksum());
		log.fine(msg("TX-CLIENT: LOCAL MATCH; Rolling-back #source-side txs=" + sourceTxs.size()));
		int numToRollback = sourceTxs.size();
		int count = 0;
		ListIterator<Transaction> iterator = sourceTxs.listIterator(sourceTxs.size());
		while (iterator.hasPrevious()) {
			ITransaction tx = iterator.previous();
			if (this.closed) {
				log.info(msg("TX-CLIENT: closed!"));
				return;
			}
			// Rollback file version
			if (tx instanceof VersionAdded) {
				VersionAdded version = (VersionAdded) tx;
				SecureBackupFile sbf = manifest.rollbackVersion(version.getFileId(), version.getTimestamp());
				if (sbf != null) {
					log.fine(msg("TX-CLIENT: LOCAL MATCH; Adding for retry...fileId=" + sbf.getFileId()));
					addForRetry(sbf);
				} else {
					log.warning(msg("TX-CLIENT: Rollback version NOT FOUND! " + version));
				}
			}
			count++;
			// Checks the level before each line because FINE logging is done per transaction here,
			// not every 100.
			if (log.isLoggable(Level.FINE)) {
				log.fine(msg("TX-CLIENT: LOCAL MATCH; Rolled backup " + count + "/" + numToRollback));
			}
		}
		// Marks the manifest validated only when the loop ran to the end.
		markAsValidated(manifest);
	}

	/**
	 * Reads the current configured path set on every call, so each reduction transaction uses the
	 * paths as configured at that moment. Example: three reduction transactions in one sync build
	 * three separate jobs.
	 */
	private ArchiveMaintenanceJob buildReduceJob(RetentionPolicy retentionPolicy) {
		// Need a secure path set to build retention filters.
		PathSet pathSet = this.backupEntity.getBackupManager().getConfig().backupPaths.pathSet.getValue();
		SecurePathSet securePathSet = SecurePathSetBuilder.buildSecurePathSet(pathSet);
		ArchiveMaintenanceResource resource = new ArchiveMaintenanceResource(this.backupEntity);
		ArchiveMaintenanceJob job = new ArchiveMaintenanceJob(resource, this.control);
		job.setSecurePathCache(getCache());
		job.enableReduce(retentionPolicy, securePathSet);
		return job;
	}

	/** If target, throw file onto retry queue */
	private void addForRetry(final SecureBackupFile sbf) {
		// On any entity that is not a BackupTarget, this does nothing.
		if (this.backupEntity instanceof BackupTarget) {
			BackupTarget target = (BackupTarget) this.backupEntity;
			target.addForRetry(sbf);
		}
	}

	/**
	 * Uses the private key from the message to build the cipher, decrypts the child's backup file,
	 * and adds its missing parent. An unknown child id is only logged.
	 */
	public void receiveMessage(final MissingParentMessage message) {
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				FileId childFileId = message.getChildFileId();
				byte[] privateKey = message.getPrivateKey();
				SecureFileVersion svf = manifest.getFileManifest().getSecureBackupFileVersion(childFileId);
				if (svf != null) {
					Blowfish128 blowfish128 = new Blowfish128(privateKey);
					BackupFile child = svf.getBackupFile().toBackupFile(blowfish128);
					manifest.addMissingParent(child, blowfish128);
				} else {
					log.warning(msg("Child FMF entry NOT FOUND when receiving missing " + "parent msg - childFileId=" + childFileId));
				}
			} catch (Throwable t) {
				logAndCloseWithManifestCheck("Exception receiving missing parent msg!", t);
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/* *************************************************************************
	 * Backup path sync.
	 **************************************************************************/

	/**
	 * Sync backup path set and retention policy from the backup source to the
	 * backup target.
	 * 
	 * @throws IOException
	 * @throws MessageException
	 */
	public void syncBackupPaths() throws IOException, MessageException {
		// Stores the configured last-modified time locally first. The result handler later
		// compares it with the value the peer echoes back. pathsValid is not set here; it is set
		// when that result arrives.
		this.backupEntity.setValidateTime();
		BackupPathsConfig backupPaths = this.backupEntity.getBackupManager().getConfig().backupPaths;
		final PathSet pathSet = backupPaths.pathSet.getValue();
		/*
		 * Save the last modified, we always do this even if nothing changed.
		 */
		mgr().getProperties().setBackupPathsLastModified(backupPaths.lastModified.getValue()).store();
		SecurePathSet privateSet = SecurePathSetBuilder.buildSecurePathSet(pathSet);
		// The cast requires the entity's backup manager to be a BackupManager, because the
		// retention policy is read from that type.
		RetentionPolicy retentionPolicy = ((BackupManager) this.backupEntity.getBackupManager()).getRetentionPolicy();
		log.fine(msg("syncBackupPaths: Sending pathSet=" + pathSet + ", retentionPolicy=" + retentionPolicy));
		sendMessage(new SyncBackupPathsMessage(privateSet, retentionPolicy));
	}

	public void receiveMessage(final SyncBackupPathsMessage message) {
		try {
			this.backupEntity.setValidateTime();
			SecurePathSet backupPaths = message.getBackupPaths();
			RetentionPolicy retentionPolicy = message.getRetentionPolicy();
			log.fine(msg("SyncBackupPathsMessage: backupPaths=" + backupPaths + ", retentionPolicy=" + retentionPolicy));
			// Both the paths and the policy are saved before any last-modified time is stored, so
			// the echoed value describes state that is already saved.
			mgr().saveRemoteBackupPaths(backupPaths);
			mgr().saveRemoteRetentionPolicy(retentionPolicy);
			long newLastMod = this.clientPathsLastModified;
			// Echoes the value given through setClientBackupPathsLastModified. If it is not
			// positive, the current time is stored and read back, so the sender's comparison will
			// report a mismatch.
			if (newLastMod > 0) {
				log.info(msg("TARGET: Backup paths have been synchronized. " + "newLastMod=" + newLastMod));
				mgr().getProperties().setBackupPathsLastModified(newLastMod).store();
			} else {
				// No valid last modified from the client, so create one.
				mgr().getProperties().setBackupPathsLastModified(System.currentTimeMillis()).store();
				newLastMod = mgr().getProperties().getBackupPathsLastModified();
				String msg = msg("Unexpected! clientPathsLastModified is invalid! Created newLastMod=" + newLastMod);
				log.log(Level.WARNING, msg, new DebugException(msg));
			}
			sendMessage(new SyncBackupPathsResultMessage(newLastMod));
		} catch (Throwable t) {
			logAndCloseWithManifestCheck("Exception receiving sync backup paths!", t);
		}
	}

	public void receiveMessage(final SyncBackupPathsResultMessage message) {
		try {
			this.backupEntity.setValidateTime();
			long remotePathLastMod = message.getBackupPathsLastModified();
			long localPathLastMod = mgr().getProperties().getBackupPathsLastModified();
			// A mismatch is only logged. pathsValid is set and the chain continues in both cases.
			if (localPathLastMod == remotePathLastMod) {
				log.info(msg("SOURCE: Backup paths have been synchronized; continue."));
			} else {
				String msg = msg("Unexcepted! Remote backup paths last mod does not match local! - localPathLastMod=" + localPathLastMod + ", remotePathLastMod=" + remotePathLastMod);
				log.log(Level.WARNING, msg, new DebugException(msg));
			}
			this.pathsValid = true;
			performNextStep();
		} catch (Throwable t) {
			logAndClose("Exception receiving sync backup paths result!", t);
		}
	}

	/* *************************************************************************
	 * Replace manifest.
	 **************************************************************************/

	public void replaceManifest(final boolean bmfValid) throws IOException, MessageException {
		this.backupEntity.setValidateTime();
		// Only the block manifest keeps the caller's validity. The other three flags are cleared
		// so that every part is synced again after the replacement.
		this.bmfValid = bmfValid;
		this.txValid = this.propsValid = this.pathsValid = false;
		log.info(msg("REPLACE MANIFEST called!"));
		// Blocks are cleared only when the block manifest is not valid. Example:
		// replaceManifest(true) keeps the block data and only asks for file histories and the log.
		boolean includeBlocks = !this.bmfValid;
		mgr().clear(includeBlocks);
		/*
		 * Reset and store the properties before asking for the replacement.
		 */
		mgr().getProperties().reset();
		long now = System.currentTimeMillis();
		// Properties are reset, given the current time as their last backup and completed-check
		// times, and stored before the request goes out.
		mgr().getProperties().setLastBackupTimestamp(now).setLastCompletedCheckTimestamp(now).store();
		int fmfEntryNumber = 0;
		long bmfRecordNumber = 0L;
		// The request always starts at file entry 0 and block record 0, not at any stored resume
		// position.
		sendMessage(new ReplaceManifestMessage(fmfEntryNumber, bmfValid, bmfRecordNumber));
	}

	/** Entry point from the queue */
	public void receiveMessage(final ReplaceManifestMessage message) {
		this.backupEntity.setValidateTime();
		// All three request values are copied into ReplaceManifestWork. That class keeps
		// ABackupWork's default priority, since it does not override getPriority.
		this.backupEntity.getBackupManager().enqueueBackupWork(new ReplaceManifestWork(this.backupEntity, message.getFmfEntryNumber(), message.isBMFValid(), message.getBmfRecordNumber()));
	}

	/**
	 * Sends file histories, then the transaction log, then the block manifest only when the peer
	 * marked it invalid. The receiver's log handler continues the chain only when its block
	 * manifest is valid. When blocks follow, the block manifest's done handler continues the chain
	 * instead. Any failure closes the entity with a manifest check.
	 */
	private void performReplaceManifest(final int fmfEntryNumber, final boolean bmfValid, final long bmfRecordNumber) {
		try {
			this.backupEntity.setValidateTime();
			log.info(msg("REPLACE MANIFEST STARTED!"));
			this.bmfValid = bmfValid;
			this.txValid = this.propsValid = this.pathsValid = false;
			boolean siteLocal = setSiteLocalIfAppropriate();
			sendBackupFiles(fmfEntryNumber);
			sendTransactionLog();
			if (!bmfValid) {
				sendBlockManifest(bmfRecordNumber);
			}
			if (siteLocal) {
				resetSiteLocalIfAppropriate();
			}
			log.info(msg("REPLACE MANIFEST DONE!"));
		} catch (Throwable t) {
			logAndCloseWithManifestCheck("Exception handling replace manifest request!", t);
		}
	}

	/**
	 * Send the entire FMF from the source to the target.
	 * 
	 * @param resumeEntryNum
	 *            resume the transfer
	 * @throws IOException
	 * @throws MessageException
	 */
	private void sendBackupFiles(final int resumeEntryNum) throws IOException, MessageException {
		// Packs file histories into batches of at least REPLACE_MSG_SIZE bytes, then always sends
		// a final batch marked done, even an empty one. Example: with 200 KB entries, the third
		// entry brings the batch to about 600 KB, past the 524288-byte limit, so those three are
		// sent together. The entry number counts every entry read, skipped or not, so a resume
		// index from the receiver lines up with this loop.
		this.backupEntity.setValidateTime();
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				Stopwatch st = new Stopwatch();
				DecimalFormat per = new DecimalFormat("0.0%");
				FileManifest fileManifest = manifest.getFileManifest();
				int numSavedFiles = fileManifest.getNumSavedFiles();
				long fmfLen = fileManifest.getDataSize();
				long lenSent = 0L;
				long batchLen = 0L;
				int startEntryNum = 0;
				if (resumeEntryNum > 0) {
					startEntryNum = resumeEntryNum;
				}
				log.info(msg("sendBackupFiles: Sending backup files and histories..." + "startEntryNum=" + startEntryNum + ", fmfLen=" + fmfLen));
				Collection<byte[]> backupFileHistories = new ArrayList<byte[]>(2500);
				int entryNumber = -1;
				IOIterator<FileManifest.FileManifestEntry> iter = fileManifest.fileManifestEntryIterator(true);
				while (iter.hasNext()) {
					if (this.closed) {
						log.info(msg("sendBackupFiles: closed!"));
						return;
					}
					FileManifest.FileManifestEntry entry = iter.next();
					// The pre-increment makes the first entry number 0. Entries before the resume
					// index are counted but not sent.
					if (++entryNumber < startEntryNum) {
						continue;
					}
					if (entry.isRemoved()) {
						continue;
					}
					FileHistory fileHistory;
					try {
						// If the history lookup finds that the entry was removed while being read,
						// the entry is skipped, not failed.
						fileHistory = fileManifest.getFileHistory(entry.getFileHistoryPointer());
					} catch (FileManifest.FileManifestEntryRemovedException ex) {
						log.warning(msg("sendBackupFiles: Bad FMF entry was removed while verifying, already truncated - entry=" + entry));
						continue;
					}
					// An entry with no last version is removed from the manifest, the backed-up
					// count is adjusted by 1, and the entry is not sent.
					if (fileHistory.getLastVersionData() == null) {
						log.warning(msg("sendBackupFiles: BackupFile doesn't have a last version, Remove and skip... " + entry));
						fileManifest.removeSecureBackupFile(entry.getFileId());
						mgr().getStats().adjustNumFilesBackedUp(1);
						continue;
					}
					byte[] bytes = new BackupFileHistory(entry.getSecureFileVersion().getBackupFile(), fileHistory).toBytes();
					batchLen += bytes.length;
					backupFileHistories.add(bytes);
					// The check runs after the entry is added, so a batch may exceed the limit by
					// up to one entry's bytes.
					boolean batchReached = batchLen >= REPLACE_MSG_SIZE;
					if (batchReached) {
						lenSent += batchLen;
						log.info(msg("Sending batch of files/histories - entryNumber=" + entryNumber + ", numSavedFiles=" + numSavedFiles + " (" + per.format(MathUtils.getRatio(entryNumber + 1, numSavedFiles)) + ")" + ", batchLen=" + batchLen + ", lenSent=" + lenSent + ", fileManifest="));
						sendMessage(new BackupFileHistoriesMessage(backupFileHistories, entryNumber, numSavedFiles, false));
						backupFileHistories.clear();
						batchLen = 0;
						throttle();
					}
				}
				lenSent += batchLen;
				log.info(msg("Sending FINAL batch of files/histories - entryNumber=" + entryNumber + ", numSavedFiles=" + numSavedFiles + ", batchLen=" + batchLen + ", lenSent=" + lenSent + ", fileManifest="));
				sendMessage(new BackupFileHistoriesMessage(backupFileHistories, entryNumber, numSavedFiles, true));
				log.info(msg("sendBackupFiles: DONE sending backup files and file " + "history - time(ms)=" + st.stop() + ", " + fileManifest));
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/**
	 * Saves each received file history with its last version while indexes are disabled.
	 * Incomplete histories are logged and skipped. A non-final batch stores the next entry number
	 * as the resume point. The final batch resets it to 0 and rebuilds the indexes under the
	 * sync's control, so a close stops the rebuild.
	 */
	public void receiveMessage(final BackupFileHistoriesMessage message) {
		this.backupEntity.setValidateTime();
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				FileManifest fm = manifest.getFileManifest();
				DecimalFormat per = new DecimalFormat("0.0%");
				Collection<byte[]> backupFileHistories = message.getBackupFileHistories();
				int lastEntryNumber = message.getEntryNumber();
				int numSavedFiles = message.getNumSavedFiles();
				boolean done = message.isDone();
				try {
					fm.disableIndexes();
					log.info(msg("Accepting backup files and file history - entryNumber=" + lastEntryNumber + ", numSavedFiles=" + numSavedFiles + " (" + per.format(MathUtils.getRatio(lastEntryNumber + 1, numSavedFiles)) + ")" + ", num=" + backupFileHistories.size()));
					for (final byte[] bfBytes : backupFileHistories) {
						BackupFileHistory bfh = new BackupFileHistory(ByteBuffer.wrap(bfBytes));
						FileHistory fileHistory = bfh.getFileHistory();
						SecureBackupFile backupFile = bfh.getBackupFile();
						VersionData lastVersionData = fileHistory.getLastVersionData();
						if (backupFile == null || lastVersionData == null) {
							log.warning(msg("Missing backupFile or lastVersionData! backupFile=" + backupFile + ", lastVersionData=" + lastVersionData));
						} else {
							fm.saveSecureBackupFileVersionAndFileHistory(new SecureFileVersion(backupFile, lastVersionData), fileHistory);
							throttle();
						}
					}
					if (!done) {
						// Stores the entry after the batch's last one. Example: a batch ending at
						// entry 41 stores 42.
						getClientProps().setFmfEntryNumber(lastEntryNumber + 1).store();
					}
				} finally {
					// Indexes are re-enabled in finally, so a failed batch does not leave them
					// off. The done branch also runs after an exception.
					fm.enableIndexes();
					if (done) {
						getClientProps().setFmfEntryNumber(0).store();
						fm.buildIndexes(this.control);
						log.info(msg("BackupFileHistoriesMessage: After replace of FMF. " + fm));
					}
				}
			} catch (Throwable t) {
				logAndClose("Exception receiving backup file histories!", t);
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/**
	 * Send the entire TL from the source to the target.
	 * 
	 * @see ITransactionLog
	 * @throws IOException
	 * @throws MessageException
	 */
	private void sendTransactionLog() throws IOException, MessageException {
		// Same batching as sendBlockManifest but with at most 9892 records per message. An empty
		// log still sends one empty message marked done, and a close stops the transfer without
		// one.
		this.backupEntity.setValidateTime();
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				Stopwatch st = new Stopwatch();
				log.info(msg("Sending transaction log..."));
				long totalNumRecords = manifest.getTxLog().getNumRecords();
				long start = 0L;
				int num = 9892;
				while (start < totalNumRecords) {
					if (this.closed) {
						log.info(msg("sendTransactionLog: closed!"));
						return;
					}
					if ((start + num) > totalNumRecords) {
						num = (int) (totalNumRecords - start);
					}
					byte[] data = manifest.getTxLog().getContents(start, num);
					start = start + num;
					boolean done = (start) >= totalNumRecords;
					log.info(msg("Sending batch of transactions - start=" + start + ", totalNumRecords=" + totalNumRecords + ", data.length=" + data.length + ", done=" + done));
					sendMessage(new TransactionLogDataMessage(data, done));
					throttle();
					if (done) {
						break;
					}
				}
				if (totalNumRecords == 0) {
					sendMessage(new TransactionLogDataMessage(new byte[0], true));
				}
				log.info(msg("DONE sending transaction log - time(ms)=" + st.stop() + ", totalNumRecords=" + totalNumRecords));
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/**
	 * Writes each received chunk to the local log. On the final chunk it sets txValid and resets
	 * the last-transaction state.
	 */
	public void receiveMessage(final TransactionLogDataMessage message) {
		this.backupEntity.setValidateTime();
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			TransactionLog txLog = manifest.getTxLog();
			try {
				byte[] data = message.getData();
				boolean done = message.isDone();
				log.info(msg("Accepting transaction log data len=" + data.length + ", done=" + done));
				// The chunk is written before the done check, so the final chunk's data lands
				// before the log is marked valid.
				txLog.write(ByteBuffer.wrap(data));
				throttle();
				if (done) {
					this.txValid = true;
					txLog.resetLastTx();
					if (finest()) {
						log.finest(msg("TransactionLogDataMessage: Dumping tl *after* receiving contents"));
						txLog.dumpTL(dumpName(".after-replace.csv"));
					}
					/*
					 * Move on only if the block manifest is already valid.
					 */
					if (this.bmfValid) {
						performNextStep();
					}
				}
			} catch (Throwable t) {
				logAndClose("Exception receiving tx log data!", t);
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	private String dumpName(final String suffix) {
		// Example: timestamp 1000 with ".after.csv" gives ".1000.after.csv", so dumps from
		// different syncs get different names.
		return "." + this.timestamp + suffix;
	}

	private String msg(final String msg) {
		// Adds the id pair and this handler's toString, so every log line shows the sync timestamp
		// and all four flags.
		return "SYNC::" + this.idPair + ": " + msg + "; " + this;
	}

	private static boolean fine() {
		return log.isLoggable(Level.FINE);
	}

	private static boolean finest() {
		return log.isLoggable(Level.FINEST);
	}

	private void logAndClose(final String msg, final Throwable t) {
		// Closes through the entity without the manifest check. The handlers that apply received
		// data use this form.
		this.backupEntity.logAndClose(msg, t);
	}

	private void logAndCloseWithManifestCheck(String msg, final Throwable t) {
		// Delegates to the entity's variant with the manifest check. The queued work and the
		// target-side handlers use this one.
		this.backupEntity.logAndCloseWithManifestCheck(msg, t);
	}

	/* *************************************************************************
	 * Object
	 **************************************************************************/

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SyncHandler[");
		sb.append("timestamp=").append(this.timestamp);
		sb.append(", txValid=").append(this.txValid);
		sb.append(", bmfValid=").append(this.bmfValid);
		sb.append(", propsValid=").append(this.propsValid);
		sb.append(", pathsValid=").append(this.pathsValid);
		sb.append("]");
		return sb.toString();
	}

	private void throttle() {
		// Uses the throttler instance taken from the entity when this handler was built.
		this.throttlerInstance.throttle();
	}

	/**
	 * Stops manifest maintenance and index building once the sync is closed,
	 * and throttles them otherwise.
	 */
	private class SyncControl implements Control {
		/**
		 * Reads the outer closed flag on each call. After close() it throws instead of throttling,
		 * so the calling job ends at its next check.
		 */
		public void check() throws ControlException {
			if (closed) {
				throw new SyncStoppedException();
			}
			throttle();
		}
	}

	/**
	 * Stub class for performing control failure checks
	 */
	private class SyncStoppedException extends ControlException {
		private static final long serialVersionUID = -535534304569792412L;
	}

	/**
	 * Queued work that performs the transaction log sync on the target side.
	 */
	public class SyncTransactionLogOnTargetWork extends ABackupWork {
		private final MD5Value lastSourceTxChecksum;

		public SyncTransactionLogOnTargetWork(BackupEntity backupEntity, MD5Value lastSourceTxChecksum) {
			super(backupEntity);
			this.lastSourceTxChecksum = lastSourceTxChecksum;
		}

		/**
		 * Priority 100, compared with 50 for GetBlockManifestWork. How priorities order the work
		 * is decided by the manager's queue.
		 */
		public int getPriority() {
			return 100;
		}

		public void performWork() {
			// Runs the target-side matching and rollback with the checksum captured when the
			// message arrived.
			performSyncTransactionLogOnTarget(this.lastSourceTxChecksum);
		}
	}

	/**
	 * Queued work that performs the transaction log sync on the source side.
	 */
	public class SyncTransactionLogOnSourceWork extends ABackupWork {
		private final MD5Value lastTxChecksum;
		private final List<Transaction> targetTxs;
		private final RetentionPolicy retentionPolicy;

		public SyncTransactionLogOnSourceWork(BackupEntity backupEntity, MD5Value lastTxChecksum, List<Transaction> targetTxs, RetentionPolicy retentionPolicy) {
			super(backupEntity);
			this.lastTxChecksum = lastTxChecksum;
			this.targetTxs = targetTxs;
			this.retentionPolicy = retentionPolicy;
		}

		public int getPriority() {
			return 100;
		}

		public void performWork() {
			// Passes on the target's reply unchanged. The list reaches
			// applyTargetTransactionsAtSource only when the checksum is null.
			performSyncTransactionLogOnSource(this.lastTxChecksum, this.targetTxs, this.retentionPolicy);
		}
	}

	/**
	 * Queued work that sends the block manifest.
	 */
	public class GetBlockManifestWork extends ABackupWork {
		private final long recordNumber;

		public GetBlockManifestWork(BackupEntity backupEntity, long recordNumber) {
			super(backupEntity);
			this.recordNumber = recordNumber;
		}

		public int getPriority() {
			return 50;
		}

		public void performWork() {
			// Calls performGetBlockManifest, which adds the site-local handling and error logging
			// around sendBlockManifest.
			performGetBlockManifest(this.recordNumber);
		}
	}

	/**
	 * Queued work that sends the manifest for replacement.
	 * @see #performReplaceManifest
	 */
	public class ReplaceManifestWork extends ABackupWork {
		private final int fmfEntryNumber;
		private final boolean bmfValid;
		private final long bmfRecordNumber;

		public ReplaceManifestWork(BackupEntity backupEntity, int fmfEntryNumber, boolean bmfValid, long bmfRecordNumber) {
			super(backupEntity);
			this.fmfEntryNumber = fmfEntryNumber;
			this.bmfValid = bmfValid;
			this.bmfRecordNumber = bmfRecordNumber;
		}

		public void performWork() {
			// Runs the whole replacement transfer, in the send order set by
			// performReplaceManifest.
			performReplaceManifest(this.fmfEntryNumber, this.bmfValid, this.bmfRecordNumber);
		}

	}

	/**
	 * Holds the result of rollbackTransactionsOnTarget. Its default, built in
	 * performSyncTransactionLogOnTarget, holds a null list, zero and false for the no-match case.
	 */
	private static final class RollbackResult {
		/** List of target transactions. */
		final List<Transaction> transactions;
		/** Number of source transactions to apply against the target (excludes version added transactions). */
		final int numSourceTransactionsToApply;
		/** Whether or not this sync operation needs the retention policy of the remote backup entity, set if we have any retention-related txs. */
		final boolean needRetentionPolicy;

		public RollbackResult(List<Transaction> transactions, int numSourceTransactionsToApply, boolean needRetentionPolicy) {
			this.transactions = transactions;
			this.numSourceTransactionsToApply = numSourceTransactionsToApply;
			this.needRetentionPolicy = needRetentionPolicy;
		}
	}

	/**
	 * A console routine that prints how byte patterns read back as signed Java values, next to the
	 * hex of -1 and -2 for comparison.
	 */
	public static void main(String[] args) {
		int i = 0xFF;
		System.out.println("i: " + i);
		// The cast keeps the low eight bits, so b prints as -1.
		byte b = (byte) i;
		System.out.println("b: " + b);
		String hex = ByteArray.asHex(new byte[] {
			b
		});
		System.out.println("hex: " + hex);

		ByteBuffer buf = ByteBuffer.allocate(8);
		for (int z = 0; z < 8; z++) {
			buf.put(((byte) 0xFE));
		}
		buf.flip();
		// Eight 0xFE bytes read as one signed long give -72340172838076674, printed in hex as
		// fefefefefefefefe.
		long l = buf.getLong();
		System.out.println("l: " + l);
		System.out.println("long hex: " + Long.toHexString(l));
		System.out.println("-1 long hex: " + Long.toHexString(-1L));

		buf.clear();
		// clear() resets the position, so -2L overwrites the earlier bytes before being read back.
		buf.putLong(-2L);
		buf.flip();
		System.out.println(ByteArray.asHex(new byte[0]));
		l = buf.getLong();
		System.out.println("l: " + l);
		System.out.println("long hex: " + Long.toHexString(l));

		ByteBuffer b2 = ByteBuffer.allocate(9);
		b2.putLong(-2L);
		b2.put((byte) 0xFE);
		// Prints the nine bytes of -2L followed by one 0xFE byte.
		System.out.println("removed: " + ByteArray.asHex(b2.array()));

		ByteBuffer buf1 = ByteBuffer.allocate(4);
		for (int z = 0; z < 4; z++) {
			buf1.put(((byte) 0xFE));
		}
		buf1.flip();
		// Four 0xFE bytes read as an int give -16843010, printed in hex as fefefefe.
		int test = buf1.getInt();
		System.out.println("test: " + test);
		System.out.println("int hex: " + Integer.toHexString(test));
		System.out.println("-1 int hex: " + Integer.toHexString(-1));
	}
}
