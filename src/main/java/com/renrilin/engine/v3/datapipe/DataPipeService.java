/*
 * Keeps one BackupDataPipe per destination that the plan network reports as ready storage with a
 * connected remote peer, plus at most one forensics pipe, all guarded by this instance's monitor.
 * startUp waits for its dependency services, registers with the system and engine event buses and
 * builds the first pipes. After that, every plan network, backup ready, backup not ready and peer
 * disconnected event calls refreshDataPipes, which reconciles the map with the current ready
 * storage. The forensics pipe is built on demand, rebuilt when forensics is enabled and dropped
 * when it is disabled. shutDown unregisters first and then empties and tears down every pipe.
 */
package com.renrilin.engine.v3.datapipe;

import com.ixlatra.service.event.PeerDisconnectedEvent;
import com.renrilin.engine.v3.ForensicsSettingsService;
import com.renrilin.engine.v3.IForensicsSettingsService;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.LocalIdentity;
import com.renrilin.engine.v3.STSService;
import com.renrilin.engine.v3.dataextraction.DataExtractionService;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.engine.v3.datasession.DataSessionId;
import com.renrilin.engine.v3.event.BackupV3ArchiveSizeUpdateEvent;
import com.renrilin.engine.v3.event.BackupV3NotReadyEvent;
import com.renrilin.engine.v3.event.BackupV3ReadyEvent;
import com.renrilin.engine.v3.fileprocessing.FileProcessor;
import com.renrilin.engine.v3.forensics.ForensicsFileProcessor;
import com.renrilin.engine.v3.forensics.localstorage.IForensicsLocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageService;
import com.renrilin.engine.v3.send.ForensicsTaskHandler;
import com.renrilin.engine.v3.send.SendTaskHandler;
import com.renrilin.engine.v3.send.SendTaskMessageSender;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.peer.RemotePeer;
import com.renrilin.plan.IPlanArchiveSpecProvider;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.service.plan.PlanNetworkUpdatedEvent;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.GuardedBy;

/**
 * Engine V3 data pipes: one backup data pipe per ready destination, plus the forensics data pipe.
 */
@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class DataPipeService extends AbstractIdleService implements IAuthorizedService {

    private static final Logger log = LoggerFactory.getLogger(DataPipeService.class, "V3E::");

    private final LocalStorageService localStorageService;
    private final IForensicsLocalStorageService forensicsLocalStorageService;
    private final DataExtractionService dataExtractionService;
    private final BackupSessionStateService backupSessionService;
    private final IForensicsSettingsService forensicsSettingsService;
    private final IPlanArchiveSpecProvider planArchiveSpecProvider;
    private final LocalIdentity localIdentity;
    private final IPlanNetworkService planNetworkService;
    private final IPeerLayer peerLayer;
    private final EventBus systemEventBus;
    private final EventBus engineEventBus;
    private final STSService stsService;

    /**
     * Keyed by destination guid, so each destination has at most one pipe. Every access holds this
     * instance's lock.
     */
    @GuardedBy("this")
    private final Map<DestinationGuid, BackupDataPipe> dataPipes;

    /**
     * Null until ensureForensicsPipe or resetForensics builds it, and null again after
     * tearDownForensics.
     */
    @GuardedBy("this")
    private ForensicsDataPipe forensicsPipe;

    @Inject
    DataPipeService(final LocalStorageService localStorageService,
                    final IForensicsLocalStorageService forensicsLocalStorageService,
                    final DataExtractionService dataExtractionService,
                    final BackupSessionStateService backupSessionStateService,
                    final IForensicsSettingsService forensicsSettingsService,
                    final LocalIdentity localIdentity,
                    final IPlanNetworkService planNetworkManager,
                    final IPeerLayer peerLayer,
                    final IPlanArchiveSpecProvider planArchiveSpecProvider,
                    final EventBus systemEventBus,
                    @Named("v3Engine") final EventBus engineEventBus,
                    final STSService stsService) {
        log.debug("Constructed");
        this.localStorageService = localStorageService;
        this.forensicsLocalStorageService = forensicsLocalStorageService;
        this.dataExtractionService = dataExtractionService;
        this.backupSessionService = backupSessionStateService;
        this.forensicsSettingsService = forensicsSettingsService;
        this.localIdentity = localIdentity;
        this.planArchiveSpecProvider = planArchiveSpecProvider;
        this.planNetworkService = planNetworkManager;
        this.peerLayer = peerLayer;
        this.systemEventBus = systemEventBus;
        this.engineEventBus = engineEventBus;
        this.stsService = stsService;
        this.dataPipes = new HashMap<DestinationGuid, BackupDataPipe>();
    }

    @Override
    public void startUp() throws TimeoutException {
        log.debug("STARTING");
        final Stopwatch sw = Stopwatch.createStarted();

        // Wait for our dependencies.
        planNetworkService.awaitRunning(30, TimeUnit.SECONDS);
        // Each wait allows up to 30 seconds, and a TimeoutException escapes startUp and aborts the
        // start. Five waits in a row can take up to 150 seconds in total.
        backupSessionService.awaitRunning(30, TimeUnit.SECONDS);
        localStorageService.awaitRunning(30, TimeUnit.SECONDS);
        forensicsLocalStorageService.awaitRunning(30, TimeUnit.SECONDS);
        dataExtractionService.awaitRunning(30, TimeUnit.SECONDS);

        localStorageService.addDependentService(this);
        forensicsLocalStorageService.addDependentService(this);

        // Subscribe to updates.
        systemEventBus.register(this);
        // Registration happens only after the dependencies are running, so event-driven refreshes
        // never query a service that has not started. Refreshes are synchronized, so an event that
        // arrives during the initial refresh is handled after it.
        engineEventBus.register(this);

        // Builds the initial pipes, because no event may arrive for destinations that were already
        // ready.
        refreshDataPipes();

        log.info("STARTED {} in {}", this.getClass().getSimpleName(), sw);
    }

    @Override
    public void shutDown() {
        log.debug("STOPPING");
        final Stopwatch sw = Stopwatch.createStarted();

        // Unregistering first stops event handlers from rebuilding pipes after the map has been
        // cleared.
        systemEventBus.unregister(this);
        engineEventBus.unregister(this);

        final List<BackupDataPipe> copy;
        // The map is copied and emptied under the lock, but teardown runs outside it, so
        // getDataPipe callers are not blocked and already see no pipe.
        synchronized (this) {
            copy = new ArrayList<BackupDataPipe>(dataPipes.values());
            dataPipes.clear();
        }

        tearDownForensics();

        for (BackupDataPipe dp : copy) {
            dp.tearDown();
        }

        log.info("STOPPED {} in {}", this.getClass().getSimpleName(), sw);

    }

    /**
     * Returns the data pipe for the destination of a data session, if one exists.
     */
    public synchronized Optional<BackupDataPipe> getDataPipe(final DataSessionId dataSessionId) {
        // Sessions that share a destination share its pipe, because lookup goes only through the
        // destination guid.
        return getDataPipe(dataSessionId.getDestinationGuid());
    }

    public synchronized Optional<BackupDataPipe> getDataPipe(final DestinationGuid destinationGuid) {
        BackupDataPipe dataPipe = dataPipes.get(destinationGuid);
        return Optional.ofNullable(dataPipe);
    }

    public synchronized Optional<ForensicsDataPipe> getForensicsPipe() {
        return Optional.ofNullable(forensicsPipe);
    }

    public synchronized Optional<ForensicsDataPipe> ensureForensicsPipe() {
        // The method is synchronized, so two concurrent callers cannot both build a pipe; the
        // second one sees the first one's pipe.
        if (!getForensicsPipe().isPresent()) {
            forensicsPipe = initForensicsPipe();
        }

        return getForensicsPipe();
    }

    public synchronized void dataIngestTransmit() {
        if (getForensicsPipe().isPresent()) {
            // Does nothing when no forensics pipe exists.
            getForensicsPipe().get().dataIngestTransmit();
        }
    }

    @VisibleForTesting
    synchronized ForensicsDataPipe initForensicsPipe() {
        final ForensicsTaskHandler taskHandler = new ForensicsTaskHandler(engineEventBus,
                this,
                forensicsSettingsService,
                forensicsLocalStorageService,
                stsService,
                localIdentity);
        taskHandler.initEventBus();

        final ForensicsFileProcessor fileProcessor = new ForensicsFileProcessor(dataExtractionService, taskHandler);

        return new ForensicsDataPipe(fileProcessor, taskHandler, planArchiveSpecProvider);
    }

    @VisibleForTesting
    synchronized void ensureDataPipe(final DestinationGuid destGuid, final RemotePeer remotePeer) {
        // A disconnected peer removes any existing pipe instead of only skipping creation.
        if (!remotePeer.isConnected()) {
            log.debug("RemotePeer is not connected, removing. {}", remotePeer);
            removeDataPipe(destGuid);
            return;
        }

        // An existing pipe is kept as it is; the peer passed in is not compared with the one the
        // pipe was built for. resetDataPipe forces a rebuild.
        if (dataPipes.containsKey(destGuid)) {
            log.debug("DataPipe already exists for destGuid={}", destGuid);
            return;
        }

        log.info("Creating data pipe for {}", remotePeer.getGuid());
        // Each pipe gets its own sender bound to this peer, plus its own send handler and file
        // processor.
        final SendTaskMessageSender sendTaskMessageSender = new SendTaskMessageSender(remotePeer);

        final SendTaskHandler sendTaskHandler = new SendTaskHandler(this, sendTaskMessageSender, engineEventBus);
        sendTaskHandler.initEventBus();

        final FileProcessor fileProcessor = new FileProcessor(localStorageService,
                dataExtractionService,
                backupSessionService,
                sendTaskHandler,
                localIdentity);

        final BackupDataPipe dataPipe = initDataPipe(destGuid, fileProcessor, sendTaskHandler);
        dataPipes.put(destGuid, dataPipe);
    }

    /**
     * Only builds the pipe; ensureDataPipe puts it into the map.
     */
    BackupDataPipe initDataPipe(final DestinationGuid destinationGuid, final FileProcessor fileProcessor, final SendTaskHandler sendTaskHandler) {
        return new BackupDataPipe(destinationGuid, localStorageService, planArchiveSpecProvider, fileProcessor, sendTaskHandler);
    }

    public synchronized void updateArchiveSize(final BackupSessionId backupSessionId, final long archiveSize) {
        // Resolves the pipe through the session's destination. With no pipe, the size is written
        // directly to local storage for that destination, and the event below is posted in both
        // cases.
        Optional<BackupDataPipe> dataPipe = getDataPipe(backupSessionId);
        if (dataPipe.isPresent()) {
            dataPipe.get().setRemoteArchiveSize(archiveSize);
        } else {
            localStorageService.destinationDataPutRemoteArchiveSize(backupSessionId.getDestinationGuid(), archiveSize);
        }

        final BackupV3ArchiveSizeUpdateEvent event = new BackupV3ArchiveSizeUpdateEvent(backupSessionId, archiveSize);
        systemEventBus.post(event);
    }

    /**
     * Removes the data pipe for a destination from the map of data pipes, then tears it down.
     *
     * @param destGuid the destination whose data pipe is removed
     */
    private synchronized void removeDataPipe(final DestinationGuid destGuid) {
        log.info("Removing data pipe for {}", destGuid);
        // Removing before teardown means the map never holds a pipe that is being torn down.
        BackupDataPipe dataPipe = dataPipes.remove(destGuid);
        if (dataPipe != null) {
            dataPipe.tearDown();
        }
    }

    public synchronized void resetDataPipe(final DestinationGuid destGuid) {
        log.info("Resetting data pipe for {}", destGuid);
        // The refresh rebuilds a fresh pipe right away if the destination is still ready and its
        // peer is connected; otherwise the destination is left without a pipe.
        removeDataPipe(destGuid);
        refreshDataPipes();
    }

    public synchronized void resetForensics() {
        log.info("Resetting forensics data pipe");
        // The new pipe is installed before the old one is torn down, so forensicsPipe is never
        // null while a reset runs. A reset also creates a pipe when none existed.
        ForensicsDataPipe oldPipe = forensicsPipe;
        this.forensicsPipe = initForensicsPipe();
        if (oldPipe != null) {
            oldPipe.tearDown();
        }
    }

    private synchronized void tearDownForensics() {
        // Clearing the field before teardown makes getForensicsPipe return empty as soon as this
        // lock is released.
        ForensicsDataPipe oldPipe = forensicsPipe;
        this.forensicsPipe = null;
        if (oldPipe != null) {
            oldPipe.tearDown();
        }
    }

    @Subscribe
    public void onPlanNetworksUpdated(final PlanNetworkUpdatedEvent event) {
        try {
            // Failures are logged rather than thrown back into the event bus, so one bad refresh
            // does not affect other subscribers.
            refreshDataPipes();
        } catch (Exception e) {
            log.warn("Failed to handle plan network updated event={}", event, e);
        }
    }

    @Subscribe
    public void onBackupReadyEvent(final BackupV3ReadyEvent event) {
        try {
            refreshDataPipes();
        } catch (Exception e) {
            log.warn("Failed to handle backup ready event={}", event, e);
        }
    }

    @Subscribe
    public void onBackupNotReadyEvent(final BackupV3NotReadyEvent event) {
        try {
            refreshDataPipes();
        } catch (Exception e) {
            log.warn("Failed to handle backup not ready event={}", event, e);
        }
    }

    @Subscribe
    public void onPeerDisconnected(final PeerDisconnectedEvent event) {
        try {
            refreshDataPipes();
        } catch (Exception e) {
            log.warn("Failed to handle peer disconnected event={}", event, e);
        }
    }

    @Subscribe
    public void onForensicsEnabled(final ForensicsSettingsService.ForensicsEnabledChangedEvent event) {
        // Enabling always rebuilds the forensics pipe, even if one already exists. Disabling tears
        // it down and leaves the field null.
        if (event.isEnabled()) {
            resetForensics();
        } else {
            tearDownForensics();
        }
    }

    private synchronized void refreshDataPipes() {
        // Make a copy of the active pipes. Destinations still in use are removed from this set,
        // and whatever is left afterwards gets cleaned up.
        final Set<DestinationGuid> unusedPipes = new HashSet<DestinationGuid>(dataPipes.keySet());
        // The size is taken before any change and used for the added count and the log line.
        final int initialPipes = unusedPipes.size();

        // Create the missing data pipes
        for (PeerConnectInfo peer : planNetworkService.getReadyStorage()) {
            DestinationGuid destGuid = peer.getDestinationGuid();

            // Looks up the peer by its own guid in the current peer group, which is a different
            // key from the destination guid that indexes the map.
            RemotePeer remotePeer = peerLayer.getPeerGroup().getPeer(peer.getGuid());
            if (remotePeer == null) {
                // The RemotePeer has gone away; its pipe stays in the unused set and is torn down below.
                log.warn("Could not find RemotePeer for peerGuid={}", peer.getGuid());
                continue;
            }

            // This destination is used
            unusedPipes.remove(destGuid);

            // Ensure that a pipe exists for this destination
            ensureDataPipe(destGuid, remotePeer);
        }

        // Clean up pipes whose destinations are no longer ready or reachable.
        for (DestinationGuid destGuid : unusedPipes) {
            log.trace("Removing datapipe for {}", destGuid);
            removeDataPipe(destGuid);
        }

        // This is the net growth of the map, floored at zero. For example, with pipes for A and B,
        // and ready storage for connected A and C while B's peer is gone, C is added and B
        // removed; both counts are 2, so added is 0 and removed is 1.
        int added = Math.max(0, dataPipes.size() - initialPipes);

        log.debug("Refreshed data {} pipes, added {}, removed {}", initialPipes, added, unusedPipes.size());
    }
}
