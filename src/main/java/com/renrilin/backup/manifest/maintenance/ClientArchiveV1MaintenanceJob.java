/*
 * Runs one maintenance pass over a backup manifest, on either the source side or the target side
 * as chosen at construction. execute opens the manifest and calls the steps in a fixed order:
 * block manifest verify, file processing in STEP_1, reduction block removal, file manifest
 * compaction, block archive compaction, then file processing again in STEP_5. Each step first asks
 * MaintenanceJobState whether it is due, and most steps advance that state when they finish, so an
 * interrupted pass can resume. Progress is persisted in BackupArchiveProperties (resume entry
 * number, counts, run duration) and published through ArchiveMaintenanceStats to the resource. On
 * the target side, reduction progress is written as version-reduction transactions; on the source
 * side, remoteTransaction must already hold the matching transaction, and failed checks throw
 * ClearTxLogException.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.handler.BlockRestoreChecksumTool;
import com.renrilin.backup.handler.BlockRestoreTool;
import com.renrilin.backup.handler.ClientRestoreToolFactory;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.AgentManifest.RemoveBackupFileReason;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState;
import com.renrilin.backup.manifest.BlockValidator;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.IMultiBlockManifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.OutOfSpaceStats.OutOfSpaceReason;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.file.CompactFileManifestNowRule;
import com.renrilin.backup.manifest.file.CorruptFileManifestException;
import com.renrilin.backup.manifest.file.FMFEntryBuffer;
import com.renrilin.backup.manifest.file.FileManifest;
import com.renrilin.backup.manifest.file.FileManifestEntry;
import com.renrilin.backup.manifest.file.FileManifestEntryRemovedException;
import com.renrilin.backup.manifest.file.InvalidFileIdException;
import com.renrilin.backup.manifest.file.MissingParentException;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats.StepStats;
import com.renrilin.backup.manifest.maintenance.ClientMaintenanceProgressControls.Step2ProgressControl;
import com.renrilin.backup.manifest.maintenance.ClientMaintenanceProgressControls.Step3ProgressControl;
import com.renrilin.backup.manifest.maintenance.ClientMaintenanceProgressControls.Step4ProgressControl;
import com.renrilin.backup.manifest.maintenance.ClientMaintenanceProgressControls.VerifyBlocksProgressControl;
import com.renrilin.backup.manifest.source.SourceArchiveProperties;
import com.renrilin.backup.manifest.target.BlockArchive;
import com.renrilin.backup.manifest.target.ITargetArchiveProperties;
import com.renrilin.backup.manifest.target.MultiBlockArchive;
import com.renrilin.backup.manifest.transaction.CorruptionDetected;
import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.manifest.transaction.IVersionReductionTransaction;
import com.renrilin.backup.manifest.transaction.MissingParent;
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted;
import com.renrilin.backup.manifest.transaction.VersionReductionPoint;
import com.renrilin.backup.manifest.transaction.VersionReductionStarted;
import com.renrilin.backup.retention.LimitVersionOverTimeRetentionPolicy;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.hash.IDigestValue;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileTooLargeException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.keys.ArchiveGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Subclasses construct it, since the constructor is protected. The setters and enableReduce must
 * be called before execute, because init and the per-file steps read the values they set.
 */
public class ClientArchiveV1MaintenanceJob implements IBaseArchiveMaintenanceJob {

	protected static final Logger log = LoggerFactory.getLogger(ClientArchiveV1MaintenanceJob.class);
	// 14 minutes between reduction point TXs
	private static final long REDUCE_TX_INTERVAL = 14 * 60 * 1000l;
	
	/**
	 * Minimum gap in milliseconds between stats pushes made by setStatsPeriodically.
	 */
	private static final long STATS_SET_INTERVAL = 1000;
	
	// how often we send off stats to the remote
	private static final long REMOTE_STATS_SET_INTERVAL = STATS_SET_INTERVAL * 5 - 10;

	/**
	 * Capacity of the secure path cache that init creates when none was supplied: 10 * 1000 =
	 * 10000 entries.
	 */
	public static final int PATH_CACHE_SIZE = 10 * 1000;

	/**
	 * Supplies the manifest manager, private keys and earlier stats, and receives stats,
	 * readiness, out-of-space and corruption notifications.
	 */
	private final IClientArchiveV1MaintenanceResource _resource;

	/**
	 * Either reused from the resource or created fresh in the constructor. Every setStats variant
	 * pushes this same object to the resource.
	 */
	private final ArchiveMaintenanceStats _stats;

	/**
	 * Each of the four progress controls gets this job and the shared control. They are passed to
	 * block manifest verify, reduction block removal, file manifest compaction and block archive
	 * compaction respectively.
	 */
	private final VerifyBlocksProgressControl _verifyBlocksControl;

	private final Step2ProgressControl _step2Control;

	private final Step3ProgressControl _step3Control;

	private final Step4ProgressControl _step4Control;

	/**
	 * Passed to block archive compaction. It only receives a restore tool when initRestoreTool
	 * finds a private key whose checksum matches.
	 */
	private final BlockValidator _blockValidator = new BlockValidator(ArchiveGuid.of(0l));

	// reusable buffer for file manifest entries
	// DO NOT USE OUTSIDE PROCESSFILE METHOD!
	private final FMFEntryBuffer _entryBuffer = new FMFEntryBuffer();

	/**
	 * Set first in execute. getExecuteTimestampInHours dereferences it, so no reduction
	 * transaction may be built before setExecuteDate runs.
	 */
	private Date _executeDate;
	/**
	 * Wall-clock time in milliseconds after which the next periodic push may happen. It starts at
	 * 0, so the first call always pushes.
	 */
	private long _statsNextTime;

	/**
	 * Wall-clock time after which a periodic push is also flagged for sending to the remote.
	 */
	private long _statsNextRemoteTime;
	protected final ManifestManager manifestManager;

	/**
	 * Fixed at construction. It selects source-side behaviour (checks against remoteTransaction,
	 * throwing ClearTxLogException) or target-side behaviour (committing transactions, counting
	 * bad files).
	 */
	private final boolean _isSourceManifest;

	/**
	 * Checked once per file entry. A stop surfaces as ControlException, which execute logs as an
	 * interruption.
	 */
	private final Control _control;

	/**
	 * Parent ids for which a MissingParent transaction has already been committed by this job
	 * instance. Later children of the same parent then only log at trace level.
	 */
	private final Set<FileId> _missingParentIds = new HashSet<FileId>();

	/**
	 * Loaded from props in init. reduce compares it with the policy's last-modified time to decide
	 * whether old files may skip the policy.
	 */
	private long _lastMaintenanceTimestamp;

	/**
	 * Set by processFiles only when the iterator was exhausted. finishedFiles reads it, and
	 * finishedRun uses it as the completion result when reduce is disabled.
	 */
	private boolean _completedFiles;

	/**
	 * Defaults to true. On the source side init overwrites it from the source properties, so the
	 * setter only has lasting effect on the target side.
	 */
	private boolean _verifyBlocks = true;

	/**
	 * Copied into the block archive compaction rule.
	 */
	private boolean _checksumBlocks = true;

	/**
	 * Fraction handed to CompactBlocksPercentScrapRule and recorded in the compact stats. The
	 * default is 0.1.
	 */
	private double _scrapPercentAllowed = 0.1;

	// is the source file length checked in each file of the manifest?
	// this is set from the archive properties
	private boolean _verifySourceLength;

	/**
	 * Handed to every ClientFileVerifier created in processFile.
	 */
	private boolean _verifyRestore;

	// info needed to look up the private key for the restore tool ciphers
	private DataKeyInfo _dataKeyInfo;

	/**
	 * Stays null on the source side, when no private key is available, when the key checksum does
	 * not match, or when creating the ciphers fails.
	 */
	private BlockRestoreChecksumTool<?> _restoreTool;

	// only set when verifying blocks
	private ClientVerifyBlocksProcedure _verifyBlocksProcedure;

	/**
	 * Reset in init whenever reduce is enabled. trackProgress commits a reduction point once more
	 * than REDUCE_TX_INTERVAL has passed since this value.
	 */
	private long _lastReduceTxTimestamp;

	/**
	 * May be null. In that case reduce still removes unselected files but skips every policy-based
	 * removal.
	 */
	private RetentionPolicy _retentionPolicy;

	/**
	 * Only filled for LimitVersionOverTimeRetentionPolicy. It stays 0 otherwise, which disables
	 * the old-file skip in reduce.
	 */
	private long _retentionPolicyLastMod;

	/**
	 * Cut-off timestamp from the policy. In the skip check, a file whose last version is older
	 * than this is left alone.
	 */
	private long _retentionPolicyBeginningOfPrevYear;

	/**
	 * Path cache shared across calls to getSecureComparePath. It may be supplied by the caller or
	 * created in init.
	 */
	private SizedMap<FileId, String> _securePathCache;

	/**
	 * Passed into getSecureComparePath and printed when path resolution fails.
	 */
	private final List<FileId> _debuggingFileIds = new ArrayList<FileId>();

	/**
	 * A null value means no selection filtering: isSelected then treats every file as selected.
	 */
	private SecurePathSet[] _pathSets;

	// starting entry num in the current process, NOT the done point
	protected int startEntryNum;

	// num of entries to process, only relevant for SOURCE
	protected int numToProcess;

	// file id of the last processed entry
	private FileId _lastFileId;

	// expected last file id, checked for SOURCE at the end of a batch
	protected FileId confirmLastFileId;

	// the number of file manifest entries processed since the last reduction point
	private int _numInPoint = 0;

	// a count of the number of files removed because they are no longer selected
	protected int numNotSelected;

	// a count of the number of deleted files that have been expired
	protected int numDeleted;

	/**
	 * Counts files, not versions, that lost at least one version to the retention policy.
	 */
	protected int numWithVersionsRemoved;

	// the remote reduction transaction, checked for SOURCE
	protected IVersionReductionTransaction remoteTransaction;

	/** commit bad files when this is not a source manifest **/
	private final boolean _commitBadFiles;

	/**
	 * Holds which step runs next and the bad-file and failed-block counters. Its should/after
	 * methods gate and advance every step.
	 */
	protected final MaintenanceJobState jobState;

	/**
	 * The progress controls are built before the fields they might read are assigned, but they
	 * only receive references here.
	 */
	protected ClientArchiveV1MaintenanceJob(IClientArchiveV1MaintenanceResource resource, Control control,
			boolean isSourceManifest) {
		_verifyBlocksControl = new VerifyBlocksProgressControl(this, control);
		_step2Control = new Step2ProgressControl(this, control);
		_step3Control = new Step3ProgressControl(this, control);
		_step4Control = new Step4ProgressControl(this, control);
		this._resource = resource;
		manifestManager = resource.getManifestManager();

		// initialize the archive maintenance stats object
		ArchiveMaintenanceStats stats = resource.getArchiveMaintenanceStats();
		// May return null. In that case the stats decision below depends only on whether the
		// resource had stats.
		BackupArchiveProperties props = manifestManager.getPropertiesWithoutInitializing();
		// Stats from the resource are kept only while a reduction is in progress. With no stats,
		// or a reduce state of OFF or QUEUED, a fresh object starts the counters from zero.
		if (stats == null || (props != null && (props.getReduceState() == ReduceState.OFF 
				|| props.getReduceState() == ReduceState.QUEUED))) {
			// msg calls toString, which runs here before jobState is assigned.
			log.info(msg("Creating new maint stats."));
			stats = new ArchiveMaintenanceStats(manifestManager.getSourceId(), manifestManager.getTargetId());
		}
		_stats = stats;

		_isSourceManifest = isSourceManifest;
		this._control = control;
		// Only the target side commits bad files.
		_commitBadFiles = !_isSourceManifest;
		if (_commitBadFiles) {
			log.info(msg("commitBadFiles is TRUE"));
		}

		jobState = new MaintenanceJobState(ArchiveGuid.of(manifestManager.getTargetId()));
		jobState.setProps(props);
	}
	
	/**
	 * Returns the live stats object that the job keeps mutating, not a snapshot.
	 */
	public ArchiveMaintenanceStats getStats() {
		return _stats;
	}

	public void setChecksumBlocks(boolean checksumBlocks) {
		_checksumBlocks = checksumBlocks;
	}

	public void setScrapPercentAllowed(double scrapPercentAllowed) {
		_scrapPercentAllowed = scrapPercentAllowed;
	}

	public void setVerifyBlocks(boolean verifyBlocks) {
		_verifyBlocks = verifyBlocks;
	}

	public void setVerifyRestore(boolean verifyRestore) {
		_verifyRestore = verifyRestore;
	}

	public void setSecurePathCache(SizedMap<FileId, String> securePathCache) {
		_securePathCache = securePathCache;
	}

	/**
	 * Used by initRestoreTool to look up the private key, so it must be set before execute.
	 */
	public void setDataKeyInfo(DataKeyInfo dataKeyInfo) {
		_dataKeyInfo = dataKeyInfo;
		log.info(msg("dataKeyInfo=" + dataKeyInfo));
	}

	/**
	 * Turns reduce on in jobState even when the policy or path sets are unusable. init can still
	 * switch it off if the stored reduce state is OFF. A null or empty path collection, or any
	 * single empty set, leaves _pathSets null, which makes every file count as selected.
	 */
	public final void enableReduce(RetentionPolicy retentionPolicy, Collection<SecurePathSet> pathSets) {

		jobState.setReduceEnabled(true);
		this._retentionPolicy = retentionPolicy;

		if (retentionPolicy == null) {
			log.warn(msgR("NULL retention policy...skipping file reduction! retentionPolicy=" + retentionPolicy));
		}

		if (pathSets == null) {
			// missing or empty sets mean manifest should not be reduced!
			log.warn(msgR("NULL secure path sets...skipping file reduction! pathSets=" + pathSets));
			_pathSets = null;
		} else {
			// Copies the collection into an array so isSelected can loop over it without an
			// iterator per file.
			SecurePathSet[] array = pathSets.toArray(new SecurePathSet[pathSets.size()]);
			// Fails as soon as any one set has no paths, not only when all of them are empty.
			if (isSetEmpty(array)) {
				log.warn(msgR("EMPTY secure path set...skipping file reduction! pathSets=" + pathSets));
				_pathSets = null;
			} else {
				_pathSets = array;
			}
		}
	}

	/**
	 * Only a LimitVersionOverTimeRetentionPolicy is told the execute date. Its last-modified and
	 * beginning-of-previous-year values feed the skip check in reduce; other policy types leave
	 * both fields at 0.
	 */
	private void setExecuteDate(Date executeDate) {
		this._executeDate = executeDate;

		if (_retentionPolicy != null && _retentionPolicy instanceof LimitVersionOverTimeRetentionPolicy) {
			LimitVersionOverTimeRetentionPolicy rp = (LimitVersionOverTimeRetentionPolicy) _retentionPolicy;
			rp.initCalculator(executeDate, null, ArchiveType.ARCHIVE_V1, ArchiveGuid.of(0L));
			_retentionPolicyLastMod = rp.getLastModified();
			_retentionPolicyBeginningOfPrevYear = rp.getBeginningOfPrevYear(); 
			log.info(msgR("setExecuteDate(): retentionPolicy=" + _retentionPolicy));
		}
	}

	/**
	 * Whole hours since the epoch, truncated. For example, 7,200,000 ms gives 2.
	 */
	private int getExecuteTimestampInHours() {
		return (int) (_executeDate.getTime() / (60 * 60 * 1000l));
	}

	/**
	 * Inverse of getExecuteTimestampInHours, to hour precision. The long literal makes the
	 * multiplication run in long arithmetic, so large hour counts do not overflow int.
	 */
	protected Date getExecuteDateFromTimestampInHours(int timestampInHours) {
		return new Date(timestampInHours * (60 * 60 * 1000l));
	}

	/**
	 * Must run after setExecuteDate, because reductionStarted may build a transaction from the
	 * execute timestamp.
	 */
	private void init(AgentManifest manifest, BackupArchiveProperties props) throws IOException {

		// Publishes the current reduce state with running set to true before any step starts.
		setStats(true);

		jobState.setProps(props);
		_lastMaintenanceTimestamp = props.getLastMaintenanceTimestamp();

		// REDUCE
		if (jobState.isReduceEnabled()) {
			// reduce only if the reduce state is not OFF
			BackupArchiveProperties.ReduceState reduceState = props.getReduceState();
			// A stored reduce state of OFF overrides enableReduce for the rest of this run.
			jobState.setReduceEnabled(reduceState != BackupArchiveProperties.ReduceState.OFF);
			if (jobState.isReduceEnabled()) {
				log.info(msgR("init(): Reduce is enabled - reduceState=" + reduceState));
				// When jobState reports a new run leaving the queued state, the resume point and
				// per-run props are reset through reductionStarted.
				if (jobState.startNewMaintenanceFromQueuedState()) {
					reductionStarted(manifest, props);
				}
				log.info(msgR("init(): pathSets=" + Arrays.toString(_pathSets)));
				log.info(msgR("init(): retentionPolicy=" + _retentionPolicy));

				// A cache supplied with setSecurePathCache is kept. Otherwise one of
				// PATH_CACHE_SIZE entries is created.
				if (_securePathCache == null) {
					_securePathCache = new SizedMap<FileId, String>(PATH_CACHE_SIZE);
				}

				// Starting the timer here means the first periodic reduction point is committed no
				// sooner than REDUCE_TX_INTERVAL after init.
				_lastReduceTxTimestamp = System.currentTimeMillis();
			} else {
				log.warn(msgR("init(): Told to reduce but reduce state is OFF! reduceState=" + reduceState));
			}
		}

		// Only the target side reads this flag. On the source side it stays false, so source file
		// lengths are never checked there.
		if (!_isSourceManifest) {
			_verifySourceLength = props.isVerifySourceLength();
			if (_verifySourceLength) {
				log.info(msg("init(): verifySourceLength is true."));
			}
		}

		if (_isSourceManifest) {
			// The source-side props decide deep verification, overriding any setVerifyBlocks call.
			_verifyBlocks = ((SourceArchiveProperties) props).isVerifyBlocks();
		}
		log.info(msg("init(): verifyBlocks=" + _verifyBlocks));

		// Deep maintenance creates one ClientVerifyBlocksProcedure for the whole run. processFile
		// hands it to every verifier, and finishedFiles resets it after a complete pass.
		if (_verifyBlocks) {
			_stats.setDeepMaintenance(true);
			float verifyBlocksLoadFactor = manifestManager.getConfig().getVerifyBlocksLoadFactor();
			log.info(msg("init(): verifyBlocksLoadFactor=" + verifyBlocksLoadFactor));
			_verifyBlocksProcedure = new ClientVerifyBlocksProcedure(_isSourceManifest, manifest, _control,
					verifyBlocksLoadFactor);
		}

		// Records in jobState the effective reduce and verify flags after the overrides above.
		jobState.startRun(props, jobState.isReduceEnabled(), _verifyBlocks);

		initRestoreTool(props);

		// The stored duration covers earlier interrupted runs. finishedRun adds this run's time to
		// it.
		long runDuration = props.getRunDuration();
		_stats.setDuration(runDuration);
	}

	/**
	 * Target side only. Any exception while building the ciphers is logged and leaves _restoreTool
	 * null, so verification continues without restore checks.
	 */
	private void initRestoreTool(BackupArchiveProperties props) {
		if (!_isSourceManifest) {
			IArchiveKey privateKey = _resource.getPrivateKey(_dataKeyInfo);
			if (privateKey != null) {
				try {
					IDigestValue dataKeyChecksumFromProps = ((ITargetArchiveProperties) props).getDataKeyChecksum();
					// The key is used only when its hash equals the checksum stored in the archive
					// properties. A null stored checksum rejects the key.
					if (dataKeyChecksumFromProps != null && dataKeyChecksumFromProps.equals(privateKey.getHash())) {
						log.info(msg("init(): Private key checksum matches. privateKeyChecksumFromProps="
								+ dataKeyChecksumFromProps));
						BackupCiphers ciphers = new BackupCiphers(privateKey);
						_restoreTool = ClientRestoreToolFactory.createLegacyRestoreTool(msgShort("MAINT"), new BlockRestoreTool(),
								ciphers, manifestManager.getBackupId());
						_blockValidator.setRestoreTool(_restoreTool);
					} else {
						log.warn(msg("Private key checksum failed! Not using for verification. privateKeyChecksumFromProps="
								+ dataKeyChecksumFromProps + ", privateKey=" + privateKey));
					}
				} catch (Exception e) {
					DebugException d = new DebugException(msg("Problem creating ciphers! " + e), e);
					log.warn(d.getMessage(), d);
				}
			} else {
				// without a private key there is no restore tool for verification
				log.info(msg("Private key not available."));
			}
		}
	}

	/**
	 * Target side: commits a VR STARTED transaction. Source side: requires the caller to have
	 * placed a VersionReductionStarted in remoteTransaction, and throws otherwise. Both sides then
	 * reset the resume point, the corruption-email flag and the run duration.
	 */
	protected void reductionStarted(AgentManifest manifest, BackupArchiveProperties props) throws IOException {

		// only start if we are supposed to
		if (!jobState.shouldStartReduction()) {
			return;
		}

		setStats(true);

		if (!_isSourceManifest) {
			IVersionReductionTransaction tx = new VersionReductionStarted(System.currentTimeMillis(),
					jobState.getKeepBlockStateForClient(), _verifyBlocks, getExecuteTimestampInHours());
			log.info(msgR("Committing VR STARTED " + tx));
			manifest.getTxLog().commitTransaction((ITransaction) tx);
		}

		else {
			if (!(remoteTransaction instanceof VersionReductionStarted)) {
				throw new DebugRuntimeException(msgR("INVALID REMOTE TRANSACTION! Expecting VersionReductionStarted - "
						+ "remoteTransaction=" + remoteTransaction));
			}
		}

		log.info(msgR("Setting to STEP_1, keepBlockState=" + jobState.getKeepBlockState()
				+ " & clearing resume point."));

		// start off in the initial per-file modification phase of reduce
		jobState.afterStartReduction();
		// Persisted resume point and in-memory startEntryNum are both zeroed, so STEP_1 starts
		// from the first entry.
		props.setStartEntryNum(0);

		props.setCorruptionEmailSent(false);
		props.setRunDuration(0);
		_stats.setDuration(0);
		props.store();

		startEntryNum = 0;
	}

	/**
	 * Target side only: tells the resource the backup is not ready while the maintenance-required
	 * flag is set.
	 */
	private void notReady(BackupArchiveProperties props) {
		if (!_isSourceManifest) {
			ITargetArchiveProperties sp = (ITargetArchiveProperties) props;
			if (sp.isMaintenanceRequired()) {
				_resource.backupNotReady();
			}
		}
	}

	/**
	 * Re-reads the properties, because finishedRun or compactFiles may just have cleared
	 * maintenance-required. A read failure is only logged.
	 */
	private void ready() {
		if (!_isSourceManifest) {
			try {
				ITargetArchiveProperties props = (ITargetArchiveProperties) manifestManager.getProperties();
				if (!props.isMaintenanceRequired()) {
					_resource.backupReady();
				}
			} catch (IOException e) {
				log.warn(msg("Problem sending backup ready while maintaining manifest! - " + e));
			}
		}
	}

	/** 
	 * return TRUE if completely done (corruption does not count) 
	 **/
	protected boolean execute(Date executeDate) throws ClearTxLogException {

		Stopwatch st = new Stopwatch();

		boolean completed = false;
		boolean bmfCacheCleared = false;

		ManifestManager mgr = manifestManager;
		// A null manifest skips the whole run, and execute then returns false.
		AgentManifest manifest = mgr.openManifest();
		if (manifest != null) {
			try {
				try {

					// Must come first: init and every transaction built later read the execute
					// date.
					setExecuteDate(executeDate);

					log.info(msg("START EXECUTING executeDate=" + executeDate));

					notReady(mgr.getProperties());

					// if we are in middle of a repair no need to build the indexes
					if (mgr.getProperties().isFmfRepairNeeded()) {
						log.info(msg("Not building indexes at start of job, FMF needs repair"));
					} else {
						log.info(msg("Building indexes at start of job"));
						FileManifest fileManifest = manifest.getFileManifest();
						fileManifest.buildIndexes();
					}

					init(manifest, mgr.getProperties());

					// The source side uses the returned flag below to request validation after the
					// manifest is closed.
					bmfCacheCleared = verifyBlockManifest(manifest, mgr.getProperties());

					// Every later call checks jobState itself, so only the steps that are due
					// actually run. processFiles runs twice, once for STEP_1 and once for STEP_5.
					processFiles(manifest, mgr.getProperties(), ReduceState.STEP_1_PRUNE_FILES);

					removeReductionBlocks(manifest, mgr.getProperties());

					compactFiles(manifest, mgr.getProperties());

					compactBlockArchive(manifest, mgr.getProperties());

					processFiles(manifest, mgr.getProperties(), ReduceState.STEP_5_VERIFY_FILES);

				} catch (ControlException e) {
					log.info(msg("INTERRUPTED"));
				} catch (ClearTxLogException e) {
					throw e;
				} catch (Throwable e) {
					log.warn(msg("Problem maintaining manifest! - " + e), e);
				}

				long duration = st.stop();

				completed = finishedRun(manifest, duration);

				ready();

			} finally {
				// The manifest is closed even when ClearTxLogException propagates.
				mgr.closeManifest(manifest);

				mgr.closeFilesIfUnused();
			}

			String entityMsg = _isSourceManifest ? ", bmfCacheCleared=" + bmfCacheCleared : "";
			log.info(msg("DONE EXECUTING - completed=" + completed + ", time(ms)=" + st.getElapsed() + entityMsg));

			// validation is needed when the BMF cache was cleared
			if (_isSourceManifest && bmfCacheCleared) {
				_resource.validationNeeded();
			}
		} else {
			log.info(msg("Failed to open the Manifest...skipping"));
		}

		return completed;
	}

	/**
	 * Reads the reduce state from the properties, so it throws IOException where the two-argument
	 * form does not.
	 */
	private void setStats(boolean running) throws IOException {
		BackupArchiveProperties props = manifestManager.getProperties();
		ReduceState reduceState = props.getReduceState();
		setStats(running, reduceState);
	}

	/**
	 * reduceStateChanged is true only for the single push where the state differs from the last
	 * recorded one. It is cleared right after, so later periodic pushes report no change.
	 */
	private void setStats(boolean running, ReduceState reduceState) {
		_stats.setRunning(running);
		boolean stateChanged = _stats.getReduceState() != reduceState;
		_stats.setReduceStateChanged(stateChanged);
		_stats.setReduceState(reduceState);
		setStats();
		_stats.setReduceStateChanged(false);
	}

	/**
	 * Throttles pushes. With both times at 0 and the first call at time N, that call pushes with
	 * sendRemote true and sets the next times to N+1000 and N+4990. A call at N+1001 pushes with
	 * sendRemote false, and one at N+4991 sends remote again.
	 */
	public void setStatsPeriodically() {

		long now = System.currentTimeMillis();
		if (now > _statsNextTime) {

			boolean sendRemote = false;
			if (now > _statsNextRemoteTime) {
				_statsNextRemoteTime = now + REMOTE_STATS_SET_INTERVAL;
				sendRemote = true;
			}

			_stats.setSendRemote(sendRemote);

			_statsNextTime = now + STATS_SET_INTERVAL;

			_resource.setArchiveMaintenanceStats(_stats);
		}
	}

	/**
	 * Called with progress deltas for each step. Each call may trigger a throttled push.
	 */
	public void adjustVerifyNumCompleted(long adjustment) { _stats.verify().adjustNumCompleted(adjustment); setStatsPeriodically(); }
	public void adjustStep2NumCompleted(long adjustment) { _stats.step2().adjustNumCompleted(adjustment); setStatsPeriodically(); }
	public void adjustStep3NumCompleted(long adjustment) { _stats.step3().adjustNumCompleted(adjustment); setStatsPeriodically(); }
	public void adjustStep4NumCompleted(long adjustment) { _stats.step4().adjustNumCompleted(adjustment); setStatsPeriodically(); }

	/**
	 * Unthrottled push that always flags the stats for the remote.
	 */
	public void setStats() {
		_stats.setSendRemote(true);
		_resource.setArchiveMaintenanceStats(_stats);
	}

	/**
	 * Runs only when jobState asks for it and the pass starts from entry 0, so a resumed pass does
	 * not verify again. On the source side, any removed block clears the block manifest and its
	 * stored record number; the true result makes execute request validation.
	 */
	private boolean verifyBlockManifest(AgentManifest manifest, BackupArchiveProperties props) throws IOException {

		boolean cleared = false;

		boolean ok = jobState.shouldVerifyBlocks();
		if (ok && startEntryNum == 0) {

			setStats(true);

			long numRecords = manifest.getBlockManifest().getNumRecords();
			// The source side always verifies with required set to false.
			boolean required = !_isSourceManifest ? ((ITargetArchiveProperties) props).isMaintenanceRequired() : false;
			log.info(msg("Running BMF verify. numRecords=" + numRecords + ", required=" + required));

			StepStats verifyStats = _stats.verify();
			_stats.setVerifyingBlockManifest(true);
			verifyStats.start();
			verifyStats.setTotal(numRecords);
			setStats();

			long numBlocksRemoved = manifest.getBlockManifest().verify(required, _verifyBlocksControl);

			if (numBlocksRemoved > 0 && _isSourceManifest) {
				log.warn(msg("Blocks were removed during BMF verify, clearing BMF cache!"));
				manifest.getBlockManifest().clear();
				((SourceArchiveProperties) props).setBmfRecordNumber(0).store();
				cleared = true;
			}
		}

		return cleared;
	}

	/**
	 * Runs at most twice. A CorruptFileManifestException on the first attempt sets fmfRepairNeeded
	 * and loops, and the second attempt repairs before iterating. If the repair had already run in
	 * this call, because the flag was set on entry or on the retry, a further corruption ends the
	 * loop with the flag stored.
	 */
	@VisibleForTesting
	void processFiles(AgentManifest manifest, BackupArchiveProperties props, ReduceState targetReduceState)
			throws Exception {

		boolean retryForRepair;
		boolean repaired = false;
		do {

			retryForRepair = false;

			// jobState decides whether the requested step, STEP_1 or STEP_5, is the one currently
			// due.
			if (!jobState.shouldProcessFiles(targetReduceState)) {
				break;
			}

			Stopwatch st = new Stopwatch();

			// Reset per attempt, so a corrupt first attempt never leaves it true.
			_completedFiles = false;
			int numEntries;
			int entryIndex;
			int numProcessed = 0;

			try {

				FileManifest fileManifest = manifest.getFileManifest();

				boolean fmfRepairNeeded = props.isFmfRepairNeeded();
				if (fmfRepairNeeded) {
					repaired = true;
					repairFileManifest(manifest, props, "PROCESS FILES");
					// once repair is executed we reset the start entry num to 0
					props.setStartEntryNum(0);
					props.store();
					startEntryNum = 0;
				}

				// Counts persisted by an earlier partial pass are kept on resume and cleared only
				// when a pass starts from entry 0.
				if (startEntryNum == 0) {
					log.info(msg("Resetting the process files stats."));
					props.setNumNotSelected(0);
					props.setNumDeleted(0);
					props.setNumWithVersionsRemoved(0);
					props.store();
				}

				numEntries = fileManifest.getNumEntries();

				StepStats stepStats;
				// STEP_1 progress goes to step1 stats and anything else to step5.
				if (jobState.isStep1()) {
					stepStats = _stats.step1();
				} else {
					stepStats = _stats.step5();
				}
				stepStats.start();
				stepStats.setTotal(numEntries);
				stepStats.setStart(startEntryNum);
				setStats(true); // needed after step stats reset above

				// Used only in log lines. numToProcess is nonzero only when a source-side batch
				// size is set.
				int outOf = numToProcess > 0 ? numToProcess : numEntries;
				log.info(msg("Start processing files.  step={}, reduceEnabled={}, outOf={}, numEntries={}, "
						+ "startEntryNum={}"),
						jobState.isStep1() ? "STEP1" : "STEP5", jobState.isReduceEnabled(), outOf, numEntries,
						startEntryNum);

				// keep a separate index so we track to our start point
				entryIndex = -1;
				IOIterator<FileManifestEntry> iter = fileManifest.fileManifestEntryIterator(true);
				while (iter.hasNext()) {

					FileManifestEntry entry = iter.next();
					// entryIndex counts removed entries too, so startEntryNum is a position in
					// iteration order that includes removed entries.
					entryIndex++;

					// check for STOP
					_control.check();

					// skip entries before the resume point
					if (entryIndex < startEntryNum) {
						continue;
					}

					// Logged once per resumed pass, when iteration reaches the stored start.
					if (entryIndex == startEntryNum && startEntryNum > 0) {
						log.info(msgShort("Found resume point at entryIndex=" + entryIndex));
					}

					boolean ok = true;
					// Removed entries are not verified, but they still count toward _numInPoint
					// and update _lastFileId.
					if (!entry.isRemoved()) {
						ok = processFile(manifest, entry);
					} else {
						if (log.isTraceEnabled()) {
							log.trace(msgShort("FMF Entry is removed. " + entry));
						}
					}

					if (!ok) {
						// On the source side one failed file aborts the whole job through
						// ClearTxLogException. On the target side it is counted and processing
						// continues.
						if (_isSourceManifest) {
							String msg = msgShort("File verification FAILED!, clearing TX log to trigger cache "
									+ "replacement!");
							log.warn(msg);
							throw new ClearTxLogException(msg);
						} else {
							// count the bad file
							jobState.incrementNumBadFiles();
						}
					}

					// Entries counted here form the next reduction point. commitReductionPoint
					// adds them to startEntryNum and resets the count.
					_numInPoint++;

					// track the last file id as we need to have it on a reduction point
					_lastFileId = entry.getFileId();

					numProcessed++;
					// A progress line every 10000 entries processed in this attempt.
					if (numProcessed % 10000 == 0) {
						String details = !_isSourceManifest ? ", numBadFiles=" + jobState.getNumBadFiles()
								+ (jobState.getNumBlocksFailedVerify() > 0 ? ", numBlocksFailedVerify="
										+ jobState.getNumBlocksFailedVerify()
										: "") : "";
						log.info(msg("IN-PROGRESS  " + numProcessed + "/" + outOf + ", entryIndex=" + entryIndex
								+ details));
					}

					// Returns false only on the source side, once the requested batch size is
					// reached.
					boolean proceed = trackProgress(manifest, props, stepStats);
					if (!proceed) {
						break;
					}
				}

				// check the open handle is ok after this iter loop
				fileManifest.checkOpen();

				// if that batch didn't process any new files we recalculate the number of entries
				if (numProcessed == 0) {
					numEntries = fileManifest.calcNumEntries();
				}

				// With numEntries 5 and an uninterrupted loop, entryIndex ends at 4 and 5 >= 5
				// gives true. A break at index 2 leaves hasNext true, giving false.
				_completedFiles = !iter.hasNext() && entryIndex + 1 >= numEntries;

				// Runs after a normal or broken loop, but not after an exception, so a corrupt
				// attempt persists nothing here.
				finishedFiles(manifest, props);

				log.info(msg("DONE processing files. completedFiles=" + _completedFiles + ", time(ms)=" + st.stop()
						+ ", numProcessed=" + numProcessed));

			} catch (CorruptFileManifestException e) {
				log.warn(msg("CorruptFileManifestException! Indicating FMF repair needed... " + e));
				// The flag is stored, so a later run repairs first even if this retry does not
				// happen.
				props.setFmfRepairNeeded(true).store();
				// continue and retry the loop to attempt the repair
				retryForRepair = true;
			}

		} while (retryForRepair && !repaired);
	}

	/**
	 * Only acts while the current step prunes files. The source side stops when the point's count
	 * equals numToProcess; the target side commits a point every 14 * 60 * 1000 = 840,000 ms.
	 */
	private boolean trackProgress(AgentManifest manifest, BackupArchiveProperties props, StepStats stepStats)
			throws ClearTxLogException, IOException {
		if (jobState.isPruningFilesThisStep()) {
			stepStats.adjustNumCompleted(1);
			setStatsPeriodically();
			if (_isSourceManifest) {
				// stop once the requested number of entries has been processed
				if (numToProcess == _numInPoint) {
					log.info(msgR("Reached number to process, breaking...numToProcess=" + numToProcess));
					// do this final verification before moving on to the next batch
					if (confirmLastFileId != null) {
						// The entry that ends the batch must carry the file id the remote expects.
						// A mismatch aborts so the cache is rebuilt.
						boolean match = confirmLastFileId.equals(_lastFileId);
						if (!match) {
							String msg = msgR("Last FileId match FAILED!, clearing TX log to trigger cache "
									+ "replacement!");
							log.warn(msg);
							throw new ClearTxLogException(msg);
						}
					}
					return false;
				}
			} else {
				// commit a reduction point once per interval
				long now = System.currentTimeMillis();

				boolean commit = now - _lastReduceTxTimestamp > REDUCE_TX_INTERVAL;
				if (commit) {
					commitReductionPoint(manifest, props);
					_lastReduceTxTimestamp = now;
				}
			}
		}

		return true;
	}

	/**
	 * Clears the transaction log before repairing. On the target side it also marks the whole
	 * manifest for replacement, and that flag is stored with the final store call here.
	 */
	private void repairFileManifest(AgentManifest manifest, BackupArchiveProperties props, String msg)
			throws IOException {

		log.info(msg("FMF repair is needed. Clearing Tx and resetting resume point. " + msg));

		// clear the transaction log
		manifest.getTxLog().clear();

		if (!_isSourceManifest) {
			// force the entire manifest to be replaced
			((ITargetArchiveProperties) props).setReplaceManifest(true);
		}

		IThrottlerInstance throttler;
		// The control doubles as a throttler for the repair only when it implements
		// IThrottlerInstance.
		if (_control instanceof IThrottlerInstance) {
			throttler = (IThrottlerInstance) _control;
		} else {
			throttler = null;
		}

		manifest.getFileManifest().repair(throttler);

		props.setFmfRepairNeeded(false).store();
	}

	/**
	 * With startEntryNum 20000 and _numInPoint 5000, the target point records first entry 20000
	 * and count 5000. The resume point then moves to 25000 and is persisted. The source side
	 * commits nothing but checks that remoteTransaction is a VersionReductionPoint.
	 */
	private void commitReductionPoint(AgentManifest manifest, BackupArchiveProperties props) throws IOException {

		// only commit this TX if is has stuff in it
		if (_numInPoint > 0) {

			if (!_isSourceManifest) {
				IVersionReductionTransaction tx = new VersionReductionPoint(System.currentTimeMillis(), _lastFileId,
						startEntryNum, _numInPoint, jobState.getKeepBlockStateForClient(),
						getExecuteTimestampInHours());
				log.info(msgR("Committing VR POINT " + tx));
				manifest.getTxLog().commitTransaction((ITransaction) tx);
			} else if (!(remoteTransaction instanceof VersionReductionPoint)) {
				throw new DebugRuntimeException(msgR("INVALID REMOTE TRANSACTION! Expecting VersionReductionPoint - "
						+ "remoteTransaction=" + remoteTransaction));
			}

			startEntryNum += _numInPoint;
			_numInPoint = 0;

			props.setStartEntryNum(startEntryNum).store();

		} else {
			log.debug(msgR("No entries to commit"));
		}
	}

	/**
	 * In a pruning step the final point is committed first, so _numInPoint is 0 below. In STEP_5,
	 * which commits no points, an interrupted pass from start 1000 after 300 entries stores a
	 * resume point of 1300.
	 */
	private void finishedFiles(AgentManifest manifest, BackupArchiveProperties props) throws IOException {

		// IMPORTANT! commit the final transaction
		if (jobState.isPruningFilesThisStep()) {
			commitReductionPoint(manifest, props);
		}

		if (_completedFiles) {
			if (!_isSourceManifest) {
				((ITargetArchiveProperties) props).setVerifyRestore(false); // only verifyRestores once per run
			}
			// Cleared only after a full pass, so a resumed pass still verifies lengths for the
			// remaining entries.
			props.setVerifySourceLength(false); // only verify source length once per run

			props.setStartEntryNum(0);
			startEntryNum = 0;

			// start the next step based on flags
			jobState.afterProcessFiles();

			if (_verifyBlocksProcedure != null) {
				_verifyBlocksProcedure.reset();
			}

		} else {
			props.setStartEntryNum(startEntryNum + _numInPoint);
		}

		// regardless, store current counts
		props.setNumNotSelected(numNotSelected);
		props.setNumDeleted(numDeleted);
		props.setNumWithVersionsRemoved(numWithVersionsRemoved);

		props.setNumBadFiles(jobState.getNumBadFiles());
		props.setNumBlocksFailedVerify(jobState.getNumBlocksFailedVerify());

		props.store();
	}

	/**
	 * A pending repair sends the state back to STEP_1 without advancing jobState, so the next run
	 * prunes files again after repairing. Otherwise reduction blocks are marked removed, and the
	 * target side commits VR COMPLETED.
	 */
	private void removeReductionBlocks(AgentManifest manifest, BackupArchiveProperties props) throws IOException {

		// only start if enabled
		if (!jobState.shouldRemoveReductionBlocks()) {
			return;
		}

		setStats(true);

		boolean fmfRepairNeeded = props.isFmfRepairNeeded();
		if (fmfRepairNeeded) {
			log.warn(msgR("FMF repair needed during STEP_2_PRUNE_BLOCKS.  Skip and revert back to "
					+ "STEP_1_PRUNE_FILES!"));
			props.setReduceState(BackupArchiveProperties.ReduceState.STEP_1_PRUNE_FILES).store();
			return;
		}

		IMultiBlockManifest blockManifest = manifest.getBlockManifest();
		long numRecords = blockManifest.getNumRecords();

		StepStats step2 = _stats.step2();
		step2.start();
		step2.setTotal(numRecords);
		setStats();

		// jobState supplies the predicate deciding which blocks may be removed.
		long numRemoved = blockManifest.removeReductionBlocks(jobState.getCanRemoveReductionBlockFn(),
				_step2Control);

		long ts = System.currentTimeMillis();
		log.info(msgR("Marked blocks removed - numRemoved=" + numRemoved));

		if (!_isSourceManifest) {
			IVersionReductionTransaction tx = new VersionReductionCompleted(ts, jobState.getKeepBlockState(),
					getExecuteTimestampInHours());
			log.info(msgR("Committing VR COMPLETED " + tx));
			manifest.getTxLog().commitTransaction((ITransaction) tx);
		}

		jobState.afterRemoveReductionBlocks();
	}

	/**
	 * Each attempt uses a fresh rule and resets step3 stats. A corrupt file manifest is repaired
	 * and compaction retried until it completes or another exception escapes. Running out of space
	 * is reported to the resource and rethrown, so later steps do not run.
	 */
	private void compactFiles(AgentManifest manifest, BackupArchiveProperties props) throws IOException {

		if (!jobState.shouldCompactFiles()) {
			return;
		}

		setStats(true);

		boolean compact = true;
		int attempt = 0;
		while (compact) {

			compact = false;

			attempt++;

			CompactFileManifestNowRule rule = new CompactFileManifestNowRule();

			log.info(msg("Compacting FMF... attempt=" + attempt + ", " + rule));

			FileManifest fileManifest = manifest.getFileManifest();

			int numEntries = fileManifest.getNumEntries();

			StepStats step3 = _stats.step3();
			step3.start();
			step3.setTotal(numEntries);
			setStats();
			try {
				fileManifest.compact(rule, _step3Control);
			} catch (DataFileTooLargeException e) {
				log.warn("Insufficent space to perform compaction.", e);
				OutOfSpaceStats stats = new OutOfSpaceStats(OutOfSpaceReason.INSUFFICIENT_COMPACT_SPACE);
				_resource.setOutOfSpace(stats);
				throw e;
			} catch (CorruptFileManifestException e) {
				// repair and retry the compaction
				repairFileManifest(manifest, props, "COMPACT FILES");
				compact = true;
			}
		}

		// compact file manifest done
		jobState.afterCompactFiles();

		if (!_isSourceManifest) {
			// only cleared after the all file manifest compacting is done
			((ITargetArchiveProperties) props).clearRunningCompactStats();
		}

		props.store();

		ready();
	}

	/**
	 * Only the target side compacts the block archive. Both sides reset the block manifest
	 * afterwards, and checksum failures or a pending repair send jobState to STEP_5.
	 */
	private void compactBlockArchive(AgentManifest manifest, BackupArchiveProperties props) throws Exception {

		if (!jobState.shouldCompactBlockArchive()) {
			return;
		}

		setStats(true);

		long numBlocksFailedChecksum = 0;

		if (!_isSourceManifest) {

			Stopwatch st = new Stopwatch();

			MultiBlockArchive blockArchive = manifest.getBlockArchive();
			ITargetArchiveProperties sp = (ITargetArchiveProperties) props;
			CompactStats compactStats = sp.getRunningCompactStats();
			boolean resume;
			// Zero blocks and zero bytes mean no compaction was in progress. Any stored value
			// means an interrupted compaction is resumed.
			if (compactStats.getNumBlocks() == 0 && compactStats.getTotalBytes() == 0) {
				// if no compact stats build it now - meaning we are starting compact at the beginning
				resume = false;
				compactStats.setNumBlocks(blockArchive.getNumRecords());
				compactStats.setTotalBytes(blockArchive.getBlockDataFileSize());
			} else {
				// we are resuming a previous compact
				resume = true;
				compactStats.resetNumBlocksToCompact();
			}

			log.info(msgR("compactBlockArchive(). starting.  resume=" + resume + ", compactStats=" + compactStats));

			try {
				StepStats step4 = _stats.step4();

				BlockArchive.CompactBlocksPercentScrapRule rule = new BlockArchive.CompactBlocksPercentScrapRule(
						_scrapPercentAllowed);
				compactStats.setScrapPercentAllowed(_scrapPercentAllowed);

				log.info(msgR("Compacting BA... " + rule));

				rule.setChecksumBlocks(_checksumBlocks);

				long numRecords = blockArchive.getNumRecords();
				step4.start();
				step4.setTotal(numRecords);
				setStats();
				blockArchive.compact(rule, _blockValidator, compactStats, _step4Control, null);

				// Running stats are persisted both on success and on interruption, so a later run
				// can resume or report checksum failures.
				sp.setRunningCompactStats(compactStats).store();

				compactStats.setLastCompactTimestamp();

				_stats.setCompactStats(compactStats);

				numBlocksFailedChecksum = compactStats.getNumBlocksFailedChecksum();

				log.info(msgR("DONE Compacting BA - time(ms)=" + st.stop() + ", " + compactStats));

			} catch (ControlException e) {
				log.info(msgR("Compacting BA interrupted, storing running compactStats=" + compactStats));
				sp.setRunningCompactStats(compactStats).store();
				// Rethrown after storing, so execute treats it as an interruption and the block
				// manifest is not reset.
				throw e;
			}
		}

		// we're done with the block manifest at this point
		log.info(msgR("Resetting BMF"));
		manifest.getBlockManifest().reset();

		boolean fmfRepairNeeded = props.isFmfRepairNeeded();

		boolean anyError = numBlocksFailedChecksum > 0 || fmfRepairNeeded;
		if (anyError) {
			log.info(msgR("Blocks failed checksum during compact OR FMF repair needed, go to STEP_5 (verify files)! "
					+ "numBlocksFailedChecksum={}, fmfRepairNeeded={}"), numBlocksFailedChecksum, fmfRepairNeeded);
		}

		// jobState chooses the next step from anyError.
		jobState.afterCompactBlockArchive(anyError);
	}

	/**
	 * return boolean yes if totally done.
	 */
	private boolean finishedRun(AgentManifest manifest, long duration) {

		boolean completed = false;

		// Remains OFF when reduce is disabled or reading the properties fails, and that is the
		// state the final stats push reports.
		ReduceState reduceState = ReduceState.OFF;

		try {

			BackupArchiveProperties props = manifestManager.getProperties();

			// with reduce enabled, completed iff reduce state changes to OFF!
			if (jobState.isReduceEnabled()) {
				reduceState = props.getReduceState();
				completed = reduceState == BackupArchiveProperties.ReduceState.OFF;
			} else {
				completed = _completedFiles;
			}

			if (completed) {

				// check for corruption
				if (!_isSourceManifest) {

					ITargetArchiveProperties sp = (ITargetArchiveProperties) props;
					CompactStats compactStats = sp.getRunningCompactStats();

					int numBadFiles = props.getNumBadFiles();
					long numBlocksFailedVerify = props.getNumBlocksFailedVerify();

					// Compaction checksum failures count as corruption alongside bad files and
					// blocks that failed verification.
					long numBlocksFailedChecksum = compactStats != null ? compactStats.getNumBlocksFailedChecksum() : 0;

					if (numBadFiles > 0 || numBlocksFailedVerify > 0 || numBlocksFailedChecksum > 0) {

						boolean corruptionEmailSent = props.isCorruptionEmailSent();

						if (!corruptionEmailSent) {
							// only report the corruption once
							props.setCorruptionEmailSent(true).store();
							long tz = System.currentTimeMillis();
							// For example, 3 blocks failed verify plus 2 failed checksum gives 5
							// bad blocks reported.
							long numBadBlocks = numBlocksFailedVerify + numBlocksFailedChecksum;

							manifest.getTxLog().commitTransaction(new CorruptionDetected(tz, numBadFiles, numBadBlocks));

							_resource.corruptionDetected(tz, numBadFiles, numBadBlocks);

						} else {
							log.info(msgR("Corruption detected email already sent. "));
						}

						DebugException e = new DebugException(msg("CORRUPTION DETECTED! numBadFiles=" + numBadFiles
								+ ", numBlocksFailedVerify=" + numBlocksFailedVerify + ", numBlocksFailedChecksum="
								+ numBlocksFailedChecksum));
						log.warn(e.getMessage(), e);
					}

					// Completion clears maintenance-required and the running compact stats, so the
					// next run starts compaction fresh.
					sp.setMaintenanceRequired(false);
					sp.clearRunningCompactStats().store();
				}

				// clear maintenance properties and set last checked time
				long now = System.currentTimeMillis();

				log.info(msg("Completed - setting last maintenance ts to now=" + new Date(now)));
				props.setLastMaintenanceTimestamp(now);

				if (jobState.isReduceEnabled()) {
					_stats.setReductionCompleted(true);
				}

				if (_verifyBlocks) {
					props.setLastVerifyBlocksTimestamp(now);

					// The source side turns deep verification off after a completed verified run,
					// so the next run verifies blocks only if the flag is set again.
					if (_isSourceManifest) {
						((SourceArchiveProperties) props).setVerifyBlocks(false);
					}
				}

				props.setUserRequested(false);

				props.setNumBadFiles(0);
				props.setNumBlocksFailedVerify(0);

				_stats.setMaintenanceProperty(props.getMaintenanceProps());
			}

			// A stored 600000 ms plus a 120000 ms run gives 720000. It is persisted only while
			// reduce is enabled, but the stats always show the total.
			long totalDuration = props.getRunDuration() + duration;
			if (jobState.isReduceEnabled()) {
				props.setRunDuration(totalDuration);
			}
			_stats.setDuration(totalDuration);

			props.store();

			_resource.getManifestManager().createBackupStats();

		} catch (Throwable e) {
			DebugException d = new DebugException(msg("Problem finishing run! " + e), e);
			log.warn(d.getMessage(), d);
		}

		setStats(false, reduceState);

		return completed;
	}

	/**
	 * Process the file. If reduce is enabled, reduce the file as appropriate.
	 */
	private boolean processFile(AgentManifest manifest, FileManifestEntry entry) throws Exception {

		// A new verifier is built per entry, but it shares _entryBuffer and the verify-blocks
		// procedure across entries. A truncated history fails the file; removed versions count as
		// a bad file, but processing continues.
		IFileVerifier fileVerifier = new ClientFileVerifier(msgShort(""), _isSourceManifest, _resource, manifest, entry,
				_entryBuffer, _verifyBlocksProcedure, _verifySourceLength, _verifyRestore, _restoreTool, _commitBadFiles,
				_control);

		VerifyFileHistoryResult fhResult = fileVerifier.verifyFileHistory();

		// a truncated entry fails verification
		if (fhResult.isTruncated()) {
			return false;
		}

		if (fhResult.isVersionsRemoved()) {
			jobState.incrementNumBadFiles();
		}

		FileHistory fileHistory = fhResult.getFileHistory();

		// Selection is checked before any pruning. The check itself may truncate a resource file
		// whose parent is missing.
		boolean selected = isSelected(manifest, entry);

		return reduceAndVerifyBlocks(manifest, fileVerifier, entry, fileHistory, selected);
	}

	private boolean reduceAndVerifyBlocks(AgentManifest manifest, IFileVerifier fileVerifier,
			FileManifestEntry entry, FileHistory fileHistory,
			boolean selected)
			throws Exception {
		try {

			// Pruning happens only in STEP_1. A removed file skips block verification entirely.
			if (jobState.isPruningFilesThisStep()) {

				boolean removed = reduce(manifest, entry, fileHistory, selected);

				// the file was removed, just skip to next file
				if (removed) {
					return true;
				}
			}

			// always verify blocks appropriately
			VerifyAndMarkBlocksProcedure helper = new VerifyAndMarkBlocksProcedure();

			// Blocks of surviving files are verified and marked in every step. The procedure's
			// result decides whether the file passes.
			return helper.verifyAndMarkBlocks(manifest.getBlockManifest(), fileVerifier, fileHistory,
					false, _verifyBlocksProcedure, jobState).isOk();

		} catch (FileManifestEntryRemovedException e) {
			// the entry was already removed, treat it as handled
			log.warn(msgRShort("Bad FMF entry was removed while reducing, already truncated - " + entry));

			return true;
		}
	}

	/**
	 * @return true if we already removed the file in the current process step
	 */
	private boolean reduce(AgentManifest manifest, FileManifestEntry entry, FileHistory fileHistory,
			boolean selected) throws Exception {

		// Checks run in order: unselected files are removed, then deleted files older than the
		// policy allows, and only then are individual versions pruned. Only the first two return
		// true.
		SecureFileVersion sfv = entry.getSecureFileVersion();
		FileId fileId = sfv.getFileId();

		// a file that is no longer "selected"
		if (!selected) {
			if (log.isTraceEnabled()) {
				log.trace(msgRShort("Removing file that is no longer selected. fileId=" + fileId));
			}
			long timestamp = System.currentTimeMillis();
			manifest.removeBackupFile(fileId, timestamp, RemoveBackupFileReason.JUST_DELETE_FMF);
			numNotSelected++;
			return true;
		}

		// check to expire all versions of this file if last version deleted more than policy
		if (_retentionPolicy != null && sfv.getVersion().isDeleted()) {
			boolean remove = _retentionPolicy.shouldRemovedDeletedFile(sfv.getVersion());
			if (remove) {
				if (log.isTraceEnabled()) {
					log.trace(msgRShort("Removing file that has been deleted longer than policy. fileId=" + fileId));
				}
				long timestamp = System.currentTimeMillis();
				manifest.removeBackupFile(fileId, timestamp, RemoveBackupFileReason.JUST_DELETE_FMF);
				numDeleted++;
				return true;
			}
		}

		// get any prunable versions and remove from the history
		if (_retentionPolicy != null) {
			SecureBackupFile backupFile = sfv.getBackupFile();
			
			boolean applyPolicy = true;
			
			// policy unchanged since the last run: skip files whose last version is before the beginning of the
			// previous year
			if (_retentionPolicyLastMod > 0 && _retentionPolicyLastMod < _lastMaintenanceTimestamp) {
				VersionData last = fileHistory.getLastVersionData();
				if (last != null && last.getTimestamp() < _retentionPolicyBeginningOfPrevYear) {
					applyPolicy = false;
				}
			}
			
			if (applyPolicy) {
				Collection<VersionData> versionsToRemove = _retentionPolicy.getVersionsToRemove(fileId,
						fileHistory.getAllVersionDatas());
				if (versionsToRemove.size() > 0) {
					if (log.isTraceEnabled()) {
						log.trace(msgRShort("Removing versions that are beyond policy. fileId=" + fileId
								+ ", #versionsToRemove=" + versionsToRemove.size()));
					}
					manifest.removeVersions(backupFile, fileHistory, versionsToRemove, false, false);
					numWithVersionsRemoved++;
				}
			}
		}

		return false;
	}

	/**
	 * The secure path is resolved even when no sets exist, so missing-parent handling runs for
	 * every file. Invalid ids and stack overflows during resolution are logged, and the file then
	 * counts as selected.
	 */
	private boolean isSelected(AgentManifest manifest, FileManifestEntry entry) throws IOException {
		SecurePathSet[] sets = _pathSets;

		FileManifest fileManifest = manifest.getFileManifest();

		SecureBackupFile backupFile = entry.getSecureFileVersion().getBackupFile();

		try {
			String secureComparePath = fileManifest.getSecureComparePath(backupFile, _securePathCache,
					_debuggingFileIds);

			// no sets means everything is selected
			if (sets == null) {
				return true;
			}

			boolean selected = isSelected(sets, secureComparePath, backupFile.isDirectory());

			if (!selected && log.isTraceEnabled()) {
				log.trace(msgRShort("Not selected. secureComparePath=" + secureComparePath + ", " + entry));
			}

			return selected;
		} catch (MissingParentException e) {

			FileId missingFileId = e.getFileId();

			// if this file is a resource file and the id that is missing is its parent, then we truncate
			if (backupFile.isResourceFile() && missingFileId.equals(backupFile.getParentFileId())) {
				log.warn(msgShort("Truncating resource file that is missing a parent! " + backupFile));
				manifest.removeBackupFile(backupFile.getFileId(), RemoveBackupFileReason.DELETE_FMF_AND_WRITE_TRUNCATED);

				return false;
			}

			if (!_missingParentIds.contains(missingFileId)) {
				FileId childFileId = e.getChildFileId();
				log.warn(msgShort("MISSING PARENT! Adding TX! missingFileId=" + missingFileId + ", childFileId="
						+ childFileId + ", " + entry));
				// commit a missing parent
				manifest.getTxLog().commitTransaction(new MissingParent(System.currentTimeMillis(), childFileId));
				_missingParentIds.add(missingFileId);
			} else {
				log.trace("Missing parent already addressed - missingFileId=" + missingFileId);
			}

			// a file with a missing parent is treated as selected
			return true;

		} catch (InvalidFileIdException e) {
			log.warn(msgRShort("InvalidFileIdException while checking " + backupFile + ", debuggingFileIds="
					+ _debuggingFileIds + ", " + e));
		} catch (StackOverflowError e) {
			DebugException d = new DebugException(msgRShort("StackOverflowError while checking " + backupFile
					+ ", debuggingFileIds=" + _debuggingFileIds + ", " + e), e);
			log.warn(d.getMessage(), d);
		}

		// file may be selected if there is an exception
		return true;
	}

	/**
	 * A file is selected when any one set selects it or one of its parents.
	 */
	private static boolean isSelected(SecurePathSet[] sets, String secureComparePath, boolean directory) {
		for (int i = 0; i < sets.length; i++) {
			boolean selected = sets[i].isSelectedOrParent(secureComparePath, directory);
			if (selected) {
				return true;
			}
		}
		return false;
	}

	// if a particular set is empty...different than not being selected
	private static boolean isSetEmpty(SecurePathSet[] sets) {
		// Two sets where the second has no paths give true, and enableReduce then drops all sets,
		// not just the empty one.
		if (sets == null || sets.length == 0) {
			return true;
		}

		for (int i = 0; i < sets.length; i++) {
			boolean empty = sets[i].getAllPaths().isEmpty();
			if (empty) {
				return true;
			}
		}

		return false;
	}

	// short reduce message
	private String msgRShort(String s) {
		return msgShort("REDUCE: " + s);
	}

	// reduce message
	protected String msgR(String s) {
		return msg("REDUCE: " + s);
	}

	/**
	 * Appends the full toString, so these messages carry the whole job state.
	 */
	protected String msg(String s) {
		return msgShort(s) + "; " + this;
	}

	/**
	 * The source side labels messages with the target id, the target side with the source id.
	 */
	private String msgShort(String s) {
		String es;
		if (_isSourceManifest) {
			es = "BT[targetId=" + manifestManager.getTargetId();
		} else {
			es = "BS[sourceId=" + manifestManager.getSourceId();
		}

		return "MAINTJOB: " + es + "]" + ": " + s;
	}

	/**
	 * Null checks are needed because msg runs from the constructor before jobState is assigned.
	 * Reduce-only fields are listed only while reduce is enabled.
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("ArchiveMaintenanceJob[");
		if (manifestManager != null) {
			buffer.append(manifestManager.getBackupId());
		}
		buffer.append(", startEntryNum = ").append(startEntryNum);

		buffer.append(", numInPoint = ").append(_numInPoint);

		buffer.append(", verifyBlocks = ").append(_verifyBlocks);

		if (_restoreTool != null) {
			buffer.append(", hasRestoreTool = true");
		}

		if (jobState != null) {
			buffer.append(", reduceEnabled = ").append(jobState.isReduceEnabled());
			if (jobState.isReduceEnabled()) {

				buffer.append(", keepBlockState = ").append(jobState.getKeepBlockState());

				buffer.append(", numToProcess = ").append(numToProcess);
				buffer.append(", lastFileId = ").append(_lastFileId);
				buffer.append(", confirmLastFileId = ").append(confirmLastFileId);
				buffer.append(", lastReduceTxTimestamp = ").append(_lastReduceTxTimestamp);
				buffer.append(", checksumBlocks = ").append(_checksumBlocks);

				if (remoteTransaction != null) {
					buffer.append(", remoteTransaction = ").append(remoteTransaction);
				}
			}
		}

		buffer.append(", verifyRestore = ").append(_verifyRestore);
		buffer.append(", verifySourceLength = ").append(_verifySourceLength);

		if (jobState != null) {
			buffer.append(", numBadFiles = ").append(jobState.getNumBadFiles());
			if (jobState.getNumBlocksFailedVerify() > 0) {
				buffer.append(", numBlocksFailedVerify = ").append(jobState.getNumBlocksFailedVerify());
			}
		}

		buffer.append(", numNotSelected = ").append(numNotSelected);
		buffer.append(", numDeleted = ").append(numDeleted);
		buffer.append(", numWithVersionsRemoved = ").append(numWithVersionsRemoved);
		buffer.append(", numMissingParentIds = ").append(_missingParentIds.size());

		buffer.append(", ").append(_stats);

		buffer.append("]");
		return buffer.toString();
	}

}
