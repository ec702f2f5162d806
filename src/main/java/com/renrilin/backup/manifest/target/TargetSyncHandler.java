/*
 * Serves the target side of manifest synchronization: it answers a source's sync messages by
 * reading the local manifest and sending data back in batches of about 128 KiB. Block-manifest,
 * file-history and transaction-log requests are queued as backup work and run later. Each queued
 * job first re-checks the message's sync timestamp with confirmSync. Properties, backup paths and
 * missing-parent messages are handled inline. Each handler opens the manifest through
 * openAndConfirmManifest, does nothing when that returns null, and closes it in a finally block.
 * Failures go to logAndCloseWithManifestCheck, while SyncStopped is only logged.
 */
package com.renrilin.backup.manifest.target;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServerV1;
import com.renrilin.backup.IBackupServer;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.event.backup.DataKeyChecksumFailedEvent;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.BackupFileHistory;
import com.renrilin.backup.manifest.BlockManifestRuntimeException;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SoftDeleteCode;
import com.renrilin.backup.manifest.SyncHandler;
import com.renrilin.backup.manifest.TransactionLog;
import com.renrilin.backup.manifest.file.CorruptFileManifestException;
import com.renrilin.backup.manifest.file.FileManifest;
import com.renrilin.backup.manifest.file.FileManifestEntry;
import com.renrilin.backup.manifest.file.FileManifestEntryRemovedException;
import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.manifest.transaction.IVersionReductionTransaction;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.message.manifest.sync.BackupFileHistoriesMessage;
import com.renrilin.backup.message.manifest.sync.BlockManifestDataMessage;
import com.renrilin.backup.message.manifest.sync.GetBackupFileHistoriesMessage;
import com.renrilin.backup.message.manifest.sync.GetBackupFileHistoriesMessage2;
import com.renrilin.backup.message.manifest.sync.GetBlockManifestMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentNotFoundMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentNotFoundResponseMessage;
import com.renrilin.backup.message.manifest.sync.SyncBackupPathsMessage;
import com.renrilin.backup.message.manifest.sync.SyncManifestPropertiesMessage;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogMessage;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogResultMessage;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.IDigestValue;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.Level;

public class TargetSyncHandler extends SyncHandler {

	private static final Logger log = LoggerFactory.getLogger(TargetSyncHandler.class);

	/**
	 * Batch budget of 131072 bytes: a byte threshold for file-history batches, and divided by a
	 * per-record figure to get record counts for block and rollback batches.
	 */
	private static final int REPLACE_MSG_SIZE = 128 * 1024;
	/**
	 * Every batch-size calculation in this class reads this field rather than the constant.
	 */
	private final int replaceMsgSize = REPLACE_MSG_SIZE;

	/**
	 * Kept as the concrete server type so mgr() can hand back its TargetManifestManager; the same
	 * object is also passed to the superclass.
	 */
	private final BackupServerV1 backupEntity;

	public TargetSyncHandler(final BackupServerV1 backupEntity) {
		super(backupEntity);
		this.backupEntity = backupEntity;
	}

	@Override
	protected TargetManifestManager mgr() {
		return backupEntity.getManifestMgr();
	}

	@Override
	protected BackupServerV1 getBackupEntity() {
		return backupEntity;
	}

	/**
	 * Only captures the resume point and queues the work on the replace queue, so the request
	 * thread returns at once; the sync timestamp is read from the message when the work runs.
	 */
	public void receiveMessage(final GetBlockManifestMessage message) {

		// impersonate a source manifest & send it block-by-block

		if (!confirmMessage(message)) {
			return;
		}

		this.backupEntity.setValidateTime();

		final long recordNumber = message.getRecordNumber();

		final ABackupWork work = new ABackupWork("GetBlockManifest", this.backupEntity) {
			public void performWork() {
				performGetBlockManifest(message.getSyncTimestamp(), recordNumber);
			}
		};
		this.backupEntity.getBackupManager().enqueueReplaceWork(work);
	}

	/**
	 * Queued work whose sync timestamp no longer passes confirmSync is dropped without sending
	 * anything.
	 */
	private void performGetBlockManifest(final long syncTimestamp, final long recordNumber) {
		if (!confirmSync("performGetBlockManifest", syncTimestamp)) {
			return;
		}
		try {
			this.backupEntity.setValidateTime();
			sendBlockManifest(recordNumber);
		} catch (final SyncStopped e) {
			log.info(msg("SyncStoppedException while sending block manifest."));
		} catch (final Throwable e) {
			logAndCloseWithManifestCheck("Problem receiving get block manifest!", e);
		}
	}

	/**
	 * Streams the archive's source block records from resumeRecordNumber to the end, one
	 * BlockManifestDataMessage per batch. The manifest is closed in the finally block whether the
	 * send completes, stops or fails.
	 */
	private void sendBlockManifest(final long resumeRecordNumber) throws IOException, MessageException {
		this.backupEntity.setValidateTime();
		final AgentManifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				final Stopwatch st = new Stopwatch();
				final DecimalFormat per = new DecimalFormat("0.0%");

				log.info(msg("Sending block manifest...resumeRecordNumber=" + resumeRecordNumber));

				final MultiBlockArchive blockArchive = manifest.getBlockArchive();
				if (resumeRecordNumber == 0 && blockArchive != null) {
					// Only verify the pointers when starting from the beginning.
					blockArchive.verifyPointers(this.control);
				}

				final long lastBlockNum = blockArchive.getLastBlockNum();

				final long totalNumRecords = blockArchive.getNumRecords();

				// A zero or negative resume value starts from record 0.
				long start = 0;
				if (resumeRecordNumber > 0) {
					start = resumeRecordNumber;
				}
				// 131072 / 34 gives 3855 records per batch in integer division.
				int num = this.replaceMsgSize / 34;
				while (start < totalNumRecords) {
					this.control.check();
					final long startTs = System.currentTimeMillis();

					// Adjust number of records to read if we're near the end
					if (start + num > totalNumRecords) {
						// Example: with 10000 records the batches start at 0, 3855 and 7710, and
						// the last one is trimmed to 2290 records; the cast cannot overflow
						// because the result is below the current int batch size.
						num = (int) (totalNumRecords - start);
					}

					// The start index is saved before it advances, so each message names the first
					// record it carries.
					final long firstRecordNum = start;
					final byte[] data = blockArchive.getSourceBlocks(start, num);
					start += num;
					// Computed after advancing, so the batch that reaches the last record is the
					// one flagged done.
					final boolean done = start >= totalNumRecords;

					log.info(msg("Sending batch of blocks - read(ms)=" + (System.currentTimeMillis() - startTs)
							+ ", first=" + firstRecordNum + ", total=" + totalNumRecords + " (" + per.format(MathUtils.getRatio(firstRecordNum, totalNumRecords)) + "), data.length="
							+ data.length + ", done=" + done + ", " + this.backupEntity.getSession()));

					// Each message repeats lastBlockNum and the record total, so every batch
					// carries the full progress context.
					sendMessage(new BlockManifestDataMessage(this.timestamp, data, lastBlockNum, done, firstRecordNum, totalNumRecords));
					if (done) {
						break;
					}
				}

				// With zero records the loop never runs, so without this message the receiver
				// would never see done=true.
				if (totalNumRecords == 0) {
					// An empty manifest still gets a single final message.
					sendMessage(new BlockManifestDataMessage(this.timestamp, new byte[0], lastBlockNum, true, 0, 0));
				}

				log.info(msg("DONE sending block manifest - time(ms)=" + st.stop() + ", totalNumRecords=" + totalNumRecords + ", lastBlockNum=" + lastBlockNum));
			} catch (final SyncStopped e) {
				log.info(msg("sendBlockManifest: STOPPED"));
			} catch (final BlockManifestRuntimeException e) {
				log.warn(msg("sendBlockManifest(): BlockManifestRuntimeException! Sending maintenance required and enqueueing! " + e));
				maintain();
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/**
	 * Reports MANIFEST_MAINTENANCE as the not-ready reason first, then asks the server to maintain
	 * the archive.
	 */
	private void maintain() {
		final IBackupServer source = this.backupEntity;
		source.backupNotReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
		source.maintainArchive(true);
	}

	/**
	 * Handled inline rather than queued: the stored data-key checksum is compared with the
	 * source's, and the source properties are stored only when validatePrivateKey accepts them.
	 */
	public void receiveMessage(final SyncManifestPropertiesMessage message) {

		if (!confirmMessage(message)) {
			return;
		}

		final AgentManifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			final BackupSourceIdentityProperties srcProps = message.getProperties();

			try {
				final IDigestValue serverPrivateKeyChecksum;
				try {
					final ITargetArchiveProperties targetProps = mgr().getProperties();
					serverPrivateKeyChecksum = targetProps.getDataKeyChecksum();
				} finally {
					mgr().closeManifest(manifest);
				}

				final boolean ok = validatePrivateKey(srcProps, serverPrivateKeyChecksum);
				if (ok) {
					final ITargetArchiveProperties targetProps = mgr().getProperties();
					targetProps.setFromBackupSourceIdentityProperties(srcProps).store();
				}
			} catch (final Throwable e) {
				logAndCloseWithManifestCheck("SyncProperties: Exception receiving sync properties on target side!", e);
			}
		}
	}

	/**
	 * Returns true when either checksum is missing, because validation is skipped, or when the two
	 * are equal. On a mismatch it soft-deletes the archive with OLDKEY, sends a
	 * DataKeyChecksumFailedEvent and returns false. Any exception is also reported as false.
	 */
	private boolean validatePrivateKey(final BackupSourceIdentityProperties srcProps, final IDigestValue serverPrivateKeyChecksum) {
		try {

			if (serverPrivateKeyChecksum == null) {
				log.info(msg("SyncProperties: Missing *server* private key checksum, skipping validation. srcProps=" + srcProps));
				return true;
			}

			final IDigestValue clientPrivateKeyChecksum = srcProps.getDataKeyChecksum();

			if (clientPrivateKeyChecksum == null) {
				log.info(msg("SyncProperties: Missing *client* private key checksum, skipping validation. srcProps=" + srcProps));
				return true;
			}

			final boolean match = clientPrivateKeyChecksum.equals(serverPrivateKeyChecksum);

			if (match) {
				log.info(msg("SyncProperties: private key checksums *MATCH*. srcProps=" + srcProps
						+ ", serverPrivateKeyChecksum=" + serverPrivateKeyChecksum));
				return true;
			}

			final SecurityKeyType keyType = srcProps.getSecurityKeyType();

			// Only the log level depends on the key type: CustomKey mismatches log at INFO, others
			// at WARN, and both go on to delete.
			final boolean customKey = Objects.equals(keyType, SecurityKeyType.CustomKey);
			final Level lvl = customKey ? Level.INFO : Level.WARN;

			log.log(lvl, msg("SyncProperties: private key checksums *DON'T MATCH*! Soft deleting archive!"
					+ " keyType=" + keyType
					+ ", srcProps=" + srcProps
					+ ", serverPrivateKeyChecksum=" + serverPrivateKeyChecksum));

			mgr().delete(SoftDeleteCode.OLDKEY);

			// The manifest path is read after the soft delete and sent with the event.
			final String manifestPath = mgr().getManifestPath();
			this.backupEntity.sendEvent(new DataKeyChecksumFailedEvent(this.backupEntity, manifestPath));

			return false;

		} catch (final Throwable e) {
			logAndCloseWithManifestCheck("SyncProperties: Exception receiving sync properties on target side!", e);

			return false;
		}
	}

	/**
	 * Queued on the backup queue rather than the replace queue, with priority 100. The source's
	 * last checksum is read now and the sync timestamp when the work runs.
	 */
	public void receiveMessage(final SyncTransactionLogMessage message) {

		if (!confirmMessage(message)) {
			return;
		}

		this.backupEntity.setValidateTime();

		final MD5Value lastSourceTxChecksum = message.getLastTxChecksum();

		final ABackupWork work = new ABackupWork("SyncTransactionLogOnTarget", this.backupEntity) {
			public int getPriority() {
				return 100;
			}

			public void performWork() {
				performSyncTransactionLogOnTarget(message.getSyncTimestamp(), lastSourceTxChecksum);
			}
		};
		this.backupEntity.getBackupManager().enqueueBackupWork(work);
	}

	/**
	 * Looks up the source's last transaction checksum in the target log. If found, later
	 * transactions are rolled back in batches and streamed to the source; if not, the archive is
	 * marked validated and only the target's last checksum is returned.
	 */
	private void performSyncTransactionLogOnTarget(final long syncTimestamp, final MD5Value lastSourceTxChecksum) {

		if (!confirmSync("performSyncTransactionLogOnTarget", syncTimestamp)) {
			return;
		}

		final AgentManifest manifest = openAndConfirmManifest();
		if (manifest != null) {

			try {

				log.debug(msg("TX-SERVER: tx log is invalid...received lastSourceTxChecksum=" + lastSourceTxChecksum));

				final TransactionLog txLog = manifest.getTxLog();

				final ITransaction matchTx = txLog.getMatchingTransaction(lastSourceTxChecksum);

				log.debug(msg("TX-SERVER: matchTx=" + matchTx));

				if (matchTx != null) {
					// We found a matching transaction.  Roll back the transactions since the matched transaction.

					final int numToRollback = this.replaceMsgSize / 53;

					// The rollback mutates the manifest, so it holds the manifest's monitor
					// against other code that synchronizes on the same object.
					synchronized (manifest) {
						log.debug(msg("TX-SERVER: FOUND MATCH; Rolling back...batchSize=" + numToRollback + ", txLog=" + txLog));

						final TargetRollbackHandler rollbackHandler = new TargetRollbackHandler(manifest);
						try {
							txLog.rollbackTransactionsAfterTxChecksum(matchTx.getTxChecksum(), rollbackHandler, numToRollback);
						} catch (final TransactionLog.IllegalBatchSizeException e) {
							// force a replace of the manifest
							this.backupEntity.getServerProperties().setReplaceManifest(true);
							log.infoWithDebugStack("Force replace manifest. " + e.getMessage(), e);
						}
					}

					// At the finest log level the transaction log is dumped to a CSV after
					// rollback.
					if (finest()) {
						log.trace(msg("TX-SERVER: FOUND MATCH; Dumping tl *after rollback*"));
						txLog.dumpTL(dumpName(".rollback.csv"));
					}

				} else {
					// no match found; answer with only the last checksum and mark the sync as done

					final ITransaction lastTx = txLog.getLastTransaction();

					log.info(msg("TX-SERVER: NO MATCH; marking as validated & sending response. lastTx=" + lastTx));

					markAsValidated(manifest);

					// An empty log yields a null checksum in the reply.
					final MD5Value lastTxChecksum = lastTx != null ? lastTx.getTxChecksum() : null;

					// A single done=true reply with no transactions, path sets or retention
					// policy.
					sendMessage(new SyncTransactionLogResultMessage(this.timestamp, lastTxChecksum, null, null, null, true));
				}
			} catch (final SyncStopped e) {
				log.info(msg("TX-SERVER: STOPPED"));
			} catch (final Throwable e) {
				logAndCloseWithManifestCheck("TX-SERVER: Exception performing sync on target side!", e);
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/**
	 * Callback for TransactionLog rollback: init gets the total once, then rollback is called per
	 * batch. VersionAdded transactions are undone locally, and every other transaction is counted
	 * as work the source still has to apply. Each batch is forwarded to the source.
	 */
	private final class TargetRollbackHandler implements TransactionLog.IRollbackHandler {

		private final AgentManifest manifest;

		/**
		 * numTransactions is the total from init, count is the running number processed, and the
		 * other two split that count by kind.
		 */
		private long numTransactions;
		private long count;
		private long numRolledBack;
		private long numSourceTransactionsToApply;

		public TargetRollbackHandler(final AgentManifest manifest) {
			this.manifest = manifest;
		}

		@Override
		public void init(final long numToRollback) {
			this.numTransactions = numToRollback;
			log.info(msg("TX-SERVER: FOUND MATCH; START Rolling back. numTransactions=" + this.numTransactions));
		}

		@Override
		public void rollback(final List<ITransaction> transactions, final boolean done) throws Exception {
			log.debug(msg("TX-SERVER: FOUND MATCH; Rolling back batch..." + this.count + "/" + this.numTransactions + ", #transactions="
					+ transactions.size() + ", " + this));

			boolean needPathSetAndRetentionPolicy = false;
			for (final ITransaction tx : transactions) {
				// Checked per transaction, so a stop request can interrupt a batch partway
				// through.
				TargetSyncHandler.this.control.check();
				if (tx instanceof VersionAdded) {
					this.manifest.rollbackVersion(tx.getFileId(), tx.getTimestamp());
					this.numRolledBack++;
				} else {
					this.numSourceTransactionsToApply++;
					if (tx instanceof IVersionReductionTransaction) {
						needPathSetAndRetentionPolicy = true;
					}
				}
				this.count++;
			}

			Collection<SecurePathSet> securePathSets = null;
			RetentionPolicy retentionPolicy = null;
			// Path sets and the remote retention policy are fetched only when the batch has a
			// version-reduction transaction; otherwise both are sent as null.
			if (needPathSetAndRetentionPolicy) {
				// include path id sets and retention policy
				securePathSets = mgr().getSecurePathSets();
				retentionPolicy = mgr().getRemoteRetentionPolicy();
			}

			// numSourceTransactionsToApply accumulates across all batches. Example: if every
			// transaction was VersionAdded, the last batch marks the archive validated; one other
			// transaction anywhere prevents it.
			if (done && this.numSourceTransactionsToApply == 0) {
				// There are no further transactions to apply on the source!
				markAsValidated(this.manifest);
			}

			// Every transaction in the batch is sent, including the VersionAdded ones just rolled
			// back, together with the done flag of this batch.
			sendMessage(new SyncTransactionLogResultMessage(TargetSyncHandler.this.timestamp, null, transactions, securePathSets, retentionPolicy, done));

			if (done) {
				log.info(msg("TX-SERVER: FOUND MATCH; DONE Rolling back. numTransactions=" + this.numTransactions + ", numRolledBack=" + this.numRolledBack + ", numSourceTransactionsToApply="
						+ this.numSourceTransactionsToApply));
			}
		}
	}

	/**
	 * Handled inline: the source's missing-parent items are added to the open manifest.
	 */
	public void receiveMessage(final MissingParentMessage message) {

		if (!confirmMessage(message)) {
			return;
		}

		final AgentManifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				log.info(msg("TX-SERVER: MissingParentMessage: Adding missing parents"));

				final List<Manifest.MissingParentItem> missingParents = message.getMissingParentItems();
				manifest.addMissingParents(missingParents);
			} catch (final Throwable e) {
				logAndCloseWithManifestCheck("Problem receiving missing parent msg!", e);
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/**
	 * Looks up the child's secure version and replies only when one exists; if not, no response is
	 * sent. The reply uses the message's own sync timestamp rather than this handler's timestamp.
	 */
	public void receiveMessage(final MissingParentNotFoundMessage message) {

		if (!confirmMessage(message)) {
			return;
		}

		final AgentManifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				final FileId childFileId = message.getChildFileId();

				log.info(msg("TX-SERVER: MissingParentNotFoundMessage: providing missing child - childFileId=" + childFileId));

				final SecureFileVersion secureVersion = manifest.getFileManifest().getSecureBackupFileVersion(childFileId);
				if (secureVersion != null) {
					sendMessage(new MissingParentNotFoundResponseMessage(message.getSyncTimestamp(), secureVersion.getBackupFile()));
				}
			} catch (final Throwable e) {
				logAndCloseWithManifestCheck("Problem receiving missing parent not found msg!", e);
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/**
	 * No manifest is opened here: the path sets, the remote retention policy and the source's
	 * last-modified sum are saved through the manager.
	 */
	public void receiveMessage(final SyncBackupPathsMessage message) {
		if (!confirmMessage(message)) {
			return;
		}

		try {
			this.backupEntity.setValidateTime();

			final Long lastModifiedSum = message.getLastModifiedSum();
			final Collection<SecurePathSet> securePathSets = message.getBackupPaths();
			final RetentionPolicy retentionPolicy = message.getRetentionPolicy();

			log.debug(msg("SyncBackupPathsMessage: lastModifiedSum=" + lastModifiedSum + ", securePathSets=" + securePathSets
					+ ", retentionPolicy=" + retentionPolicy));

			mgr().saveSecurePathSets(securePathSets);
			mgr().saveRemoteRetentionPolicy(retentionPolicy);

			// Set the values from the source machine into the property
			mgr().getProperties().setBackupPathsLastModifiedSum(lastModifiedSum).store();

			log.info(msg("TARGET: Backup paths have been synchronized. lastModifiedSum=" + lastModifiedSum));

		} catch (final Throwable e) {
			logAndCloseWithManifestCheck("Problem receiving sync backup paths!", e);
		}
	}

	/**
	 * Both GetBackupFileHistories variants resume at the given entry number and differ only in the
	 * includeEncPathType flag passed on.
	 */
	public void receiveMessage(final GetBackupFileHistoriesMessage message) {

		if (!confirmMessage(message)) {
			return;
		}

		this.backupEntity.setValidateTime();

		// tells us where to resume
		final int fmfEntryNumber = message.getFmfEntryNumber();

		// push this onto the replace queue
		final ABackupWork work = new ABackupWork("GetBackupFileHistories", this.backupEntity) {
			public void performWork() {
				performGetBackupFileHistories(message.getSyncTimestamp(), fmfEntryNumber, false);
			}
		};

		this.backupEntity.getBackupManager().enqueueReplaceWork(work);
	}

	public void receiveMessage(final GetBackupFileHistoriesMessage2 message) {

		if (!confirmMessage(message)) {
			return;
		}

		this.backupEntity.setValidateTime();

		// tells us where to resume
		final int fmfEntryNumber = message.getFmfEntryNumber();

		// push this onto the replace queue
		final ABackupWork work = new ABackupWork("GetBackupFileHistories2", this.backupEntity) {
			public void performWork() {
				performGetBackupFileHistories(message.getSyncTimestamp(), fmfEntryNumber, true);
			}
		};

		this.backupEntity.getBackupManager().enqueueReplaceWork(work);
	}

	/**
	 * All four inherited validity flags are cleared before a replace starts. The only success path
	 * in sendBackupFiles marks the manifest validated after the full file list is streamed.
	 */
	private void performGetBackupFileHistories(final long syncTimestamp, final int fmfEntryNumber, final boolean includeEncPathType) {

		if (!confirmSync("performGetBackupFileHistories", syncTimestamp)) {
			return;
		}

		try {
			this.backupEntity.setValidateTime();

			this.bmfValid = false;
			this.txValid = false;
			this.propsValid = false;
			this.pathsValid = false;

			if (fmfEntryNumber > 0) {
				log.info(msg("RESUMING replace manifest received...fmfEntryNumber=" + fmfEntryNumber));
			} else {
				log.info(msg("REPLACE MANIFEST received...fmfEntryNumber=" + fmfEntryNumber));
			}

			sendBackupFiles(fmfEntryNumber, includeEncPathType);

		} catch (final Throwable e) {
			logAndCloseWithManifestCheck("Problem handling get backup file histories request!", e);
		}
	}

	/**
	 * Walks every file-manifest entry from resumeEntryNum and serializes each as a
	 * BackupFileHistory. Entries are collected until the batch reaches the byte budget, then sent.
	 * A final done=true message follows; it may be empty.
	 */
	private void sendBackupFiles(final int resumeEntryNum, final boolean includeEncPathType) throws IOException, MessageException {

		this.backupEntity.setValidateTime();

		final AgentManifest manifest = openAndConfirmManifest();
		if (manifest != null) {

			try {
				final Stopwatch st = new Stopwatch();
				final DecimalFormat per = new DecimalFormat("0.0%");

				final FileManifest fileManifest = manifest.getFileManifest();

				final int numSavedFiles = fileManifest.getNumSavedFiles();

				final long fmfLen = fileManifest.getDataSize();
				long lenSent = 0;
				long batchLen = 0;
				int startEntryNum = 0;
				if (resumeEntryNum > 0) {
					startEntryNum = resumeEntryNum;
				}

				try {
					log.info(msg("sendBackupFiles: Sending backup files and histories...startEntryNum=" + startEntryNum + ", fmfLen=" + fmfLen));

					// initial capacity of each batch list
					final int listSize = 1000;

					Collection<byte[]> backupFileHistories = new ArrayList<byte[]>(listSize);

					long batchStartTs = System.currentTimeMillis();

					// Starts at -1 because of the pre-increment below: the first entry is number
					// 0, so a resume at 500 skips entries 0 to 499.
					int entryNumber = -1;

					final IOIterator<FileManifestEntry> iter = fileManifest.fileManifestEntryIterator(true);

					while (iter.hasNext()) {
						this.control.check();

						final FileManifestEntry entry = iter.next();

						// If resuming, just skip to the start entry number
						if (++entryNumber < startEntryNum) {
							continue;
						}

						// The history stays null for removed entries, entries without a last
						// version, and entries removed while being read; the backup file is still
						// sent with the null history.
						FileHistory fileHistory = null;

						if (!entry.isRemoved()) {
							try {
								fileHistory = fileManifest.getFileHistory(entry.getFileHistoryPointer());
								if (fileHistory.getLastVersionData() == null) {
									log.warn(msg("sendBackupFiles: BackupFile doesn't have a last version, Remove and skip... " + entry));
									// The files-backed-up statistic is lowered only when the
									// removal reports success.
									if(fileManifest.removeSecureBackupFile(entry.getFileId())){
										mgr().getStats().adjustNumFilesBackedUp(-1);
									}
									fileHistory = null;
								}
							} catch (final FileManifestEntryRemovedException e) {
								log.warn(msg("sendBackupFiles: Bad FMF entry was removed while verifying, already truncated - entry=" + entry));
								fileHistory = null;
							}
						} else {
							if (log.isTraceEnabled()) {
								log.trace(msg("sendBackupFiles: Entry is removed. " + entry));
							}
						}

						final BackupFileHistory backupFileHistory = new BackupFileHistory(entry.getSecureFileVersion().getBackupFile(), fileHistory);

						final byte[] bytes = backupFileHistory.toBytes(includeEncPathType);

						batchLen += bytes.length;

						backupFileHistories.add(bytes);

						// The budget is checked after the entry is added, so a batch can exceed
						// 131072 bytes by up to one entry.
						final boolean batchReached = batchLen >= this.replaceMsgSize;

						if (batchReached) {
							lenSent += batchLen;

							if (log.isDebugEnabled()) {
								log.debug(msg("Sending batch of files/histories - read(ms)=" + (System.currentTimeMillis() - batchStartTs)
										+ ", entryNumber=" + entryNumber + ", numSavedFiles=" + numSavedFiles + " (" + per.format(MathUtils.getRatio(entryNumber + 1, numSavedFiles)) + "), batchLen="
										+ batchLen + ", lenSent=" + lenSent));
							}

							// Sent as not done, with the index of the last entry in this batch and
							// the saved-file total.
							sendMessage(new BackupFileHistoriesMessage(this.timestamp, backupFileHistories, entryNumber, numSavedFiles, false));

							// A fresh list is started instead of clearing the one just handed to
							// the message.
							backupFileHistories = new ArrayList<byte[]>(listSize);

							batchLen = 0;
							batchStartTs = System.currentTimeMillis();
						}
					}

					// the replace is complete
					mgr().getProperties().setReplaceManifest(false).store();

					// This archive is considered fully validated now.
					markAsValidated(manifest);

					// Adds the bytes of the unsent remainder so lenSent covers everything.
					lenSent += batchLen;

					log.info(msg("Sending FINAL batch of files/histories - time(ms)=" + st.stop() + ", entryNumber=" + entryNumber
							+ ", numSavedFiles=" + numSavedFiles + ", batchLen=" + batchLen + ", lenSent=" + lenSent + ", fileManifest="
							+ fileManifest));

					// the last message indicates that the list is finished
					sendMessage(new BackupFileHistoriesMessage(this.timestamp, backupFileHistories, entryNumber, numSavedFiles, true));

				} catch (final CorruptFileManifestException e) {
					log.warn(msg("sendBackupFiles:CorruptFileManifestException! Sending maintenance required and enqueueing! " + e));
					maintain();
				}

			} catch (final SyncStopped e) {
				log.info(msg("sendBackupFiles: STOPPED"));
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}
}
