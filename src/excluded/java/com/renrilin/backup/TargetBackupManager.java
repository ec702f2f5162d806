package com.renrilin.backup;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.identity.IBackupSourceIdentity;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceManager;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.event.QueuePublisher;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Throttler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles target services, i.e. storage, for backup sources. This class manages the backup entities, the backup work
 * queue and the publishing of backup events.
 */
public abstract class TargetBackupManager implements IBackupManager {

    private static final Logger log = Logger.getLogger(TargetBackupManager.class.getName());

    private static final String DELETED = ".DELETED";
    /** Used for sending and receiving messages */
    private final IMessageProvider provider;

    /** Destination identity */
    private final IBackupIdentity self;

    /** The manager configuration */
    private final BackupConfig backupConfig;

    /** The private key associated with this destination */
    private byte[] privateKey;
    private byte[] encryptedPrivateKey;

    /** Maps entity keys to entities */
    private final Map<String, BackupEntity> entities;

    /**
     * Null until setUp runs.
     */
    private QueuePublisher publisher;

    private boolean started;

    /**
     * null means backup is enabled; any other value is the reason it is disabled.
     */
    private BackupNotReadyCode backupDisabledCode;

    private ILicense license;

    private boolean idle;

    private boolean setUp;

    private BackgroundWorkQueue workQueue;

    private boolean currentBackupEntitySiteLocal;

    private final ArchiveMaintenanceManager maintenanceManager;
    private final VolumeWatcher volumeWatcher;
    private final Throttler throttler;

    /**
     * Routes config change events to the handleEvent methods of this manager.
     */
    private final IListener listener = new Listener(this);

    protected TargetBackupManager(BackupManagerContext context) {
        // A new manager starts in idle mode.
        this.idle = true;
        this.entities = new HashMap<String, BackupEntity>();
        this.provider = context.getProvider();
        this.self = context.getSelf();
        this.backupConfig = context.getBackupConfig();
        this.volumeWatcher = context.getVolumeWatcher();
        this.throttler = new Throttler(1000L);
        this.maintenanceManager = context.getMaintenanceManager();
        // init receives this manager before any subclass constructor has run.
        this.maintenanceManager.init(this);
    }

    /* (non-Javadoc)
     * @see com.renrilin.backup.IBackupManager#getConfig()
     */
    public BackupConfig getConfig() {
        return this.backupConfig;
    }

    public Class<? extends ManifestManager> getManifestManagerClass() {
        return ManifestManager.class;
    }

    public ArchiveMaintenanceManager getMaintenanceManager() {
        return this.maintenanceManager;
    }

    public VolumeWatcher getVolumeWatcher() {
        return this.volumeWatcher;
    }

    public Throttler getThrottler() {
        return this.throttler;
    }

    public void setPrivateKeys(byte[] key, byte[] encryptedKey) {
        this.privateKey = key;
        this.encryptedPrivateKey = encryptedKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    /**
     * Expose the private key for the passed backupEntity if it is valid to do so.
     * 
     * @param backupEntity backup entity to check
     * @return private key or null if the private key should not be exposed for the corresponding backup entity
     */
    public byte[] getPrivateKey(BackupEntity backupEntity) {
        // Only an entity with the same owner receives the key; every other entity gets null.
        if (backupEntity.isSameOwner()) {
            return privateKey;
        }
        return null;
    }

    public byte[] getEncryptedPrivateKey() {
        return encryptedPrivateKey;
    }

    public IBackupIdentity getSelf() {
        return self;
    }

    public abstract BackupSourceIdentityProperties getBackupSourceIdentityProperties();

    public void enqueueBackupWork(ABackupWork work) {
        if (this.workQueue != null) {
            this.workQueue.enqueue(work);
        }
    }

    public RetentionPolicy getRetentionPolicy(BackupEntity backupEntity) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.renrilin.backup.IBackupManager#setUp(com.renrilin.auth.ILicense, java.util.Collection, com.renrilin.backup.event.IBackupListener, byte[], byte[])
     */
    public synchronized void setUp(ILicense license, Collection<IBackupSourceIdentity> sourceIdentities, IBackupListener backupListener,
                    byte[] destinationPrivateKey, byte[] encryptedDestinationPrivateKey) {
        assert (license != null);
        assert (backupListener != null);
        assert (sourceIdentities != null);

        this.license = license;

        this.setPrivateKeys(destinationPrivateKey, encryptedDestinationPrivateKey);

        // The publisher only exists from here on; before setUp, addBackupListener, sendEvent and
        // sendEventSynchronously do nothing.
        this.publisher = new QueuePublisher("BM" + this.hashCode());
        // Before setUp there is no queue, and enqueueBackupWork drops work without notice.
        this.workQueue = new BackgroundWorkQueue(backupConfig.numBackupWorkers.getValue());

        // The listener is added before the backup sources are created
        addBackupListener(backupListener);

        for (IBackupSourceIdentity source : sourceIdentities) {
            try {
                // addToRelated is false here because every source built in this loop gets its own
                // related list at creation, so back-links to the other sources are not needed.
                createBackupSource(source, false);
            } catch (BackupException e) {
                // A source that fails is logged and skipped, and the remaining sources are still
                // created.
                log.log(Level.WARNING, "Exception creating backup source! source=" + source + ", - e=" + e, e);
            }
        }

        // Either rate change re-applies the throttle for the current mode through handleEvent.
        backupConfig.idleThrottleRate.addListener(listener, BackupConfig.Events.IdleThrottleRateModifiedEvent.class);
        backupConfig.activeThrottleRate.addListener(listener, BackupConfig.Events.ActiveThrottleRateModifiedEvent.class);
        this.volumeWatcher.start();
        // The flag is set only after sources, listeners and the volume watcher are in place.
        this.setUp = true;
    }

    /* (non-Javadoc)
     * @see com.renrilin.backup.IBackupManager#tearDown()
     */
    public synchronized void tearDown() {
        // Throttle listeners registered in setUp are removed first so that rate changes no longer
        // reach this manager.
        backupConfig.idleThrottleRate.removeListener(listener);
        backupConfig.activeThrottleRate.removeListener(listener);
        this.volumeWatcher.stop();
        if (this.publisher != null)
            this.publisher.close();

        closeBackupEntities();

        // The work queue is closed only after all entities are closed.
        if (this.workQueue != null) {
            this.workQueue.close();
        }
        this.setUp = false;

        SystemOut.info(this.getClass(), "tearDown", "Backup torn down.");
    }

    public synchronized boolean isSetUp() {
        return setUp;
    }

    /* (non-Javadoc)
     * @see com.renrilin.backup.IBackupManager#start()
     */
    public synchronized void start() {
        // The started flag makes repeated start calls no-ops.
        if (!isStarted()) {
            this.started = true;

            // All sources are made ready before maintenance starts.
            backupReady(true, BackupNotReadyCode.NOT_AVAILABLE);

            maintenanceManager.start();
        }
    }

    /* (non-Javadoc)
     * @see com.renrilin.backup.IBackupManager#stop()
     */
    public synchronized void stop() {
        if (isStarted()) {
            this.started = false;

            // Maintenance stops before the sources are made not ready, the reverse of start.
            maintenanceManager.stop();

            backupReady(false, BackupNotReadyCode.NOT_AVAILABLE);
        }
    }

    public synchronized boolean isBackupEnabled() {
        return backupDisabledCode == null;
    }

    public synchronized BackupNotReadyCode getBackupDisabledCode() {
        return backupDisabledCode;
    }

    /**
     * Enables or disables backup for all backup sources, starting or stopping the maintenance manager and passing the
     * ready state on to the sources.
     * <p>
     * Sending enable=true clears any previously set <code>BackupNotReadyCode</code>.
     * <p>
     * Sending enable=false stores the passed code as the reason backup is disabled.
     * 
     * @param enable <code>true</code> if backup should be ready, <code>false</code> if not
     * @param notReadyCode reason that backup is disabled (not ready)
     */
    public synchronized void enableBackup(boolean enable, BackupNotReadyCode notReadyCode) {
        logEnter("enableBackup", "previous backupDisabledCode=" + this.backupDisabledCode + ", enable=" + enable + ", notReadyCode="
                        + notReadyCode);

        if (enable) {
            backupDisabledCode = null;
            // Enabling always restarts maintenance, whether or not backup was already enabled.
            maintenanceManager.start();
        } else {
            backupDisabledCode = notReadyCode;
            maintenanceManager.stop();
        }
        // Disabling with a null notReadyCode trips this assertion when assertions are on, and
        // leaves isBackupEnabled() reporting true, so callers must pass a code whenever enable is
        // false.
        assert (enable ? (backupDisabledCode == null) : (backupDisabledCode != null));
        backupReady(enable, notReadyCode);
    }

    /* (non-Javadoc)
     * @see com.renrilin.backup.IBackupManager#addBackupListener(com.renrilin.backup.event.IBackupListener)
     */
    public void addBackupListener(IBackupListener listener) {
        if (this.publisher != null)
            this.publisher.addListener(new Listener(listener), IBackupEvent.class);
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /* (non-Javadoc)
     * @see com.renrilin.backup.IBackupManager#getLicense()
     */
    public ILicense getLicense() {
        return license;
    }

    /**
     * See {@link IBackupManager#isSourceBackupAllowed()}.
     * 
     * @return true always; subclasses may override
     */
    public boolean isSourceBackupAllowed() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.renrilin.backup.IBackupManager#setLicense(com.renrilin.auth.ILicense)
     */
    public void setLicense(ILicense license) {
        this.license = license;
    }

    public boolean isCurrentBackupEntitySiteLocal() {
        return currentBackupEntitySiteLocal;
    }

    public final synchronized void setCurrentBackupEntitySiteLocal(boolean currentBackupEntitySiteLocal, String msg) {
        if (this.currentBackupEntitySiteLocal != currentBackupEntitySiteLocal) {
            this.currentBackupEntitySiteLocal = currentBackupEntitySiteLocal;
            log.info("Setting site local to " + currentBackupEntitySiteLocal + "; " + msg);
            // The throttle is only re-applied when the site-local value actually changes.
            idleCheck();
        }
    }

    public void sendEvent(IBackupEvent event) {
        if (this.publisher != null)
            this.publisher.send(event);
    }

    public void sendEventSynchronously(IBackupEvent event) {
        if (this.publisher != null)
            this.publisher.sendSynch(event);
    }

    /**
     * This method creates or retrieves the <code>BackupSource</code> for the <code>IBackupSourceIdentity</code> that is
     * passed in. If a <code>BackupSource</code> does not currently exist for the passed source, it creates one, adds
     * it to the backup entities mapping and adds the sources that are related to this
     * <code>IBackupSourceIdentity</code> to the new <code>BackupSource</code>, allowing the source to coordinate with
     * the other sources.
     * 
     * @param source the <code>IBackupSourceIdentity</code> used to create the <code>BackupSource</code>
     * @return the <code>BackupSource</code> created from the <code>IBackupSourceIdentity</code>
     * @throws BackupException thrown if creation of <code>BackupSource</code> fails due to problems creating the
     *             <code>BackupSource</code>
     */
    public BackupSource createBackupSource(IBackupSourceIdentity source) throws BackupException {
        return this.createBackupSource(source, true);
    }

    private synchronized BackupSource createBackupSource(IBackupSourceIdentity source, boolean addToRelated) throws BackupException {
        if (finer()) {
            logEnter("createBackupSource", "source" + source + ", addToRelated=" + addToRelated);
        }

        try {
            // A second create for a guid that is already mapped returns the existing source and
            // leaves its related sources unchanged.
            BackupSource backupSource = getBackupSource(source.getGuid());
            if (backupSource == null) {
                // getManifestPath throws for a missing path, and the catch below wraps that in a
                // BackupException.
                backupSource = new BackupSource(new BackupEntityContext(this, getManifestPath(source), source, self));

                addBackupEntity(backupSource);
                log.fine("Backup source created - " + backupSource);

                // A null result means the source has no related sources.
                Collection<IBackupSourceIdentity> relatedSources = getRelatedSourceIdentities(source.getGuid());
                if (relatedSources != null) {
                    backupSource.addRelatedSources(relatedSources);
                    if (addToRelated) {
                        // Back-links are added only to related sources that already exist; the
                        // missing ones are logged at FINER and skipped.
                        for (IBackupSourceIdentity relatedSource : relatedSources) {
                            BackupSource relatedBackupSource = getBackupSource(relatedSource.getGuid());
                            if (relatedBackupSource != null) {
                                relatedBackupSource.addRelatedSource(source);
                            } else {
                                log.finer("BackupSource NOT FOUND for relatedSource=" + relatedSource);
                            }
                        }
                    }
                }
            } else {
                log.info("Backup source already exists during create...using existing - " + backupSource);
            }

            return backupSource;
        } catch (Exception e) {
            // Every exception, runtime ones included, leaves this method as a BackupException.
            throw new BackupException("Exception creating backup source! source=" + source + ", - e=" + e, e);
        }
    }

    protected String getManifestPath(IBackupSourceIdentity source) {
        String manifestPath = source.getManifestPath();
        // Both a null and an empty manifest path are rejected.
        if (!LangUtils.hasValue(manifestPath)) {
            throw new RuntimeException("Manifest path is required! - source=" + source);
        }
        return manifestPath;
    }

    protected String getSoftDeletePath(IBackupSourceIdentity source) {
        // A manifest path of "/data/m" gives "/data/m.DELETED".
        return getManifestPath(source) + DELETED;
    }

    /**
     * @return True if this TargetManager is specifically for hosted accounts
     */
    public abstract boolean isHostedDestination();

    /**
     * Returns the related <code>IBackupSourceIdentities</code> for the specified source. The related sources are
     * added to the source's <code>BackupSource</code>.
     * 
     * @param sourceGuid the guid for the source
     * @return the <code>IBackupSourceIdentities</code> for the passed source guid. Null if none exist.
     */
    protected abstract Collection<IBackupSourceIdentity> getRelatedSourceIdentities(long sourceGuid);

    /**
     * Connect the <code>Session</code> to the <code>BackupSource</code> given it's sourceGuid. If a backupSource was
     * found, calls {@link BackupSource#connect(Session)}
     * 
     * @param sourceGuid Source guid to connect
     * @param session Session to connect
     * @return true if a backupSource was found (and thus connected), false otherwise (no session or no BackupSource
     *         for sourceGuid)
     */
    public boolean connectSource(long sourceGuid, Session session) {
        if (finer()) {
            logEnter("connectSource", "sourceGuid=" + sourceGuid + ", session=" + session);
        }

        // A null session returns false without looking up the source.
        if (session == null) {
            log.warning("Session is null while connecting sourceGuid=" + sourceGuid);
            return false;
        }

        BackupSource backupSource = getBackupSource(sourceGuid);
        if (backupSource != null) {
            backupSource.connect(session);
            return true;
        } else {
            log.warning("No backup source for sourceGuid=" + sourceGuid);
        }
        return false;
    }

    /**
     * Authorize the <code>BackupSource</code> for the specified source and set it backup ready.
     * 
     * <p>
     * Calls {@link BackupSource#authorize()}
     * 
     * @param sourceGuid the guid of the source to authorize
     * @return the <code>BackupSource</code>, or null if none exists for the guid
     */
    public BackupSource authorizeSource(long sourceGuid) {
        if (finer()) {
            logEnter("authorizeSource", "sourceGuid=" + sourceGuid);
        }

        final BackupSource backupSource = getBackupSource(sourceGuid);
        if (backupSource != null) {
            backupSource.authorize();
            // The source is authorized first, then set ready.
            backupSource.backupReady(BackupNotReadyCode.NOT_AVAILABLE);
        } else {
            log.warning("No BackupSource for sourceGuid=" + sourceGuid);
        }

        return backupSource;
    }

    /**
     * Disconnect the <code>BackupEntity</code> <code>Session</code> for all of the <code>BackupEntities</code> with
     * given uid.
     * 
     * @param uid the specified destination uid. Used to look up the internal backup entities with the destination uid
     *            when determining what entities to disconnect.
     * @param session the specified session to disconnect
     * 
     * @return true if at least one backup entity was disconnected.
     */
    public boolean disconnect(long uid, Session session) {
        // uid must be positive; only the assertion checks this.
        assert (uid > 0);
        boolean disconnected = false;

        Collection<BackupEntity> copy = getBackupEntities(uid);
        for (BackupEntity entity : copy) {
            // The disconnect call comes first in the OR so that every matching entity is
            // disconnected, even after an earlier one has returned true.
            disconnected = entity.disconnect(session) || disconnected;
        }

        return disconnected;
    }

    /**
     * Returns the average send rate of the IMessageProvider. Delegates to
     * {@link MessageProvider#getAverageSendRate()} (if it is a {@link MessageProvider}), otherwise 0.
     */
    protected double getAverageSendRate() {
        // For any other provider type the rate reads as 0 and setSendRateLimit does nothing.
        if (provider instanceof MessageProvider) {
            return ((MessageProvider) provider).getAverageSendRate();
        }
        return 0;
    }

    /**
     * Sets the rate limit of the IMessageProvider in bytes/second. Delegates to
     * {@link MessageProvider#setSendRateLimit(long)} (if it is a {@link MessageProvider}).
     */
    protected void setSendRateLimit(long bytesPerSecond) {
        if (provider instanceof MessageProvider) {
            ((MessageProvider) provider).setSendRateLimit(bytesPerSecond);
        }
    }

    /**
     * Returns a copy of the <code>BackupEntities</code> that are being tracked.
     * 
     * @return a list copy of the tracked <code>BackupEntities</code>
     */
    public List<BackupEntity> getEntities() {
        // The list is copied under the lock so that callers can iterate it without holding the
        // map.
        synchronized (this.entities) {
            return new ArrayList<BackupEntity>(this.entities.values());
        }
    }

    /**
     * Retrieves the <code>BackupEntity</code> used for a particular destination and source. This method determines the
     * entity to be retrieved looking up the key. It then attempts to find the entity based on that key.
     * 
     * @param backupTarget true if the entity is a backup target
     * @param sourceId the id for the particular source
     * @param targetId the id for the particular target
     * 
     * @return the <code>BackupEntity</code> maintained for the relationship of the specified parameters
     */
    protected BackupEntity getBackupEntity(boolean backupTarget, long sourceId, long targetId) {
        synchronized (this.entities) {
            String key = getKey(backupTarget, sourceId, targetId);
            return (this.entities.get(key));
        }
    }

    /**
     * Adds a <code>BackupEntity</code> to the internal entity mappings. Used mostly on source creation.
     * 
     * @param entity the entity to be added
     */
    protected void addBackupEntity(BackupEntity entity) {
        synchronized (entities) {
            entities.put(getKey(entity), entity);
        }
    }

    /**
     * Removes a BackupEntity from the possible set of used entities. Operates using the passed off information to
     * recreate the key used to store the entity.
     * 
     * @param backupTarget true if the entity is a backup target
     * @param sourceId the id of the source that defines the entity
     * @param targetId the id of the target that defines the entity
     * @return true if we found the proper backup entity and removed it, false if we were unable to find it.
     * 
     * @see BackupEntity#closeEntity()
     */
    protected boolean removeBackupEntity(boolean backupTarget, long sourceId, long targetId) {
        BackupEntity entity = null;
        synchronized (entities) {

            // remove the entity if it is there
            entity = entities.remove(getKey(backupTarget, sourceId, targetId));
        }

        // close the entity
        if (entity != null)
            entity.closeEntity();

        return (entity != null);
    }

    /**
     * Removes the backup entity and deletes its manifest from disk
     * 
     * @param entity the entity to delete
     * @return true if the entity was found and deleted
     */
    protected boolean deleteBackupEntity(BackupEntity entity) {
        synchronized (entities) {
            // entity now refers to the mapped instance for this key, or null if none is mapped, in
            // which case nothing is deleted and false is returned.
            entity = entities.remove(getKey(entity));
        }

        if (entity != null) {
            // Order: close the entity, delete its manifest, then turn off backup use.
            log.info("DELETING backup entity! - entity=" + entity);
            // close the entity
            entity.closeEntity();

            // delete the manifest directory
            entity.getManifestMgr().delete();

            // unregister the backup entity, disable backup usage
            entity.setUsingForBackup(false, true);
        }

        return (entity != null);
    }

    /**
     * Returns the <code>BackupEntities</code> currently being managed that are named to the passed in session
     * 
     * @param session the name of the session to use to determine which entities have been used
     * @return <code>ArrayList</code> of all <code>BackupEntities</code> with the named passed session
     */
    protected Collection<BackupEntity> getBackupEntities(Session session) {
        List<BackupEntity> found = new ArrayList<BackupEntity>();
        synchronized (this.entities) {
            for (BackupEntity entity : this.entities.values()) {
                Session s = entity.getSession();
                // Entities without a session never match.
                if (s != null && s.equals(session)) {
                    found.add(entity);
                }
            }
        }

        return found;
    }

    /**
     * Returns the <code>BackupEntities</code> currently being managed whose remote id is the passed uid
     * 
     * @param uid the remote id to look for
     * @return <code>ArrayList</code> of all <code>BackupEntities</code> with the passed remote id
     */
    protected Collection<BackupEntity> getBackupEntities(long uid) {
        List<BackupEntity> found = new ArrayList<BackupEntity>();
        synchronized (this.entities) {
            for (BackupEntity entity : this.entities.values()) {
                if (entity.getRemoteId() == uid) {
                    found.add(entity);
                }
            }
        }

        return found;
    }

    /**
     * Close down all of the BackupEntities tracked by this manager
     */
    protected void closeBackupEntities() {
        // Unlike removeBackupEntity, the entities here are closed while the map lock is held.
        synchronized (this.entities) {
            Iterator<BackupEntity> iter = this.entities.values().iterator();
            while (iter.hasNext()) {
                BackupEntity entity = iter.next();
                // Removing through the iterator avoids ConcurrentModificationException; the map is
                // empty when the loop ends.
                iter.remove();

                entity.closeEntity();
            }
        }
    }

    /**
     * Returns the <code>BackupEntities</code> currently being managed
     * 
     * @return <code>ArrayList</code> of all <code>BackupEntities</code>
     */
    public List<BackupEntity> getBackupEntities() {
        synchronized (this.entities) {
            return new ArrayList<BackupEntity>(this.entities.values());
        }
    }

    /**
     * Returns a list of all of the current <code>BackupSources</code>.
     * 
     * @return the list of all of the <code>BackupSources</code> in this manager. If no <code>BackupSources</code> exist,
     *         the returned list will be size 0.
     */
    public List<BackupSource> getBackupSources() {
        List<BackupSource> copy;

        synchronized (this.entities) {
            // Sized for all entities, although BackupTargets are left out of the copy.
            copy = new ArrayList<BackupSource>(this.entities.size());
            for (BackupEntity entity : this.entities.values()) {
                if (entity instanceof BackupSource) {
                    copy.add((BackupSource) entity);
                }
            }
        }
        return copy;
    }

    public boolean isRemoteRestoreInProgress() {
        List<BackupSource> sources = getBackupSources();
        for (BackupSource backupSource : sources) {
            if (backupSource.isRemoteRestoring()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the <code>BackupSource</code> for the given guid. If one for the specified guid does not exist in the
     * local entity mapping null will be returned.
     * 
     * @param sourceId the guid for a source used for source lookup
     * @return the <code>BackupSource</code> for the passed guid. Null if one does not exist for the specified guid.
     */
    public BackupSource getBackupSource(long sourceId) {
        // Sources are keyed with this destination's guid as the target id.
        BackupEntity entity = getBackupEntity(false, sourceId, self.getGuid());

        return (entity != null && (entity instanceof BackupSource) ? (BackupSource) entity : null);
    }

    /**
     * Called to set the backup ready status of all of the current backup sources. If the client is setting backup ready,
     * then all of the sources currently maintained internally are set. Likewise if the client is setting backup not
     * ready, all of the sources are set to not ready.
     * 
     * @param notReadyCode the code passed on to each source
     */
    public void backupReady(boolean ready, BackupNotReadyCode notReadyCode) {
        // Iterating a copy means sources can be added or removed during the callbacks without
        // breaking the loop.
        Collection<BackupSource> copy = getBackupSources();
        for (BackupSource source : copy) {
            if (ready) {
                source.backupReady(notReadyCode);
            } else
                source.backupNotReady(notReadyCode);
        }
    }

    /**
     * Removes the backup source with the given guid.
     * 
     * @param sourceId the guid that specifies what source to remove
     */
    public void removeBackupSource(long sourceId) {
        removeBackupEntity(false, sourceId, self.getGuid());
    }

    /**
     * Deletes the given backup source and its manifest from disk.
     * 
     * @param source the source to remove
     */
    public void deleteBackupSource(BackupSource source) {
        deleteBackupEntity(source);
    }

    /**
     * This method sets the <code>TargetBackupManager</code> to be busy and applies the active throttle rate to the
     * throttler when it is greater than 0.
     */
    public void setActive() {

        this.idle = false;
        // The configured rate is scaled by 10, e.g. a rate of 50 gives a run duration of 500; a
        // rate of zero or less leaves the throttler's previous duration in place.
        int activeRunDuration = backupConfig.activeThrottleRate.getValue() * 10;
        if (activeRunDuration > 0) {
            this.throttler.setRunDuration(activeRunDuration);
        } else {
            log.finest("activeRunDuration is 0, not setting in throttler");
        }
    }

    /**
     * This method sets the <code>TargetBackupManager</code> to be idle and applies the idle throttle rate to the
     * throttler.
     * 
     * @param force not used
     */
    public void setIdle(boolean force) {
        // force has no effect.
        this.idle = true;
        // Unlike the active rate, the idle rate is applied even when it is zero.
        int idleRunDuration = backupConfig.idleThrottleRate.getValue() * 10;
        this.throttler.setRunDuration(idleRunDuration);
    }

    /**
     * @return Returns idle
     */
    public boolean isIdle() {
        return idle;
    }

    /**
     * Re-applies the throttle rate for the current mode without changing the idle flag; it runs
     * when either rate changes or when site-local changes.
     */
    protected final void idleCheck() {
        if (isIdle()) {
            setIdle(false);
        } else {
            setActive();
        }
    }

    /**
     * Creates a mapping key to uniquely identify an <code>BackupEntity</code> backup source and destination uid pair
     * 
     * @param entity the entity over which the mapping key is created
     * @return the key created from the entity type, the source id and the target id
     */
    protected String getKey(BackupEntity entity) {
        return getKey(entity instanceof BackupTarget, entity.getSourceId(), entity.getTargetId());
    }

    /**
     * The rate change is read from the config inside idleCheck, so the event itself carries
     * nothing needed here.
     */
    public void handleEvent(BackupConfig.Events.IdleThrottleRateModifiedEvent event) {
        idleCheck();
    }

    public void handleEvent(BackupConfig.Events.ActiveThrottleRateModifiedEvent event) {
        idleCheck();
    }

    protected final String getKey(boolean backupTarget, long sourceId, long targetId) {
        // Keys look like "BS12|34" for source 12 with target 34; the BS/BT prefix keeps a source
        // and a target with the same ids apart, and the "|" keeps ids 1,23 apart from 12,3.
        return ((backupTarget ? "BT" : "BS") + sourceId + "|" + targetId);
    }

    protected static final boolean fine() {
        return log.isLoggable(Level.FINE);
    }

    protected static final boolean finer() {
        return log.isLoggable(Level.FINER);
    }

    private void logEnter(String method, Object obj) {
        log.entering("TargetBackupManager", method, obj);
    }

    /**
     * Dump this manager, its entities, maintenance manager and volume watcher to the logs with {@link Level#CONFIG}.
     */
    public void log() {
        log.config("TargetBackupManager=" + this);
        log.config("TargetBackupManager.self=" + self);
        log.config("TargetBackupManager.license=" + license);
        log.config("TargetBackupManager.provider=" + provider);

        for (BackupEntity entity : entities.values()) {
            log.config("+++++++++++++++");
            log.config("TargetBackupManager.backupEntity=" + entity);
            log.config("TargetBackupManager.backupEntity.stats=" + entity.getManifestMgr().getStats());
            entity.getManifestMgr().log();
        }

        maintenanceManager.log();
        volumeWatcher.log();
    }

    /* (non-Javadoc)
     * @see com.renrilin.backup.IBackupManager#hasCapacity(long)
     */
    public boolean hasCapacity(long guid) {
        return true;
    }

    public boolean isBlocked(long guid) {
        return false;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("TargetBackupManager[");
        buffer.append("setUp = ").append(setUp);
        buffer.append(", started = ").append(started);
        buffer.append(", idle = ").append(idle);

        boolean backupEnabled = isBackupEnabled();
        buffer.append(", backupEnabled = ").append(backupEnabled);
        if (!backupEnabled) {
            buffer.append(", backupDisabledCode = ").append(backupDisabledCode);
        }

        buffer.append(", throttler = ").append(throttler);

        buffer.append("]");
        return buffer.toString();
    }
}
