package com.renrilin.backup;

import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeyEncryptor;
import com.renrilin.archive.key.IArchiveKeySerializer;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.permission.Permissions;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.BackupSetDestinationsChangedEvent;
import com.renrilin.backup.event.BackupSetPathsChangedEvent;
import com.renrilin.backup.event.BackupSetRetentionPolicyChangedEvent;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileRemoveDoneEvent;
import com.renrilin.backup.event.backup.ManifestCreatedEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.CacheMaintenanceEvent;
import com.renrilin.backup.event.manifest.ErrorRescanEvent;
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
import com.renrilin.backup.exclusions.SourceCodeExclusionService;
import com.renrilin.backup.handler.restoretool.RestoreToolProxy;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.input.IShadowFileProvider;
import com.renrilin.backup.manifest.FileContentsThread;
import com.renrilin.backup.manifest.IBackupFile;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.ManifestVolumeHandler;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.manifest.source.SourceManifestManager;
import com.renrilin.backup.manifest.target.ArchiveMaintenanceManager;
import com.renrilin.backup.manifest.target.TargetManifestManager;
import com.renrilin.backup.path.BackupSetsManager;
import com.renrilin.backup.path.IScanStats;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.selector.BackupSelector;
import com.renrilin.crypto.jce.ICryptoFallback;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.event.QueuePublisher;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.hash.IDigestValue;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.net.ITrafficShapingListener;
import com.renrilin.os.RootPaths;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.queue.ABackgroundWork;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.throttle.IThrottlerService;
import com.renrilin.throttle.LoggingNoOpThrottlerInstance;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

/**
 * Owns the backup clients and servers keyed by source and target pair, the work queues and the
 * event publisher, and drives them through setUp, start, stop and tearDown.
 */
public abstract class BackupManager
    implements IBackupManager, IBackupListener, IScanProxy, IBatteryBlockedProxy {
  private static final Logger log = LoggerFactory.getLogger(BackupManager.class);

  /**
   * Milliseconds taken off the backup frequency to get the retry delay for a failed file.
   */
  protected static final long FILE_RETRY_DELAY_OFFSET = 10000;

  private final PeerLayer peerLayer;

  private final IBackupIdentity self;

  private final BackupConfig backupConfig;

  /**
   * Keyed by "source|target" and guarded by synchronising on the map itself.
   */
  protected final Map<String, IBackupClient> backupClients = new HashMap<String, IBackupClient>();
  private final Map<String, IBackupServer> backupServers = new HashMap<String, IBackupServer>();

  private QueuePublisher publisher;
  private volatile boolean started;
  /**
   * Null means backup is enabled, and any value is the reason it is not.
   */
  private BackupNotReadyCode backupNotReadyCode;

  private ILicense license;

  /**
   * Starts idle, so the first idleCheck applies the idle rate.
   */
  private volatile boolean idle = true;

  private volatile boolean setUp;

  private BackgroundWorkQueue workQueue;
  private BackgroundWorkQueue replaceQueue;

  private final ArchiveMaintenanceManager maintenanceManager;

  private final VolumeWatcher volumeWatcher;

  /**
   * Empty until initThrottleService runs. Volatile because the throttler supplier reads it from
   * other threads.
   */
  private volatile Optional<IThrottlerService> throttlerService;

  private final IBackupClientFactory backupClientFactory;

  private final BackupSetsManager backupSetsManager;
  private final BackupSelector backupSelector;
  private final RootPaths roots;
  private BackupCiphers backupCiphers;

  protected final IListener listener = new Listener(this);

  private ManifestVolumeHandler manifestVolumeHandler;

  private final List<ITrafficShapingListener> rateLimitListeners =
      new ArrayList<ITrafficShapingListener>();

  private final Supplier<IShadowFileProvider> vssSupplier;

  private final Supplier<IThrottlerService> throttlerServiceSupplier;

  private final ICryptoFallback cryptoFallback;

  private final Supplier<SourceCodeExclusionService> sourceCodeExclusionServiceSupplier;

  protected BackupManager(BackupManagerContext ctx) {
    this(ctx, Optional.empty());
  }

  protected BackupManager(BackupManagerContext ctx, Optional<BackupSetsManager> backupSetsManager) {
    this.peerLayer = ctx.getPeerLayer();
    this.self = ctx.getSelf();
    this.backupConfig = ctx.getBackupConfig();
    this.volumeWatcher = ctx.getVolumeWatcher();
    this.throttlerService = Optional.empty();
    this.backupClientFactory = ctx.getBackupClientFactory();
    this.maintenanceManager = ctx.getMaintenanceManager();
    // init receives this before roots, backupSetsManager and the other fields below are assigned.
    // The same holds for the BackupSetsManager and BackupSelector created from this.
    this.maintenanceManager.init(this);

    roots = new RootPaths();
    this.backupSetsManager = backupSetsManager.orElse(new BackupSetsManager(this));
    backupSelector = new BackupSelector(this);
    // Both suppliers defer to the context, so the current value is read at each client creation or
    // throttler initialisation.
    vssSupplier = ctx::getVss;
    throttlerServiceSupplier = ctx::getThrottlerService;
    cryptoFallback = ctx.getCryptoFallback();
    sourceCodeExclusionServiceSupplier = ctx.getSourceCodeExclusionServiceSupplier();
  }

  final QueuePublisher getPublisher() {
    return publisher;
  }

  public BackupConfig getConfig() {
    return backupConfig;
  }

  public final ArchiveMaintenanceManager getMaintenanceManager() {
    return maintenanceManager;
  }

  public final VolumeWatcher getVolumeWatcher() {
    return volumeWatcher;
  }

  /**
   * Does any necessary lazy initialization once the BackupEntity has been initialized. Default is
   * not to do anything.
   */
  public void performBackupEntityCheck() {
    // most BackupManagers do not need to perform a BackupEntity check.
  }

  @Deprecated
  public Supplier<IThrottlerInstance> getThrottlerInstanceSupplier() {
    // The supplier reads the field on every get, so it picks up a throttler service set later.
    // Until then each get returns a new no-op logging instance.
    return () -> {
      if (throttlerService.isPresent()) {
        return throttlerService.get().getBackupThrottlerInstance();
      }
      return new LoggingNoOpThrottlerInstance();
    };
  }

  public String getThrottlerInfo() {
    if (throttlerService.isPresent()) {
      return throttlerService.get().getInfo();
    }
    log.trace("throttle() called, but IThrottlerService was unavailable",
        new DebugRuntimeException());
    // Returned whenever no throttler service is available.
    return "Unthrottled";
  }

  public final IBackupIdentity getSelf() {
    return self;
  }

  /**
   * Get the data key for this BackupEntity using the provided data key info.
   *
   * @param be
   * @param dataKeyInfo
   * @return the data key, or null if it can't be determined
   */
  public IArchiveKey getDataKey(IBackupEntity be, DataKeyInfo dataKeyInfo) {
    IArchiveKey dataKey = null;

    // only backup servers with data key info can provide a data key
    if (dataKeyInfo != null && be instanceof IBackupServer) {
      // get the secure archive key from the backup server
      IEncryptedArchiveKey encryptedDataKey = ((IBackupServer) be).getSecureDataKey();

      if (encryptedDataKey != null) {
        // securely wrapped with PrivatePasswordKey...
        if (SecurityKeyType.PrivatePassword.equals(dataKeyInfo.getType())) {
          String password = dataKeyInfo.getInfo();
          IArchiveKeyAbstractFactory factory =
              ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
          IArchiveKeyEncryptor encryptor =
              factory.createPasswordBasedArchiveKeyEncryptor(cryptoFallback, password);
          dataKey = encryptedDataKey.getArchiveKey(encryptor);
        }
      } else {
        if (SecurityKeyType.CustomKey.equals(dataKeyInfo.getType())) {
          IArchiveKeyAbstractFactory factory =
              ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
          IArchiveKeySerializer serializer = factory.createArchiveKeySerializer();
          dataKey = serializer.deserialize(dataKeyInfo.getInfo());
        }
      }
    }
    return dataKey;
  }

  public abstract BackupSourceIdentityProperties getBackupSourceIdentityProperties(
      long sourceGuid);

  public final void enqueueBackupWork(ABackupWork work) {
    // Work queued before setUp creates the queues is discarded silently.
    if (workQueue != null) {
      workQueue.enqueue(work);
    }
  }

  public final void enqueueReplaceWork(ABackupWork work) {
    if (replaceQueue != null) {
      replaceQueue.enqueue(work);
    }
  }

  public void resetWorkQueues() {
    log.info("Resetting work queue", new Object[0]);
    // Entities are collected by id pair, so each one's session is closed once however many of its
    // work items were queued. Queued items that are not backup work are dropped without closing
    // anything.
    HashMap<String, IBackupEntity> cleared = new HashMap<>();
    if (workQueue != null) {
      clearWorkQueue(workQueue, cleared);
    }
    if (replaceQueue != null) {
      clearWorkQueue(replaceQueue, cleared);
    }
    log.info("Resetting work queue- num to disconnect=" + cleared.size(), new Object[0]);
    for (IBackupEntity be : cleared.values()) {
      log.info("Resetting work queue: disconnecting " + be.getIdPair(), new Object[0]);
      be.closeSession(IBackupEntity.CloseSessionReason.RESET_WORK_QUEUE);
    }
  }

  private void clearWorkQueue(BackgroundWorkQueue queue, HashMap<String, IBackupEntity> cleared) {
    for (ABackgroundWork item : queue.clear()) {
      if (item instanceof ABackupWork) {
        ABackupWork bw = (ABackupWork) item;
        IBackupEntity be = bw.getBackupEntity();
        cleared.put(be.getIdPair(), be);
      }
    }
  }

  /**
   * Returns the retention policy for this backup manager.
   *
   * @return retention policy
   */
  @SuppressWarnings("UnusedParameters")
  public RetentionPolicy getRetentionPolicy(IBackupEntity backupEntity) {
    return null;
  }

  protected void initThrottleService() {
    throttlerService = Optional.ofNullable(throttlerServiceSupplier.get());
    // Reapplies the current idle or active priority to the newly obtained service. Until this
    // runs, throttlerService stays empty.
    idleCheck();
    log.info("Set backup throttler service to {}", throttlerService);
  }

  /*
   * Register with the preferences so we recalculate the throttling given values.
   */
  private void addConfigListeners() {
    backupConfig.idleThrottleRate
        .addListener(listener, BackupConfig.Events.IdleThrottleRateModifiedEvent.class);
    backupConfig.activeThrottleRate
        .addListener(listener, BackupConfig.Events.ActiveThrottleRateModifiedEvent.class);
  }

  private void removeConfigListeners() {
    backupConfig.idleThrottleRate.removeListener(listener);
    backupConfig.activeThrottleRate.removeListener(listener);
  }

  public boolean isSetUp() {
    return setUp;
  }

  private void setBackupSystemStarted(boolean started) {
    // Both clients and servers receive the started flag.
    for (IBackupClient entity : getBackupClients()) {
      entity.setBackupSystemStarted(started);
    }
    for (IBackupServer entity : getBackupServers()) {
      entity.setBackupSystemStarted(started);
    }
  }

  /**
   * @return whether backup is enabled. if disabled the {@link #getBackupNotReadyCode() not ready
   *         code} will explain
   */
  public boolean isBackupEnabled() {
    return getBackupNotReadyCode() == null;
  }

  /**
   * @return the reason(s) backup is "not ready" (disabled) or <code>null</code> if it IS enabled
   */
  public BackupNotReadyCode getBackupNotReadyCode() {
    return backupNotReadyCode;
  }

  public void setBackupNotReadyCode(BackupNotReadyCode code) {
    this.backupNotReadyCode = code;
  }

  public IListener addBackupListener(IBackupListener listener) {
    if (publisher != null) {
      IListener newListener = new Listener(listener);
      publisher.addListener(newListener, IBackupEvent.class);
      return newListener;
    }
    // Listeners can only be added after setUp has created the publisher.
    throw new RuntimeException("Publisher not set.  Listener not added.");
  }

  public void removeBackupListener(IListener listener) {
    if (publisher != null) {
      publisher.removeListener(listener);
    }
  }

  public boolean addTrafficShapingListener(ITrafficShapingListener listener) {
    synchronized (rateLimitListeners) {
      return rateLimitListeners.add(listener);
    }
  }

  public boolean removeTrafficShapingListener(ITrafficShapingListener listener) {
    synchronized (rateLimitListeners) {
      return rateLimitListeners.remove(listener);
    }
  }

  /**
   * @return whether the backup clients' stats are the V1 ones: while no backup client is a v3 one (ARCHIVE_V3)
   */
  public boolean shouldUseV1Stats() {
    for (IBackupClient client : getBackupClients()) {
      if (client.getArchiveType() == com.renrilin.backup.identity.ArchiveType.ARCHIVE_V3) {
        return false;
      }
    }
    return true;
  }

  public boolean isStarted() {
    return started;
  }

  public ILicense getLicense() {
    return license;
  }

  /**
   * Whether backups are allowed to run on this computer
   *
   * @return
   */
  public abstract boolean isSourceBackupAllowed();

  public void sendEvent(IBackupEvent event) {
    // Events sent before setUp are dropped.
    if (publisher != null) {
      publisher.send(event);
    }
  }

  public void sendEventSynchronously(IBackupEvent event) {
    if (publisher != null) {
      publisher.sendSynch(event);
    }
  }

  /**
   * Create a backup source given the source computer and the destination computer.
   *
   * @param source
   * @return IBackupSource that was created or found
   * @throws BackupException
   */
  public IBackupServer createBackupServer(IBackupIdentity source)
      throws BackupException {
    return createBackupServer(source, true);
  }

  /**
   * Create a backup source given the source computer and the destination computer.
   *
   * @param source
   * @param addToRelated flag to indicate whether or not this source should be added to related
   *        sources
   * @return IBackupSource that was created or found
   * @throws BackupException
   */
  private IBackupServer createBackupServer(IBackupIdentity source, boolean addToRelated)
      throws BackupException {
    log.trace("createBackupServer(): source={}, addToRelated={}", source, addToRelated);
    try {
      String manifestPath = buildManifestPath(source);

      long allottedCapacity = source.getAllotted();
      boolean allottedForAllRelated = source.isAllottedForAllRelated();
      boolean isUsingForBackup = source.isSource();

      // If the source is a child, flip it: we become the source and the child becomes the target
      boolean child = source.isChild();

      IBackupIdentity target;
      if (child) {
        log.debug("Child server, flipping to be the client. " + source, new Object[0]);
        target = source;
        source = self;
      } else {
        target = self;
      }

      boolean created = false;
      IBackupServer backupSource;
      // Lookup and insert share one lock, so concurrent calls for the same source and target pair
      // end up with a single entity. Only the caller that created it goes on to initialise the
      // archive and related sources, and that work runs outside the lock.
      synchronized (backupServers) {
        backupSource = getBackupServer(source.getGuid(), target.getGuid());
        if (backupSource == null) {
          BackupEntityContext ctx =
              new BackupEntityContext(this, manifestPath, source, target);
          backupSource = new BackupServerV1(ctx, isUsingForBackup);
          addBackupServer(backupSource);
          created = true;
          log.debug("Backup server created - " + backupSource, new Object[0]);
        }
      }

      // Capacity is reapplied on every call, including when the server already existed, so a later
      // call updates the allotment.
      backupSource.setAllottedCapacity(allottedCapacity, allottedForAllRelated);

      // if this source was created, initialize the archive and buddy-up with related sources!
      if (created) {
        backupSource.initializeArchive();

        if (!child) {
          // An identity with its own source guid looks up related sources by that guid and
          // includes itself among them. It is never cross-added into the others.
          boolean isOverridingSource = source.getSourceGuid() != null;
          long actualSourceGuid =
              isOverridingSource ? source.getSourceGuid() : source.getGuid();

          // now buddy-up with the related sources
          boolean includeSelfInRelatedIdentities = isOverridingSource;
          // By default the lookup returns null, so no related sources are linked unless a subclass
          // supplies them.
          Collection<IBackupIdentity> relatedSources =
              getRelatedSourceIdentities(actualSourceGuid, includeSelfInRelatedIdentities);
          if (relatedSources != null) {
            backupSource.addRelatedSources(relatedSources);

            // we are being requested to cross-add the new source to the related sources
            if (addToRelated && !isOverridingSource) {
              // The related servers are looked up under the same target, which is this machine
              // because the child case was excluded above.
              for (IBackupIdentity relatedSource : relatedSources) {
                IBackupServer relatedBackupSource =
                    getBackupServer(relatedSource.getGuid(), target.getGuid());
                if (relatedBackupSource != null) {
                  relatedBackupSource.addRelatedSource(source);
                } else {
                  log.trace("BackupServer NOT FOUND for relatedSource=" + relatedSource,
                      new Object[0]);
                }
              }
            }
          }
        }
      }
      return backupSource;
    } catch (Exception e) {
      throw new BackupException("Problem creating backup server! source=" + source
          + ", - e=" + e, e);
    }
  }

  /**
   * Connect a sending session to the backup manager (client)
   *
   * @param sourceGuid
   * @param targetGuid
   * @param session
   * @return <code>true</code> if the connection was successful
   */
  public boolean connectServer(long sourceGuid, long targetGuid, ISession session) {
    log.trace("connectServer(): sourceGuid={}, session={}", sourceGuid, session);
    if (session == null) {
      log.warn("Session is null while connecting sourceGuid=" + sourceGuid, new Object[0]);
      return false;
    }

    IBackupServer backupSource = getBackupServer(sourceGuid, targetGuid);
    if (backupSource == null) {
      // not found yet, try it again in a second
      log.warn("Backup server not found, wait 1s & retry for sourceGuid=" + sourceGuid,
          new Object[0]);
      // A server that is not registered yet gets one retry after 1 second. The wait blocks the
      // calling thread, and if the second lookup also fails the method returns false.
      ThreadUtils.delay(1000);
      backupSource = getBackupServer(sourceGuid, targetGuid);
    }

    if (backupSource != null) {
      backupSource.connectToSession(session);
      return true;
    } else {
      log.warn("No backup server for sourceGuid=" + sourceGuid, new Object[0]);
    }
    return false;
  }

  /**
   * Authorize the specified sending session
   *
   * @param sourceGuid
   * @param targetGuid
   * @return the server if found
   */
  public IBackupServer authorizeServer(long sourceGuid, long targetGuid) {
    log.trace("authorizeServer(): sourceGuid={}", sourceGuid);
    IBackupServer backupSource = getBackupServer(sourceGuid, targetGuid);
    if (backupSource != null) {
      backupSource.authorize();
      // After authorisation the server is told backup is ready.
      backupSource.backupReady(BackupNotReadyCode.NOT_AVAILABLE);
    } else {
      log.warn("No BackupServer for sourceGuid=" + sourceGuid, new Object[0]);
    }
    return backupSource;
  }

  /**
   * @return the average global send rate
   */
  public double getAverageSendRate() {
    return peerLayer.getAverageGlobalSendRate();
  }

  protected void setGlobalWriteRateLimit(long bytesPerSecond) {
    peerLayer.setGlobalWriteRateLimit(bytesPerSecond);

    ITrafficShapingListener.TrafficShapingEvent event =
        new ITrafficShapingListener.TrafficShapingEvent(bytesPerSecond);
    // Listeners are notified while the list lock is held, so add and remove calls wait until
    // notification ends.
    synchronized (rateLimitListeners) {
      for (ITrafficShapingListener listener : rateLimitListeners) {
        listener.handleEvent(event);
      }
    }
  }

  public long getGlobalWriteRateLimit() {
    return peerLayer.getGlobalWriteRateLimit();
  }

  private void addBackupServer(IBackupServer entity) {
    synchronized (backupServers) {
      backupServers.put(key(entity), entity);
    }
  }

  private void addBackupClient(IBackupClient entity) {
    synchronized (backupClients) {
      backupClients.put(key(entity), entity);
    }
  }

  private Collection<IBackupClient> getBackupClients(long uid) {
    List<IBackupClient> found = new ArrayList<IBackupClient>();
    for (IBackupClient entity : getBackupClients()) {
      if (entity.getRemoteId() == uid) {
        found.add(entity);
      }
    }
    return found;
  }

  private Collection<IBackupServer> getBackupServers(long uid) {
    List<IBackupServer> found = new ArrayList<IBackupServer>();
    for (IBackupServer entity : getBackupServers()) {
      if (entity.getRemoteId() == uid) {
        found.add(entity);
      }
    }
    return found;
  }

  private void closeBackupClients(IBackupEntity.DisconnectReason disconnectReason) {
    List<IBackupClient> copy = null;
    synchronized (backupClients) {
      // The map is copied and emptied under the lock. closeEntity then runs without the lock held,
      // and lookups made meanwhile already find nothing.
      copy = new ArrayList<IBackupClient>(backupClients.values());
      backupClients.clear();
    }

    for (IBackupEntity entity : copy) {
      entity.closeEntity(disconnectReason);
    }
  }

  private void closeBackupServers(IBackupEntity.DisconnectReason disconnectReason) {
    List<IBackupServer> copy = null;
    synchronized (backupServers) {
      copy = new ArrayList<IBackupServer>(backupServers.values());
      backupServers.clear();
    }

    for (IBackupEntity entity : copy) {
      entity.closeEntity(disconnectReason);
    }
  }

  public List<IBackupServer> getBackupServers() {
    ArrayList<IBackupServer> list;
    synchronized (backupServers) {
      list = new ArrayList<IBackupServer>(backupServers.values());
    }
    return list;
  }

  public boolean isRemoteRestoreInProgress() {
    List<IBackupServer> sources = getBackupServers();
    for (IBackupServer backupSource : sources) {
      if (backupSource.isRemoteRestoring()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the backup source or null if there is not backup source having that id
   *
   * @param sourceId
   * @return the backup source or null if there is none
   */
  public IBackupServer getBackupServer(long sourceId) {
    return getBackupServer(sourceId, self.getGuid());
  }

  public IBackupServer getBackupServer(BackupId backupId) {
    return getBackupServer(backupId.getSourceGuid(), backupId.getTargetGuid());
  }

  /**
   * @return the backup client (target true: this computer backs up to the target) or the backup
   *         server (the archive this computer holds for the source) of the pair, or null
   */
  @Override
  public IBackupEntity getBackupEntity(boolean target, long sourceGuid, long targetGuid) {
    return target ? getBackupClient(sourceGuid, targetGuid) : getBackupServer(sourceGuid, targetGuid);
  }

  @Nullable
  public IBackupServer getBackupServer(long sourceGuid, long targetGuid) {
    IBackupServer server;
    synchronized (backupServers) {
      server = backupServers.get(key(sourceGuid, targetGuid));
    }
    return server;
  }

  /**
   * Indicate to all backup entities that this backup manager is ready for backups.
   */
  public void backupReady(boolean ready, BackupNotReadyCode notReadyCode) {
    // Only servers are notified here. Clients are not.
    Collection<IBackupServer> copy = getBackupServers();
    for (IBackupServer source : copy) {
      if (ready) {
        source.backupReady(notReadyCode);
      } else {
        source.backupNotReady(notReadyCode);
      }
    }
  }

  public void removeBackupServer(long sourceId, long targetId) {
    IBackupServer server = null;
    synchronized (backupServers) {
      server = backupServers.remove(key(sourceId, targetId));
    }
    if (server != null) {
      server.closeEntity(IBackupEntity.DisconnectReason.UNKNOWN);
    }
  }

  public void deleteBackupServer(IBackupServer entity) {
    synchronized (backupServers) {
      // Only the caller whose remove returns the entity goes on to delete it, so a second delete
      // of the same server does nothing. The order is disconnect, then remove archive files, then
      // tell the other side.
      entity = backupServers.remove(key(entity));
    }
    if (entity != null) {
      log.info("DELETING backup server! - entity=" + entity, new Object[0]);

      // first, disconnect
      entity.closeEntity(IBackupEntity.DisconnectReason.NOT_POSSIBLE_BACKUP_SOURCE);
      // delete and clean up all files from archives created from this backup.
      entity.deleteArchiveFiles();
      // finally, notify other side we are no longer being used as a backup source
      entity.setUsingForBackup(false, true);
    }
  }

  public void setActive() {
    idle = false;

    int activeThrottleRate = backupConfig.activeThrottleRate.getValue();

    // set the throttle priority from the idle to the active value.
    if (activeThrottleRate <= 0) {
      log.debug("activeThrottleRate is 0, setting to active default of 20", new Object[0]);
      activeThrottleRate = 20;
    }
    if (throttlerService.isPresent()) {
      throttlerService.get().setPriority(activeThrottleRate);
    } else {
      log.info("Unable to set throttle priority to active, throttler service unavailable",
          new Object[0]);
    }
  }

  public void setToIdle() {
    idle = true;
    int idleRunDuration = backupConfig.idleThrottleRate.getValue();

    // set the throttle priority from the active to the idle value.
    if (throttlerService.isPresent()) {
      throttlerService.get().setPriority(idleRunDuration);
    } else {
      log.debug("Unable to set throttle priority to idle, throttler service unavailable",
          new Object[0]);
    }
  }

  public boolean isIdle() {
    return idle;
  }

  public void idleCheck() {
    if (isIdle()) {
      setToIdle();
    } else {
      setActive();
    }
  }

  public void handleEvent(BackupConfig.Events.IdleThrottleRateModifiedEvent event) {
    idleCheck();
  }

  public void handleEvent(BackupConfig.Events.ActiveThrottleRateModifiedEvent event) {
    idleCheck();
  }

  protected final String key(IBackupClient client) {
    return key(client.getSourceId(), client.getTargetId());
  }

  private String key(IBackupServer server) {
    return key(server.getSourceId(), server.getTargetId());
  }

  private String key(long sourceId, long targetId) {
    // Keys take the form "source|target", for example 12|34. The separator keeps pairs such as
    // 1,23 and 12,3 apart.
    return sourceId + "|" + targetId;
  }

  public void logWorkQueues() {
    if (workQueue != null) {
      workQueue.log();
    }
    if (replaceQueue != null) {
      replaceQueue.log();
    }
  }

  /**
   * Whether the other computer specified by 'sourceComputerGuid' has enough free space on the local
   * drive for remote backups to proceed. Always true by default.
   *
   * @param sourceComputerGuid
   * @param destinationGuid
   * @return
   */
  public boolean hasCapacity(long sourceComputerGuid, long destinationGuid) {
    return true;
  }

  /**
   * Whether the Mountpoint for this source guid has enough space prior to remote backups.
   *
   * @param sourceGuid
   * @return
   */
  public boolean hasMountPointCapacity(long sourceGuid) {
    return true;
  }

  public boolean isBlocked(long guid) {
    return false;
  }

  public boolean isLockedDown(long guid) {
    return false;
  }

  public boolean isBeingMoved(IBackupServer backupSource) {
    return false;
  }

  public Class<? extends ManifestManager> getManifestManagerClass(IBackupEntity entity) {
    // Clients use source manifests, and every other entity uses target manifests.
    return (entity instanceof IBackupClient ? SourceManifestManager.class
        : TargetManifestManager.class);
  }

  /**
   * Sets things up, passes in the license that was decoded and a backup listener to be used for
   * backup events.
   *
   * @param license
   * @param sourceIdentities
   * @param targetIdentities
   * @param backupListener
   * @param dataKey
   */
  public void setUp(ILicense license, Collection<IBackupIdentity> sourceIdentities,
      Collection<IBackupIdentity> targetIdentities, IBackupListener backupListener,
      IArchiveKey dataKey) {
    assert (license != null);
    assert (backupListener != null);
    assert (sourceIdentities != null);

    this.license = license;

    // recreate the publisher
    publisher = new QueuePublisher("BackupMgr");

    workQueue = new BackgroundWorkQueue("Backup", backupConfig.numBackupWorkers.getValue());
    replaceQueue = new BackgroundWorkQueue("Replace", backupConfig.numReplaceWorkers.getValue());

    // The publisher must exist before this call, because addBackupListener throws when it is null.
    addBackupListener(backupListener);

    // create the restore backup sources
    for (IBackupIdentity source : sourceIdentities) {
      try {
        // Servers made at startup pass false so they are not cross-added to their related servers.
        // A failure for one identity is logged and does not stop the loop.
        createBackupServer(source, false);
      } catch (BackupException e) {
        log.warn("Problem creating backup source! source=" + source
            + ", - e=" + e, new Object[]{e});
      }
    }

    // register with the preferences so we recalculate the throttling given values.
    addConfigListeners();

    manifestVolumeHandler = new ManifestVolumeHandler(this);
    getVolumeWatcher().addHandler(manifestVolumeHandler);
    getVolumeWatcher().addHandler(backupSetsManager);
    getVolumeWatcher().addHandler(roots);
    volumeWatcher.start();

    setUp = true;

    // the data key must be set after setUp is flagged, otherwise setDataKey's isSetUp check fails
    setDataKey(dataKey, false, false);

    // Clients are created after the data key is applied, so the validation pass inside setDataKey
    // reaches only clients that already existed then. Any failing target is logged and skipped,
    // and the rest are still created.
    for (IBackupIdentity target : targetIdentities) {
      // create the backup targets
      try {
        createBackupClient(target);
      } catch (BackupException e) {
        log.warn("Problem creating backup target! target={}, - e={}", target, e);
      }
    }
    backupSetsManager.setUp();
    backupSelector.start();

    scheduleDelayedScanOnStartup();

    // send a wakeup call to the backup selector because we might be good to run a backup
    wakeupSelector(WakeupCode.SetUp);
  }

  /**
   * @param key data key to use for encrypting and decrypting data on the client machine.
   * @param deletionConfirmed set this parameter to true if the user has accepted archive deletions
   *        for the new key. Set to false if deletions haven't been accepted.
   * @param forceValidateClients indicates if the clients should be forcefully validated when the
   *        key is unchanged.
   */
  public void setDataKey(IArchiveKey key, boolean deletionConfirmed, boolean forceValidateClients) {
    // A key given before setUp is dropped, not stored. setUp supplies its own key once the flag is
    // set.
    if (!isSetUp()) {
      log.info("BackupManager is not setup when setting data key. key={}, deletionConfirmed={}",
          key, deletionConfirmed);
      return;
    }

    // The key counts as unchanged only when both sides are null, or both are set and equal.
    // Setting a key for the first time (ciphers null, key set) or clearing one (ciphers set, key
    // null) always takes the change path.
    final boolean same = (backupCiphers == null && key == null)
        || (backupCiphers != null && key != null && key.equals(backupCiphers.getDataKey()));

    if (!same) {
      final IArchiveKey oldKey = (backupCiphers != null ? backupCiphers.getDataKey() : null);
      final IDigestValue oldKeyChecksum = (oldKey != null ? oldKey.getHash() : null);
      final IDigestValue keyChecksum = (key != null ? key.getHash() : null);

      log.info("Data key changed. oldKeyChecksum={}, keyChecksum={}", oldKeyChecksum, keyChecksum);

      // stop all backups, we're setting a new data key
      stopAllBackups();
      backupCiphers = null;

      if (key != null) {
        backupCiphers = new BackupCiphers(key);
        // Clients are told about the new key checksum only when the deletions were confirmed.
        // Every client is still marked for validation below either way.
        if (deletionConfirmed) {
          log.info("DATA KEY CHANGED - DELETION CONFIRMED", new Object[0]);
          // notify the clients of the new data key
          dataKeyChanged(keyChecksum);
        }
        // always validate what is now the NEW data key
        validateClients(true);
      } else {
        // always validate what is now the NEW data key
        validateClients(false);
      }
    } else if (forceValidateClients) {
      // With an unchanged key, clients are validated only on request. The ciphers stay as they are
      // and backups are not stopped.
      validateClients(false);
    }
  }

  public boolean hasDataKey() {
    return (backupCiphers != null);
  }

  public IArchiveKey getDataKey() {
    return (backupCiphers != null ? backupCiphers.getDataKey() : null);
  }

  /**
   * @return the BackupCiphers object used for encrypt/decrypt archive data with the current data
   *         key, or null if there is no data key.
   */
  @Override
  public BackupCiphers getBackupCiphers() {
    return backupCiphers;
  }

  /**
   * @return the {@link BackupCiphers.CipherCode} this {@link BackupManager} uses for <b>manifest
   *         file</b> encryption
   */
  public abstract BackupCiphers.CipherCode getFileCipherCode();

  /**
   * @return the {@link BackupCiphers.CipherCode} this {@link BackupManager} uses for <b>manifest
   *         block</b> encryption
   */
  public abstract BackupCiphers.CipherCode getBlockCipherCode();

  protected Collection<IBackupIdentity> getRelatedSourceIdentities(long sourceId,
      boolean includeSource) {
    return null;
  }

  /**
   * Has the authority authorized that a hosted restore job from the source specified by the
   * sourceGuid is OK to proceed.
   *
   * @param sourceGuid
   * @return
   */
  public boolean isHostedRestoreAuthorized(long sourceGuid) {
    return true;
  }

  public IBackupIdentity validatePushRestoreJob(RestoreJob restoreJob) {
    return null;
  }

  /**
   * Lets the BackupManager know it was formerly being watched but no longer is (for any reason)
   */
  public abstract void watcherUnavailable();

  /**
   * Whether or not the system that we're running on is busy and we shouldn't be taking on new work.
   *
   * @return whether the system is busy
   */
  public abstract boolean isSystemBusy();

  /**
   * Indicates if the running system is on battery or not.
   *
   * @return <code>true</code> if the system (is a laptop and) is running on a battery
   */
  @Override
  public abstract boolean isBatteryBlocked();

  /**
   * Indicates if the scan should be delayed rather than started right away.
   *
   * @return
   */
  public abstract boolean shouldDelayScan();

  /**
   * Implementations should override and return an appropriate startup delay in milliseconds.
   *
   * @return the scan startup delay
   */
  protected abstract long getScanStartupDelay();

  private void scheduleDelayedScanOnStartup() {
    final long scanStartDelay = getScanStartupDelay();
    log.info("Scheduling scanner to start in {} milliseconds", scanStartDelay);
    final ScheduledExecutorService executor =
        Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
            .setNameFormat("ScheduleDelayedScanOnStartup-%d").setDaemon(true).build());
    // The one-shot executor shuts itself down after starting the scan. Its daemon thread does not
    // keep the process alive while the delay is pending.
    executor.schedule(() -> {
      backupSetsManager.startScan();
      executor.shutdown();
    }, scanStartDelay, TimeUnit.MILLISECONDS);
  }

  /**
   * Shutdown and cleanup.
   */
  public void tearDown() {
    log.trace("tearDown() called", new Object[0]);

    // The selector stops first so no new backup is chosen while shutdown proceeds. stop() runs
    // before the publisher is closed, and clients are closed before servers.
    backupSelector.stop();

    backupSetsManager.flushScheduledFiles(2500);

    backupSetsManager.tearDown();

    // flips the started flag and stops maintenance
    stop();

    // remove volume handler
    getVolumeWatcher().removeHandler(manifestVolumeHandler);
    getVolumeWatcher().removeHandler(backupSetsManager);
    getVolumeWatcher().removeHandler(roots);

    // remove the preferences listeners
    removeConfigListeners();

    volumeWatcher.stop();

    // stop/dispose the publisher
    if (publisher != null) {
      publisher.close();
    }

    final IBackupEntity.DisconnectReason disconnectReason = IBackupEntity.DisconnectReason.SHUTDOWN;

    // disconnect and dispose all backup clients
    closeBackupClients(disconnectReason);

    // disconnect and dispose all backup sources
    closeBackupServers(disconnectReason);

    if (workQueue != null) {
      workQueue.close();
    }

    if (replaceQueue != null) {
      replaceQueue.close();
    }

    // setUp is cleared only after everything is closed. Until then setDataKey and getScanStats
    // still treat the manager as set up.
    setUp = false;
    FileContentsThread.close();
    log.info("Backup torn down.", new Object[0]);
  }

  public void setLicense(ILicense license) {
    ILicense old = getLicense();
    this.license = license;

    backupSetsManager.checkPermissions();

    // Ready checks go out only when a previous license existed and the backup permission is newly
    // granted. The first license ever set never triggers them. The selector is woken in every
    // case.
    if ((old != null) && (license != null) && (license.isAuthorized(Permissions.Backup.BACKUP_2))
        && !old.isAuthorized(Permissions.Backup.BACKUP_2)) {
      log.info("Backup permission added during license change, perform backup ready check. "
          + license, new Object[0]);

      List<IBackupClient> targets = getBackupClients();
      for (IBackupClient target : targets) {
        if (target.isUsingForBackup() && target.isConnected()) {
          target.sendBackupReadyCheck();
        }
      }
    }
    wakeupSelector(WakeupCode.SetLicense);
  }

  /**
   * Starts the backup system.
   */
  @Override
  public void start() {
    log.trace("start(): isStarted()={}", isStarted());
    // Double-checked on the volatile flag. Only the thread that flips it starts maintenance and
    // notifies the entities, and that notification happens outside the lock.
    if (!isStarted()) {
      boolean changed = false;
      synchronized (this) {
        if (!isStarted()) {
          started = true;
          changed = true;
          maintenanceManager.start();
        }
      }
      if (changed) {
        setBackupSystemStarted(true);
        backupReady(true, BackupNotReadyCode.NOT_AVAILABLE);
      }
    }
    // These run on every call, even when the system was already started.
    wakeupSelector(WakeupCode.StartBackupManager);
    sendAllBackupUsageStats();
    if (publisher != null) {
      publisher.restart();
    }

    if (backupSetsManager != null) {
      backupSetsManager.startWatcher();
    }
  }

  /**
   * Stops the backup system.
   */
  @Override
  public void stop() {
    log.trace("stop(), isStarted={}", isStarted());
    if (isStarted()) {
      boolean changed = false;
      synchronized (this) {
        // flip backup to not be allowed
        if (isStarted()) {
          started = false;
          changed = true;
          maintenanceManager.stop();
        }
      }
      if (changed) {
        setBackupSystemStarted(false);
        backupReady(false, BackupNotReadyCode.NOT_AVAILABLE);
      }
    }
    // The scanner is stopped, the selector woken and stats sent even when the system was already
    // stopped.
    getBackupSetsManager().stopScanner();
    wakeupSelector(WakeupCode.StopBackupManager);
    sendAllBackupUsageStats();
    if (publisher != null) {
      publisher.closeAndWait();
    }
  }

  private void sendAllBackupUsageStats() {
    List<BackupClientV1> backupTargetsV1 = getBackupClientsV1();
    for (IBackupClient backupTarget : backupTargetsV1) {
      backupTarget.updateAndSendBackupUsageStats(true, false);
    }
  }

  /**
   * Enable or disable all backup sources and targets.
   *
   * @param enable
   * @param notReadyCode
   */
  @Override
  public synchronized void enableBackup(boolean enable, BackupNotReadyCode notReadyCode) {
    // A call that matches the current state returns at once. Disabling an already disabled system
    // therefore keeps the original not-ready code.
    if (isBackupEnabled() == enable) {
      return;
    }

    log.trace("enableBackup(): previous backupNotReadyCode={}, enable={}, notReadyCode={}",
        backupNotReadyCode, enable, notReadyCode);

    if (enable) {
      backupNotReadyCode = null;
      // Maintenance restarts only if the system is started. Disabling stops it regardless.
      if (started) {
        maintenanceManager.start();
      }
    } else {
      backupNotReadyCode = notReadyCode;
      maintenanceManager.stop();
    }
    assert (enable == (backupNotReadyCode == null));

    backupReady(enable, notReadyCode);

    // start a scan if we are being enabled AND we should not delay the scan.
    if (enable && !shouldDelayScan()) {
      getBackupSetsManager().startScan();
    }

    wakeupSelector(enable ? WakeupCode.EnableBackup : WakeupCode.DisableBackup);
  }

  public void wakeupSelector(WakeupCode wakeupCode) {
    backupSelector.wakeup(wakeupCode);
  }

  public BackupSetsManager getBackupSetsManager() {
    return backupSetsManager;
  }

  public RootPaths getRoots() {
    return roots;
  }

  // ------------------
  // Target Section
  // ------------------

  /**
   * Create a backup target given the source computer and the destination computer. They will only
   * be added if they do not already exist.
   *
   * @param target
   * @return IBackupClient that was created or found
   * @throws BackupException
   */
  public IBackupClient createBackupClient(IBackupIdentity target)
      throws BackupException {
    log.trace("createBackupClient(): target={}", target);
    try {
      IBackupIdentity source = getSelf();
      boolean isUsingForBackup = target.isTarget();

      boolean created = false;
      IBackupClient backupTarget;
      synchronized (backupClients) {
        backupTarget = getBackupClient(source.getGuid(), target.getGuid());
        if (backupTarget == null) {
          // The client manifest lives under the cache path plus the target guid, for example cache
          // "c" and target 7 give "c/7".
          String manifestPath = getConfig().cachePath.getValue() + "/" + target.getGuid();
          BackupEntityContext ctx =
              new BackupEntityContext(this, manifestPath, source, target);
          backupTarget = backupClientFactory.create(ctx, isUsingForBackup, vssSupplier.get());
          addBackupClient(backupTarget);
          created = true;
          log.debug("Backup client created. backupTarget={}", backupTarget);
        }
      }

      // The archive is only initialised for a client this call created that is also marked as used
      // for backup.
      if (created && backupTarget.isUsingForBackup()) {
        backupTarget.initializeArchive();
      }
      return backupTarget;
    } catch (Exception e) {
      throw new BackupException("Problem creating backup client! target=" + target
          + ", - e=" + e, e);
    }
  }

  /**
   * Connect an existing target to the backup manager (server)
   *
   * @param sourceGuid
   * @param targetGuid
   * @param session
   * @return <code>true</code> of the connection was successful
   */
  public boolean connectClient(long sourceGuid, long targetGuid, ISession session) {
    log.trace("connectClient(): targetGuid={}, session={}", targetGuid, session);
    IBackupClient client = getBackupClient(sourceGuid, targetGuid);
    if (client != null) {
      client.connectToSession(session);
      return true;
    } else {
      log.warn("No backup client for targetGuid={}", targetGuid);
    }
    return false;
  }

  /**
   * Authorize the specified receiving session
   *
   * @param remoteGuid
   * @param sourceGuid
   * @param targetGuid
   * @return the client if found
   */
  public IBackupClient authorizeClient(long remoteGuid, long sourceGuid, long targetGuid) {
    log.trace("authorizeTarget(): targetGuid={}", targetGuid);
    IBackupClient backupTarget = getBackupClient(sourceGuid, targetGuid);
    if (backupTarget != null) {
      backupTarget.authorize();
    } else {
      log.warn("No backup target for targetGuid={}", targetGuid);
    }
    return backupTarget;
  }

  /**
   * The IBackupEntity (source and target) for the session specified by the uid are disconnected
   * from the session. The connection is NOT closed by this method.
   *
   * @param uid
   * @return false if not found
   */
  public boolean disconnect(long uid, ISession session) {
    boolean disconnected = _disconnect(uid, session);
    wakeupSelector(WakeupCode.Disconnect);
    return disconnected;
  }

  /**
   * The entity of the given side between the two computers is disconnected from its session (typed
   * 'backup.disconnect'). The connection is NOT closed by this method.
   *
   * @return false if not found or not disconnected
   */
  public boolean disconnect(boolean target, long sourceGuid, long targetGuid) {
    final IBackupEntity entity = getBackupEntity(target, sourceGuid, targetGuid);
    if (entity == null) {
      return false;
    }
    final boolean disconnected =
        entity.disconnectFromSession(entity.getSession(), IBackupEntity.DisconnectReason.CLI_COMMAND);
    wakeupSelector(WakeupCode.Disconnect);
    return disconnected;
  }

  /**
   * Does what 'disconnect' does except it doesn't wakeup to selector thread
   *
   * @param uid
   * @param session
   * @return <code>true</code> if one or more entities belonging to the specified remoteId were
   *         disconnected
   */
  private boolean _disconnect(long uid, ISession session) {
    // Remote ids must be positive.
    assert (uid > 0L);
    boolean disconnected = false;
    final IBackupEntity.DisconnectReason disconnectReason = IBackupEntity.DisconnectReason.UNKNOWN;
    for (IBackupClient entity : getBackupClients(uid)) {
      // The |= operator evaluates every call, so all entities for the remote id are disconnected,
      // not just the first.
      disconnected |= entity.disconnectFromSession(session, disconnectReason);
    }
    for (IBackupServer entity : getBackupServers(uid)) {
      disconnected |= entity.disconnectFromSession(session, disconnectReason);
    }

    return disconnected;
  }

  protected String buildManifestPath(IBackupIdentity source) {
    // The identity's own manifest path wins. If it is blank, the configured path is used and
    // written back onto the identity. Blank in both places throws.
    String manifestPath = source.getManifestPath();
    if (StringUtils.isBlank(manifestPath)) {
      manifestPath = getConfig().manifestPath.getValue();
      if (StringUtils.isBlank(manifestPath)) {
        throw new DebugRuntimeException("manifestPath is NULL! " + this);
      } else {
        source.setManifestPath(manifestPath);
      }
    }

    // append the guid to the path
    long pathGuid =
        (source.isChild() ? source.getParentGuid() : source.getGuid());
    return manifestPath + "/" + pathGuid;
  }

  public List<IBackupClient> getBackupClients() {
    List<IBackupClient> list;
    synchronized (backupClients) {
      list = new ArrayList<IBackupClient>(backupClients.values());
    }
    return list;
  }

  public List<BackupClientV1> getBackupClientsV1() {
    List<BackupClientV1> v1BackupClients = new ArrayList<BackupClientV1>();
    for (IBackupClient client : getBackupClients()) {
      // Clients that do not provide a V1 form are skipped.
      BackupClientV1 v1 = getV1(client);
      if (v1 != null) {
        v1BackupClients.add(v1);
      }
    }
    return v1BackupClients;
  }

  private static BackupClientV1 getV1(IBackupClient client) {
    return (client instanceof IBackupClientV1Provider ?
        ((IBackupClientV1Provider) client).getBackupClientV1() : null);
  }

  /**
   * Are there backup targets being used for backup?
   *
   * @return true if there are some backup targets AND at least one is using for backup
   */
  public boolean hasBackupTargetsBeingUsed() {
    List<IBackupClient> backupTargets = getBackupClients();
    for (IBackupClient backupTarget : backupTargets) {
      if (backupTarget.isUsingForBackup()) {
        return true;
      }
    }
    return false;
  }

  public IBackupClient getBackupClient(long targetId) {
    return getBackupClient(getSelf().getGuid(), targetId);
  }

  public BackupClientV1 getBackupClientV1(long targetId) {
    IBackupClient client = getBackupClient(targetId);
    return (client != null ? getV1(client) : null);
  }

  public IBackupClient getBackupClient(long sourceGuid, long targetGuid) {
    IBackupClient client;
    synchronized (backupClients) {
      client = backupClients.get(key(sourceGuid, targetGuid));
    }
    return client;
  }

  public void removeBackupClient(long targetGuid) {
    long sourceGuid = getSelf().getGuid();
    removeBackupClient(sourceGuid, targetGuid);
  }

  public void removeBackupClient(long sourceId, long targetId) {
    IBackupEntity client = null;
    synchronized (backupClients) {
      client = backupClients.remove(key(sourceId, targetId));
    }
    if (client != null) {
      client.closeEntity(IBackupEntity.DisconnectReason.AUTHORITY_AND_STORAGE_MERGE);
      log.debug("BackupClient removed! - targetId={}", targetId);
    }
    // Backup sets are refreshed even when no client was registered under the pair.
    backupSetsManager.updateBackupSets();
  }

  public void deleteBackupClient(IBackupClient client) {
    // The remote id is read before the variable is reassigned by the map removal, which may return
    // null.
    long targetId = client.getRemoteId();
    synchronized (backupClients) {
      client = backupClients.remove(key(client));
    }
    if (client != null) {
      log.info("DELETING backup target! - entity=" + client, new Object[0]);

      // first disconnect
      client.closeEntity(IBackupEntity.DisconnectReason.NOT_USING_FOR_BACKUP);
      // delete and clean up all files from archives created from this backup.
      client.deleteArchiveFiles();
      // finally, notify other side we are no longer being used for backup
      client.setUsingForBackup(false, true);
      log.debug("BackupTarget deleted! - targetId={}", targetId);
    }
    backupSetsManager.updateBackupSets();
  }

  /**
   * Informs the BackupSelector that a particular backup target should be given
   * high priority for running.
   *
   * @param target        the target to select
   * @param backupSetId which backup set to target
   */
  public void setRequestedBackupTarget(IBackupClient target, Long backupSetId) {
    backupSelector.setRequestedTarget(target.getTargetId(), backupSetId);
  }

  /**
   * Removes a target as the BackupSelector's priority target.
   *
   * @param target the target to clear
   * @param backupSetId which backup set to target
   */
  public void clearRequestedBackupTarget(IBackupClient target, Long backupSetId) {
    backupSelector.clearRequestedTarget(target.getTargetId(), backupSetId);
  }

  /**
   * Handle cleanup for when a backup set is removed from the current client.
   *
   * @param backupSetId the backup set id
   */
  public void handleBackupSetRemoved(Long backupSetId) {
    // TARGETING: iterate through the backup targets and remove the backup set id from their respective todo sets if necessary
    List<IBackupClient> clients = getBackupClients();
    for (IBackupClient client : clients) {
      boolean assignedToBackupSet = client.getStats().isAssignedToBackupSet(backupSetId);
      if (assignedToBackupSet) {
        client.deleteBackupFileTodoSet(backupSetId);
      }
    }
  }

  public void handleEvent(BackupConfig.Events.BackupSetsModifiedEvent event) {
    validateClients();
  }

  public void handleEvent(BackupSetPathsChangedEvent event) {
    log.trace("BackupManager.handleEvent(BackupSetPathsChangedEvent) bsid={}",
        event.getBackupSetId());
    // TARGETING: force a new backup against the set whose paths have been modified
    Long backupSetId = event.getBackupSetId();
    if (backupSetId == null) {
      log.info("No backup set for BackupSetPathsChangedEvent {}", event);
    } else {
      // request a new backup for the modified backup set
      List<BackupClientV1> backupClients = getBackupClientsV1();
      for (BackupClientV1 backupClient : backupClients) {
        backupClient.invalidateLastBackupTimestamp(backupSetId, "Hold paths changed. Requesting new backup");
      }
    }

    // TARGETING: handle the clients whose paths may be on a different set than the modified backup set
    validateClients();
  }

  public void handleEvent(BackupSetRetentionPolicyChangedEvent event) {
    // TARGETING: even if the path(s) haven't changed for the set the clients use, the retention policy could have so force back through the targeting
    validateClients();
  }

  public void handleEvent(BackupSetDestinationsChangedEvent event) {
    validateClients();
  }

  public void handleEvent(ManifestValidationDoneEvent event) {
    IBackupEntity backupEntity = event.getBackupEntity();
    log.trace("ManifestValidationDoneEvent: backupEntity={}", backupEntity);
    wakeupSelector(WakeupCode.ValidationDone);
  }

  public void handleEvent(ManifestValidationFailedEvent event) {
    IBackupEntity backupEntity = event.getBackupEntity();
    log.trace("ManifestValidationFailedEvent: backupEntity={}", backupEntity);
    getBackupSetsManager().rescan();
  }

  public void handleEvent(StopScanEvent event) {
    IBackupEntity backupEntity = event.getBackupEntity();
    log.trace("StopScanEvent: backupEntity={}", backupEntity);
    getBackupSetsManager().stopScanner();
  }

  public void handleEvent(RescanEvent event) {
    log.trace("RescanEvent: backupEntity={}", event.getBackupEntity());

    Set<Long> setIds = getConfig().backupSets.getSetsForDestination(event.getTargetGuid());

    long delayMs = event.getDelayMs();
    if (delayMs > 0) {
      // The delay blocks the thread handling this event before the rescan starts.
      ThreadUtils.delay(delayMs);
    }
    getBackupSetsManager().rescan(false, true, setIds.toArray(new Long[setIds.size()]));
  }

  public void handleEvent(ErrorRescanEvent event) {
    IBackupEntity backupEntity = event.getBackupEntity();
    log.trace("ErrorRescanEvent: backupEntity={}, backupSetId={}", backupEntity,
        event.getBackupSetId());
    getBackupSetsManager().errorRescan(event.getBackupSetId());
  }

  public void handleEvent(BackupReadyEvent event) {
    IBackupEntity backupEntity = event.getBackupEntity();
    log.trace("BackupReadyEvent: backupEntity={}", backupEntity);

    wakeupSelector(WakeupCode.BackupReady);
  }

  public void handleEvent(BackupNotReadyEvent event) {
    IBackupEntity backupEntity = event.getBackupEntity();
    log.trace("BackupNotReadyEvent: backupEntity={}", backupEntity);

    wakeupSelector(WakeupCode.BackupNotReady);
  }

  public void handleEvent(UsingForBackupEvent event) {
    IBackupEntity backupEntity = event.getBackupEntity();
    log.trace("UsingForBackupEvent: backupEntity={}", backupEntity);

    // only backup clients are of interest here
    if (backupEntity instanceof IBackupClient) {
      WakeupCode wakeupCode;
      if (event.isUsing()) {
        wakeupCode = WakeupCode.UsingForBackup;
      } else {
        wakeupCode = WakeupCode.NotUsingForBackup;
      }
      backupSetsManager.updateBackupSets();
      wakeupSelector(wakeupCode);
    }
  }

  public void handleEvent(BackupStartedEvent event) {
    IBackupEntity backupEntity = event.getBackupEntity();
    log.trace("BackupStarted: backupEntity={}", backupEntity);
    if (backupEntity.isBackupClient()) {
      backupSetsManager.updateScheduledFileQueueStats();
    }
  }

  public void handleEvent(BackupStoppedEvent event) {
    IBackupEntity backupEntity = event.getBackupEntity();
    log.trace("BackupStoppedEvent: backupEntity={}, stopReasonCode={}",
        backupEntity, event.getStopReasonCode());
    if (backupEntity.isBackupClient()) {
      backupSetsManager.updateScheduledFileQueueStats();

      // The requested target is cleared only when the backup completed, so a stopped but
      // unfinished backup keeps its priority.
      if (event.isCompleted()) {
        clearRequestedBackupTarget((IBackupClient) backupEntity, event.getBackupSetId());
      }
    }

    wakeupSelector(WakeupCode.BackupStopped);
  }

  public void handleEvent(FileBackupDoneEvent event) {
    IBackupEntity backupEntity = event.getBackupEntity();
    IFileVersion fv = event.getFileVersion();
    log.trace("FileBackupDoneEvent: {}, backupEntity={}", fv, backupEntity);
  }

  public void handleEvent(FileRemoveDoneEvent event) {
    IBackupEntity backupEntity = event.getBackupEntity();
    IBackupFile backupFile = event.getBackupFile();
    log.trace("FileRemoveDoneEvent: {}, backupEntity={}", backupFile, backupEntity);
  }

  public void handleEvent(RestoreStartedEvent event) {
    IBackupEntity backupEntity = event.getBackupEntity();
    log.trace("RestoreStartedEvent: backupEntity={}", backupEntity);
  }

  public void handleEvent(RestoreStoppedEvent event) {
    IBackupEntity backupEntity = event.getBackupEntity();
    log.trace("RestoreStoppedEvent: completed={}, canceled={}, backupEntity={}",
        event.getRestoreJob().isCompleted(), event.getRestoreJob().isCanceled(), backupEntity);
    wakeupSelector(WakeupCode.RestoreStopped);
  }

  public void handleEvent(FileRestoreDoneEvent event) {
    IBackupEntity backupEntity = event.getBackupEntity();
    IFileVersion fv = event.getFileVersion();
    log.trace("FileRestoreDoneEvent: {}, backupEntity={}", fv, backupEntity);
  }

  public void handleEvent(FileRestoreFailedEvent event) {
    IBackupEntity backupEntity = event.getBackupEntity();
    IFileVersion fv = event.getFileVersion();
    log.trace("FileRestoreFailedEvent: {}, backupEntity={}", fv, backupEntity);
  }

  public void handleEvent(ArchiveMaintenanceEvent event) {
    IBackupEntity backupEntity = event.getBackupEntity();
    log.trace("ArchiveMaintenanceEvent: backupEntity={}", backupEntity);
    ArchiveMaintenanceStats stats = event.getStats();
    // The selector is woken only once maintenance reports it is no longer running, so progress
    // events are ignored.
    if ((stats != null) && !stats.isRunning()) {
      wakeupSelector(WakeupCode.ArchiveMaintenance);
    }
  }

  public void handleEvent(CacheMaintenanceEvent event) {
    IBackupEntity backupEntity = event.getBackupEntity();
    log.trace("CacheMaintenanceEvent: backupEntity={}", backupEntity);
    ArchiveMaintenanceStats stats = event.getStats();
    if ((stats != null) && !stats.isRunning()) {
      wakeupSelector(WakeupCode.CacheMaintenance);
    }
  }

  public void handleEvent(OutOfSpaceEvent event) {
    IBackupEntity backupEntity = event.getBackupEntity();
    log.trace("OutOfSpaceEvent: backupEntity={}", backupEntity);
    wakeupSelector(WakeupCode.OutOfSpace);
  }

  public void handleEvent(ManifestCreatedEvent event) {
    // NOP
  }

  // ------------------
  // Misc
  // ------------------

  /**
   * Stops all backup targets.
   */
  private void stopAllBackups() {
    List<IBackupClient> targets = getBackupClients();
    for (IBackupClient target : targets) {
      target.stopBackup(BackupStopCode.NORMAL);
    }
  }

  /**
   * Marks all backup targets as needing validation.
   */
  public void validateClients() {
    validateClients(false);
  }

  /**
   * Marks all backup targets as needing validation.
   *
   * @param v3RecoveryRequired passed on to each target along with the validation request
   */
  @VisibleForTesting
  void validateClients(boolean v3RecoveryRequired) {
    List<IBackupClient> targets = getBackupClients();
    for (IBackupClient target : targets) {
      target.setValidationNeeded(true, v3RecoveryRequired);
    }
    // The selector is woken once after all clients are marked.
    wakeupSelector(WakeupCode.ValidateTargets);
  }

  private void dataKeyChanged(IDigestValue dataKeyChecksum) {
    List<IBackupClient> targets = getBackupClients();
    for (IBackupClient target : targets) {
      target.dataKeyChanged(dataKeyChecksum);
    }
  }

  /**
   * Returns the time (ms) to wait before retrying a failed file
   *
   * @param backupSetId Backup Set Id
   * @return The time delay in ms
   */
  public long getFileRetryDelay(Long backupSetId) {
    // get the backup frequency - if it's less than 1 minute - bump up to one minute.
    long delay;
    // Frequencies under one minute are raised to it before the offset is taken off. For example,
    // 30000 becomes 60000 and gives 50000, while 900000 gives 890000.
    long backupChangesAfter = getConfig().backupSets.get(backupSetId).retentionPolicy.backupFrequency.getValue();
    if (backupChangesAfter < 60000L) {
      backupChangesAfter = 60000L;
    }
    // the retry delay is the backup frequency less a constant offset
    delay = backupChangesAfter - FILE_RETRY_DELAY_OFFSET;
    return delay;
  }

  /**
   * Returns the time when the next backup must be performed.
   *
   * @param backupSetId        Backup Set Id
   * @param backupNowFailure True if this calculation is for the next backup after a backup now
   * @return The target backup time
   */
  public abstract long calculateNextBackupTimestamp(Long backupSetId, boolean backupNowFailure);

  @Override
  public boolean missedScheduledDailyScan() {
    // Always throws here, so callers need a subclass that overrides it.
    throw new NotImplementedException();
  }

  /**
   * Returns the retention policy for a given destination.
   *
   * @param destinationGuid server guid hosting the destination
   * @return the retention policy for a destination
   */
  public RetentionPolicy getRetentionPolicy(Long destinationGuid) {
    // The highest-priority set for the destination decides. The result is null when no set targets
    // it.
    BackupSetConfig priority =
        getConfig().backupSets.getHighestPriorityBackupSet(destinationGuid);
    return priority != null ?
        priority.retentionPolicy.getVersionRetentionPolicy() :
        null;
  }

  public Optional<IScanStats> getScanStats(Long backupSetId) {
    // Before setUp there are no scan stats to report.
    if (!isSetUp()) {
      return Optional.empty();
    }
    IScanStats scanStats = getBackupSetsManager().getScanStats(backupSetId);
    return Optional.ofNullable(scanStats);
  }

  public void log() {
    log.info("BackupManager=" + this, new Object[0]);
    log.info("BackupManager.self=" + self, new Object[0]);
    log.info("BackupManager.license=" + license, new Object[0]);
    log.info("BackupManager.peerLayer=" + peerLayer, new Object[0]);
    for (IBackupClient entity : getBackupClients()) {
      log.info("+++++++++++++++", new Object[0]);
      log.info("BackupManager.backupClient=" + entity, new Object[0]);
      log.info("BackupManager.backupClient.stats=" + entity.getStats(), new Object[0]);
      entity.logArchiveInfo();
    }

    for (IBackupServer entity : getBackupServers()) {
      log.info("+++++++++++++++", new Object[0]);
      log.info("BackupManager.backupServer=" + entity, new Object[0]);
      log.info("BackupManager.backupServer.stats=" + entity.getStats(), new Object[0]);
      entity.logArchiveInfo();
    }

    maintenanceManager.log();
    volumeWatcher.log();
    logWorkQueues();
    log.info("BackupManager.backupSelector=" + backupSelector, new Object[0]);
    log.info("BackupManager.roots=" + roots, new Object[0]);
    backupSetsManager.log();
  }

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append("BackupManager[");

    buffer.append("setUp = ").append(setUp);
    buffer.append(", started = ").append(started);
    buffer.append(", idle = ").append(idle);
    boolean backupEnabled = isBackupEnabled();
    buffer.append(", backupEnabled = ").append(backupEnabled);
    if (!backupEnabled) {
      buffer.append(", backupNotReadyCode = ").append(backupNotReadyCode);
    }
    buffer.append(", throttlerService = ").append(throttlerService);

    buffer.append("]");

    buffer.append(", hasDataKey=").append(hasDataKey());

    buffer.append("]");

    return buffer.toString();
  }

  public abstract RestoreToolProxy getRestoreToolProxy(String username, Consumer<RestoreToolProxy> callback);

  public abstract void resetRestoreToolProxy(String username, RestoreToolProxy proxy);

  public abstract boolean isConfigValid();

  public Supplier<SourceCodeExclusionService> getSourceCodeExclusionServiceSupplier() {
    return sourceCodeExclusionServiceSupplier;
  }
}
