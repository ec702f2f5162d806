/*
 * Keeps one manager per source id, target id and role in a static cache, each owning a manifest
 * directory that holds a properties file, a transaction log, a file manifest and a block manifest.
 * The constructor may initialize at once; initialize checks and migrates the manifest version,
 * creates and opens the data files, then fills the stats. Callers bracket work with openManifest
 * and closeManifest, which count sessions: files are opened on the first session and closed by
 * closeFilesIfUnused once the count is back to zero. Properties load lazily under a separate lock,
 * first moving older property and state files into the new format. Compressed serialized remote
 * backup paths and a retention policy are also kept in the directory.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.backup.manifest.version1.BlockArchiveVersion1;
import com.renrilin.backup.manifest.version1.LegacyMultiBlockArchive;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IDataFile;
import com.renrilin.io.IOUtil;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.os.mac.io.FileManager;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ManifestManager implements IArchiveFileNames {

	private static final Logger log = Logger.getLogger(ManifestManager.class.getName());

	/**
	 * Keyed by getCacheKey and guarded by synchronizing on the map itself; entries are added by
	 * getInstance and not removed by any code here.
	 */
	private static final Map<String, CacheEntry> cache = new HashMap<String, CacheEntry>();

	private final ManifestConfiguration config;
	/** The File that represents the cache directory. */
	private File manifestFile;
	/** The File that represents the parent of the cache directory. */
	private File parentFile;

	/** String to use for logging with a single identifier. */
	private final String idPair;

	private final BackupStats stats;
	/**
	 * Loaded lazily by getProperties and reset to null by isInitialized, delete and
	 * setNewManifestPath, so the next getProperties reads the file again.
	 */
	private BackupArchiveProperties props;
	private PropsMonitor propsMonitor = new PropsMonitor(); // so you can synch on multiple object instead of this

	/**
	 * Set only by initialize; cleared by the isInitialized re-check, by delete and by
	 * setNewManifestPath.
	 */
	private boolean initialized;
	private final DataFiles dataFiles = new DataFiles();
	private final Manifest manifest;

	/**
	 * Number of open manifest sessions, raised by one while initialize runs; closeFilesIfUnused
	 * closes the files only when this is zero or less, and closeFiles forces it back to 0.
	 */
	private int openCount;

	/**
	 * Returns the cached manager for the same source, target and role, or builds one by reflection
	 * from the configured class, which must declare a constructor taking a ManifestConfiguration.
	 * A reflective failure is wrapped in a RuntimeException and nothing is cached. Each call
	 * increments the entry's reference count.
	 */
	public static ManifestManager getInstance(ManifestConfiguration config) {
		String cacheKey = getCacheKey(config.getSourceId(), config.getTargetId(), config.isBackupTarget());

		synchronized (cache) {
			CacheEntry entry = cache.get(cacheKey);
			if (entry == null) {
				entry = new CacheEntry();
				try {
					Class<? extends ManifestManager> managerClass = config.getManifestManagerClass();
					Constructor<? extends ManifestManager> constructor = managerClass
							.getDeclaredConstructor(ManifestConfiguration.class);
					entry.manifestManager = constructor.newInstance(config);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				cache.put(cacheKey, entry);
			}
			entry.referenceCount++;
			return entry.manifestManager;
		}
	}

	private static String getCacheKey(long sourceId, long targetId, boolean source) {
		// Example: source 12, target 34, backup target true gives "12|34|true", so the two roles
		// for one pair get separate managers.
		return "" + sourceId + "|" + targetId + "|" + source;
	}

	/**
	 * The asserts run only when assertions are enabled. An IOException from getProperties during
	 * eager initialization is only logged, so the returned manager can still be uninitialized.
	 */
	protected ManifestManager(ManifestConfiguration config) {
		assert (config != null);
		String manifestPath = config.getManifestPath();
		assert (manifestPath != null);
		long sourceId = config.getSourceId();
		assert (sourceId > 0);
		long targetId = config.getTargetId();
		assert (targetId > 0);

		setManifestFile(manifestPath);
		this.config = config;
		this.idPair = getIdPair(sourceId, targetId);
		this.stats = new BackupStats(sourceId, targetId, config.isBackupTarget());
		this.manifest = new Manifest(this);

		if (parentExists() && (config.isUsingForBackup() || propertiesExists())) {
			//This makes sure we don't initialize caches (and create cache)
			//if we're not the live cache and we haven't been initialized before.
			//open/initialize/initStats will therefore fail if we don't have the props file made before request.
			try {
				// On the source side a migration flagged in the properties defers initialization;
				// initialize or openManifest can still run it later.
				if (!config.isBackupTarget() && getProperties().isMigrationNeeded()) {
					log.info("Migration needed, skipping initialize in ManifestManager constructor! config=" + config);
				} else {
					initialize();
				}
			} catch (IOException e) {
				log.info("Exception getting properties in ManifestManager constructor! config=" + config + ", " + e);
			}
		}
		log.info(msg("ManifestManager constructed."));
	}

	public ManifestConfiguration getConfig() {
		return config;
	}

	private void setManifestFile(String manifestPath) {
		this.manifestFile = new File(manifestPath);
		// A path with no parent leaves parentFile null, so parentExists is false and no directory
		// is ever created.
		this.parentFile = manifestFile.getParentFile();
	}

	DataFiles getDataFiles() {
		return dataFiles;
	}

	/**
	 * Closes the data files if no manifest session is open.
	 */
	public void release() {
		closeFilesIfUnused();
	}

	/**
	 * Opens a manifest session, initializing first if needed. Returns null if not initialized or opening fails.
	 */
	public synchronized Manifest openManifest() {
		if (initialize()) {
			// Incremented before the files open so a nested openManifest sees a count above 1 and
			// does not reopen them.
			openCount++;
			// Only the first concurrent session opens the files; later sessions share them.
			if (openCount == 1) {
				if (log.isLoggable(Level.FINER)) {
					log.finer(msg("Opening files"));
				}
				try {
					dataFiles.openFiles();
				} catch (FileNotFoundException e) {
					log.warning(msg("FileNotFoundException!  Re-check is initialized! " + e));
					// The re-check's result is not used here; it may clear the initialized flag
					// and the cached properties so the next call initializes again, while this
					// call still returns the manifest.
					this.isInitialized();
				} catch (IOException e) {
					DebugException d = new DebugException(msg("Exception opening manifest! " + e), e);
					log.log(Level.WARNING, d.getMessage(), d);
					return null;
				}
			}
			return manifest;
		} else {
			log.fine(msg("Attempting to open a manifest and not initialized!"));
			return null;
		}
	}

	/**
	 * Ends a manifest session opened with openManifest().
	 */
	public synchronized void closeManifest(Manifest manifest) {
		// A null manifest or a count already at zero is ignored, keeping the count from going
		// negative; files stay open until closeFilesIfUnused or release is called.
		if (manifest != null && openCount > 0) {
			openCount--;
		}
	}

	/**
	 * Returns the properties as backup client properties.
	 */
	public BackupClientProperties getClientProperties() throws IOException {
		// getProperties builds client properties only on the backup target side, so on the source
		// side this cast throws ClassCastException.
		return (BackupClientProperties) getProperties();
	}

	/**
	 * Returns the properties as backup server properties.
	 */
	public BackupServerProperties getServerProperties() throws IOException {
		// Works only on the source side, where getProperties builds server properties.
		return (BackupServerProperties) getProperties();
	}

	/**
	 * Get the properties and initialize them on first load
	 */
	public BackupArchiveProperties getProperties() throws IOException {
		BackupArchiveProperties p = null;
		p = props;
		// Fast path without locking once properties are loaded.
		if (p != null) {
			return p; // already loaded - no need to synch
		}
		// only synch when setting (ie p is null), otherwise can double-set
		synchronized (propsMonitor) {
			// Read again under the lock so two threads that both saw null load the file only once.
			p = props;
			if (p == null) {
				// Validates the parent and creates the manifest directory if needed; failure
				// becomes an IOException.
				if (!parentExists() || !makeManifestDir()) {
					throw new IOException("Invalid BackupArchiveProperties! " + this);
				}
				File propsFile = new File(getPropertiesFilePath());
				if (isBackupTarget()) {
					p = new BackupClientProperties(propsFile);
				} else {
					p = new BackupServerProperties(propsFile);
				}
				// Migration, initialization and storing all happen before the field is assigned,
				// so other callers only see a fully prepared object.
				migrateProps(p);
				initProps(p);
				p.store();
				props = p;
			}
			return p;
		}
	}

	/**
	 * migrate any old props to the new structure these will be deleted
	 * 
	 * @param props not null; receives the migrated values
	 */
	private void migrateProps(BackupArchiveProperties props) throws IOException {
		// The old ".properties" file is read only on the source side; its identity values are
		// copied, the file is deleted and the new properties are stored.
		if (!isBackupTarget()) {
			String path = getManifestPath(".properties");
			File oldPropsFile = new File(path);
			if (oldPropsFile.exists()) {
				BackupServerProperties oldProps = new BackupServerProperties(oldPropsFile);
				log.info("Migrating old properties! oldProps=" + oldProps + "; " + this);
				if (props instanceof BackupServerProperties) {
					BackupSourceIdentityProperties oldIdentityProps = oldProps.getBackupSourceIdentityProperties();
					((BackupServerProperties) props).setFromBackupSourceIdentityProperties(oldIdentityProps);
				}
				oldPropsFile.delete();
				props.store();
				log.info("DONE migrating old properties! props=" + props + "; " + this);
			}
		}

		// The "~s" state file is read on either side; its values are copied into the properties
		// for that role, then the file is deleted and the properties stored, so a later load finds
		// nothing to migrate.
		String path = getManifestPath("~s");
		File stateFile = new File(path);
		if (stateFile.exists()) {
			BackupState state = new BackupState(path);
			log.info("Migrating state to properties! state=" + state + "; " + this);
			props.setManifestVersion(state.getManifestVersion());
			props.setLastBackupTimestamp(state.getLastBackupTimestamp());
			props.setBackupPathsLastModified(2L);
			props.setLastMaintenanceTimestamp(state.getLastVerificationTimestamp());
			if (props instanceof BackupServerProperties) {
				BackupServerProperties sp = (BackupServerProperties) props;
				sp.setAllottedCapacity(state.getAllottedCapacity());
				sp.setNumFilesScanned(state.getNumFilesScanned());
				sp.setNumBytesScanned(state.getNumBytesScanned());
				sp.setNumRemainingFiles(state.getNumRemainingFiles());
				sp.setNumRemainingBytes(state.getNumRemainingBytes());
			} else {
				BackupClientProperties cp = (BackupClientProperties) props;
				cp.setNextBackupTimestamp(state.getNextBackupTimestamp());
				cp.setLastCompletedCheckTimestamp(state.getLastCompletedCheckTimestamp());
				cp.setRemoteManifestSize(state.getRemoteManifestSize());
			}
			stateFile.delete();
			props.store();
			log.info("DONE migrating state to properties! props=" + props + "; " + this);
		}
	}

	/**
	 * set properties on load when the object does not exist
	 */
	private void initProps(BackupArchiveProperties props) throws IOException {
		props.initLastMaintenanceTimestamp();
	}

	/**
	 * get the properties, even if not set, do not init it, or create it, return null if missing
	 */
	public BackupArchiveProperties getPropertiesWithoutInitializing() {
		return props;
	}

	/**
	 * Initializes the ManifestManager separately from its creation: checks and migrates the version, then creates and
	 * opens the data files. Returns whether it is initialized.
	 */
	public synchronized boolean initialize() {
		// Does nothing if the re-check still reports initialized; otherwise returns false on an
		// invalid path or any exception, which is logged rather than thrown.
		if (!isInitialized()) {
			if (!parentExists() || !makeManifestDir()) {
				initialized = false;
				log.info(msg("Manifest path is invalid: " + manifestFile));
			} else {
				// Holding a session here makes nested opens skip reopening. Example: count 0 rises
				// to 1, initStats opens a session (2) and closes it (1), then finally drops it to
				// 0 and closeFilesIfUnused closes the files.
				openCount++;
				try {
					// Must run before initDataFiles, which picks the block manifest variant from
					// the manifest version.
					checkVersionBeforeOpening();
					dataFiles.initDataFiles();
					dataFiles.openFiles();
					// Set before checkVersion and initStats, because initStats does nothing unless
					// this flag is true.
					initialized = true;
					checkVersion();
					initStats();
					log.fine(msg("ManifestManager initialized."));
				} catch (Exception e) {
					// Dropping the data file objects makes the dataFiles.isInitialized check fail,
					// so a later call retries from scratch.
					initialized = false;
					dataFiles.deInitialize();
					DebugException d = new DebugException(msg("Exception initializing ManifestManager " + e), e);
					log.log(Level.WARNING, d.getMessage(), d);
				} finally {
					openCount--;
					closeFilesIfUnused();
				}
			}
		}
		return initialized;
	}

	private boolean makeManifestDir() {
		// An existing directory is accepted without checking its parent; a new one requires
		// confirmParent first.
		if (!manifestFile.exists()) {
			if (parentFile == null || !confirmParent(parentFile)) {
				log.warning(msg("Parent is invalid when making manifest directory!"));
				return false;
			}
			return FileUtility.mkdir(manifestFile);
		}
		return true;
	}

	/**
	 * Re-checks the parent, the manifest directory and the data files; cached properties are dropped once no longer
	 * initialized.
	 */
	public synchronized boolean isInitialized() {
		if (initialized) {
			// Can only downgrade the flag: it stays true only if the parent is valid, the
			// directory exists and all three data files exist and are writable.
			initialized = parentExists() && manifestFile.exists() && dataFiles.isInitialized() ? true : false;

			if (!initialized) {
				props = null;
			}
		}
		return initialized;
	}

	/**
	 * Returns the flag without touching the file system.
	 */
	public synchronized boolean isInitializedWithoutConfirming() {
		return initialized;
	}

	/**
	 * Check to validate parent of manifest. On Mac the volume of the parent must also be valid.
	 */
	protected boolean isParentValid(File parentFile) {

		// On Mac, when a volume name can be derived, the volume check replaces the existence
		// result, so a parent on an invalid volume is rejected.
		boolean valid = parentFile.exists();

		if (SystemProperties.isOs(Os.Macintosh)) {
			String safePath = FileUtility.getSafePath(parentFile, Os.Macintosh);
			String volumeName = FileUtility.getMacVolumeName(safePath);
			if (volumeName != null) {
				valid = FileManager.getInstance().isValidVolume(new File("/Volumes//" + volumeName));
			}
		}
		return valid;
	}

	/**
	 * Check for parent being valid before creating the manifest folder.
	 */
	protected boolean confirmParent(File parentFile) {
		// Hook for subclasses; here it only checks existence before the directory is created.
		return parentFile.exists();
	}

	private boolean parentExists() {
		if (parentFile != null && isParentValid(parentFile)) {
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Closes the manifest files if no one else is using them
	 */
	public synchronized void closeFilesIfUnused() {
		// Closes only with no sessions and open files, and only if the flag is set; it does not
		// re-check the file system.
		if (openCount <= 0 && dataFiles.isOpen()) {
			if (isInitializedWithoutConfirming()) {
				if (log.isLoggable(Level.FINER)) {
					log.finer(msg("No open manifest sessions, closing files"));
				}
				closeFiles();
			} else {
				if (log.isLoggable(Level.FINER)) {
					log.finer(msg("ManifestManager is not initialized...skipping closeFilesIfUnused()."));
				}

			}
		}
	}

	/**
	 * Closes the manifests immediately. If lingering references to the files, it may cause problems later on.
	 */
	public synchronized void closeFiles() {
		if (log.isLoggable(Level.FINER)) {
			log.finer(msg("Physically closing Manifest and files."));
		}

		dataFiles.closeFiles();
		// Forcing the count to zero means outstanding sessions are forgotten; their later
		// closeManifest calls are ignored.
		openCount = 0;
	}

	private void checkVersionBeforeOpening() throws IOException {
		// Version 7 is current. Version 0 on the target side deletes the cache; on the source side
		// the newest indicator file present gives the version: 6to7 sets 7, 5to6 sets 6, 4to5 sets
		// 5, none sets 4. Other versions below 4 throw, which initialize catches.
		if (getProperties().getManifestVersion() != 7) {
			if (getProperties().getManifestVersion() == 0) {
				if (isBackupTarget()) {
					log.warning(msg("MANIFEST VERSION IS 0 on source-side, DELETING CACHE!"));
					delete();
				} else {
					if (new File(getMigration6To7IndicatorPath()).exists()) {
						log.warning(msg("MANIFEST VERSION IS 0 on dest-side, .6to7ind exists so setting to 7!"));
						getProperties().setManifestVersion(7);
						getProperties().store();
						log.warning(msg("...DONE setting to 7"));
					} else if (new File(getMigration5To6IndicatorPath()).exists()) {
						log.warning(msg("MANIFEST VERSION IS 0 on dest-side, .5to6ind exists so setting to 6!"));
						getProperties().setManifestVersion(6);
						getProperties().store();
						log.warning(msg("...DONE setting to 6"));
					} else if (new File(getMigration4To5IndicatorPath()).exists()) {
						log.warning(msg("MANIFEST VERSION IS 0 on dest-side, .4to5ind exists so setting to 5!"));
						getProperties().setManifestVersion(5);
						getProperties().store();
						log.warning(msg("...DONE setting to 5"));
					} else {
						log.warning(msg("MANIFEST VERSION IS 0 on dest-side, setting to 4!"));
						getProperties().setManifestVersion(4);
						getProperties().store();
						log.warning(msg("...DONE setting to 4"));
					}
				}
			} else if (getProperties().getManifestVersion() < 4) {
				throw new DebugRuntimeException(msg("MANIFEST NO LONGER SUPPORTED - manifestVersion="
						+ getProperties().getManifestVersion()));
			}
			// Version 5 is migrated to 6 before the data files are built, then its indicator file
			// is created. Example: version 0 with only ".5to6ind" present becomes 6, skips this
			// step, and checkVersion later migrates 6 to 7.
			if (getProperties().getManifestVersion() == 5) {
				new MigrationFrom5To6(this).migrate();
				File migrationIndicator = new File(getMigration5To6IndicatorPath());
				if (!migrationIndicator.exists()) {
					log.info(msg("checkVersion(): Creating manifest migration 5>6 indicator file."));
					migrationIndicator.createNewFile();
				}
			}
		}
	}

	/**
	 * Check to ensure we are at the correct version for this code, migrating if needed.
	 * 
	 * @throws IOException if the manifest could not be migrated to the current version
	 */
	private void checkVersion() throws IOException {

		// Runs with the data files open: version 4 is migrated to 5 and version 6 to 7; any
		// version still not 7 after these steps fails initialization with an IOException.
		if (getProperties().getManifestVersion() != 7) {
			if (getProperties().getManifestVersion() == 4) {
				new MigrationFrom4To5().migrate(this);
			}
			if (getProperties().getManifestVersion() == 6) {
				new MigrationFrom6To7(this).migrate();
			}

			if (getProperties().getManifestVersion() != 7) {
				throw new IOException(msg("FAILED TO MIGRATE TO CURRENT"));
			}

		}
		// The 4>5 indicator is created after every successful check if missing, even when no
		// migration ran.
		File migrationIndicator = new File(getMigration4To5IndicatorPath());
		if (!migrationIndicator.exists()) {
			log.info(msg("checkVersion(): Creating manifest migration 4>5 indicator file."));
			migrationIndicator.createNewFile();
		}

	}

	/**
	 * Clears (destroys) the manifests. Use with care.
	 */
	public synchronized boolean clear() {
		return clear(true);
	}

	/**
	 * Clears (destroys) the manifests and clears the properties and stats. Use with care.
	 * 
	 * @return true if the manifest was able to clear itself
	 */
	public synchronized boolean clear(boolean includeBlocks) {
		// Uses its own session, so it fails and returns false when the manifest cannot be opened;
		// the session is closed in finally and the files closed if no other session remains.
		Manifest manifest = openManifest();
		if (manifest != null) {
			try {
				log.info(msg("CLEARING MANIFEST"));
				manifest.clearManifest(includeBlocks);
				getProperties().clear();
				stats.reset();
				return true;
			} catch (Exception e) {
				log.log(Level.WARNING, msg("Exception during clear()! " + e), e);
				return false;
			} finally {
				closeManifest(manifest);
				closeFilesIfUnused();
			}
		} else {
			log.info(msg("Attempting to clear and failed to open manifest!"));
			return false;
		}
	}

	/**
	 * Delete manifest files on disk. Use with care.
	 */
	public synchronized void delete() {
		// The flag is cleared first so no caller treats the files as usable during removal; any
		// error, including a Throwable, is logged at FINE only.
		initialized = false;
		try {
			log.info(msg("DELETING MANIFEST"));
			closeFiles();
			dataFiles.deInitialize();
			props = null;
			// Removal follows the configured soft-delete setting and path.
			ManifestRemoval.removeManifest(getManifestPath(), config.isSoftDelete(), config.getSoftDeletePath(), true);
		} catch (Throwable e) {
			log.log(Level.FINE, msg("Exception during deleteFiles()! " + e), e);
		}
	}

	/**
	 * Points the manifest at a new path. If the path differs, the files are closed and de-initialized, the config paths
	 * are updated, and a later initialize is needed.
	 */
	public synchronized void setNewManifestPath(String manifestPath, String softDeletePath) throws IOException {
		// Compares abstract pathnames without canonicalizing; on a change nothing is reinitialized
		// here, which happens on the next initialize or openManifest.
		if (!manifestFile.equals(new File(manifestPath))) {
			initialized = false;
			closeFiles();
			dataFiles.deInitialize();
			props = null;
			config.updatePaths(manifestPath, softDeletePath);
			setManifestFile(manifestPath);
		} else {
			log.fine(msg("Manifest path is the same...no change necessary."));
		}
	}

	public BackupStats getStats() {
		return stats;
	}

	public synchronized BackupStats initStats() {
		// Returns the stats unchanged when not initialized or when no session can be opened.
		if (initialized) {
			Manifest manifest = openManifest();
			if (manifest != null) {
				try {
					// make sure the file manifest stats are initialized
					manifest.getFileManifest().initStats(false);
					stats.setNumFilesBackedUp(manifest.getFileManifest().getNumSavedFiles());

					BackupArchiveProperties p = getProperties();
					if (p != null) {
						stats.setLastBackupTimestamp(p.getLastBackupTimestamp());
						stats.setManifestSize(getTotalManifestSize());
						stats.setCompactStats(p.getReportCompactStats());
						if (isBackupTarget()) { // initializing client cache props now
							BackupClientProperties cp = (BackupClientProperties) p;
							long nextBackupTimestamp = cp.getNextBackupTimestamp();
							// 172800000 ms is 48 hours. Example: a stored time three days ahead is
							// reset to -1 and stored.
							if (nextBackupTimestamp > System.currentTimeMillis() + 172800000L) {
								// more than 2 days in the future, reset to -1 to re-initialize it
								log.warning(msg("Resetting INVALID nextBackupTimestamp=" + nextBackupTimestamp));
								nextBackupTimestamp = -1L;
								cp.setNextBackupTimestamp(nextBackupTimestamp);
								cp.store();
							}
							stats.setNextBackupTimestamp(nextBackupTimestamp);
							stats.setRemoteManifestSize(cp.getRemoteManifestSize());
						} else { // initializing server cache props now
							BackupServerProperties sp = (BackupServerProperties) p;
							// On the source side the data size is the block archive's data file
							// length, or 0 for other block manifests.
							stats.setDataSize(dataFiles.getBlockDataFileLength());
							stats.setNumFilesScanned(sp.getNumFilesScanned());
							stats.setNumBytesScanned(sp.getNumBytesScanned());
							stats.setNumRemainingFilesToBackup(sp.getNumRemainingFiles());
							stats.setNumRemainingSourceBytes(sp.getNumRemainingBytes());
						}
					}
				} catch (IOException e) {
					DebugException d = new DebugException(msg("Exception during initStats() " + e), e);
					log.log(Level.WARNING, d.getMessage(), d);
				} finally {
					closeManifest(manifest);
				}
			}
		}
		return stats;
	}

	/**
	 * Returns the total size of the manifests...Whatever is known about it.
	 */
	public synchronized long getManifestSize() {
		// Sum of the three data file lengths, or 0 when the data files are not created.
		long total = dataFiles.getSize();
		return total;
	}

	/**
	 * Returns the total disk use for the manifest directory.
	 */
	public synchronized long getTotalManifestSize() {
		// Counts the whole directory on disk, including properties, indicators and stored policy
		// files.
		long total = 0;
		if (manifestFile != null && manifestFile.exists()) {
			total = FileUtility.calcDiskUsage(manifestFile);
		}
		return total;
	}

	public boolean isBackupTarget() {
		return config.isBackupTarget();
	}

	public long getSourceId() {
		return config.getSourceId();
	}

	public long getTargetId() {
		return config.getTargetId();
	}

	public String getIdPair() {
		return idPair;
	}

	/**
	 * Save the backup paths for use with a remote archive
	 */
	public synchronized void saveRemoteBackupPaths(SecurePathSet set) throws IOException {
		File file = new File(getRemoteBackupPathsPath());
		// Replaces any earlier file with the compressed serialized object.
		writeObject(set, file);
	}

	/**
	 * Returns true if remote backup paths are present.
	 */
	public synchronized boolean hasRemoteBackupPaths() {
		File file = new File(getRemoteBackupPathsPath());
		return file.exists();
	}

	/**
	 * Returns the secure backup path set that was previously stored for remote backup to this manifest, null if not
	 * present
	 */
	public synchronized SecurePathSet getRemoteBackupPaths() {
		File file = new File(getRemoteBackupPathsPath());
		return (SecurePathSet) readObject(file, "secure path set");
	}

	/**
	 * Save the retention policy for use with a remote archive
	 */
	public synchronized void saveRemoteRetentionPolicy(RetentionPolicy policy) throws IOException {
		File file = new File(getRetentionPolicyPath());
		writeObject(policy, file);
	}

	/**
	 * Returns true if a remote retention policy is present.
	 */
	public synchronized boolean hasRemoteRetentionPolicy() {
		File file = new File(getRetentionPolicyPath());
		return file.exists();
	}

	/**
	 * Returns the retention policy that was previously stored for remote backup to this manifest, null if not present.
	 */
	public synchronized RetentionPolicy getRemoteRetentionPolicy() {
		File file = new File(getRetentionPolicyPath());
		return (RetentionPolicy) readObject(file, "retention policy");
	}

	private void writeObject(Object object, File file) throws IOException {
		// The old file is deleted before compressing, so if compression or writing throws, no file
		// remains.
		file.delete();
		byte bytes[] = CompressUtility.compressObject(object);
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}

	/**
	 * Returns null for a missing or empty file, and logs and returns null for any exception; the
	 * whole file is read into one array sized by its length cast to int.
	 */
	private Object readObject(File file, String msg) {
		Object object = null;
		FileInputStream in = null;
		try {
			if (file.exists() && file.length() > 0) {
				Stopwatch stopwatch = new Stopwatch();
				in = new FileInputStream(file);
				byte bytes[] = new byte[(int) file.length()];
				in.read(bytes);
				object = CompressUtility.uncompressObject(bytes);
				log.finer(msg("Done loading " + msg + ". time(ms)=" + stopwatch.stop()));
			}
		} catch (Exception e) {
			log.log(Level.WARNING, msg("Exception getting " + msg + "! " + e), e);
		} finally {
			IOUtil.close(in);
		}
		return object;
	}

	/**
	 * Every data file name is resolved inside the manifest directory through
	 * getManifestPath(String).
	 */
	private String getTransactionLogPath() {
		return getManifestPath("cptl");
	}

	public String getFileManifestPath() {
		return getManifestPath("cpfmf");
	}

	public String getBlockManifestPath() {
		return getManifestPath("cpbmf");
	}

	public String getPropertiesFilePath() {
		return getManifestPath("cp.properties");
	}

	public boolean propertiesExists() {
		return new File(getPropertiesFilePath()).exists();
	}

	String getMigration4To5IndicatorPath() {
		return getManifestPath(MigrationIndicator.IND_4_TO_5);
	}

	String getMigration5To6IndicatorPath() {
		return getManifestPath(MigrationIndicator.IND_5_TO_6);
	}
	
	String getMigration6To7IndicatorPath() {
        return getManifestPath(MigrationIndicator.IND_6_TO_7);
    }

	public String getFileHistoryDataFilePath() {
		return getManifestPath("cphdf");
	}

	private String getRemoteBackupPathsPath() {
		return getManifestPath("cpbp");
	}

	private String getRetentionPolicyPath() {
		return getManifestPath("cprp");
	}

	public String getManifestPath(String path) {
		// Example: directory "/data/m" and "cpfmf" give "/data/m/cpfmf".
		return getManifestPath() + "/" + path;
	}

	public String getManifestPath() {
		return manifestFile.getPath();
	}

	private String msg(String msg) {
		return msg + "; " + this;
	}

	/**
	 * Prints out manifest identifier info
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		// Example prefix: "MM[BT 12>34: openCount=0, ..." where BT marks the backup target side
		// and BS the source side.
		b.append("MM[").append(isBackupTarget() ? "BT " : "BS ").append(idPair);
		b.append(": openCount=").append(openCount);
		b.append(", initialized = ").append(initialized);
		b.append(", dataFiles.open = ").append(dataFiles.open);
		b.append(", ").append(manifestFile);
		b.append(", props = ").append(props);
		b.append("]");
		return b.toString();
	}

	public void log() {
		// Dumps details only when the flag is set; a multi-block archive also logs its pointers.
		if (initialized) {
			log.config("ManifestManager=" + this);
			log.config("ManifestManager.dataFiles.size=" + dataFiles.getSize());
			log.config("ManifestManager.dataFiles.tl=" + dataFiles.getTransactionLog());
			log.config("ManifestManager.dataFiles.fmf=" + dataFiles.getFileManifest());
			IBlockManifest bmf = dataFiles.getBlockManifest();
			log.config("ManifestManager.dataFiles.bmf=" + bmf);
			if (bmf != null) {
				log.config("ManifestManager.dataFiles.bmf.length=" + bmf.length());
				if (bmf instanceof IBlockArchive) {
					log.config("ManifestManager.dataFiles.blockDataFileLength="
							+ dataFiles.getBlockDataFileLength());
				}
				if (bmf instanceof MultiBlockArchive) {
					((MultiBlockArchive) bmf).logPointers();
				}
			}
		} else {
			log.config("ManifestManager NOT initialized");
		}
	}

	/**
	 * Pairs a shared manager with the number of getInstance calls that returned it.
	 */
	private static class CacheEntry {
		public ManifestManager manifestManager;
		public int referenceCount;
	}

	static final public String getIdPair(long sourceId, long targetId) {
		// Example: source 12 and target 34 give "12>34".
		return sourceId + ">" + targetId;
	}

	/**
	 * Manages all data files for the manifest instance
	 */
	class DataFiles {

		/**
		 * These fields are assigned together by initDataFiles and cleared together by
		 * deInitialize.
		 */
		private TransactionLog transactionLog;
		private FileManifest fileManifest;
		private IBlockManifest blockManifest;
		private BlockLookupCache blockLookupCache;
		/**
		 * Set only after all three files open, and cleared before any of them close.
		 */
		private boolean open;

		/**
		 * Assigns the manifests based on global settings. Will remove any existing ones and re-create them
		 */
		private void initDataFiles() throws IOException {
			// Any existing files are closed first, with errors logged; the new objects are created
			// here but opened only by openFiles.
			if (transactionLog != null) {
				log.fine(msg("Closing existing data files during initDataFiles!"));
			}
			try {
				closeFiles();
			} catch (Throwable e) {
				log.log(Level.WARNING, msg("Exception closing existing data file during initDataFiles - e=" + e), e);
			}

			transactionLog = new TransactionLog(getTransactionLogPath());
			fileManifest = new FileManifest(getFileManifestPath(), getFileHistoryDataFilePath());
			fileManifest.setModifiedHandler(new FileManifestModifiedHandler());
			// The target side uses a multi-source block manifest with a lookup cache; the source
			// side chooses by manifest version.
			if (config.isBackupTarget()) {
				blockManifest = new MultiSourceBlockManifest(getManifestPath());
				blockLookupCache = new BlockLookupCache((ISourceBlockManifest) blockManifest);
			} else {
				if (getProperties().getManifestVersion() >= 6) {
					BlockArchiveVersion1 version1 = null;
					File bmf = new File(ManifestManager.this.getManifestPath("~bmf"));
					File bdf = new File(ManifestManager.this.getManifestPath("~bdf"));
					// Legacy "~bmf" and "~bdf" files are wrapped only when both exist and are
					// non-empty; an empty pair is deleted.
					if (bmf.exists() && bdf.exists()) {
						if (bmf.length() > 0 && bdf.length() > 0) {
							version1 = new BlockArchiveVersion1(bmf.getPath(), bdf.getPath());
						} else {
							log.info("Removing legacy version 1 files. - bmf=" + bmf + ", bdf=" + bdf);
							bmf.delete();
							bdf.delete();
						}
					}
					// The cast after this branch requires the legacy wrapper to be a
					// MultiBlockArchive, so both variants get the configured maximum data file
					// size.
					if (version1 != null) {
						log.info("Legacy version1 support - version1=" + version1);
						blockManifest = new LegacyMultiBlockArchive(getManifestPath(), version1);
					} else {
						blockManifest = new MultiBlockArchive(getManifestPath());
					}
					((MultiBlockArchive) blockManifest).setMaxBlockDataFileSize(config.getBlockArchiveDataFileSize());
				} else {
					// Versions below 6 use the version 1 files directly, so the 5-to-6 migration
					// runs with this variant.
					String bmfPath = getManifestPath("~bmf");
					String bdfPath = getManifestPath("~bdf");
					blockManifest = new BlockArchiveVersion1(bmfPath, bdfPath);
				}
			}
			// The removal handler is attached to every variant; it acts only on the source side.
			blockManifest.setModifiedHandler(new BlockArchiveHandler());
		}

		private void deInitialize() {
			// Clearing the references makes dataFiles.isInitialized return false, so isInitialized
			// drops the manager's flag.
			closeFiles();
			transactionLog = null;
			fileManifest = null;
			blockManifest= null;
			blockLookupCache = null;
			SystemProperties.gc("deInitialize data files");
		}

		private void openFiles() throws IOException {
			// Opened in this order; if one throws, the earlier ones stay open and the open flag
			// stays false.
			DataFile.open(transactionLog);
			DataFile.open(fileManifest);
			DataFile.open(blockManifest);
			open = true;
		}

		private boolean isInitialized() {
			return isInitialized(transactionLog) && isInitialized(fileManifest) && isInitialized(blockManifest);
		}

		private boolean isInitialized(IDataFile df) {
			// A missing or non-writable file counts as not initialized.
			return df == null || !df.canWrite() ? false : true;
		}

		private void closeFiles() {
			// Cleared before closing so the flag is false even if a close throws.
			open = false;
			DataFile.close(transactionLog);
			DataFile.close(fileManifest);
			DataFile.close(blockManifest);
		}

		public boolean isOpen() {
			return open;
		}

		TransactionLog getTransactionLog() {
			return transactionLog;
		}

		FileManifest getFileManifest() {
			return fileManifest;
		}

		IBlockManifest getBlockManifest() {
			return blockManifest;
		}

		public BlockLookupCache getBlockLookupCache() {
			return blockLookupCache;
		}

		long getSize() {
			long total = 0;
			// A non-null transaction log stands for all three being assigned, since they are set
			// and cleared together.
			if (transactionLog != null) {
				total += transactionLog.length();
				total += fileManifest.length();
				total += blockManifest.length();
			}
			return total;
		}

		long getBlockDataFileLength() {
			// Only block archives have a separate data file; other block manifests report 0.
			if (blockManifest != null && blockManifest instanceof IBlockArchive) {
				return ((IBlockArchive) blockManifest).getBlockDataFileLength();
			} else {
				return 0;
			}
		}

		private class FileManifestModifiedHandler implements FileManifest.IFileManifestModifiedHandler {

			/**
			 * On the source side, removing a file entry truncates that file's backup data; errors
			 * are logged, not thrown.
			 */
			public void fileManifestEntryRemoved(FileId fileId) {
				// if source, and the entry was removed, make sure the block list data gets truncated
				if (!isBackupTarget()) {
					log.info(msg("Truncating file because FMF entry was removed. fileId=" + fileId));
					try {
						manifest.truncateBackupFile(fileId, true);
					} catch (IOException e) {
						DebugException d = new DebugException("Exception truncating backup file - fileId=" + fileId + ", "
								+ e, e);
						log.log(Level.WARNING, d.getMessage(), d);
					}
				}
			}

			/**
			 * Clearing the file manifest also clears the transaction log so the two stay
			 * consistent.
			 */
			public void fileManifestCleared() {
				log.fine(msg("Handled file manifest cleared.  Clearing TX Log. "));
				try {
					manifest.getTxLog().clear();
				} catch (IOException e) {
					DebugException d = new DebugException("Exception clearing TX Log. " + e, e);
					log.log(Level.WARNING, d.getMessage(), d);
				}
			}
		}

		private class BlockArchiveHandler implements IBlockManifest.IBlockManifestHandler {

			/**
			 * On the source side each removed block is recorded as a BlockRemoved transaction
			 * stamped with the current time; failures are logged only.
			 */
			public void blockRemoved(long blockNumber) {
				if (!isBackupTarget()) {
					log.finer(msg("Creating block removed tx. " + blockNumber));
					try {
						manifest.getTxLog().commitTransaction(
								new BlockRemoved(System.currentTimeMillis(), blockNumber));
					} catch (IOException e) {
						DebugException d = new DebugException("Exception creating block removed tx! " + blockNumber
								+ e, e);
						log.log(Level.WARNING, d.getMessage(), d);
					}
				}
			}
		}
	}

	/**
	 * Empty class used only as the lock for loading properties, apart from the lock on this.
	 */
	private static class PropsMonitor {
	}

	/**
	 * Names of marker files in the manifest directory; checkVersionBeforeOpening uses their
	 * presence to recover a version of 0.
	 */
	public interface MigrationIndicator {

		String IND_4_TO_5 = ".4to5ind";
		String IND_5_TO_6 = ".5to6ind";
        String IND_6_TO_7 = ".6to7ind";
	}
}
