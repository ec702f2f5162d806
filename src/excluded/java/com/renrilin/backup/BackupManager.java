package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.event.backup.BackupCompletedEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileBackupRetryEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.CacheMaintenanceEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.ManifestValidationFailedEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.event.manifest.StopScanEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.identity.IBackupSourceIdentity;
import com.renrilin.backup.identity.IBackupTargetIdentity;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.ManifestVolumeHandler;
import com.renrilin.backup.path.BackupPathsManager;
import com.renrilin.backup.retention.BasicNumVersionsRetentionPolicy;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.filewatcher.ScheduledFileQueue;
import com.renrilin.messaging.Session;
import com.renrilin.os.RootPaths;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manager for all Backup sources(uses) and Backup targets (destinations). Lifecycle of a BackupManager is, create,
 * setUp().
 */
public abstract class BackupManager extends TargetBackupManager implements IBackupListener {

	/*
	 * Init logger
	 */
	private static final Logger log = Logger.getLogger(BackupManager.class.getName());

	/*
	 * Classes that manage the after set up:
	 * one manages the path sets for manifest management.
	 * the other selects which manifest to write
	 */
	private final BackupPathsManager backupPathsManager;
	/**
	 * Woken after nearly every state change in this class so it re-evaluates which target to back
	 * up to; tearDown stops it before anything else so later steps cannot start it again.
	 */
	private final BackupSelector backupSelector;

	/*
	 * Root paths that are contained in backup paths sets.
	 */
	private final RootPaths roots = new RootPaths();
	
	/*
	 * Ciphers built from the private key
	 */
	private Blowfish448 cipher448;
	private Blowfish128 cipher128;

	/**
	 * Create a backup manager for a use (local computer source).
	 * 
	 * @param context Context of this manager.
	 */
	protected BackupManager(BackupManagerContext context) {
		super(context);

		// define our binders
		backupPathsManager = new BackupPathsManager(this);
		backupSelector = new BackupSelector(this);

		// Register volume watchers for roots
		super.getVolumeWatcher().addHandler(new ManifestVolumeHandler(this));
		// The paths manager and root set are registered as volume handlers here, before setUp, so
		// they receive volume changes from the moment the watcher reports them.
		super.getVolumeWatcher().addHandler(backupPathsManager);
		super.getVolumeWatcher().addHandler(roots);
	}

	/**
	 * Set up a Backup Source,
	 */
	public void setUp(ILicense license, Collection<IBackupSourceIdentity> sourceIdentities,
		Collection<IBackupTargetIdentity> targetIdentities, IBackupListener backupListener, byte[] privateKey,
		byte[] encryptedPrivateKey) {
		// Targets are created only after the base set-up has applied license, sources and keys,
		// since createBackupTarget reads getConfig() and getSelf().
		super.setUp(license, sourceIdentities, backupListener, privateKey, encryptedPrivateKey);

		/*
		 * Do this first so we start watching for volumes..
		 */
		backupPathsManager.setUp();

		/*
		 * Create our targets from their identities
		 */
		for (IBackupTargetIdentity target : targetIdentities) {
			// A target that fails to build is logged and skipped so the remaining targets still
			// come up; only targets already in use for backup are handed to the paths manager.
			try {
				BackupTarget backupTarget = createBackupTarget(target);
				if (backupTarget.isUsingForBackup()) {
					backupPathsManager.addExistingTarget(backupTarget);
				}
			} catch (BackupException e) {
				log.log(Level.WARNING, "Exception creating backup target! target=" + target + ", - e=" + e, e);
			}
		}

		/*
		 * Start the selector first, will allow tearDown to be called first if necessary. Only start the file changes
		 * hadler after roots are configured (and that will happen automatically after the volume watcher is called,
		 */
		backupSelector.start(true);
		// The change watcher starts after the selector; the final wakeup makes the selector
		// consider the targets just added.
		backupPathsManager.start();
		wakeup();
	}

	@Override
	public void setPrivateKeys(byte[] privateKey, byte[] encryptedKey) {
		super.setPrivateKeys(privateKey, encryptedKey);
		
		// check the validity of privateKey
		if (privateKey != null) {
			// The key must be exactly 56 bytes (56 * 8 = 448); any other length throws. Both
			// ciphers are built from the same key. A null key leaves both ciphers as they were, so
			// they stay null until a key is set.
			if (privateKey.length * 8 != 448) 
				throw new DebugRuntimeException("privateKey is not 448 bits! privateKey=" + privateKey + ", " + this);

			// use privateKey to create our ciphers
			this.cipher448 = new Blowfish448(privateKey);
			this.cipher128 = new Blowfish128(privateKey);
		}
	}

	/**
	 * @return The 448-bit Blowfish cipher, or null if no private key is set.
	 */
	public Blowfish448 getCipher448() {
		return this.cipher448;
	}

	/**
	 * @return The 128-bit Blowfish cipher, or null if no private key is set.
	 */
	public Blowfish128 getCipher128() {
		return this.cipher128;
	}
	
	/**
	 * Always null: this manager reports no related restore sources for any user.
	 */
	@Override
	protected Collection<IBackupSourceIdentity> getRelatedSourceIdentities(long userGuid) {
		// Shouldn't need to return restore sources from BackupManagers.
		return null;
	}

	/**
	 * The Backup Source is not on the same machine as the destination.
	 */
	@Override
	public boolean isHostedDestination() {
		return false;
	}

	/**
	 * Tear down the manager.
	 */
	@Override
	public void tearDown() {

		if (finer())
			logEnter("tearDown");

		/*
		 * Stop the selector, will allow tearDown to be called first if necessary. We stop it first so that the other
		 * actions won't allow the selector to start again.
		 */
		backupSelector.stop();
		
		/*
		 * for any backup source entities with schedules, flush them to disk first before we do the real tearDown
		 * which will disconnect any remote stuff and then we can't flush.
		 */
		backupPathsManager.flushScheduledFiles(2500L);

		/*
		 * Stop change watchers
		 */
		backupPathsManager.tearDown();

		/*
		 * Then, tear it all down.
		 */
		stop();
		// Must stay last: once the base tearDown has disconnected remote entities, the
		// scheduled-file flush above can no longer run.
		super.tearDown();
	}

	// ////////////////////////////
	// Backup machine
	// ////////////////////////////

	/**
	 * Set and enable features for the given license.
	 * 
	 * @param license Force an update if license is reset.
	 */
	@Override
	public void setLicense(ILicense license) {
		super.setLicense(license);

		/*
		 * Enable/Disable path exclusions based on permissions
		 */
		backupPathsManager.checkPermissions();
		// The selector is woken after the permission check so its next pass sees the exclusions
		// the new license allows.
		backupSelector.wakeup();
	}

	/**
	 * Start the manager if needed and wake up the selector.
	 */
	@Override
	public synchronized void start() {
		logEnter("start", "isStarted()=" + isStarted());

		// Repeated calls skip the base start but still wake the selector.
		if (!isStarted()) {
			super.start();
		}
		backupSelector.wakeup();
	}

	/**
	 * Stop the manager and the path change watcher, then wake up the selector.
	 */
	@Override
	public synchronized void stop() {
		logEnter("stop", "isStarted()=" + isStarted());

		if (isStarted()) {
			super.stop();
		}
		// The paths manager is stopped and the selector woken even if the manager was already
		// stopped, so stop() also halts a watcher started by enableBackup.
		getBackupPathsManager().stop();
		backupSelector.wakeup();
	}

	/**
	 * Enable backup...called from action or code.
	 * 
	 * @param on Enable/disable
	 */
	@Override
	public synchronized void enableBackup(boolean on, BackupNotReadyCode notForBackupCode) {
		// No-op when the state is unchanged, so the watcher is not restarted and the selector not
		// woken. Disabling does not stop the change watcher here; stop() does that.
		if (isBackupEnabled() == on) {
			return;
		}
		super.enableBackup(on, notForBackupCode);

		/*
		 * Wait to start the change watcher until *after* we enabled backup.
		 */
		if (on) {
			getBackupPathsManager().start();
		}
		backupSelector.wakeup();
	}

	public void wakeup() {
		backupSelector.wakeup();
	}

	/**
	 * @return The backup path manager.
	 */
	public final BackupPathsManager getBackupPathsManager() {
		return backupPathsManager;
	}

	/**
	 * @return The roots for all path sources.
	 */
	public RootPaths getRoots() {
		return roots;
	}

	/**
	 * Create a backup target from an identity.
	 * 
	 * @param identity
	 * @return BackupTarget 
	 * @throws BackupException
	 */
	synchronized public BackupTarget createBackupTarget(IBackupTargetIdentity identity)
		throws BackupException {

		if (finer())
			logEnter("createBackupTarget", "target=" + identity);

		// Returns the existing target for a guid instead of creating a second one. Any exception,
		// runtime ones included, is wrapped in BackupException, so the loop in setUp catches it
		// and goes on.
		try {
			BackupTarget backupTarget = getBackupTarget(identity.getGuid());
			if (backupTarget == null) {
				// Each target gets its own folder under the cache path; a cache path /c and guid
				// 42 give /c/42.
				String manifestPath = getConfig().cachePath.getValue() + "/" + identity.getGuid();

				// Create context
				BackupEntityContext context = new BackupEntityContext(this, manifestPath, getSelf(), identity);

				backupTarget = new BackupTarget(context);
				addBackupEntity(backupTarget);
				log.fine("Backup target created - " + backupTarget);
			} else {
				log.info("Backup target already exist during create...using existing - " + backupTarget);
			}

			return backupTarget;
		} catch (Exception e) {
			throw new BackupException("Exception creating backup target! target=" + identity + ", - e=" + e, e);
		}
	}

	/**
	 * Connect domestic backup target to master.
	 * 
	 * @param backupTargetId
	 * @param session
	 */
	public boolean connectTarget(long backupTargetId, Session session) {

		if (finer())
			logEnter("connectTarget", "targetGuid=" + backupTargetId + ", session=" + session);

		// Returns false and logs when no target has this guid; the session is then not used.
		BackupTarget target = getBackupTarget(backupTargetId);
		if (target != null) {
			target.connect(session);
			return true;
		}
		log.warning("No backup target for targetGuid=" + backupTargetId);
		return false;
	}

	public BackupTarget authorizeTarget(long targetGuid) {

		if (finer())
			logEnter("authorizeTarget", "targetGuid=" + targetGuid);

		// Returns null when no target has this guid; callers must check before use.
		BackupTarget target = getBackupTarget(targetGuid);
		if (target != null) {
			target.authorize();
		} else {
			log.warning("No backup target for targetGuid=" + targetGuid);
		}
		return target;
	}

	/**
	 * Disconnect the remote targets and wake up the selector.
	 * 
	 * @param sourceGuid Source to disconnect.
	 * @param session Session to disconnect.
	 */
	@Override
	public boolean disconnect(long sourceGuid, Session session) {
		boolean disconnected = super.disconnect(sourceGuid, session);
		// Woken whatever the result so the selector re-evaluates after the disconnect.
		backupSelector.wakeup();
		return disconnected;
	}

	/**
	 * Get the manifest path from our configuration. Append the user guid.
	 */
	@Override
	protected String getManifestPath(IBackupSourceIdentity identity) {
		// An identity without a manifest path takes the configured default and keeps it, so later
		// calls reuse it; with neither set this throws. A default /m and guid 7 give /m/7.
		String manifestPath = identity.getManifestPath();
		if (!LangUtils.hasValue(manifestPath)) {
			manifestPath = getConfig().manifestPath.getValue();
			if (!LangUtils.hasValue(manifestPath)) {
				throw new DebugRuntimeException("manifestPath is NULL! " + this);
			}
			identity.setManifestPath(manifestPath);
		}
		return manifestPath + "/" + identity.getGuid();
	}

	/**
	 * Watcher API is unavailable.
	 * TODO: Notify user via warning message.
	 */
	public void watcherUnavailable() {
	}

	// ////////////////////////////////////////
	// Backup Targets
	// ////////////////////////////////////////

	/**
	 * @return The backup targets for this source.
	 */
	public List<BackupTarget> getBackupTargets() {
		// Builds a new list on each call holding only BackupTarget entities; changing it does not
		// change the managed set.
		List<BackupTarget> backupTargets = new ArrayList<BackupTarget>(getEntities().size());
		for (BackupEntity backupEntity : getEntities()) {
			if (backupEntity instanceof BackupTarget) {
				backupTargets.add((BackupTarget) backupEntity);
			}
		}
		return backupTargets;
	}

	/**
	 * @return True if the source has at least one backup target being used.
	 */
	public boolean hasBackupTargetsBeingUsed() {
		List<BackupTarget> backupTargets = getBackupTargets();
		for (BackupTarget backupTarget : backupTargets) {
			if (backupTarget.isUsingForBackup()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return Backup target for the destination id.
	 */
	public BackupTarget getBackupTarget(long guid) {
		// Looks up by this computer's guid plus the target guid; an entity that is not a
		// BackupTarget yields null.
		BackupEntity backupEntity = getBackupEntity(true, getSelf().getGuid(), guid);
		return (backupEntity != null && backupEntity instanceof BackupTarget) ? (BackupTarget) backupEntity : null;
	}

	/**
	 * Remove the target with the given destination id from the set of targets.
	 * 
	 * @param guid
	 */
	public void removeBackupTarget(long guid) {
		boolean removed = removeBackupEntity(true, getSelf().getGuid(), guid);
		if (removed) {
			log.fine("BackupTarget removed! - targetId=" + guid);
		}
	}

	public void deleteBackupTarget(BackupTarget backupTarget) {
		// The guid is read before deletion for the log line; the target is removed from the paths
		// manager even if deleteBackupEntity returns false.
		long targetGuid = backupTarget.getRemoteId();
		boolean deleted = deleteBackupEntity(backupTarget);
		if (deleted) {
			log.fine("BackupTarget deleted! - targetId=" + targetGuid);
		}
		backupPathsManager.removeTarget(backupTarget);
	}

	/**
	 * Request a specific backup target from the selector.
	 * 
	 * @param targetGuid
	 */
	public void setRequestedBackupTarget(Long targetGuid) {
		backupSelector.setRequestedTarget(targetGuid);
	}

	// ////////////////////////////////
	// IBackupEntityManager Events
	// ////////////////////////////////

	/**
	 * Validation done, a reconcilation may have taken place or not.
	 */
	public void handleEvent(ManifestValidationDoneEvent event) {
		log.finer("ManifestValidationDone: backupEntity=" + event.getBackupEntity());
		backupSelector.wakeup();
	}

	/**
	 * Validation failed, rescan.
	 */
	public void handleEvent(ManifestValidationFailedEvent event) {
		log.finer("ManifestValidationFailed: backupEntity=" + event.getBackupEntity());
		// A failed validation is answered with a rescan of the backup paths, not a selector
		// wakeup.
		getBackupPathsManager().rescan();
	}

	/**
	 * Stop the scan, requested
	 */
	public void handleEvent(StopScanEvent event) {
		log.finer("StopScanEvent: backupEntity=" + event.getBackupEntity());
		getBackupPathsManager().stop();
	}

	/**
	 * Rescan requested
	 */
	public void handleEvent(RescanEvent event) {
		log.finer("RescanEvent: backupEntity=" + event.getBackupEntity());
		getBackupPathsManager().rescan();
	}

	/**
	 * Ready for backup, wake up all selectors.
	 */
	public void handleEvent(BackupReadyEvent event) {
		BackupEntity backupEntity = (BackupEntity) event.getBackupEntity();
		log.finer("BackupReady: backupEntity=" + backupEntity);
		backupSelector.wakeup();
	}

	/**
	 * Not for backup anymore.
	 */
	public void handleEvent(BackupNotReadyEvent event) {
		BackupEntity backupEntity = (BackupEntity) event.getBackupEntity();
		log.finer("BackupNotReady: backupEntity=" + backupEntity);
		backupSelector.wakeup();
	}

	public void handleEvent(UsingForBackupEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		log.finer("UsingForBackup: backupEntity=" + backupEntity);
		// Events for entities other than BackupTarget are only logged; the selector is not woken
		// for them.
		if (backupEntity instanceof BackupTarget) {
			BackupTarget backupTarget = (BackupTarget) backupEntity;
			if (event.isUsing()) {
				backupPathsManager.addNewTarget(backupTarget);
			} else {
				backupPathsManager.removeTarget(backupTarget);
			}
			backupSelector.wakeup();
		}
	}

	public void handleEvent(BackupStartedEvent event) {
		BackupEntity backupEntity = (BackupEntity) event.getBackupEntity();
		log.finer("BackupStarted: backupEntity=" + backupEntity);
		// Started refreshes the stats but does not wake the selector, unlike Stopped and
		// Completed.
		updateScheduledFileStats(backupEntity);

	}

	public void handleEvent(BackupStoppedEvent event) {
		BackupEntity backupEntity = (BackupEntity) event.getBackupEntity();
		log.finer("BackupStopped: backupEntity=" + backupEntity);
		updateScheduledFileStats(backupEntity);
		backupSelector.wakeup();
	}

	public void handleEvent(BackupCompletedEvent event) {
		BackupEntity backupEntity = (BackupEntity) event.getBackupEntity();
		log.finer("BackupCompleted: backupEntity=" + backupEntity);
		updateScheduledFileStats(backupEntity);
		backupSelector.wakeup();
	}

	private void updateScheduledFileStats(BackupEntity backupEntity) {
		BackupStats backupStats = backupEntity.getStats();
		// Copies the scheduled queue's current counts into this entity's stats; the entity must
		// have stats.
		ScheduledFileQueue.ScheduledFileStats stats = backupPathsManager.getScheduledFileQueueStats();
		// put the files coming into the scheduled queue on the countdown
		backupStats.updateScheduleFileStats(stats);
	}

	public void handleEvent(FileBackupDoneEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		FileVersion fv = event.getFileVersion();
		log.finer("FileBackupDone: " + fv + ", backupEntity=" + backupEntity);
	}

	public void handleEvent(FileBackupRetryEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		BackupFile bf = event.getBackupFile();
		log.finer("FileBackupRetry: " + bf + ", backupEntity=" + backupEntity);
		// Hands the file's source file back to the paths manager for another attempt.
		getBackupPathsManager().addRetry(bf.getSourceFile());
	}

	public void handleEvent(RestoreStartedEvent event) {
		BackupEntity backupEntity = (BackupEntity) event.getBackupEntity();
		log.finer("RestoreStarted: backupEntity=" + backupEntity);
	}

	public void handleEvent(RestoreStoppedEvent event) {
		BackupEntity backupEntity = (BackupEntity) event.getBackupEntity();
		log.finer("RestoreStopped: completed=" + event.getRestoreJob().isCompleted() + ", canceled=" +
			event.getRestoreJob().isCanceled() + ", backupEntity=" + backupEntity);
		backupSelector.wakeup();
	}

	public void handleEvent(FileRestoreDoneEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		FileVersion fv = event.getFileVersion();
		log.finer("FileRestoreDone: " + fv + ", backupEntity=" + backupEntity);
	}

	public void handleEvent(FileRestoreFailedEvent event) {
		BackupEntity backupEntity = event.getBackupEntity();
		FileVersion fv = event.getFileVersion();
		log.finer("FileRestoreFailed: " + fv + ", backupEntity=" + backupEntity);
	}

	public void handleEvent(ArchiveMaintenanceEvent event) {
		BackupEntity backupEntity = (BackupEntity) event.getBackupEntity();
		log.finer("ArchiveMaintenanceEvent: backupEntity=" + backupEntity);
		wakeup();
	}

	public void handleEvent(CacheMaintenanceEvent event) {
		BackupEntity backupEntity = (BackupEntity) event.getBackupEntity();
		log.finer("CacheMaintenanceEvent: backupEntity=" + backupEntity);
		wakeup();
	}

	public void handleEvent(OutOfSpaceEvent event) {
		BackupEntity backupEntity = (BackupEntity) event.getBackupEntity();
		log.finer("OutOfSpaceEvent: backupEntity=" + backupEntity);
		wakeup();
	}

	/**
	 * Get the retry delay: with realtime capture, the no-activity interval of the change watcher (at least one
	 * minute), otherwise one day; in both cases less ten seconds.
	 * 
	 * @return Current retry delay.
	 */
	public long getFileRetryDelay() {
		long retryDelay;
		ILicense lic = getLicense();
		// getLicense() must not be null here. With realtime and a 30000 ms interval: raised to
		// 60000, minus 10000 gives 50000 ms. Without realtime: 86400000 - 10000 = 86390000 ms.
		if (lic.isAuthorized("admin.backup.realtime")) {
			retryDelay = getConfig().watcherNoActivityInterval.getValue();
			if (retryDelay < 60000) {
				retryDelay = 60000;
			}
		} else {
			retryDelay = 24 * 60 * 60 * 1000l;
		}
		return retryDelay - 10000l;
	}

	/**
	 * Get the next backup timestamp.
	 * 
	 * @return The next backup timestamp.
	 */
	public abstract long getNextBackupTimestamp();


	/**
	 * @return Retention policy built from the configured version and deletion settings.
	 */
	public RetentionPolicy getRetentionPolicy() {
		// Settings are read on every call, so each policy reflects the configuration at that
		// moment.
		boolean unlimitedVersions = getConfig().unlimitedVersions.getValue();
		int maxVersions = getConfig().maxVersions.getValue();
		boolean keepDeleted = getConfig().keepDeleted.getValue();
		int keepDeletedMinutes = getConfig().keepDeletedMinutes.getValue();
		return new BasicNumVersionsRetentionPolicy(unlimitedVersions, maxVersions, keepDeleted, keepDeletedMinutes);
	}

	/**
	 * Log all fields.
	 */
	@Override
	public void log() {
		super.log();
		log.config("BackupManager.backupSelector=" + backupSelector);
		log.config("BackupManager.roots=" + roots);
		backupPathsManager.log();
	}

	/**
	 * Log entry.
	 * 
	 * @param method
	 */
	private void logEnter(String method) {
		log.entering("BackupManager", method);
	}

	/**
	 * Log entry.
	 * 
	 * @param method
	 * @param obj Object to log or null.
	 */
	private void logEnter(String method, Object obj) {
		log.entering("BackupManager", method, obj);
	}

	/**
	 * @return The object as a compact string.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("BackupManager[");
		buffer.append(super.toString());
		buffer.append("]");
		return buffer.toString();
	}
}
