/*
 * Runs the source side of one backup target. It starts and stops backups, checks the local
 * manifest against the remote side and then syncs it or replaces it, answers browse, search and
 * contents queries, and hands restore calls to a delegate. startBackup only selects the target and
 * asks for validation. validateManifestResult then either syncs, replaces, or calls
 * doneValidating, and doneValidating starts the BackupQueue for the selected set. Usage stats and
 * ready codes are sent from the periodic check. A one-party Phaser lets each outgoing ready check
 * wait for the next backupReady or backupNotReady call.
 */
package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.auth.permission.Permissions;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.event.manifest.CacheMaintenanceEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.ManifestValidationFailedEvent;
import com.renrilin.backup.event.manifest.ManifestValidationStartedEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.event.manifest.StopScanEvent;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.input.IShadowFileProvider;
import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BackupFilePathData;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileContentsThread;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.IArchiveFileNames;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManagerPool;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.manifest.source.SourceArchiveProperties;
import com.renrilin.backup.manifest.source.SourceManifestManager;
import com.renrilin.backup.manifest.source.SourceSyncHandler;
import com.renrilin.backup.manifest.source.WeakIndex;
import com.renrilin.backup.message.BackupClientMessageReceiver;
import com.renrilin.backup.message.BackupReadyCheckMessage;
import com.renrilin.backup.message.IBackupMessage;
import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.backup.message.backup.BackupStartedMessage;
import com.renrilin.backup.message.backup.BackupStoppedMessage;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.message.manifest.ClearManifestMessage;
import com.renrilin.backup.message.manifest.DataKeyChangedMessage;
import com.renrilin.backup.message.manifest.GetRelatedPathsMessage;
import com.renrilin.backup.message.manifest.MaintainArchiveMessage;
import com.renrilin.backup.message.manifest.MigrateManifestMessage;
import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.backup.message.manifest.sync.IBackupServerSyncMessage;
import com.renrilin.backup.message.query.GetAllVersionsMessage;
import com.renrilin.backup.message.query.GetChildrenFileVersionsMessage2;
import com.renrilin.backup.message.query.GetFileContentsMessage;
import com.renrilin.backup.message.query.SearchFileVersionsMessage2;
import com.renrilin.backup.message.restore.StartRestoreMessage;
import com.renrilin.backup.restore.BackupClientRestoreDelegate;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.backup.save.FileTodoSet;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.concurrent.FailedFuture;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.v3.BackupV3ProtoAdapter;
import com.renrilin.exception.DebugException;
import com.renrilin.hash.IDigestValue;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.MessageRequestGuid;
import com.renrilin.lang.Bool;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.os.metadata.IMetadataServices;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.protos.shared.v3.RestoreMessages;
import com.renrilin.utils.ArrayUtils;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.collections4.CollectionUtils;

/**
 * One instance per source/target pair. Backup state is split across selectionLock (selection), the
 * instance monitor (start, stop, validation results, search slot), atomics and volatiles
 * (replacing, validation flags). Restore work is passed to restoreDelegate.
 */
@PropertyContainer
public class BackupClientV1 extends BackupEntityV1 implements IBackupClient, IBackupClientV1Provider {
	private static final Logger log = LoggerFactory.getLogger(BackupClientV1.class);
	
	/**
	 * Settings are read through static properties. SYNC_MAX_INVALID_ATTEMPTS is copied into a
	 * final field when an instance is built, so a change only reaches new instances. The
	 * periodic-check timeout is read again on every ready check.
	 */
	@PropertyContainer
	public static class Config {
		/**
		 * With the default of 3, the fourth failed validation in a row (syncCount reaches 4) turns
		 * a sync into a full replace of the local manifest.
		 */
		@Property(name="c42.backupclient.v1.sync.max.attemps.before.replace", defaultValue="3", requiresRestart=true)
		@PropertyDescription("The number of attempts to validate the manifest that return invalid " +
				"before a full replace is initiated.")
		public static IntProperty		SYNC_MAX_INVALID_ATTEMPTS = IntProperty.create();
		
		/**
		 * Caps how long the future from getBackupReadyCheckFuture waits for the phaser to advance.
		 * With the default of 30 s and no reply, the future finishes as WAIT_TIMEOUT.
		 */
		@Property(name="c42.backupclient.v1.periodicCheck.timeout.seconds", defaultValue="30", requiresRestart=false)
		@PropertyDescription("The maximum number of seconds a periodicCheck() will wait for target checks before continuing")
		public static TimeProperty		PERIODIC_CHECK_TIMEOUT = TimeProperty.create(TimeUnit.SECONDS);

		@Property(name="c42.backupclient.v1.periodicCheck.wait.milliseconds", defaultValue="5000", requiresRestart=false)
		@PropertyDescription("The number of milliseconds between checks to see if the backup not ready code has been updated")
		public static TimeProperty		PERIODIC_CHECK_WAIT = TimeProperty.create(TimeUnit.MILLISECONDS);
	}

	/**
	 * Used twice in performPeriodicCheckWithFuture: once for resending usage stats and once for
	 * the age of the last ready check. 21,600,000 ms is 6 × 3,600 × 1,000.
	 */
	static final long BACKUP_USAGE_SND_DELAY = 21600000L;	// six hours
	/**
	 * Every searchFileVersions call returns this same value. Search results are delivered as
	 * SearchFileVersionsEvent instances built from the BackupQueryData, not looked up by this
	 * value.
	 */
	public static final MessageRequestGuid SEARCH_FILE_VERSION_REQUEST_ID = null;

	/** The destinations of the hosted cloud. */
	public static final long[] CLOUD_TARGETS = { com.ixlatra.common.IComputer.INITIAL_CPC_DEST_GUID.asPrimitive() };
	
	/**
	 * Snapshot of the config value taken when the instance is built. It is compared against
	 * syncCount in validateManifestResult.
	 */
	private final int syncMaxInvalidAttempts = Config.SYNC_MAX_INVALID_ATTEMPTS.getValueAsPrimitive();
    /**
     * A single daemon thread, so searches run one after another off the caller's thread. The name
     * prefix comes from whichever thread built this instance, because the field initializer runs
     * in the constructor.
     */
    private final Executor searchExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
            .setNameFormat(Thread.currentThread().getName()+"-ArchiveSearch-%d").setDaemon(true).build());

	private final BackupQueue backupQueue;
	/**
	 * Counts consecutive failed validation results. It is reset to 0 by a valid result, a new
	 * session, a cleared manifest and the retry-limit replace.
	 */
	private int syncCount;
	/**
	 * Set only inside selectionLock, but volatile so that the monitor-locked start and stop paths
	 * and the validation paths can read it without that lock.
	 */
	private volatile boolean selectedForBackup;
	/**
	 * Set together with selectedForBackup. doneValidating passes it to backupQueue.startBackup
	 * once validation ends.
	 */
	private Long currentBackupSetId;
	/**
	 * Read by isAvailable and toString. The two-argument setter clears it first and sets it only
	 * while the target is used for backup.
	 */
	private volatile boolean validationNeeded;
	/**
	 * Set back to 0 by a fresh validation and not by revalidateManifest, so it counts the attempts
	 * within one validation round. It appears only in log lines.
	 */
	private final AtomicInteger validationCount = new AtomicInteger(0);
	/**
	 * Atomic so that setReplacing can spot a real change with compareAndSet and fire RescanEvent
	 * only on the true-to-false change.
	 */
	private final AtomicBoolean replacing = new AtomicBoolean(false);
	private volatile boolean authority;
	private final boolean cloud;
	
	protected final BackupClientRestoreDelegate restoreDelegate;
	/**
	 * Cache of related-path files keyed by remote source id. All access goes through synchronized
	 * blocks on the map itself.
	 */
	private final Map<Long, RelatedSourceFiles> relatedSourceFiles = new HashMap<>();
	/**
	 * Time of the last usage-stats event, in milliseconds. reset sets it to 0, so the next
	 * periodic check sees an age of at least six hours and may resend.
	 */
	private long backupUsageTime;
	/**
	 * Ciphers from the most recent remote search. They are kept so that searchRelatedSourceFiles
	 * can decrypt paths later, when buildRelatedPathsFile finishes a rebuild.
	 */
	private BackupCiphers searchCiphers;
	/**
	 * Guards selectedForBackup, currentBackupSetId and the matching flags in the stats, so that
	 * isSelected sees them change together.
	 */
	private final Object selectionLock = new Object();
	private SourceSyncHandler syncHandler;
	private SourceManifestManager manifestManager;

	/**
	 * Non-null while a search runs. It both acts as the single-search gate and is the object that
	 * cancelSearchFileVersions cancels.
	 */
	@GuardedBy("this")
    FileVersionSetBatch searchBatch;
	
    /**
     * Registered with one party, so each arrive() moves it to the next phase. backupReady and
     * backupNotReady arrive; ready-check futures wait on the phase they captured.
     */
    @GuardedBy("backupReadyListener")
	private final Phaser backupReadyCheckPhaser = new Phaser(1);
    
    /**
     * Uses the shared MetadataServices instance and the default BackupQueueFactory.
     */
    BackupClientV1(BackupEntityContext context, boolean isUsingForBackup, IShadowFileProvider vss) {
        this(context, isUsingForBackup, MetadataServices.getInstance(), vss, new BackupQueueFactory());
    }

	/**
	 * BackupQueueFactory and IMetadataServices are parameters so the queue and the restore
	 * delegate can be given other implementations.
	 */
	BackupClientV1(BackupEntityContext context, boolean isUsingForBackup, IMetadataServices metadataServices, IShadowFileProvider vss, BackupQueueFactory backupQueueFactory) {
		super(context, isUsingForBackup);
		// CPCv2 will convert a destination to an authority when it selects itself
		// NOTE: authority is initialized to whether or not this is the CPC
		authority = context.getTarget().isCpc();
		// Fixed for the life of the instance. startBackup and the periodic check use it to require
		// the HOSTED_2 permission as well.
		cloud = context.getTarget().isServer();
		// The queue receives this instance before the constructor has finished. Queue construction
		// should therefore not call back into state set later, such as restoreDelegate.
		this.backupQueue = backupQueueFactory.getBackupQueue(this, vss);
		// initRestoreDelegate can be overridden, and it is called from this constructor. A
		// subclass override therefore runs before that subclass's own field initializers.
		restoreDelegate = initRestoreDelegate(metadataServices);
	}

	/**
	 * Hook for supplying a different delegate. The default one wraps this client and the given
	 * metadata services.
	 */
	protected BackupClientRestoreDelegate initRestoreDelegate(IMetadataServices metadataServices) {
		return new BackupClientRestoreDelegate(this, metadataServices);
	}

	/**
	 * Stores the pooled manager as well as returning it. getManifestMgr returns this stored
	 * instance, and it is null until this method has run.
	 */
	@Override
	protected SourceManifestManager createManifestManagerInstance(ManifestConfiguration config) {
	    manifestManager = ManifestManagerPool.getSourceInstance(config, getThrottlerInstance());
	    return manifestManager;
	}

    @Override
    public SourceManifestManager getManifestMgr() {
	  return manifestManager;
	}
	
	@Override
	protected void createSyncHandler() {
		this.syncHandler = new SourceSyncHandler(this);
	}
	
	@Override
	protected SourceSyncHandler getSyncHandler() {
		return syncHandler;
	}
	
	@Override
	public BackupClientStats initArchiveStats() {
		return getManifestMgr().createBackupStats();
	}
	
	@Override
	public BackupClientStats getStats() {
		return getManifestMgr().getStats();
	}

	@Override
    public BackupManager getBackupManager() {
	    return super.getBackupManager();
	}

	/**
	 * stop comes first so that the queue and any restore stop while selection is still recorded.
	 * Then the base state, selection, validation and replace flags, related-path files and
	 * maintenance stats are cleared.
	 */
	@Override
	protected synchronized void reset() {
		stop(BackupStopCode.DISCONNECT);
		super.reset();
		clearSelectedForBackup();
		setValidationNeeded(false);
		replacing.set(false);
		closeRelatedBackupFilePaths();
		// Passing null also sends a CacheMaintenanceEvent, so listeners learn the stats were
		// cleared.
		setCacheMaintenanceStats(null);
		setArchiveMaintenanceStats(null);
		backupUsageTime = 0;
	}

	public BackupQueue getBackupQueue() {
		return backupQueue;
	}

	/**
	 * Incoming messages are sent to different places by interface. Server messages go to a
	 * BackupClientMessageReceiver, sync messages go to the sync handler, and a new session starts
	 * syncCount at 0.
	 */
	@Override
	public synchronized void connectToSession(ISession session) {
		super.connectToSession(session);
		session.setMessageReceiver(
			new MessageReceiverProxy(new BackupClientMessageReceiver(this)), IBackupServerMessage.class
		);
		session.setMessageReceiver(new MessageReceiverProxy(getSyncHandler()), IBackupServerSyncMessage.class);
		syncCount = 0;
	}

	private Collection<File> getRetries() {
		return backupQueue.getRetryFiles();
	}

	/**
	 * Stops backup and restore with CLOSED before closing the queue and the delegate, so neither
	 * is closed while it is still selected.
	 */
	@Override
	public void closeEntity(IBackupEntity.DisconnectReason disconnectReason) {
		log.trace("closeEntity(): idPair={}", getIdPair());
		stop(BackupStopCode.CLOSED);
		backupQueue.close();
		restoreDelegate.close();
		super.closeEntity(disconnectReason);
	}

	/**
	 * A newly authorized target that is used for backup is flagged for validation, so the next
	 * startBackup validates before the queue runs.
	 */
	@Override
	public void authorize() {
		super.authorize();
		if (super.isUsingForBackup())
			setValidationNeeded(true);
	}

	@Override
    public boolean isAuthority() {
		return authority;
	}

	@Override
    public void setAuthority(boolean authority) {
		this.authority = authority;
	}

	@Override
    public boolean isCloud() {
	    return cloud;
	}
	
	public boolean isValidationNeeded() {
		return validationNeeded;
	}

	/**
	 * The flag is cleared first and set again only when validation is asked for and the target is
	 * used for backup. Setting it also stops a selected backup, because the queue may not run
	 * against a manifest that has not been validated.
	 */
	@Override
    public void setValidationNeeded(boolean validationNeeded, boolean v3RecoveryRequired) {
		this.validationNeeded = false;
		// TODO: handle v3RecoveryRequired
		if (validationNeeded && isUsingForBackup()) {
			this.validationNeeded = true;
			if (selectedForBackup) {
				log.debug(msg("Validation is needed...stopping backup"));
				stopBackup(BackupStopCode.VALIDATION_NEEDED);
			}
		}
	}

	public boolean isReplacing() {
		return replacing.get();
	}

	/**
	 * Only real changes act. For example, setReplacing(false) while already false does nothing,
	 * and a true-to-false change sends RescanEvent.
	 */
	public synchronized void setReplacing(boolean replacing) {
		if (this.replacing.compareAndSet(!replacing, replacing)) {
			if (!replacing) {
				// send this regardless of usingForBackup
				sendEvent(new RescanEvent(this));
			}
		}
	}

	/**
	 * Reports true only while cache maintenance stats are present and still running. isAvailable
	 * uses it to refuse unrelated restores during maintenance.
	 */
	public boolean isCacheBeingMaintained() {
		final ArchiveMaintenanceStats cacheMaintStats = getStats().getCacheMaintenanceStats();
		return cacheMaintStats != null && cacheMaintStats.isRunning();
	}

	/**
	 * Stores the stats and always sends the event, including for null. replaceManifest and
	 * validateManifestResult rely on a null call to flush the stats.
	 */
	@Override
    public void setCacheMaintenanceStats(ArchiveMaintenanceStats stats) {
		getStats().setCacheMaintenanceStats(stats);
		// important to send this independent of validation events to determine if it's ok to go from LOCALDISK to USER_CACHED
		sendEvent(new CacheMaintenanceEvent(this, stats));
	}

	/**
	 * Maintenance that has finished and changed the reduce state marks the manifest for validation
	 * before the base class records the stats.
	 */
	@Override
    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
		if (stats != null && !stats.isRunning() && stats.isReduceStateChanged()) {
			log.info("Archive maintenance completed, validation needed. " + this);
			setValidationNeeded(true);
		}
		super.setArchiveMaintenanceStats(stats);
	}

	/**
	 * On a change from used to unused, a running backup stops. On a change from unused to used,
	 * the local manifest is cleared first only when okToDeleteManifest is true. Resume times are
	 * dropped only when the base class reports a change.
	 */
	@Override
	public boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {
		if (isUsingForBackup() && !usingForBackup) {
			log.debug(msg("No longer using target for backup...stopping backup (if any)"));
			stopBackup(BackupStopCode.NOT_USING);
		} else if (!isUsingForBackup() && usingForBackup) {
			log.debug(msg("Start using target for backup..." +
				(okToDeleteManifest ? "clearing cache and " : "") + "flagging for validation needed"));
			if (okToDeleteManifest)
				getManifestMgr().clear();
		}

		boolean changed = super.setUsingForBackup(usingForBackup, okToDeleteManifest);
		if (changed)
			getStats().clearResumeTimes();
		// Flagged once the base class marks the target as used, since the flag is forced false before.
		if (changed && usingForBackup)
			setValidationNeeded(true);

		return changed;
	}

	/**
	 * Sets the flag, the current set id and that set's FileTodoStats under one lock, so a reader
	 * never sees the flag without its set id.
	 */
	private void selectedForBackup(Long backupSetId) {
		synchronized (selectionLock) {
			this.selectedForBackup = true;
			this.currentBackupSetId = backupSetId;
			getStats().getFileTodoStats(backupSetId).setSelectedForBackup(true);
		}
	}

	private void clearSelectedForBackup() {
		synchronized (selectionLock) {
			this.selectedForBackup = false;
			getStats().clearSelectedForBackup();
		}
	}

	/**
	 * Counts a restore selection too. A target busy with a restore is reported as selected even
	 * when no backup is running.
	 */
	public boolean isSelected() {
		synchronized (selectionLock) {
			return (selectedForBackup || isSelectedForRestore());
		}
	}

	public boolean isSelectedForRestore() {
		return restoreDelegate.isSelectedForRestore();
	}

	/**
	 * Always stops the backup first and then the restore. stopRestore(false) does not mark the
	 * restore as canceled.
	 */
	public synchronized void stop(BackupStopCode stopReasonCode) {
		stopBackup(stopReasonCode);
		stopRestore(false);
	}
	
	/**
	 * Does not start the queue directly. It checks the license, stops any restore, records the
	 * selection and starts validation; doneValidating starts the queue when validation finishes.
	 */
	public synchronized void startBackup(final Long backupSetId) {
		assert backupSetId != null;
	    
		log.trace("startBackup(): idPair={}: selectedForBackup={}, backupSetId={}", getIdPair(), selectedForBackup, backupSetId);

		// Calling it again while already selected does nothing, so a running backup keeps its
		// original set id.
		if (!selectedForBackup) {
			final ILicense lic = getBackupManager().getLicense();
			if (!lic.isAuthorized(Permissions.Backup.BACKUP_2)) {
				log.trace(msg("DENIED! Unable to start backup.  No permission: " +
					Permissions.Backup.BACKUP_2 + ", backupSetId=" + backupSetId));
				return;
			}

			if (isCloud() && !lic.isAuthorized(Permissions.Backup.HOSTED_2)) {
				log.trace(msg("DENIED! Unable to start backup to CPC.  No permission: " +
					Permissions.Backup.HOSTED_2 + ", backupSetId=" + backupSetId));
				return;
			}

			// A restore is stopped before the ready check, so a backup request ends a restore even
			// when the target turns out not to be ready.
			stopRestore(false);
			if (isBackupReady()) {
				selectedForBackup(backupSetId);
				// When validation is already running, only the selection is recorded.
				// doneValidating will still pick up currentBackupSetId.
				if (!isValidating()) {
					log.debug(msg("startBackup(): backupSetId=" + backupSetId));
					validateManifest();
				} else {
					log.debug(msg("BackupClient already validating. backupSetId=" + backupSetId));
				}
			} else {
				log.warn(msg("BackupClient's remote side is NOT ready for backup! backupSetId=" + backupSetId));
			}
		} else {
			log.trace(msg("BackupClient backup already started. backupSetId=" + backupSetId));
		}
	}

	/**
	 * Does nothing when not selected. Otherwise it stops the queue with the given reason, clears
	 * the selection and its stats flags, and sends a stats change.
	 */
	@Override
	public synchronized void stopBackup(BackupStopCode stopReasonCode) {
	    log.trace("stopBackup(): idPair={}, selectedForBackup={}, stopReasonCode={}", getIdPair(), selectedForBackup, stopReasonCode);
		if (selectedForBackup) {
			log.debug(msg("stopBackup: stopReasonCode=" + stopReasonCode));
			backupQueue.stopBackup(stopReasonCode);
			clearSelectedForBackup();
			// send this regardless of usingForBackup
			sendStatsChangedEvent();
		} else {
			log.trace(msg("BackupClient already stopped."));
		}
	}

	/**
	 * This should be lightweight and only occur once when the backup set begins
	 * backing up files.
	 */
	@Override
	public void backupStarted(Long backupSetId) {
		super.backupStarted(backupSetId);

		BackupManager bm = getBackupManager();
		bm.getBackupSetsManager().setScanStatsInTarget(backupSetId, this);

		// A target with no backed-up files is treated as a first backup, so the usage stats are
		// marked to also reach the authority.
		BackupClientStats stats = getStats();
		int numFilesBackedUp = stats.getNumFilesBackedUp();
		boolean sendToAuthority = (numFilesBackedUp == 0);

		updateAndSendBackupUsageStats(sendToAuthority, false, backupSetId);

		sendInfo(new BackupStartedMessage());
	}

	/**
	 * Uses the remaining file and byte counts of the set's FileTodoStats at the moment the backup
	 * starts.
	 */
	@Override
	protected BackupStartedEvent getBackupStartedEvent(Long backupSetId) {
		BackupClientStats stats = getStats();
		FileTodoStats fts = stats.getFileTodoStats(backupSetId);
		int numFilesTodo = fts.getNumRemainingFilesToBackup();
		long numBytesTodo = fts.getNumRemainingSourceBytes();
		return new BackupStartedEvent(this, numFilesTodo, numBytesTodo, backupSetId);
	}

	/**
	 * This should be lightweight and only occur once when the backup set ends
	 * backing up files.
	 */
	@Override
	public void backupStopped(Long backupSetId, BackupStopCode stopReasonCode) {
		super.backupStopped(backupSetId, stopReasonCode);

		// if not done (number of remaining files to backup is 0),
		// then don't set lastCompletedBackupTime (even if complete)
		boolean done = false;
		// Only a completing stop code schedules the next backup. done also needs zero files left,
		// so a completed run with 5 files left still leaves lastCompletedBackupTime unchanged.
		if (stopReasonCode.isComplete()) {
			setNextBackupTimestamp(backupSetId, "Backup completed.");

			FileTodoStats fts = getStats().getFileTodoStats(backupSetId);
			int numFilesTodo = fts.getNumRemainingFilesToBackup();
			done = numFilesTodo == 0;

			if (!done)
				log.warn(msg("Backup completed but " + numFilesTodo + " files todo"));
		}

		// Always asks for the authority to be sent to. The done value decides whether the
		// completed timestamp is written as well.
		updateAndSendBackupUsageStats(true, done, backupSetId);

		// regardless of forward of events, these must go out
		sendEvent(new BackupStoppedEvent(this, stopReasonCode, backupSetId, getRetries()));
		// The overall stats are read after updateAndSendBackupUsageStats so the stop message
		// carries the timestamps it has just written.
		BackupUsageStats overall = getStats().getOverallUsageStats(true, true);
		sendInfo(new BackupStoppedMessage(stopReasonCode, overall.getLastBackupTimestamp(), overall.getLastCompletedBackupTimestamp()));

		cleanupAfterBackup();
	}

	/**
	 * Sends nothing while disconnected. A send failure is only logged, so callers go on as if the
	 * message had gone out.
	 */
	private void sendInfo(IBackupMessage msg) {
		if (isConnected()) {
			try {
				sendMessage(msg);
			} catch (MessageException e) {
				log.warn(msg("Problem sending message...ignoring - msg=" + msg + ", e=" + e));
			}
		}
	}

	/**
	 * Timestamps are written by updateLastBackupTimes even when nothing is sent. With zero archive
	 * bytes the method returns before sending and before backupUsageTime is updated.
	 */
	@Override
	public void updateAndSendBackupUsageStats(boolean sendToAuthority, boolean done, Long... backupSetIds) {
		BackupUsageStats usageStats = updateLastBackupTimes(done, ArrayUtils.asNullSafeList(backupSetIds));

		if (usageStats.getArchiveBytes()==0) {
			log.debug("updateAndSendBackupUsageStats has archiveBytes=0, stats={}", usageStats);
			return;
		}
		
		// Sending needs a session, authorization and use for backup. When the message reaches a
		// target that is itself the authority, the event tells listeners it does not need to be
		// sent to the authority again.
		boolean sent = false;
		if (getSession() != null && isAuthorized() && isUsingForBackup()) {
			try {
				sendMessage(new BackupUsageStatsMessage(usageStats));
				sent = true;
			} catch (Throwable e) {
				log.trace(msg("Problem sending backup usage stats...e=" + e));
			}

			if ((sendToAuthority && isAuthority()) && sent)
				sendToAuthority = false;

			// Set even when the send failed, so a failed send still restarts the six-hour periodic
			// resend timer.
			backupUsageTime = Time.getNowInMillis();
			sendEvent(new BackupUsageStatsEvent(this, usageStats, sendToAuthority));
		} else {
			log.trace("Not sending stats. session={} isAuthorized={} isUsingForBackup={}", getSession(), isAuthorized(), isUsingForBackup());
		}
	}

	/**
	 * Updates all backup sets and archive stats
	 */
	BackupUsageStats updateLastBackupTimes(boolean done, List<Long> backupSetIds) {
		// A null or empty id list means no backup activity. Then no timestamps are written, and
		// the overall stats are computed with backupActivity false.
		final boolean backupActivity = CollectionUtils.isNotEmpty(backupSetIds);

		// time will be now if indicating backup activity about to begin i.e. backupActivity == true
		if (backupActivity) {
			long now = Time.getNowInMillis();
			for (Long backupSetId : backupSetIds) {
				BackupClientStats stats = getStats();
				FileTodoStats ftStats = stats.getFileTodoStats(backupSetId);
				ftStats.setLastBackupTimestamp(now);
				if (done)
					ftStats.setLastCompletedBackupTimestamp(now);

				// Properties are read without initializing the manifest, so a manifest that was
				// never opened is skipped instead of being created here. Each set id stores
				// separately.
				SourceArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
				if (props != null) {
					// don't modify all other keys/properties
					props.setLastBackupTimestamp(backupSetId, now);
					if (done)
						props.setLastCompletedBackupTimestamp(backupSetId, now);

					try {
						props.store();
					} catch (RuntimeException e) {
						log.warn("Problem storing props: backupId={}", getBackupId(), e);
					}
				}
			}
		}

		// obtain the overall stats
		boolean backupSystemStarted = getBackupManager().isStarted();
		// All sets are combined into one overall value. Only when there is activity is it passed
		// to the base class as the entity's last backup times.
		BackupUsageStats overall = getStats().getOverallUsageStats(backupActivity, backupSystemStarted);

		if (backupActivity)	// if about to start backing up
			super.updateLastBackupTimes(overall.getLastBackupTimestamp(), overall.getLastCompletedBackupTimestamp());

		return overall;
	}


	/**
	 * Resets the backup set's last backup time and completion time
	 */
	private void clearLastBackupTimes(Long backupSetId) {
		// -1 marks the times as unset. setNextBackupTimestamp then treats the target as never
		// backed up, because its check needs a value greater than 0.
		BackupClientStats stats = getStats();
		FileTodoStats ftStats = stats.getFileTodoStats(backupSetId);
		ftStats.setLastBackupTimestamp(-1);
		ftStats.setLastCompletedBackupTimestamp(-1);

		SourceArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
		if (props != null) {
			// just clear this backup set's last backup times
			props.clearLastBackupTimestamp(backupSetId);
			props.clearLastCompletedBackupTimestamp(backupSetId);

			try {
				props.store();
			} catch (RuntimeException e) {
				log.warn("Problem storing props: backupId={}", getBackupId(), e);
			}
		}
	}

	@Override
	public void setNextBackupTimestamp(Long backupSetId, String msg) {
		BackupClientStats stats = getStats();
		// The next time depends on whether any backup happened, judged by a last-backup timestamp
		// above 0 in the overall stats.
		boolean hasBackedUp = stats.getLastBackupTimestamp() > 0;
		long next = getBackupManager().calculateNextBackupTimestamp(backupSetId, hasBackedUp);

		log.info(msg(msg + " - next time for backup: " + new Date(next) + ", backupSetId=" + backupSetId));
		stats.getFileTodoStats(backupSetId).setNextBackupTimestamp(next);

		// The value is kept in memory before this point. Any failure to persist it is logged at
		// debug level and not passed on.
		try {
			SourceArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
			if (props != null)
				props.setNextBackupTimestamp(backupSetId, next).store();
		} catch (Throwable e) {
			log.debug(msg("Problem setting next backup timestamp. backupSetId=" + backupSetId + ", " + msg + ", " + e));
		}
	}

	@Override
	public void setResumeTimestamp(Long backupSetId, long resumeTimestamp) {
		BackupClientStats stats = getStats();
		log.info(msg("Resume time for backup: " + new Date(resumeTimestamp) + ", backupSetId=" + backupSetId));
		stats.getFileTodoStats(backupSetId).setResumeTime(resumeTimestamp);

		try {
			SourceArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
			if (props != null)
				props.setResumeTimestamp(backupSetId, resumeTimestamp).store();
		} catch (Throwable e) {
			log.debug(msg("Problem setting resume timestamp. backupSetId=" + backupSetId + ", " + e));
		}
	}

	@Override
	public void backupReady(BackupNotReadyCode notReadyCode) {
		// After the base class records readiness, an out-of-space state is cleared unless the
		// quota is driven by the authority. The ready event is sent, and any waiting ready-check
		// future is released.
		super.backupReady(notReadyCode);
		// for now a bit paranoid
		if (notReadyCode == BackupNotReadyCode.CAPACITY_REDUCED)
			setValidationNeeded(true);
		final OutOfSpaceStats oss = getStats().getOutOfSpace();
		if (oss == null || !oss.isAuthorityDrivenQuota())
			setOutOfSpace(null);
		sendEvent(new BackupReadyEvent(this));
		backupReadyCheckPhaser.arrive();
	}

	/**
	 * The existing code is read before the base class changes it. For a target that was ready,
	 * existing is null, so the event is always sent; the same code twice in a row sends it only
	 * once.
	 */
	@Override
	public void backupNotReady(BackupNotReadyCode notReadyCode) {
		// determine if we should send NotReady event b/c codes changed
		final BackupNotReadyCode existing = isBackupReady() ? null : getStats().getBackupNotReadyCode();
		super.backupNotReady(notReadyCode);
		// when not ready for backup, you are not necessarily not ready for restore (e.g. restoring, out of space)
		stop(BackupStopCode.TARGET_NOT_READY);
		// if we didn't have a code or its changing
		if (existing == null || (existing != notReadyCode)) sendEvent(new BackupNotReadyEvent(this, notReadyCode));
		// Migration is asked of the remote side. If sending fails, the session is closed through
		// logAndClose.
		if (notReadyCode == BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED) {
			try {
				log.info(msg("backupNotReady(): MANIFEST_MIGRATION_NEEDED, sending migrate message..."));
				sendMessage(new MigrateManifestMessage(getSourceId()));
			} catch (Throwable e) {
				logAndClose("Problem sending migrate manifest message!", e);
			}
		}
		// Arrives last, after the stats hold the new code, so a released ready-check future reads
		// the updated code.
		backupReadyCheckPhaser.arrive();
	}

	@Override
	public void validateManifest() {
		validateManifest(false);
	}
	
	/**
	 * The guards run in order (not already validating, config valid, queue idle, manifest open)
	 * before any state changes. So an early return leaves validationNeeded and the counters as
	 * they were.
	 */
	private void validateManifest(boolean revalidate) {
		if (!isValidating()) {
			if (!isConfigValidForBackup()) {
				log.warnWithDebugStack(msg("No configuration for backup"), new IllegalStateException());
				return;
			}

			if (backupQueue.isRunning()) {
				log.warn(msg("BackupQueue running during validate manifest!"));
				return;
			}

			// The manifest opened here is closed in the finally block below whichever branch runs.
			// A null manifest returns before the try, so nothing needs closing.
			final AgentManifest manifest = getManifestMgr().openManifest();
			if (manifest == null)  {
				log.warn(msg("Manifest is not initialized during validate manifest!"));
				return;
			}
			
			// The flags are set before the try, so a failure during the send leaves validating
			// true until logAndClose and the session state handle it.
			setValidating(true);
			setValidationNeeded(false);
			setValidateTime();
			// A fresh validation starts counting at 1 and each revalidation adds one. For example,
			// validate, revalidate, revalidate gives 3.
			if (!revalidate)
				validationCount.set(0);
			validationCount.incrementAndGet();

			try {
				// A target that is not used for backup skips the remote check and goes straight to
				// doneValidating, which clears validating and sends the done event.
				if (!isUsingForBackup()) {
					log.debug(msg("SYNC:: Not using so skip validation."));
					doneValidating();
					return;
				}
				sendEvent(new ManifestValidationStartedEvent(this));
				// The new-block counter is reset before the checksums are read and the request is
				// sent. The values sent are the tx log checksum, the last block number, the
				// identity properties checksum and a sum of backup-set path modification times.
				manifest.getSourceBlockManifest().resetNewBlockNumber();
				long lastBlockNum = manifest.getBlockManifest().getLastBlockNum();
				MD5Value txChecksum = manifest.getTxLog().getChecksum();

				BackupSourceIdentityProperties sourceProps = getBackupManager().getBackupSourceIdentityProperties(getTargetId());
				MD5Value propertiesChecksum = sourceProps.getChecksum();
				long pathsLastModifiedSum = getBackupManager().getConfig().backupSets.getBackupSetPathsLastModifiedSum(getRemoteId());
				log.debug(msg("SYNC:: Validating manifest... txChecksum=" + txChecksum + ", lastBlockNum=" + lastBlockNum +
						", propertiesChecksum=" + propertiesChecksum + ", pathsLastModifiedSum=" + pathsLastModifiedSum +
						", syncCount=" + syncCount + ", validationCount=" + validationCount + ", currentBackupSetId=" + currentBackupSetId));

				// ask backup server side to validate our manifest...
				sendMessage(new ValidateManifestMessage(txChecksum, lastBlockNum, propertiesChecksum, pathsLastModifiedSum, selectedForBackup));
			} catch (Throwable e) {
				logAndClose("Problem validating manifest!", e);
			} finally {
				getManifestMgr().closeManifest(manifest);
			}
		} else {
			log.trace(msg("Manifest already being validated."));
			// A request that arrives during validation is taken in by the running one, so the
			// needed flag is cleared instead of queued.
			setValidationNeeded(false);
		}
	}

	/**
	 * validating is cleared so that the guard in validateManifest passes, and revalidate=true
	 * keeps validationCount counting within the current round.
	 */
	public synchronized void revalidateManifest() {
		setValidating(false);
		validateManifest(true);
	}

	/**
	 * Handles the remote verdict. A cancel just ends validation. Otherwise resume state is
	 * reconciled, and then the manifest is marked validated, synced, or replaced.
	 */
	public synchronized void validateManifestResult(boolean txValid, boolean bmfValid, boolean propsValid,
			boolean pathsValid, long serverLastBlockNum, long syncTimestamp, boolean replace,
			boolean cancelValidating, MD5Value targetTxChecksum)
	{
		if (cancelValidating) {
			log.info(msg("SYNC:: ...cancel validating. syncCount=" + syncCount + ", validationCount=" + validationCount +
				", currentBackupSetId=" + currentBackupSetId));
			setValidating(false);
			closeSyncHandler();
			sendStatsChangedEvent();	// send this regardless of usingForBackup
		} else {
			// Opened before the try and closed in finally together with closeFilesIfUnused, so
			// every branch below, including exceptions, releases the manifest.
			final AgentManifest manifest = getManifestMgr().openManifest();
			try {
				final SourceArchiveProperties props = getManifestMgr().getProperties();

				// Runs before the valid/invalid decision so that the resume points match the
				// target's current manifest state on both paths.
				validateOrResetResumeState(props, serverLastBlockNum, targetTxChecksum);
				setValidateTime();

				// Every check must pass and the remote side must not ask for a replace. One false
				// flag sends the flow to sync.
				if (!replace && txValid && bmfValid && propsValid && pathsValid) {
					log.info(msg("SYNC:: ...manifest is valid. syncCount=" + syncCount +
						", validationCount=" + validationCount + ", currentBackupSetId=" + currentBackupSetId));
					// Resume points are set to zero and backup stats are rebuilt before
					// manifestValidated, so later syncs start from the beginning.
					props.setFmfEntryNumber(0).setBmfRecordNumber((long) 0).store();
					// create stats after validating tx log b/c at this point the # files backed up = archived files
					getManifestMgr().createBackupStats();
					syncCount = 0;
					manifest.manifestValidated(syncTimestamp);

					// highest block number that fits in 48 bits
					if (serverLastBlockNum > WeakIndex.MAX_BLOCK_NUM) {
						log.info(msg("SYNC:: INVALID BLOCK NUMBER: Backup not ready! - serverLastBlockNum="
								+ serverLastBlockNum));
						backupNotReady(BackupNotReadyCode.INVALID_BLOCK_NUMBER);
					}

					// Still runs after a block number that is too large. The backup cannot start
					// anyway, because backupNotReady above has already stopped it and cleared the
					// selection.
					doneValidating();
				} else {
					// Each failed result raises syncCount. The sync handler is opened with the
					// failed flags and the server's last block number before choosing between sync
					// and replace.
					syncCount++;
					log.info(msg("SYNC:: Manifest validation failed. txValid=" + txValid + ", bmfValid=" + bmfValid +
							", propsValid=" + propsValid + ", pathsValid=" + pathsValid + ", replace=" + replace +
							"; Synchronizing... syncCount=" + syncCount + ", validationCount=" + validationCount +
							", currentBackupSetId=" + currentBackupSetId));

					final SourceSyncHandler syncHandler = getSyncHandler();
					syncHandler.open(syncTimestamp, txValid, bmfValid, propsValid, pathsValid);
					syncHandler.setServerLastBlockNum(serverLastBlockNum);
					if (!replace) {
						// Two local reasons turn a sync into a replace: more failures in a row
						// than the configured limit, or an invalid tx log that has no records,
						// which is what replaceManifest leaves behind after clearing it.
						if (syncCount > syncMaxInvalidAttempts) {
							log.warn(msg("SYNC:: Sync retry count reached, replacing local manifest, " +
								"syncCount={}, currentBackupSetId={}"), syncCount, currentBackupSetId);
							props.setFmfEntryNumber(0).setBmfRecordNumber((long) 0).store();
							replace = true;
							syncCount = 0;
						} else if (!txValid && manifest.getTxLog().getNumRecords() == 0) {
							log.warn(msg("SYNC:: Replacing empty local target manifest files with remote server files!! " +
								"currentBackupSetId=" + currentBackupSetId));
							replace = true;
						}
					} else {
						log.warn(msg("SYNC:: Remote server told us to replace our local manifest files!! " +
							"Clearing FMF & BMF resume points. currentBackupSetId=" + currentBackupSetId));
						props.setFmfEntryNumber(0).setBmfRecordNumber((long) 0).store();
					}

					// A replace flushes the cache maintenance stats and sets replacing, so the
					// true-to-false change in doneValidating later sends RescanEvent.
					if (replace) {
						setCacheMaintenanceStats(null);	// flush
						setReplacing(true);
						syncHandler.replaceManifest();
					} else {
						syncHandler.syncManifest();
					}
				}
			} catch (Throwable e) {
				logAndClose("SYNC:: Exception handling validate manifest result!", e);
			} finally {
				getManifestMgr().closeManifest(manifest);
				getManifestMgr().closeFilesIfUnused();
			}
		}
	}
	
	/**
	 * Duplicate validate calls from the target are spotted by comparing the target tx checksum and
	 * last block number with the values saved from the previous call. Matching values keep the FMF
	 * and BMF resume points; a change resets them.
	 */
	private void validateOrResetResumeState(
		final SourceArchiveProperties props, final long serverLastBlockNum,
		final MD5Value targetTxChecksum
	) throws IOException {
		final MD5Value previousTargetTxChecksum = props.getPreviousSyncTxChecksum();
		final long previousSyncTargetLastBlockNum = props.getPreviousSyncLastBlockNumber();
		
		// Sometimes the target node makes duplicate validate calls. Unfortunately we do not have any unique identifier
		// of calls which could be used to identify duplicates. The (current) best way of determining that the target is making
		// two calls on the same manifest state is by the combination of targetTxChecksum plus targetLastBlockChecksum. If either
		// of these values change then the target is validating on a new manifest state
		
		// Use the checksum as the replacement of the target at this point will not change it and will be unique.
		if (targetTxChecksum != null) {
			// A null checksum leaves both the FMF resume point and the saved checksum as they
			// were.
			if (!targetTxChecksum.equals(previousTargetTxChecksum)) {
				// The server-side manifest is reporting the start of a new validation so clear the resume points
				log.debug("Restarting file manifest sync: previousTxChecksum={}, targetTxChecksum={}",
					previousTargetTxChecksum, targetTxChecksum);
				props.setFmfEntryNumber(0);
			}
			props.setPreviousSyncTxChecksum(targetTxChecksum);
		}
		
		// For example, a previous block number of 100 and a new one of 120 reset the BMF record
		// number to 0. A repeat call at 120 keeps it.
		if (previousSyncTargetLastBlockNum != serverLastBlockNum) {
			// The server-side manifest is reporting the start of a new validation
			log.debug("Restarting BMF sync: previousLastBlockNum={}, targetLastBlockNum={}",
				previousSyncTargetLastBlockNum, serverLastBlockNum);
			props.setBmfRecordNumber((long) 0);
		}
		
		// Always saved and stored, so the next call compares against this one.
		props.setPreviousSyncLastBlockNumber(serverLastBlockNum);
		
		props.store();
	}

	/**
	 * The order matters. validating is cleared and the sync handler closed before the done event,
	 * replacing is cleared (which may send RescanEvent), and the queue starts only if a backup is
	 * still selected.
	 */
	private void doneValidating() throws Exception {
		setValidating(false);
		log.debug(msg("SYNC:: ...done validating. " + (replacing.get() ? "*REPLACE* " : "") +
				"syncCount=" + syncCount + ", validationCount=" + validationCount + ", currentBackupSetId=" +
				currentBackupSetId));
		closeSyncHandler();
		sendEvent(new ManifestValidationDoneEvent(this));
		setReplacing(false);
		if (selectedForBackup) {
			// re-apply reduce state, stop all backups if reducing so user can have entire bandwidth
			BackupArchiveProperties props = getManifestMgr().getProperties();
			if (props.isReducing()) {
				// The archive's saved keep-block state is applied before backupQueue.startBackup.
				// A manifest that is not reducing gets state 0.
				final byte keepBlockState = props.getKeepBlockState();
				// set state before reducing to avoid deactivate unused archives via terminator (i.e. remove all items)
				setKeepBlockState(keepBlockState, "doneValidating(): reducing");
				log.info(msg("SYNC:: Reducing! keepBlockState=" + keepBlockState));
			} else {
				setKeepBlockState((byte) 0, "doneValidating(): not reducing");
			}
			// This is where a backup asked for by startBackup actually begins, using the set id
			// recorded at selection.
			backupQueue.startBackup(currentBackupSetId);
		}
		sendStatsChangedEvent();	// send this regardless of usingForBackup
	}

	/**
	 * Stops the backup and the scan, flushes cache stats and empties the local tx log, then
	 * validates again. An empty log reported as invalid then triggers the replace branch in
	 * validateManifestResult.
	 */
	@Override
	public void replaceManifest() {
		log.info(msg("REPLACE MANIFEST CALLED!"));
		stopBackup(BackupStopCode.VALIDATION_NEEDED);
		sendEvent(new StopScanEvent(this));
		setCacheMaintenanceStats(null);
		AgentManifest manifest = getManifestMgr().openManifest();
		try {
			// An error while clearing is only logged, and validation is still requested
			// afterwards.
			manifest.getTxLog().clear();	// close is called by clear
		} catch (Exception e) {
			DebugException d = new DebugException("replaceManifest(): Exception clearing tx log! " + e, e);
			log.warn(d.getMessage(), d);
		} finally {
			getManifestMgr().closeManifest(manifest);
		}
		validateManifest();
	}

	/**
	 * Send the clear manifest message.
	 * NOT LOCKED
	 */
	@Override
    public void clearManifest() {
		// A failure to send closes the session through logAndClose. Callers receive no exception.
		try {
			log.info(msg("Sending CLEAR MANIFEST!!!"));
			sendMessage(new ClearManifestMessage(getSourceId()));
		} catch (Throwable e) {
			logAndClose("Problem sending clear manifest!", e);
		}
	}

	/**
	 * <ol>
	 * <li>If the sync handler is not closed then something is amiss,
	 * otherwise the target is not where we think it should be and
	 * the wrong state will be corrupted locally and probably also on the target.</li>
	 * <li>Validation "should" already be done and require a recent
	 * call to {@link #validateManifest()}</li>
	 * </ol>
	 */
	public void clearManifestResult(boolean ok) {
		// On success the local manifest is emptied, syncCount reset and stats rebuilt, which also
		// opens the manifest, before RescanEvent is sent.
		if (ok) {
			log.warn(msg("CLEARING MANIFEST!!! "));
			getManifestMgr().clear();
			syncCount = 0;
			// this call "opens" (init) the manifest
			getManifestMgr().createBackupStats();
			// send this regardless of usingForBackup i.e. if is usingForBackup then BackupQueueThread set to start
			sendEvent(new RescanEvent(this));
		}

		// On failure the session is closed with PROBLEM_CLEARING_REMOTE_MANIFEST after listeners
		// get a validation-failed event.
		if (!ok) {
			sendEvent(new ManifestValidationFailedEvent(this));
			log.error(msg("Problem clearing remote manifest! Disconnecting..."));
			super.closeSession(IBackupEntity.CloseSessionReason.PROBLEM_CLEARING_REMOTE_MANIFEST);
		}
	}

	@Override
    public void dataKeyChanged(IDigestValue dataKeyChecksum) {
		try {
			// Nothing is sent for a null checksum or an unused target. A disconnected target only
			// logs, and only errors during sending close the session.
			if (dataKeyChecksum != null && isUsingForBackup()) {
				if (isConnected()) {
					log.info(msg("Sending data key changed - dataKeyChecksum=" + dataKeyChecksum));
					sendMessage(new DataKeyChangedMessage(dataKeyChecksum));
				} else {
					log.info(msg("BackupClient disconnected. Unable to send data key changed - dataKeyChecksum=" + dataKeyChecksum));
				}
			}
		} catch (Throwable e) {
			logAndClose("Problem sending data key changed - dataKeyChecksum=" + dataKeyChecksum, e);
		}
	}
	
	/**
	 * Without ciphers the encrypted file cannot be turned into a source path, so it is dropped
	 * with a warning.
	 */
	public void addForRetry(final SecureBackupFile sbf) throws CryptoException {
		// First get the plain-text file.  It likely won't be able to convert to BackupFile if there's no data key for the item.
		BackupManager bm = getBackupManager();
		BackupCiphers ciphers = bm.getBackupCiphers();
		if (ciphers == null) {
			log.warn(msg("Data key MISSING when adding file for retry! " + sbf));
			return;
		}
		
		BackupFile backupFile = sbf.toBackupFile(ciphers);
		log.debug(getIdPair() + "...added for retry - " + backupFile);
		
		// Next, add to all applicable backup sets
		File sourceFile = backupFile.getSourceFile();
		// The source file is queued for retry in every backup set that has FileTodoStats on this
		// target, not just one set.
		for (FileTodoStats fts : getStats().getAllFileTodoStats()) {
			bm.getBackupSetsManager().addRetry(fts.getBackupSetId(), sourceFile);
		}
	}
	
	/**
	 * Like addForRetry, except that only the first configured backup set naming this target as a
	 * destination gets the refresh. File.length() supplies the size, and that gives 0 for a file
	 * that no longer exists.
	 */
	public void addForRefresh(final SecureBackupFile sbf) throws IOException, CryptoException {
		BackupManager bm = getBackupManager();
		BackupCiphers ciphers = bm.getBackupCiphers();
		if (ciphers == null) {
			log.warn(msg("Data key MISSING when adding file for refresh! " + sbf));
			return;
		}
		
		BackupFile backupFile = sbf.toBackupFile(ciphers);
		log.debug(getIdPair() + "...added for refresh - " + backupFile);
		File sourceFile = backupFile.getSourceFile();
		
		List<BackupSetConfig> sets = getBackupManager().getConfig().backupSets.values();
		for (BackupSetConfig set : sets) {
			if (set.isDestination(getRemoteId())) {
				// we only want to refresh backup files in backup sets for this target
				getBackupQueue().addRefreshFileTodoIndex(set.getId(), backupFile, sourceFile.length());
				break;	// we only need to find one
			}
		}
	}

	@Override
	public void maintainArchive(boolean required) {
		try {
			log.info(msg("Sending MaintainArchive. required=" + required));
			sendMessage(new MaintainArchiveMessage(getSourceId(), required));
		} catch (Throwable e) {
			logAndClose("Problem sending maintain archive!", e);
		}
	}

	/**
	 * The restore methods below pass straight to restoreDelegate. fileRestoreFailed and
	 * fileRestoreDone also call the base class first.
	 */
	@Override
    public RestoreJob getRestoreJob() {
		return restoreDelegate.getRestoreJob();
	}

	@Override
    public void setRestoreJob(RestoreJob job) {
		restoreDelegate.setRestoreJob(job);
	}

	public void startRestore() {
		restoreDelegate.startRestore();
	}

	@Override
	public void stopRestore(boolean canceled) {
		restoreDelegate.stopRestore(canceled);
	}

	@Override
    public void shutdownRestore() {
		restoreDelegate.shutdownRestore();
	}

	@Override
    public void fileRestoreStarted(SecureFileVersion secureFileVersion, short ruleId, int numBlocks, RestoreMetadata restoreMetadata) {
		restoreDelegate.fileRestoreStarted(secureFileVersion, ruleId, numBlocks, restoreMetadata);
	}

	@Override
	public void fileRestoreFailed(SecureFileVersion secureFileVersion) {
		fileRestoreFailed(secureFileVersion, null);
	}

	/**
	 * Wraps a possibly null result in an Optional before handing it to the delegate, so the
	 * one-argument overload ends up passing Optional.empty().
	 */
	@Override
	public void fileRestoreFailed(SecureFileVersion secureFileVersion, RestoreResult result) {
		super.fileRestoreFailed(secureFileVersion, result);
		this.restoreDelegate.fileRestoreFailed(secureFileVersion, Optional.ofNullable(result));
	}

	@Override
	public void restoreBackupData(BackupData backupData) {
		restoreDelegate.restoreBackupData(backupData);
	}

	@Override
    public void restoreStarted() {
		restoreDelegate.restoreStarted();
	}

	@Override
    public void restoreStopped(boolean completed, boolean error, long sessionTimestamp) {
		restoreDelegate.restoreStopped(completed, error, sessionTimestamp);
	}

	@Override
    public void restoreNotReady() {
		restoreDelegate.restoreNotReady();
	}

	@Override
    public void fileRestoreDone(SecureFileVersion secureFileVersion) {
		log.info("fileRestoreDone");
		super.fileRestoreDone(secureFileVersion);
		restoreDelegate.fileRestoreDone(secureFileVersion);
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//		Paths, query & contents (file version) requests
	//
	///////////////////////////////////////////////////////////////////////////

	private boolean isLocal(final long sourceId) {
		// Queries are answered from the local manifest for a child entity, for source id 0, or for
		// this client's own source id. Any other source id is sent to the remote side.
		return isChild() || (sourceId == 0) ||  (sourceId == getSourceId());
	}

	@Override
	public void getChildrenFileVersions(final BackupQueryData backupQueryData) throws IOException {
		log.trace("getChildrenFileVersions(): idPair={}, backupQueryData={}", getIdPair(), backupQueryData);
		// Local answers come back as events on the calling thread. Remote answers arrive later
		// from the receiver registered in connectToSession.
		if (isLocal(backupQueryData.getSourceId())) {
			final AgentManifest manifest = getManifestMgr().openManifest();
			try {
				// The batch resumes after the last file id of the previous page and limits the
				// page size. Its isDone flag tells the listener whether more pages follow.
				final FileVersionSetBatch batch = new FileVersionSetBatch(backupQueryData.getBatchLastFileId(), backupQueryData.getBatchSize());
				SecureFileVersionSet set = manifest.getChildrenFileVersions(backupQueryData.getFileId(), backupQueryData.getTimestamp(), backupQueryData.isIncludeDeleted(), batch);
				sendEvent(new ChildrenFileVersionsEvent(this, backupQueryData, set, batch.isDone()));
			} finally {
				getManifestMgr().closeManifest(manifest);
			}
		} else {
			// A MessageException marks the query NOT_CONNECTED before the session is closed. No
			// ChildrenFileVersionsEvent is sent on this path.
			try {
				sendMessage(new GetChildrenFileVersionsMessage2(backupQueryData));
			} catch (MessageException me) {
				// handle not connected case vs. others
				backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_CONNECTED);
				logAndClose("Unable to send get children file versions - not connected", me);
			} catch (Throwable e) {
				logAndClose("Problem sending get children file versions!", e);
			}
		}
	}

	@Override
	public void getAllVersions(BackupQueryData backupQueryData) throws IOException {
		log.trace("getAllVersions(): idPair={}, backupQueryData={}", getIdPair(), backupQueryData);

		if (isLocal(backupQueryData.getSourceId())) {
			final AgentManifest manifest = getManifestMgr().openManifest();
			try {
				VersionSet versionSet = manifest.getVersionSet(backupQueryData.getFileId());
				sendEvent(new AllVersionsEvent(this, backupQueryData, versionSet));
			} finally {
				getManifestMgr().closeManifest(manifest);
			}
		} else {
			try {
				sendMessage(new GetAllVersionsMessage(backupQueryData));
			} catch (Throwable e) {
				logAndClose("Problem sending get all versions!", e);
			}
		}
	}

    /**
     * Only one search at a time. Claiming searchBatch under the monitor rejects a second caller
     * with IllegalStateException, and the work runs on the single search thread.
     */
    @Override
	public MessageRequestGuid searchFileVersions(final BackupQueryData backupQueryData, final String searchRegex,
			final boolean fileNameOnly, final BackupCiphers ciphers, final FileVersionSetBatch batch) {
	    synchronized(this) {
	        if (searchBatch != null) throw new IllegalStateException("A file version search is already in progress");
            searchBatch = batch;
	    }
        searchExecutor.execute(() -> searchFileVersionsImpl(backupQueryData, searchRegex, fileNameOnly, ciphers, batch));
        return SEARCH_FILE_VERSION_REQUEST_ID;
	}

	/**
	 * Runs on the search thread. The finally at the end always frees the searchBatch slot,
	 * whatever happens, so a new search can start.
	 */
	void searchFileVersionsImpl(final BackupQueryData backupQueryData, final String searchRegex,
                                final boolean fileNameOnly, final BackupCiphers ciphers, final FileVersionSetBatch batch) {
        try {
            log.trace("searchFileVersions(): idPair={}, searchRegex={}, backupQueryData={}",
                    getIdPair(), searchRegex, backupQueryData);
            long sourceId = backupQueryData.getSourceId();
            if (isLocal(sourceId)) {
                AgentManifest manifest = getManifestMgr().openManifest();
                SecureFileVersionSet fileVersionSet = new SecureFileVersionSet();
                try {
                    // A missing manifest sets NOT_INITIALIZED. The return still passes through the
                    // finally, which sends the event with the empty set.
                    if (manifest == null) {
                        backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
                        return;
                    }
                    fileVersionSet = manifest.searchForFileVersions(searchRegex, fileNameOnly,
                            backupQueryData.getTimestamp(), backupQueryData.isIncludeDeleted(), ciphers, batch);
                } catch (CryptoException e) {
                    log.warn("Error searching file versions: {}", e.getMessage());
                    backupQueryData.setErrorCode(BackupQueryErrorCode.CRYPTO_EXCEPTION);
                } catch (IOException e) {
                    log.warn("Error searching file versions: {}", e.getMessage());
                    backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
                } finally {
                    // The event is always sent, with a partial or empty set and an error code
                    // after a crypto or IO failure. Listeners therefore always get one reply per
                    // local search.
                    sendEvent(new SearchFileVersionsEvent(
                            this, backupQueryData, fileVersionSet, batch.isDone(), ciphers.getDataKey()));
                    getManifestMgr().closeManifest(manifest);
                }
            } else {
                // A remote search first looks for file ids in a local file of that source's
                // related paths. If the file is not current, it is rebuilt by asking the remote
                // for paths, and the search finishes in buildRelatedPathsFile.
                try {
                    RelatedSourceFiles relatedFiles = getRelatedSourceFiles(sourceId);
                    relatedFiles.setCritiera(backupQueryData, searchRegex, fileNameOnly);
                    SecureBackupFilePaths relatedPaths = relatedFiles.getPaths();
                    // Kept in a field because a rebuild finishes on another call
                    // (buildRelatedPathsFile), where these ciphers are needed to match the paths.
                    searchCiphers = ciphers;
                    if (relatedPaths.isCurrent()) {
                        searchRelatedSourceFiles(relatedFiles, batch);
                    } else {
                        rebuildRelatedSourceFiles(relatedFiles);
                    }
                } catch (MessageException me) {
                    // handle not connected case vs. others
                    backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_CONNECTED);
                    // The not-connected case still sends an empty result event, so the requester
                    // is not left waiting before the session closes.
                    sendEvent(new SearchFileVersionsEvent(
                            this, backupQueryData, new SecureFileVersionSet(), batch.isDone(), ciphers.getDataKey()));
                    logAndClose("Unable to search file versions - not connected", me);
                } catch (Throwable e) {
                    logAndClose("Problem in search file versions!", e);
                }
            }
        } finally {
            synchronized (this) {
                searchBatch = null;
            }
        }
    }

	/**
	 * Cancels whatever search holds the slot, without regard to the arguments. With no search
	 * running it does nothing.
	 */
	@Override
	public void cancelSearchFileVersions(int jobId, long sourceId) {
	    log.debug("Setting cancel flag");
        synchronized (this) {
            if (searchBatch != null) {
                searchBatch.cancel();
            }
        }
	}

	/**
	 * Does nothing until criteria have been set. Without ciphers it only warns, and no event or
	 * message follows.
	 */
	private void searchRelatedSourceFiles(RelatedSourceFiles relatedFiles, FileVersionSetBatch batch) throws Exception {
		BackupQueryData backupQueryData = relatedFiles.getBackupQueryData();
		String searchRegex = relatedFiles.getSearchRegex();
		final boolean fileNameOnly = relatedFiles.isFileNameOnly();

		if (backupQueryData != null && searchRegex != null) {
			SecureBackupFilePaths paths = relatedFiles.getPaths();
			if (searchCiphers != null) {
				try {
					paths.open();
					Collection<FileId> fileIds = paths.getFileIdsBySourcePath(searchRegex, fileNameOnly, searchCiphers, batch);
					// Matching ids go to the remote side to be turned into versions. No match
					// sends an empty event marked done straight away, instead of a message.
					if (CollectionUtils.isNotEmpty(fileIds)) {
						sendMessage(new SearchFileVersionsMessage2(backupQueryData, fileIds, batch.isDone()));
					} else {
						sendEvent(new SearchFileVersionsEvent(
								this, backupQueryData, new SecureFileVersionSet(),
								true, searchCiphers.getDataKey()
						));
					}
				} finally {
					paths.close();
				}
			} else {
				log.warn(msg("Data key MISSING when searching related source files! " + backupQueryData +
						", searchRegex=" + searchRegex));
			}
		}
	}

	/**
	 * The related-paths file is emptied before the remote is asked for paths, so the incoming
	 * buildRelatedPathsFile batches start from a clean file.
	 */
	private void rebuildRelatedSourceFiles(RelatedSourceFiles relatedFiles) throws Exception {
		long sourceId = relatedFiles.getSourceId();
		SecureBackupFilePaths paths = relatedFiles.getPaths();
		try {
			paths.open();
			paths.clear();
			sendMessage(new GetRelatedPathsMessage(sourceId));
		} finally {
			paths.close();
		}
	}

    /**
     * Unlike the other query methods, a send failure here is passed to the caller as
     * MessageException and does not close the session.
     */
    @Override
	public void getFileContents(BackupQueryData backupQueryData) throws MessageException {
		log.trace("getFileContents(): idPair={}, backupQueryData={}", getIdPair(), backupQueryData);
		if (isLocal(backupQueryData.getSourceId())) {
			getLocalFileContents(backupQueryData);
		} else {
			sendMessage(new GetFileContentsMessage(backupQueryData));
		}
	}

	/**
	 * If a request for the same file exists, then this is ignored.
	 */
	private void getLocalFileContents(final BackupQueryData backupQueryData) {
		// A repeat request for the same data while one is running is ignored, so only the first
		// thread produces a result event.
		if (FileContentsThread.isProcessing(backupQueryData))
			return;	// this can occur if user hits enter, the initial request,
				// too many times in Dialog and the thread is not finished processing yet

		final BackupClientV1 self = this;
		// self stands for the client because this inside the anonymous subclass is the thread. The
		// thread itself goes to getFileContents as a progress or cancel handle.
		new FileContentsThread(backupQueryData) {
			@Override
            protected void sendResults(FileContents contents) {
				self.sendEvent(new FileContentsEvent(self, backupQueryData, contents));
			}

			@Override
			protected FileContents countFileContents() throws IOException {
				final AgentManifest manifest = self.getManifestMgr().openManifest();
				try {
					return manifest.getFileContents(backupQueryData.getFileId(),
						backupQueryData.getTimestamp(), backupQueryData.isIncludeDeleted(), this);
				} finally {
					self.getManifestMgr().closeManifest(manifest);
				}
			}
		}.start();
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//		Backup set management
	//
	///////////////////////////////////////////////////////////////////////////

	public void addBackupFileTodoSet(Long backupSetId, FileTodoSet anotherFileTodoSet) throws IOException {
		// stop backup and restore if replacing all file sets, otherwise let restore continue
		stopBackup(BackupStopCode.NORMAL);
		// The backup always stops first. Last backup times are cleared only when a new set is
		// given, so the next backup is not counted as already done.
		backupQueue.addBackupFileTodoSet(backupSetId, anotherFileTodoSet);
		if (anotherFileTodoSet != null)
			clearLastBackupTimes(backupSetId);
		sendStatsChangedEvent();	// send this regardless of usingForBackup
	}

	@Override
    public void deleteBackupFileTodoSet(Long backupSetId) {
		stopBackup(BackupStopCode.CLEAR_FILE_TODOS);
		backupQueue.deleteBackupFileTodoSet(backupSetId);
		sendStatsChangedEvent();	// send this regardless of usingForBackup
	}

	public void clearFileTodos(Long backupSetId) {
		stopBackup(BackupStopCode.CLEAR_FILE_TODOS);
		backupQueue.clearFileTodos(backupSetId);
		sendStatsChangedEvent();	// send this regardless of usingForBackup
	}

	/**
	 * Backup not ready is determined in {@link BackupEntityV1#setOutOfSpace(OutOfSpaceStats)} if
	 * and only if a change is needed. In this method when there is no change, the original
	 * timestamp is not reset, which is done when out of space.
	 */
	@Override
    public boolean setOutOfSpace(final OutOfSpaceStats stats) {
		boolean changed = super.setOutOfSpace(stats);
		// Any non-null stats stops the backup, even when the base class reports no change. null
		// never stops anything.
		if (stats != null) stopBackup(BackupStopCode.TARGET_OUT_OF_SPACE);
		return changed;
	}

	/**
	 * The remote manifest size is kept in the stats and, when properties are already loaded,
	 * persisted. A store failure is only logged.
	 */
	public void setRemoteBackupStats(BackupStats remoteStats) {
		log.debug("REMOTE TARGET STATS:: " + remoteStats);
		final long remoteManifestSize = remoteStats.getManifestSize();
		final BackupClientStats clientStats = getStats();
		clientStats.setRemoteManifestSize(remoteManifestSize);

		SourceArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
		if (props != null) {
			try {
				props.setRemoteManifestSize(remoteManifestSize).store();
			} catch (RuntimeException e) {
				log.warn("Problem storing props: backupId={}", getBackupId(), e);
			}
		}

		sendStatsChangedEvent();	// send this regardless of usingForBackup
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//		Periodic/maintenance checks
	//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Called periodically. Ensure that last computed backup code
	 * of the clientStats is sent to the target so it knows what the remote behaviour should be.
	 */
	@Override
    public void performPeriodicCheck() {
		performPeriodicCheckWithFuture();
	}

    /** Same as {@link #performPeriodicCheck()} but returns the future. */
    public CompletableFuture<PeriodicCheckResponse> performPeriodicCheckWithFuture() {
		// Three steps, each needing its own conditions: a timed usage-stats resend, clearing an
		// out-of-space state, and a ready-check exchange that decides the returned future.
		final BackupClientStats stats = getStats();
		if (isUsingForBackup() && isConnected()) {
			ILicense lic = getBackupManager().getLicense();
			if(lic.isAuthorized(Permissions.Backup.BACKUP_2)) {
				boolean valid = true;
				if (isCloud() && !lic.isAuthorized(Permissions.Backup.HOSTED_2))
					valid = false;
				if (valid) {
					int numFilesBackedUp = stats.getNumFilesBackedUp();
					int numRemainingFilesToBackup = stats.getOverallUsageStats().getNumRemainingFilesToBackup();
					// Usage stats are resent only when something has been backed up and nothing is
					// left. For example, a last send at 08:00 allows a resend at 14:00 or later,
					// covering every set.
					if (numFilesBackedUp > 0 && numRemainingFilesToBackup == 0) {
						// send last backup stats every BACKUP_USAGE_SND_DELAY
						long duration = Time.getNowInMillis() - backupUsageTime;
						if (duration >= BACKUP_USAGE_SND_DELAY) {
							// eligible for timed backup usage update and there is nothing to backup
							log.info(msg("Periodic check: Nothing to do, indicate backup activity for all sets" +
								" - stats=" + stats));
							Collection<Long> setIds = new ArrayList<>();
							for (FileTodoStats set : stats.getAllFileTodoStats())
								setIds.add(set.getBackupSetId());

							updateAndSendBackupUsageStats(true, true, setIds.toArray(new Long[0]));
						}
					}
				}
			}
		}

		// For example, out of space since 10:00 and checked at 11:00 or later: the state is
		// cleared and validation requested, unless the quota comes from the authority.
		if (stats.isOutOfSpace()) {
			long duration = Time.getNowInMillis() - stats.getOutOfSpaceTimestamp();
			if (duration >= 3600000L) {	// been out of space for at least one hour
				final OutOfSpaceStats oss = stats.getOutOfSpace();
				// call setOutOfSpace before setValidationNeeded as setOutOfSpace stops backup
				// (this stops validation eval + if in out of space state don't validate)
				// only clear out of space status for non-space authority driven quotas
				if (oss == null || !oss.isAuthorityDrivenQuota()) {
					setOutOfSpace(null);
					setValidationNeeded(true);
				}
			}
		}

    	// The future finishes at once unless a ready check is actually sent. The ready check goes
    	// out when the last one is more than six hours old.
    	CompletableFuture<PeriodicCheckResponse> future;
		// send our backup not ready codes (server-side determines periodic restore check)
		if (isConnected() && isUsingForBackup()) {
			long duration = Time.getNowInMillis() - getReadyCheckTime();
			boolean expired = duration > BACKUP_USAGE_SND_DELAY;
			// target may have had backup not ready issue change, be defensive and send every 6 hours
			if (expired)
			    future = sendBackupReadyCheckWithFuture();
			else
				future = CompletableFuture.completedFuture(getPeriodicCheckResponse(PeriodicCheckResponse.ResponseType.BACKUP_NOT_READY_CODE_UP_TO_DATE));
		}
		else
			future = CompletableFuture.completedFuture(getPeriodicCheckResponse(PeriodicCheckResponse.ResponseType.NOT_CONNECTED_OR_USING_FOR_BACKUP));

		// The base periodic check runs after the future has been chosen, and the future is
		// returned without waiting for it.
		super.performPeriodicCheck();
		return future;
	}

	@Override
    public void sendBackupReadyCheck() {
		sendBackupReadyCheckWithFuture();
	}

    /**
     * Reads the current readiness for the log and message. A send failure closes the session with
     * BACKUP_READY_CHECK_FAILED and returns a failed future.
     */
    public CompletableFuture<PeriodicCheckResponse> sendBackupReadyCheckWithFuture() {
		try {
			final boolean ready = isBackupReady();
			final BackupNotReadyCode notReadyCode = getStats().getBackupNotReadyCode();
			log.info(msg("Sending backup readiness check - ready=" + ready + ", notReadyCode=" + notReadyCode));
			// The future is created before sending so that it captures the phase first. A reply
			// that arrives before the wait starts still counts.
			CompletableFuture<PeriodicCheckResponse> future = getBackupReadyCheckFuture();
			sendMessage(new BackupReadyCheckMessage(notReadyCode));
			// The check time is updated only after a successful send, so a failed send does not
			// push back the next six-hour check.
			setReadyCheckTime();
			return future;
		} catch (MessageException e) {
			DebugException d = new DebugException(msg("Problem sending backup readiness check! Closing..." + e), e);
			log.warn(d.getMessage(), d);
			closeSession(IBackupEntity.CloseSessionReason.BACKUP_READY_CHECK_FAILED, e);
			return FailedFuture.of(e);
		}
	}

    /// Returns a future that will be complete in two scenarios: 
    /// 1. the BackupNotReady response is received from the storage node
    /// 2. the periodic check's await times out, returning the current code from node stats
    private CompletableFuture<PeriodicCheckResponse> getBackupReadyCheckFuture() {
        // Captures the phase now. awaitAdvanceInterruptibly returns at once if the phaser has
        // already moved past it.
        int phase = backupReadyCheckPhaser.getPhase();
        
        // Runs on the common async pool, so the periodic check does not block. The code in the
        // response is read from stats when the wait ends, whatever the reason it ended.
        return CompletableFuture.supplyAsync(() -> {
            try {
                backupReadyCheckPhaser.awaitAdvanceInterruptibly
                        (phase, Config.PERIODIC_CHECK_TIMEOUT.getMillis(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                log.infoWithDebugStack("Interrupted while waiting for backup ready check", e);
                return getPeriodicCheckResponse(PeriodicCheckResponse.ResponseType.INTERRUPTED);
            } catch (TimeoutException e) {
                log.infoWithDebugStack("Timed out while waiting for backup ready check", e);
                return getPeriodicCheckResponse(PeriodicCheckResponse.ResponseType.WAIT_TIMEOUT);
            }
            return getPeriodicCheckResponse(PeriodicCheckResponse.ResponseType.RETRIEVED_FROM_STORAGE_NODE);
        });
    }

    /**
     * Also requires a backup configuration that targets this remote. Every caller of
     * isBackupReady, including startBackup and isAvailable, is therefore refused without one.
     */
    @Override
    public boolean isBackupReady() {
		return super.isBackupReady() && isConfigValidForBackup();
	}

	// NOTE: there are two big differences in meaning between getStats().isBackupReady() and
	// isAvailable():
	//   A. is about the possibility of restore while all backup config validation isn't required
	//   B. isAvailable() is so restore happens for the given restore target
	//
	// So isBackupReady() should send back validationRequired flags in getRestoreStats() for the client??
	public boolean isAvailable(final StringBuilder b, final boolean restore) {
		// The checks run in a fixed order, and the first failure supplies the reason: restore job,
		// connection, blacklist for non-restores, authorization, remote restore, then readiness.
		boolean available = true;
		String reason = null;

		final RestoreJob job = getRestoreJob();
		if (restore && job == null) {
			reason = "no restore job";
			available = false;
		}
		else if (!isConnected()) {
			reason = "not connected";
			available = false;
		}
		else if (!restore && isBlacklisted()) {
			reason = "blacklisted";
			available = false;
		}
		else if (!isAuthorized()) {
			reason = "not authorized";
			available = false;
		}
		else if (isRemoteRestoring()) {
			reason = "restoring";
			available = false;
		}
		else {
			// The restore is related when the job's source differs from this client's source.
			// Related restores skip the cache and validation checks below.
			boolean restoringRelated = restore && (job.getSourceId() != getSourceId());
			// a server needs to be able to update its status info without checking the cache/manifest
			// thus the BackupReadyCode is determined by the configuration, the engine and the server (centralized)
			if (!isBackupReady()) {
				final BackupNotReadyCode notReadyCode = getStats().getBackupNotReadyCode();
				if (notReadyCode != null) {
					final boolean thisComputer = isThisComputer();
					// A not-ready code can still allow restores, depending on the code, on whether
					// the restore is related, and on whether this is this computer. No code at all
					// counts as UNKNOWN and blocks.
					final boolean ok = BackupNotReadyRules.isOkForRestore(notReadyCode, restoringRelated, thisComputer);

					// if any reason to exclude it
					if (!ok) {
						reason = notReadyCode.toString();
						available = false;
					}
				}
				else {
					reason = "UNKNOWN";
					available = false;
				}

				// if restoring to this agent via backup set we have a zero-backup scenario from empty manifest (this wipe
				// out manifest + validation is required), however during validation we don't restore other targets, only
				// restore this computer, note for normal restore to other computers, without restoring this computer, cache
				// is not reset or mutated and thus restore is allowed even if validation, cache issues and/or scan in progress
				if (!restoringRelated) {
					if (isCacheBeingMaintained()) {
						reason = "cacheBeingMaintained";
						available = false;
					}
					else if (isValidating() || isValidationNeeded()) {
						reason = "validating";
						available = false;
					}
				}
			}
		}

		// if not available and user is restoring the exclusion reason code collection is not used
		if (!available && b != null)
			b.append(MessageFormat.format("    SKIP " + (restore ? "RESTORE " : "") + "({0}) - target={1,number,#}\n",
				reason, getTargetId()));
		// When b is given, an unavailable target adds one line to it, for example "SKIP RESTORE
		// (validating) - target=42". The id is formatted without grouping separators.
		log.debug("available={}, reason={}", available, reason);
		return available;
	}
	
	@Override
	public BackupClientV1 getBackupClientV1() {
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		if (authority)
			sb.append(", authority=t");
		sb.append(", cloud=").append(Bool.toChar(cloud));
		sb.append(", replacing=").append(Bool.toChar(replacing.get()));
		sb.append(", selectedForBackup=").append(Bool.toChar(selectedForBackup));
		sb.append(", selectedForRestore=").append(Bool.toChar(isSelectedForRestore()));
		sb.append(", validationNeeded=").append(Bool.toChar(validationNeeded));
		sb.append(", backupUsageTime=").append(Time.getTimeString(backupUsageTime));
		sb.append(", restoreUtil=").append(restoreDelegate);
		sb.append(", ").append(backupQueue);

		sb.append(" ]");
		return sb.toString();
	}
	
	/**
	 * State for searching one remote source: an encrypted file of its paths kept beside the
	 * manifest, plus the last search criteria, so a search can resume after a rebuild.
	 */
	private class RelatedSourceFiles {
		private final long sourceId;
		private final SecureBackupFilePaths paths;
		private BackupQueryData backupQueryData;
		private String searchRegex;
		private boolean fileNameOnly;
		
		/**
		 * The file path is the related-paths prefix plus the source id inside the manifest
		 * directory. The directory is created before the file object is built.
		 */
		public RelatedSourceFiles(final long sourceId) {
			this.sourceId = sourceId;
			
			final String relatedPath = getManifestMgr().getManifestPath(
					IArchiveFileNames.RELATED_PATHS_PREFIX + sourceId
					);
			final FileUtilityService fileUtilityService = new FileUtilityService();
			fileUtilityService.ensurePath(relatedPath);
			paths = new SecureBackupFilePaths(relatedPath);
		}
		
		public BackupQueryData getBackupQueryData() {
			return backupQueryData;
		}
		
		public String getSearchRegex() {
			return searchRegex;
		}
		
		public void setCritiera(BackupQueryData backupQueryData, String searchRegex, boolean fileNameOnly) {
				this.backupQueryData = backupQueryData;
				this.searchRegex = searchRegex;
				this.fileNameOnly = fileNameOnly;
			}
		
		public long getSourceId() {
			return sourceId;
		}
		
		public SecureBackupFilePaths getPaths() {
			return paths;
		}
		
		public boolean isFileNameOnly() {
			return fileNameOnly;
		}
	}

	/**
	 * Creates and caches at most one entry per source id under the map lock. If construction
	 * fails, it logs, caches nothing and returns null, so the next call tries again.
	 */
	private RelatedSourceFiles getRelatedSourceFiles(long sourceId) {
		synchronized (relatedSourceFiles) {
			final Long key = Long.valueOf(sourceId);
			RelatedSourceFiles related = relatedSourceFiles.get(key);
			if (related == null) {
				try {
					related = new RelatedSourceFiles(sourceId);
					relatedSourceFiles.put(key, related);
				} catch (Exception e) {
					DebugException d = new DebugException("Problem adding related backup file paths file " + e + ", " + this, e);
					log.warn(d.getMessage(), d);
				}
			}
			return related;
		}
	}

	/**
	 * Closes each paths file but keeps the entries, so later searches reuse them and reopen the
	 * files.
	 */
	private void closeRelatedBackupFilePaths() {
		synchronized (relatedSourceFiles) {
			for (RelatedSourceFiles related : relatedSourceFiles.values()) {
				related.getPaths().close();
			}
		}
	}

	/**
	 * Receives related paths in batches and appends them. The final batch (done) runs the pending
	 * search with an effectively unlimited batch and then stamps the file's creation time.
	 */
	public void buildRelatedPathsFile(long sourceId, Collection<BackupFilePathData> data, boolean done) {
		try {
			RelatedSourceFiles relatedFiles = getRelatedSourceFiles(sourceId);
			SecureBackupFilePaths paths = relatedFiles.getPaths();
			paths.open();

			for (BackupFilePathData pathData : data) {
				paths.writePathData(pathData);
			}

			if (done) {
				FileVersionSetBatch batch = new FileVersionSetBatch(null, Integer.MAX_VALUE);
				searchRelatedSourceFiles(relatedFiles, batch);
				paths.setCreatedTimestamp(Time.getNowInMillis());
			}
		} catch (Throwable e) {
			logAndClose("Problem in building related paths file / search!", e);
		}
	}

	/**
	 * Passes the result of the manager's initialize call straight back.
	 */
	@Override
    public boolean initializeArchive() {
		return getManifestMgr().initialize();
	}

	/**
	 * Logs the full state only for an authorized target used for backup.
	 */
	@Override
	public void dumpState() {
		if (isAuthorized() && isUsingForBackup()) {
			log.info("{}", toString());
		}
	}

	@Override
    public void sendStartRestoreMessage(final RestoreJob restoreJob) throws MessageException {
		sendMessage(new StartRestoreMessage(SecureRestoreJob.wrap(restoreJob)));
	}

	@Override
	public void sendStopRestoreMessage(RestoreJob restoreJob) throws MessageException {
		// The stop message is built as a protocol buffer around the wrapped restore job, while
		// start uses the older message class.
		RestoreMessages.BackupClientStopRestoreByRestoreJobMessage.Builder builder = RestoreMessages.BackupClientStopRestoreByRestoreJobMessage.newBuilder();
		builder.setSecureRestoreJob(BackupV3ProtoAdapter.toProto(SecureRestoreJob.wrap(restoreJob)));
		sendMessage(ProtoFactory.wrapMessage(builder.build()));
	}

	@Override
	public ComputerGuid getSourceGuid() {
		return ComputerGuid.of(this.getBackupId().getSourceGuid());
	}

	@Override
	public DestinationGuid getTargetGuid() {
		return DestinationGuid.of(this.getBackupId().getTargetGuid());
	}

    @Override
    public RestoreStats getRemoteRestoreStats() {
        return restoreDelegate.getRemoteRestoreStats();
    }

	/**
	 * The default factory builds a plain BackupQueue around the client and the shadow file
	 * provider.
	 */
	public static class BackupQueueFactory {
		public BackupQueue getBackupQueue(BackupClientV1 backupClientV1, IShadowFileProvider vss) {
			return new BackupQueue(backupClientV1, vss);
		}
	}
	
	/**
	 * Response to a periodic check of an agent
	 */
	public static final class PeriodicCheckResponse {
		/**
		 * Holds the not-ready code read from stats when the response was built, together with the
		 * way the check ended.
		 */
		private final BackupNotReadyCode code;
		private final ResponseType responseType;
		public PeriodicCheckResponse(BackupNotReadyCode code, ResponseType responseType) {
			this.code = code;
			this.responseType = responseType;
		}
		
		public BackupNotReadyCode getCode() {
			return code;
		}
		
		public ResponseType getResponseType() {
			return responseType;
		}
		
		public static enum ResponseType {
			RETRIEVED_FROM_STORAGE_NODE,
			BACKUP_NOT_READY_CODE_UP_TO_DATE,
			NOT_CONNECTED_OR_USING_FOR_BACKUP,
			INTERRUPTED,
			WAIT_TIMEOUT;
		}
	}

	/**
	 * Always reads the current stats code, so a timeout or interrupt still reports the last code
	 * known locally.
	 */
	public PeriodicCheckResponse getPeriodicCheckResponse(PeriodicCheckResponse.ResponseType responseType) {
		BackupNotReadyCode backupNotReadyCode = getStats().getBackupNotReadyCode();
		log.debug("Periodic check complete. {} backupNotReadyCode={}", responseType, backupNotReadyCode);
		return new PeriodicCheckResponse(backupNotReadyCode, responseType);
	}


	///////////////////////////////////////////////////////////////////////////
	//
	//		BackupManager IO
	//
	///////////////////////////////////////////////////////////////////////////

	@Override
	public boolean isConfigValidForBackup() {
		// Valid when the manager's config is valid and, if this target is used for backup, at
		// least one backup set has paths and names this remote. An unused target passes with no
		// sets.
		if (!getBackupManager().isConfigValid()) {
			log.trace("BackupManager reports config is invalid");
			return false;
		}

		List<BackupSetConfig> sets = getBackupManager().getConfig().backupSets.values()
				.stream()
				.filter(b -> !b.backupPaths.pathSet.isEmpty())
				.filter(b -> b.isDestination(getRemoteId()))
				.toList();

		if (sets.isEmpty() && isUsingForBackup()) {
			log.warn("No valid BackupSetConfigs for remoteId={}", getRemoteId());
			return false;
		}

		return true;
	}

	/**
	 * The stats timestamp is cleared first so the following next-backup calculation treats the
	 * target as not yet backed up.
	 */
	public void invalidateLastBackupTimestamp(long backupSetId, String msg) {
		getStats().clearLastBackupTimestamp();
		setNextBackupTimestamp(backupSetId, msg);
	}

	@Override
	public void setSendUnencryptedPath(boolean sendUnencryptedPath) {
		backupQueue.setSendUnencryptedPath(sendUnencryptedPath);
	}

    public void setSyncProgressStats(BackupClientStats.SyncProgressStats progress) {
        getStats().setSyncProgressStats(progress);
    }

	public BackupSourceIdentityProperties getBackupSourceIdentityProperties() {
		return getBackupManager().getBackupSourceIdentityProperties(getTargetId());
	}

	public BackupCiphers getBackupCiphers() {
		return getBackupManager().getBackupCiphers();
	}

	public BackupSetsConfigMap getBackupSetsConfigMap() {
		return getBackupManager().getConfig().backupSets;
	}

	public RetentionPolicy getRetentionPolicy() {
		return getBackupManager().getRetentionPolicy(getRemoteId());
	}

}
