/*
 * Keeps one backup manifest directory: where it is, whether it is initialized, and which of its
 * files are open. openManifest runs initialize, which checks the stored version, builds a source-
 * or target-side block manifest, opens the data files through dataFiles, creates the stats and
 * tags the directory. Sessions are counted in openCount: openManifest adds one, closeManifest
 * takes one away, and closeFilesIfUnused closes the files once the count reaches zero. The
 * initialized flag, openCount and the file fields are guarded by the instance monitor, while props
 * is loaded lazily under its own lock. Subclasses supply the concrete manifest, stats and
 * properties objects.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.file.IManifestDataFilesOwner;
import com.renrilin.backup.manifest.file.ManifestDataFiles;
import com.renrilin.backup.manifest.source.BlockLookupCache;
import com.renrilin.backup.manifest.source.MultiSourceBlockManifest;
import com.renrilin.backup.manifest.target.MultiBlockArchive;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.IOUtil;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.util.VolumeEnumerator;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public abstract class ManifestManager implements IArchiveFileNames, IAgentManifestContext, IManifestDataFilesOwner {

    protected static final Logger log = LoggerFactory.getLogger(ManifestManager.class);

    /**
     * Returned by getManifestPath when no manifest directory is set, so getManifestPath(name) then
     * yields "NULL_MANIFEST_PATH/" plus the name.
     */
    public static final String NULL_MANIFEST_PATH = "NULL_MANIFEST_PATH";

    //
    // CONFIG
    //  
    protected final ManifestConfiguration config;
    /**
     * The manifest directory itself; both this and parentFile are null when the configured path is
     * null or has no value.
     */
    private File manifestFile;
    /**
     * Parent of the manifest directory; isAvailable validates it to tell whether the volume
     * holding the manifest is present.
     */
    private File parentFile;

    //
    // PROPS
    //
    private BackupArchiveProperties props;
    /**
     * Lock used only by getProperties, so loading properties holds this object rather than the
     * manager's monitor; callers inside synchronized methods take the monitor first and then this
     * lock.
     */
    private PropsMonitor propsMonitor = new PropsMonitor();

    /**
     * Carries no state; only its identity is used, as a lock.
     */
    @SuppressWarnings("unused")
    private static class PropsMonitor {
    };

    //
    // STATE
    // 
    private boolean initialized;
    /**
     * Transaction log, file manifest and block manifest; this manager is passed in as their owner.
     */
    protected final ManifestDataFiles dataFiles = new ManifestDataFiles(this);
    /**
     * Number of sessions handed out by openManifest; initialize also raises it by one while it
     * sets up, so files opened during setup are not closed partway through.
     */
    private int openCount;
    /**
     * Optional; when non-null it is told each time makeManifestDir actually creates the directory.
     */
    private IManifestManagerHandler handler;
    private final IThrottlerInstance throttler;

    protected FileUtilityService fileUtilityService = new FileUtilityService();

    protected abstract AgentManifest getManifest();

    /**
     * Requires positive source and target ids, which are checked only when assertions are enabled.
     */
    protected ManifestManager(ManifestConfiguration config, IThrottlerInstance throttler) {
        assert config != null;
        assert throttler != null;
        long sourceId = config.getSourceId();
        assert sourceId > 0;
        long targetId = config.getTargetId();
        assert targetId > 0;
        String manifestPath = config.getManifestPath();
        // Runs before config is assigned; this works because setManifestFile uses only
        // fileUtilityService, whose field initializer has already run.
        setManifestFile(manifestPath);
        
        this.config = config;
        // The abstract createBackupStats and createManifest run here, before handler and throttler
        // are assigned, so subclass overrides see both of those fields as null.
        createBackupStats(sourceId, targetId);
        createManifest();
        this.handler = config.getHandler();
        this.throttler = throttler;
        log.info(msg("ManifestManager constructed."));
    }

    protected abstract void createManifest();

    protected abstract void createBackupStats(long sourceId, long targetId);

    public ManifestConfiguration getConfig() {
        return config;
    }

    /**
     * Sets the manifestFile and parentFile.
     * 
     * @param manifestPath
     */
    private void setManifestFile(String manifestPath) {
        // A null or valueless path leaves both files null; isAvailable then returns false, so
        // initialize never gets past its path check.
        if (LangUtils.hasValue(manifestPath)) {
            this.manifestFile = fileUtilityService.newFile(manifestPath);
            this.parentFile = manifestFile.getParentFile();
        } else {
            this.manifestFile = null;
            this.parentFile = null;
        }
    }

    @Override
    public ManifestDataFiles getDataFiles() {
        return dataFiles;
    }

    /**
     * Closes the data files only when no session is still open.
     */
    public void release() {
        closeFilesIfUnused();
    }

    /**
     * Use this method to get an AgentManifest instance.
     * 
     * @return manifest
     */
    public synchronized AgentManifest openManifest() {
        if (initialize()) {
            openCount++;
            // Also reopens the files for a later session if something such as closeFiles has shut
            // them while sessions were counted.
            if (openCount == 1 || !dataFiles.isOpen()) {
                if (log.isTraceEnabled()) {
                    log.trace(msg("Opening files"));
                }
                try {
                    dataFiles.openFiles();
                } catch (FileNotFoundException e) {
                    log.warn(msg("FileNotFoundException!  Setting initialized to FALSE! " + e));
                    // Clearing the flag makes the next openManifest run the full initialize again
                    // instead of reusing a broken state.
                    initialized = false;
                    return null;
                } catch (IOException e) {
                    DebugException d = new DebugException(msg("Problem opening manifest! " + e), e);
                    log.warn(d.getMessage(), d);
                    return null;
                }
            }
            return getManifest();
        }
        log.debug(msg("Attempting to open a manifest and not initialized!"));
        return null;
    }

    public synchronized void closeManifest(AgentManifest manifest) {
        // A null manifest never changes the count, and the count never goes below zero; files stay
        // open until closeFilesIfUnused or release runs.
        if (manifest != null && openCount > 0) {
            openCount--;
        }
    }

    /**
     * 
     * @param path
     * @param reason
     */
    @Override
    public abstract void removeBackupFile(FileId path, AgentManifest.RemoveBackupFileReason reason)
        throws IOException;

    /**
     * @throws IllegalArgumentException
     * 
     */
    public BackupArchiveProperties getProperties() throws IOException {
        // Fast path that takes no lock once the properties have been loaded; the value is checked
        // again inside the lock, so two threads racing here create only one object.
        BackupArchiveProperties current = props;
        if (current != null) {
            return current;
        }
        synchronized (propsMonitor) {
            current = props;
            if (current != null) {
                return current;
            }
            // The manifest path must be valid and its directory must exist or be creatable;
            // otherwise IOException is thrown.
            if (!isAvailable() || !makeManifestDir()) {
                throw new IOException("Invalid BackupArchiveProperties! " + this);
            }

            File propsFile = fileUtilityService.newFile(getPropertiesFilePath());
            try {
                // createProps signals unreadable file contents with IllegalArgumentException,
                // which is handled below.
                current = createProps(propsFile);
            } catch (IllegalArgumentException iae) {
                // If we find an illegal argument, then the props file contains
                // bogus data and we need to pickup the pieces before continuing.
                log.info(
                    "Illegal argument present in properties file, trying to recover by deleting file and recreate; propsFile={}",
                    propsFile);
                // The return value of delete is ignored; if the second createProps also throws
                // IllegalArgumentException, it propagates to the caller.
                propsFile.delete();

                // Once we delete the file, we can re-attempt to create the props
                // object, which should contain initialized values according to
                // the properties class.
                current = createProps(propsFile);
            }
            // The properties are stored before being published to the field, so other threads
            // never see an object that has not been written to disk.
            initProps(current);
            current.store();
            props = current;
            return current;
        }
    }

    protected abstract BackupArchiveProperties createProps(File propsFile) throws IOException;

    /**
     * Sets member vars dependent on props: MaintenanceTimestamps
     * 
     * @param props
     */
    private void initProps(BackupArchiveProperties props) {
        props.initLastMaintenanceTimestamp();
    }

    /**
     * Returns null until getProperties has run, and again after isInitialized, delete or
     * setNewManifestPath has dropped the cached object.
     */
    public BackupArchiveProperties getPropertiesWithoutInitializing() {
        return props;
    }

    /**
     * Affirms that manifestFile and parentFile exist, and opens required files for ManifestDataFiles if they are null
     * 
     * @return isInitialized
     */
    public synchronized boolean initialize() {
        if (!isInitialized()) {
            if (isAvailable() && makeManifestDir()) {
                openCount++;
                try {
                    // Do version check before initializing files. This way we can delete the files
                    // in the event of a different version of manifest.
                    checkVersionBeforeOpening();

                    IMultiBlockManifest blockManifest = createBlockManifest();

                    dataFiles.initDataFiles(blockManifest);
                    dataFiles.openFiles();
                    // Set before the later checks so that their failures are undone in one place
                    // by the catch block below.
                    initialized = true;

                    checkVersion();

                    createBackupStats();

                    // see if this is something that should be tagged, do it
                    tagManifest();

                    log.debug(msg("ManifestManager initialized."));

                } catch (Exception e) {
                    // Any failure rolls back to an uninitialized state and drops the half-built
                    // data files, so the next call starts from scratch.
                    initialized = false;
                    dataFiles.deInitialize();
                    if (e instanceof FileNotFoundException) {
                        log.warn(msg("### FileNotFoundException!  Setting initialized to FALSE! "
                            + e));
                    } else {
                        DebugException d = new DebugException(msg("Problem initializing ManifestManager " + e), e);
                        log.warn(d.getMessage(), d);
                    }
                } finally {
                    // Removes this method's own count; if no caller session is open, the files
                    // opened above are closed again right away.
                    openCount--;
                    closeFilesIfUnused();
                }
            } else {
                // Either the path or its parent is invalid, or the directory could not be created.
                this.initialized = false;
                log.info(msg("Manifest path is invalid: " + manifestFile));
            }
        }
        return initialized;
    }

    private IMultiBlockManifest createBlockManifest() throws IOException {
        IMultiBlockManifest blockManifest;

        // Source side: block lookups go through a cache sized by the configured weak and strong
        // load factors and the strong maximum, and throttled by this manager's throttler.
        if (isSourceManifest()) {
            MultiSourceBlockManifest multiManifest = new MultiSourceBlockManifest(getManifestPath());

            float weakLF = getConfig().getWeakCacheLoadFactor();
            float strongLF = getConfig().getStrongCacheLoadFactor();
            int strongMax = getConfig().getStrongCacheMaxSize();

            BlockLookupCache cache = new BlockLookupCache(multiManifest, weakLF, strongLF, strongMax, throttler);
            multiManifest.setBlockLookupCache(cache);
            blockManifest = multiManifest;

        } else {
            // Target side: getProperties may create the properties file here; archives older than
            // version SIX are refused.
            if (getProperties().getManifestVersionLegacy() < BackupArchiveProperties.ArchiveVersion.SIX) {
                throw new DebugRuntimeException("Archive version is < {}", BackupArchiveProperties.ArchiveVersion.SIX);
            }
            long id = getSourceId();
            // The target-side archive is bound to this manager's source id, and its data files are
            // split at the configured size.
            MultiBlockArchive multiBlockArchive = new MultiBlockArchive(getManifestPath(), id);
            multiBlockArchive.setMaxBlockDataFileSize(getConfig().getBlockArchiveDataFileSize());

            blockManifest = multiBlockArchive;
        }

        return blockManifest;
    }

    /**
     * Creates a mandatory directory at a config given file location
     * 
     * @return exists
     */
    private boolean makeManifestDir() {
        File manifestFile = this.manifestFile;
        if (manifestFile != null) {
            if (!manifestFile.exists()) {
                File parentFile = this.parentFile;
                if (parentFile != null && confirmParent(parentFile)) {
                    boolean created = fileUtilityService.mkdir(manifestFile);
                    if (created) {
                        log.info(msg("Manifest directory created."));
                        if (handler != null) {
                            handler.manifestDirCreated(this);
                        }
                    }
                    // False when mkdir fails; the handler is notified only for a directory that
                    // was actually created.
                    return created;
                }
                log.warn(msg("Parent is invalid when making manifest directory!"));
                return false;
            }
            return true;
        }
        // A null manifest file counts as success here; callers pair this check with isAvailable,
        // which rejects null.
        return true;
    }

    /**
     * Returns whether we are initialized and have a manifest directory, also inspects filesOpen
     * 
     * @return initialized
     */
    public synchronized boolean isInitialized() {
        // if we have ever initialized, verify the files, otherwise it is not worth doing more work
        if (initialized) {

            // This will verify the files, if anything happened to mount point,
            // the file pointers, etc. they will be null
            this.initialized = isAvailableAndExists() && dataFiles.isInitialized();

            // not initialized so lets clear our props object
            if (!initialized) {
                props = null;
            }
        }
        return initialized;
    }

    /**
     * @return whether the manager has previously been initialized, without verifying the underlying manifest directory
     */
    public boolean isInitializedWithoutConfirming() {
        return this.initialized;
    }

    /**
     * @return whether the manifest is available and its directory exists
     */
    public boolean isAvailableAndExists() {
        // manifestFile cannot be null here, because isAvailable has already returned true.
        return isAvailable() && manifestFile.exists();
    }

    /**
     * Checks the manifest path variable
     * 
     * @return isAvailable as a boolean
     */
    public boolean isAvailable() {
        File manifestFile = this.manifestFile;
        File parentFile = this.parentFile;
        return manifestFile != null && parentFile != null && isParentValid(parentFile);
    }

    /**
     * True whenever a path has been set, even if its volume is absent.
     */
    public boolean isUsable() {
        File manifestFile = this.manifestFile;
        return manifestFile != null;
    }

    /**
     * @param parentFile to check
     * @return valid
     */
    protected boolean isParentValid(File parentFile) {
        // On macOS, for a parent that lies on a named volume, the volume check replaces the plain
        // existence result.
        boolean valid = parentFile.exists();
        if (SystemProperties.isOs(Os.Macintosh)) {
            String safePath = fileUtilityService.getSafePath(parentFile, Os.Macintosh);
            String volumeName = fileUtilityService.getMacVolumeName(safePath);
            if (volumeName != null) {
                // check if its a valid volume: i.e. not blank or an invalid mount
                valid = VolumeEnumerator.isValidVolume(fileUtilityService.newFile("/Volumes//" + volumeName));
            }
        }
        return valid;
    }

    /**
     * Checks the parent file
     * 
     * @param parentFile
     * @return isValid
     */
    protected boolean confirmParent(File parentFile) {
        return parentFile.exists();
    }

    public synchronized void closeFilesIfUnused() {
        // Nothing happens while sessions are open or files are already closed; an uninitialized
        // manager also leaves its files as they are.
        if (openCount <= 0 && dataFiles.isOpen()) {
            if (isInitializedWithoutConfirming()) {
                if (log.isTraceEnabled()) {
                    log.trace(msg("No open manifest sessions, closing files"));
                }
                closeFiles();
            } else {
                if (log.isTraceEnabled()) {
                    log.trace(msg("ManifestManager is not initialized...skipping closeFilesIfUnused()."));
                }
            }
        }
    }

    /**
     * Closes the files regardless of open sessions and resets the count to zero; a later
     * openManifest then sees a count of one and reopens them.
     */
    public synchronized void closeFiles() {
        if (log.isTraceEnabled()) {
            log.trace(msg("Physically closing Manifest and files."));
        }
        dataFiles.closeFiles();
        openCount = 0;
    }

    /**
     * @throws IOException
     * 
     */
    private void checkVersionBeforeOpening() throws IOException {

        if (getProperties().getManifestVersionLegacy() >= BackupArchiveProperties.MANIFEST_VERSION) {
            return;
        }

        // upgrade from version 0 (dest side)
        if (getProperties().getManifestVersionLegacy() == 0) {
            if (isSourceManifest()) {
                // we don't care to protect sources from having a delete, but we can warn/log it
                log.warn(msg("MANIFEST VERSION IS 0 on source-side, DELETING CACHE!"));
                // delete clears props and initialized, so the getProperties calls later in
                // initialize reload the properties and recreate the directory.
                delete();

            } else {
                // Indicator files are checked newest first. If both .6to7ind and .5to6ind exist,
                // the version becomes MANIFEST_VERSION and the older marker is ignored.
                if (fileUtilityService.newFile(getMigration6To7IndicatorPath()).exists()) {
                    log.warn(msg("MANIFEST VERSION IS 0 on dest-side, .6to7ind exists so setting to 7!"));

                    getProperties().setManifestVersion(BackupArchiveProperties.MANIFEST_VERSION);
                    getProperties().store();
                    log.warn(msg("...DONE setting to 7"));

                } else if (fileUtilityService.newFile(getMigration5To6IndicatorPath()).exists()) {
                    log.warn(msg("MANIFEST VERSION IS 0 on dest-side, .5to6ind exists so setting to 6!"));

                    getProperties().setManifestVersion(BackupArchiveProperties.ArchiveVersion.SIX);
                    getProperties().store();
                    log.warn(msg("...DONE setting to 6"));

                } else if (fileUtilityService.newFile(getMigration4To5IndicatorPath()).exists()) {
                    log.warn(msg("MANIFEST VERSION IS 0 on dest-side, .4to5ind exists so setting to 5!"));

                    getProperties().setManifestVersion(BackupArchiveProperties.ArchiveVersion.FIVE);
                    getProperties().store();
                    log.warn(msg("...DONE setting to 5"));

                } else {
                    // no block data files
                    log.warn(msg("MANIFEST VERSION IS 0 on dest-side, setting to 4!"));

                    // No indicator file at all means the archive has no block data files, which is
                    // recorded as version FOUR.
                    getProperties().setManifestVersion(BackupArchiveProperties.ArchiveVersion.FOUR);
                    getProperties().store();
                    log.warn(msg("...DONE setting to 4"));
                }
            }
        } else if (getProperties().getManifestVersionLegacy() < BackupArchiveProperties.MANIFEST_VERSION) {
            // A nonzero version older than MANIFEST_VERSION cannot be migrated here, so
            // initialization fails with this exception.
            throw new DebugRuntimeException(msg("MANIFEST NO LONGER SUPPORTED - manifestVersion=" +
                getProperties().getManifestVersionLegacy() ));
        }
    }

    /**
     * A second check, made after the files are open, that rejects any stored version below
     * MANIFEST_VERSION.
     */
    private void checkVersion() throws IOException {

        if (getProperties().getManifestVersionLegacy() < BackupArchiveProperties.MANIFEST_VERSION) {
            throw new DebugRuntimeException("Got unexpected manifest version " + getProperties().getManifestVersionLegacy());
        }

    }

    /**
     * Clear the manifest and properties.
     * 
     * @return success
     */
    public synchronized boolean clear() {
        AgentManifest manifest = openManifest();
        if (manifest != null) {
            try {
                log.info(msg("CLEARING MANIFEST"));
                manifest.clearManifest();

                getProperties().clear();

                getStats().reset();

                return true;
            } catch (Exception e) {
                log.warn(msg("Problem during clear()! " + e), e);
            } finally {
                closeManifest(manifest);
                closeFilesIfUnused();
            }
        } else {
            log.info(msg("Attempting to clear and failed to open manifest!"));
        }
        return false;
    }

    /**
     * Deletes the manifest and releases all file pointers.
     */
    public synchronized void delete() {
        // With soft delete configured, the manifest is removed with code DELETED; otherwise no
        // code is passed.
        SoftDeleteCode softDeleteCode = config.isSoftDelete() ? SoftDeleteCode.DELETED : null;
        delete(softDeleteCode);
    }

    /**
     * Same as {@link #delete()} above, but takes the soft delete code to use; null means no soft delete.
     * 
     * @param softDeleteCode
     */
    public synchronized void delete(SoftDeleteCode softDeleteCode) {
        initialized = false;

        try {
            log.info(msg("DELETING MANIFEST"
                + (softDeleteCode != null ? " *SOFT DELETE* softDeleteCode=" + softDeleteCode : "")));

            closeFiles();

            dataFiles.deInitialize();
            this.props = null;

            ManifestRemoval.removeManifest(getManifestPath(), softDeleteCode, true);

        } catch (Throwable e) {
            log.debug(msg("Problem during deleteFiles()! " + e), e);
        }
    }

    /**
     * Start using a new manifest path.
     * 
     * @param manifestPath
     */
    public synchronized void setNewManifestPath(String manifestPath) {
        // Two null paths mean nothing changes; a null on only one side always counts as a change.
        if (manifestFile == null && manifestPath == null) {
            if (log.isTraceEnabled()) {
                log.trace(msg("Manifest paths are both NULL...no change necessary."));
            }
            return;
        }

        // Compares File objects by path; two spellings of the same directory count as different
        // and trigger a reset.
        boolean isChanged = manifestFile == null || manifestPath == null || !manifestFile.equals(fileUtilityService.newFile(manifestPath));
        if (isChanged) {
            log.info(msg("Setting new manifestPath=" + manifestPath));

            // Performs the same in-memory teardown as delete, but leaves the old directory on
            // disk; the next initialize works against the new path.
            this.initialized = false;
            closeFiles();

            dataFiles.deInitialize();
            this.props = null;
            // The config is updated first so that later lookups through config see the new path.
            this.config.updatePaths(manifestPath);
            setManifestFile(manifestPath);

        } else {
            if (log.isTraceEnabled()) {
                log.trace(msg("Manifest path is the same...no change necessary."));
            }
        }
    }

    public abstract BackupStats getStats();

    public abstract BackupStats createBackupStats();

    /**
     * Returns manifest file-size.
     */
    public synchronized long getManifestSize() {
        return dataFiles.getSize();
    }

    /**
     * Returns total manifest directory size, or -1 if the manifest directory is not available.
     */
    public synchronized long getTotalManifestSize() {
        // -1 means the directory or its volume is unavailable; otherwise this is the disk usage of
        // the whole directory tree.
        long total = -1L;
        if (isAvailableAndExists()) {
            total = fileUtilityService.calcDiskUsage(manifestFile);
        }
        return total;
    }

    /**
     * Drop a tag file named after the source id in the manifest directory of target-side manifests.
     */
    private void tagManifest() {

        if (!isSourceManifest()) {

            String sourceGuidStr = "" + getSourceId();
            File idPath = fileUtilityService.newFile(getManifestPath(sourceGuidStr));

            if (!idPath.exists()) {
                FileOutputStream out = null;
                try {
                    out = fileUtilityService.newFileOutputStream(idPath);
                    // The bytes come from the platform default charset; for the decimal digits of
                    // an id this gives one byte per digit.
                    out.write(sourceGuidStr.getBytes());
                    out.flush();
                } catch (Exception e) {
                    log.warn("Failed to tag manifest folder! idPath=" + idPath);
                } finally {
                    IOUtil.close(out);
                }
                log.info(msg("Manifest tagged."));
            }
        }
    }

    public boolean isSourceManifest() {
        return config.isSourceManifest();
    }

    public BackupId getBackupId() {
        return config.getBackupId();
    }

    public long getSourceId() {
        return config.getSourceId();
    }

    public long getTargetId() {
        return config.getTargetId();
    }

    /**
     * Replaces any existing file with the compressed, serialized collection.
     */
    public synchronized void saveSecurePathSets(Collection<SecurePathSet> securePathSets) throws IOException {
        File file = fileUtilityService.newFile(getSecurePathSetsPath());
        writeObject(securePathSets, file);
    }

    public synchronized boolean hasSecurePathSets() {
        File file = fileUtilityService.newFile(getSecurePathSetsPath());
        return file.exists();
    }

    /**
     * Reads the current format first, which is a collection. If that yields nothing, the file is
     * read again as a single legacy object, wrapped in a list and saved back in the current
     * format. Returns null when both reads fail or the file is absent.
     */
    public synchronized Collection<SecurePathSet> getSecurePathSets() {
        File file = fileUtilityService.newFile(getSecurePathSetsPath());
        Collection<SecurePathSet> paths = null;
        try {
            // readObject handles its own errors and returns null; an exception caught here comes
            // from the cast when the stored object is not a Collection.
            paths = (Collection<SecurePathSet>) readObject(file, "secure path sets");
        } catch (Exception e) {
            log.warn(msg("Problem getting secure path sets, try legacy. " + e));
        }

        if (paths == null) {
            try {
                SecurePathSet legacy = (SecurePathSet) readObject(file, "legacy secure path set");
                if (legacy != null) {
                    log.info(msg("Adding legacy secure path " + legacy));
                    paths = new ArrayList<SecurePathSet>();
                    paths.add(legacy);

                    // put it back to upgrade
                    saveSecurePathSets(paths);
                }
            } catch (Exception e) {
                DebugException d = new DebugException(msg("Problem getting legacy secure path set. " + e), e);
                log.warn(d.getMessage(), d);
            }
        }

        return paths;
    }

    public synchronized void saveRemoteRetentionPolicy(RetentionPolicy retentionPolicy)
        throws IOException {
        File file = fileUtilityService.newFile(getRetentionPolicyPath());
        writeObject(retentionPolicy, file);
    }

    public synchronized boolean hasRemoteRetentionPolicy() {
        File file = fileUtilityService.newFile(getRetentionPolicyPath());
        return file.exists();
    }

    /**
     * Returns null when the file is missing, empty, unreadable or holds an object of another type.
     */
    public synchronized RetentionPolicy getRemoteRetentionPolicy() {
        RetentionPolicy policy = null;
        try {
            File file = fileUtilityService.newFile(getRetentionPolicyPath());
            policy = (RetentionPolicy) readObject(file, "retention policy");
        } catch (Exception e) {
            DebugException d = new DebugException(msg("Problem getting retention policy. " + e), e);
            log.warn(d.getMessage(), d);
        }
        return policy;
    }

    /**
     * Replaces the file with the compressed, serialized object.
     * 
     * @param object
     * @param file
     * @throws IOException
     */
    private void writeObject(Object object, File file) throws IOException {
        // The old file is removed before compression, so an exception from compressing or writing
        // leaves no file behind.
        file.delete();
        byte[] bytes = CompressUtility.compressObject(object);

        try (FileOutputStream out = fileUtilityService.newFileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /**
     * Reads a compressed, serialized object from the file; null if missing, empty or unreadable.
     * 
     * @param file
     * @param msg
     * @return
     */
    private Object readObject(File file, String msg) {
        Object object = null;
        FileInputStream in = null;
        try {
            // A missing or zero-length file is treated the same way and yields null without an
            // attempt to read it.
            if (file.exists() && file.length() > 0) {
                Stopwatch st = new Stopwatch();

                in = fileUtilityService.newFileInputStream(file);
                // The whole file is read into a single array sized from its length.
                byte[] bytes = new byte[(int) file.length()];
                in.read(bytes);
                object = CompressUtility.uncompressObject(bytes);

                log.trace(msg("Done loading " + msg + ". time(ms)=" + st.stop()));
            }
        } catch (Exception e) {
            // Read and decompression errors are logged and swallowed, so callers only see a null
            // result.
            log.warn(msg("Problem getting " + msg + "! " + e));
        } finally {
            IOUtil.close(in);
        }
        return object;
    }

    public String getTransactionLogPath() {
        return getManifestPath(TX_LOG_NAME);
    }

    public String getFileManifestPath() {
        return getManifestPath(FILE_MANIFEST_NAME);
    }

    public String getPropertiesFilePath() {
        return getManifestPath(PROPERTIES_NAME);
    }

    public boolean propertiesExists() {
        return fileUtilityService.newFile(getPropertiesFilePath()).exists();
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

    public String getHistoryDataFilePath() {
        return getManifestPath(HISTORY_DATA_FILE_NAME);
    }

    private String getSecurePathSetsPath() {
        return getManifestPath(BACKUP_PATHS_NAME);
    }

    private String getRetentionPolicyPath() {
        return getManifestPath(RETENTION_POLICY_NAME);
    }

    /**
     * Joins with "/" on every platform; with no manifest set, the result starts with
     * NULL_MANIFEST_PATH.
     */
    public String getManifestPath(String path) {
        return getManifestPath() + "/" + path;
    }

    public String getManifestPath() {
        return this.manifestFile != null ? manifestFile.getPath() : NULL_MANIFEST_PATH;
    }

    /**
     * 
     * @return a String representing the absolute path to the parent directory of this ManifestManager
     */
    public String getManifestParentAbsolutePath() {
        return this.parentFile != null ? parentFile.getAbsolutePath() : NULL_MANIFEST_PATH;
    }
    
    /**
     * Appends this manager's state to the message.
     * 
     * @param msg
     * @return
     */
    protected String msg(String msg) {
        // Every log line gets this manager's current state appended, via toString.
        return msg + "; " + this;
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        // BT is written for a source-side manifest and BS for a target-side one, followed by the
        // backup id.
        b.append("MM[").append(isSourceManifest() ? "BT " : "BS ").append(getBackupId());
        b.append(": openCount=").append(openCount);
        b.append(", initialized = ").append(initialized);
        b.append(", dataFiles.open = ").append(dataFiles.open);
        b.append(", ").append(manifestFile);
        b.append("]");
        return b.toString();
    }

    /**
     * Logs current state of this ManifestManager
     */
    public void log() {
        // Dumps state only when the flag is set; it does not re-verify the files first.
        if (initialized) {
            log.info("ManifestManager={}", this);
            log.info("ManifestManager.props={}", props);
            log.info("ManifestManager.dataFiles.size={}", dataFiles.getSize());
            log.info("ManifestManager.dataFiles.tl={}", dataFiles.getTransactionLog());
            log.info("ManifestManager.dataFiles.fmf={}", dataFiles.getFileManifest());
            IMultiBlockManifest bmf = dataFiles.getBlockManifest();
            log.info("ManifestManager.dataFiles.bmf={}", bmf);
            if (bmf != null) {
                log.info("ManifestManager.dataFiles.bmf.length={}", bmf.length());
                if (bmf instanceof MultiBlockArchive) {
                    log.info("ManifestManager.dataFiles.blockDataFileLength={}", dataFiles.getBlockDataFileLength());
                    ((MultiBlockArchive) bmf).getSiloManager().logPointers();
                }
            }
            // The cast holds because createBlockManifest always builds a MultiSourceBlockManifest
            // for source-side manifests.
            if (isSourceManifest()) {
                log.info("ManifestManager.dataFiles.blockCache={}",
                         ((MultiSourceBlockManifest) dataFiles.getBlockManifest()).getPossiblyUninitializedBlockLookupCache());
            }
        } else {
            log.info("ManifestManager NOT initialized");
        }
    }

    /**
     * Marker file names in the manifest directory, read by checkVersionBeforeOpening to tell which
     * migration a version-0 target archive last completed.
     */
    public interface MigrationIndicator {

        static final String IND_4_TO_5 = ".4to5ind";
        static final String IND_5_TO_6 = ".5to6ind";
        static final String IND_6_TO_7 = ".6to7ind";
    }

    /**
     * Supplied through the configuration; its single callback fires from makeManifestDir after the
     * directory is created.
     */
    public interface IManifestManagerHandler {

        /**
         * Callback when the manifest dir is initially created
         * 
         * @param manifestManager
         */
        public void manifestDirCreated(ManifestManager manifestManager);

    }

}
