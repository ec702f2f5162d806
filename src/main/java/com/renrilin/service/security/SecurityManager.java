/*
 * Decides whether the detection service runs, and keeps the plan event manager's view of remote
 * destinations current. The constructor caches the license permission and the detection setting in
 * two atomic flags, rebuilds the destination model from the plan networks, sets detection once,
 * and only then subscribes to the event bus. Peer-ready, settings and plan-network events each
 * refresh one input and call toggleDetection, which runs detection only while permission, setting
 * and at least one security plan all hold. sendEvents and isAvailable are package-private
 * callbacks, and each RemotePlanDestinationPeer that modelUpdate builds is handed this manager.
 */
package com.renrilin.service.security;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.command.AServiceCommand;
import com.ixlatra.service.detect.DetectionService;
import com.ixlatra.service.event.PeerReadyEvent;
import com.ixlatra.service.event.StorageReadyEvent;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ui.UIServer;
import com.renrilin.plan.planevent.IPlanEventManager;
import com.renrilin.plan.planevent.IPlanEventMessageHandler;
import com.renrilin.plan.planevent.IRemotePlanDestination;
import com.renrilin.plan.planevent.PlanEventExternalPayload;
import com.renrilin.plan.planevent.PlanEventManager;
import com.renrilin.protos.shared.securityplan.SecurityPlanMessages;
import com.renrilin.security.plan.SecurityPlanMessageFactory;
import com.renrilin.service.license.ILicenseProvider;
import com.renrilin.service.peer.IMessenger;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.service.plan.IPlanNetworkManager;
import com.renrilin.service.plan.Plan;
import com.renrilin.service.plan.PlanNetworkUpdatedEvent;
import com.renrilin.service.plan.PlanNetworkUtils;
import com.renrilin.service.plan.PlanPeer;
import com.renrilin.service.plan.PlanPeerNetwork;
import com.renrilin.service.plan.PlanType;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingValue;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.setting.BooleanSetting;
import com.renrilin.shareplan.planevent.IPlanEvent;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Concrete implementation of ISecurityManager interface.
 * <p>
 * This is a facade for the plan event management functionality, and starts or stops the detection service depending on
 * the security tools license permission, the detection setting and the presence of security plans.
 */
public class SecurityManager implements ISecurityManager {
    private static final Logger log = LoggerFactory.getLogger(SecurityManager.class);
    /**
     * The same key is read at construction and matched in settings notifications, so both paths
     * track one general setting.
     */
    private static final BooleanSetting DETECTION_SETTING_KEY = new BooleanSetting("org-securityTools-enable", false);

    private final ILicenseProvider licenseProvider;
    private final IPlanNetworkManager planManager;
    private final PlanEventManager eventManager;
    private final EventBus eventBus;
    private final IMessenger messenger;
    private final SecurityPlanMessageFactory messageFactory;
    private final DetectionService detectionService;
    private final ISettingsManager settingsManager;
    private final UIServer uiServer;
    /**
     * Cached inputs to toggleDetection; handlers use getAndSet so they see the previous value and
     * skip work when nothing changed.
     */
    private final AtomicBoolean securityToolsPermission;
    private final AtomicBoolean detectionEnabled;

    public SecurityManager(ILicenseProvider licenseProvider, IPlanNetworkManager planManager, PlanEventManager eventManager, EventBus eventBus,
            IMessenger messenger, SecurityPlanMessageFactory messageFactory, ISettingsManager settingsManager,
            DetectionService detectionService, UIServer uiServer) {
        // Every collaborator except uiServer is checked; a null one throws NullPointerException
        // before any field is assigned.
        Preconditions.checkNotNull(licenseProvider);
        Preconditions.checkNotNull(planManager);
        Preconditions.checkNotNull(eventManager);
        Preconditions.checkNotNull(eventBus);
        Preconditions.checkNotNull(messenger);
        Preconditions.checkNotNull(messageFactory);
        Preconditions.checkNotNull(settingsManager);
        Preconditions.checkNotNull(detectionService);
        this.licenseProvider = licenseProvider;
        this.planManager = planManager;
        this.eventManager = eventManager;
        this.eventBus = eventBus;
        this.messenger = messenger;
        this.messageFactory = messageFactory;
        this.settingsManager = settingsManager;
        this.detectionService = detectionService;
        this.uiServer = uiServer;
        
        // Initial state comes straight from the license provider and the settings, so detection
        // can be decided before any event arrives.
        securityToolsPermission = new AtomicBoolean(licenseProvider.hasSecurityToolsPermission());
        detectionEnabled = new AtomicBoolean(settingsManager.getGeneralSetting(DETECTION_SETTING_KEY));
        // The model and detection state are set up before the bus registration below, so no event
        // handler can run against a half-built manager.
        modelUpdate();
        toggleDetection();
        
        // register for service events
        eventBus.register(this);
    }

    @Override
    public void tearDown() {
        // Unregistering first stops bus handlers from restarting detection or rebuilding
        // destinations while the services shut down.
        eventBus.unregister(this);
        
        detectionService.tearDown();
        eventManager.tearDown();
    }
    
    @Override
    public IPlanEventMessageHandler getEventMessageHandler() {
        // One PlanEventManager serves as both the message handler and the plan event manager.
        return eventManager;
    }

    @Override
    public IPlanEventManager getPlanEventManager() {
        return eventManager;
    }

    @Override
    public DetectionService getDetectionService() {
        return detectionService;
    }

    @Override
    public void wakeupPlanEventSendWorker() {
        eventManager.wakeupPlanEventSendWorker();
    }

    @Subscribe
    public void onPeerReady(PeerReadyEvent event) {
        try {
            // Only a peer flagged as the authority causes the license permission to be re-read.
            if (event.getPeerConnectInfo().isAuthority()) {
                boolean newPerm = licenseProvider.hasSecurityToolsPermission();
                // getAndSet returns the old value, so toggleDetection runs only on a real change;
                // for example, false to true starts detection if the setting is on and a security
                // plan exists.
                boolean origPerm = securityToolsPermission.getAndSet(newPerm);
                if (origPerm != newPerm) {
                    log.debug("SecurityTools license permission has changed from {} to {}", origPerm, newPerm);
                    toggleDetection();
                }
            }
        } catch (Exception e) {
            // Exceptions are logged rather than rethrown, so a failure stays inside this handler.
            log.warn("Failed to handle peer ready event={}", event, e);
        }
    }

    @Subscribe
    public void onSettingsChanged(SettingsUpdateNotification notification) {
        try {
            // Stays null when the notification does not touch the detection key, and then nothing
            // changes.
            Boolean newValue = null;
            SettingValue changedValue = notification.getUpdatedGeneralSettingForKey(DETECTION_SETTING_KEY);
            if (changedValue != null) {
                newValue = Boolean.valueOf(changedValue.value);
            } else {
                // A removed key is treated as disabled, the same as an explicit false.
                SettingValue removedValue = notification.getRemovedGeneralSettingForKey(DETECTION_SETTING_KEY);
                if (removedValue != null) {
                    newValue = false;
                }
            }
            // getAndSet stores the value even when it is unchanged, but the toggle and the
            // broadcast happen only when it differs; for example, true replacing false may start
            // detection and tells UI clients monitoring is now on.
            if (newValue != null && (newValue != detectionEnabled.getAndSet(newValue))) {
                log.debug("Detection Enabled setting has changed to {}", newValue);
                toggleDetection();
                // The UI is told only after the service has been started or stopped.
                uiServer.sendBroadcast(new EndpointMonitoringChangedMessage(newValue));
            }
        } catch (Exception e) {
            log.warn("Failed to handle settings update notification={}", notification, e);
        }
    }
    
    /**
     * synchronized keeps concurrent handlers from interleaving this check and the start or stop
     * call that follows it. Losing any one of the three conditions stops detection, and each input
     * event calls start or stop again even if the outcome is unchanged.
     */
    private synchronized void toggleDetection() {
        log.info("SecurityManager status: securityToolsPermission={}, detectionEnabled={}", securityToolsPermission.get(), detectionEnabled.get());
        if (securityToolsPermission.get() && detectionEnabled.get() && hasSecurityPlans()) {
        	detectionService.startService();
        } else {
        	detectionService.stopService();
        }
    }

    /** 
     * Listen for the PlanNetworkUpdatedEvent.
     * The plan destinations are updated in the event manager and detection is started or stopped accordingly.
     * @param event PlanNetworkUpdatedEvent
     */
    @Subscribe
    public void onPlanNetworksUpdated(PlanNetworkUpdatedEvent event) {
        try {
            log.trace("SecurityManager", "PlanNetworkUpdatedEvent");
            // Destinations are rebuilt first; detection is then rechecked because the set of
            // security plans may have changed too.
            modelUpdate();
            toggleDetection();
        } catch (Exception e) {
            log.warn("Failed to handle plan network updated event={}", event, e);
        }
    }
    
    /**
     * Rebuilds two maps keyed by plan from scratch. One holds destinations whose connect info
     * resolves to a PlanPeer in that plan's network; the other holds disassociated destinations,
     * which lack connect info or a PlanPeer. Each destination GUID of a network lands in exactly
     * one of the two sets, and both maps go to the event manager in a single call.
     */
    private void modelUpdate() {
        Map<PlanUid, Set<IRemotePlanDestination>> planUidDestinationsMap = new HashMap<PlanUid, Set<IRemotePlanDestination>>();
        Map<PlanUid, Set<IRemotePlanDestination>> planUidDisassociatedDestinationsMap = new HashMap<PlanUid, Set<IRemotePlanDestination>>();
        Collection<PlanPeerNetwork> planNetworks = planManager.getPlanPeerNetworks();
        for (PlanPeerNetwork planNetwork : planNetworks) {
            PlanUid planUid = planNetwork.getPlanUid();
            Set<DestinationGuid> destinationGuids = planNetwork.getDestinationGuids();
            // Both sets are sized to the GUID count, since either one could receive all of them.
            int initialCapacity = destinationGuids.size();
            Set<IRemotePlanDestination> destinations = new HashSet<IRemotePlanDestination>(initialCapacity);
            Set<IRemotePlanDestination> disassociatedDestinations = new HashSet<IRemotePlanDestination>(initialCapacity);
            for (DestinationGuid destGuid : destinationGuids) {
                PeerConnectInfo peerConnectInfo = planManager.getPeerConnectInfo(planUid, destGuid);
                // For example, a plan with GUIDs A and B, where only A has connect info and a
                // matching PlanPeer, gives destinations {A} and disassociated {B}.
                if (peerConnectInfo != null) {
                    PlanPeer planPeer = getPlanPeer(peerConnectInfo, planNetwork);
                    if (planPeer != null) {
                        destinations.add(new RemotePlanDestinationPeer(this, planUid, destGuid));
                    } else {
                        log.info("No PlanPeer found for peerConnectInfo={}", peerConnectInfo);
                        disassociatedDestinations.add(new RemotePlanDestinationPeer(this, planUid, destGuid));
                    }
                } else {
                    log.info("No PeerConnectInfo found for planUid={} destGuid={}", planUid, destGuid);
                    disassociatedDestinations.add(new RemotePlanDestinationPeer(this, planUid, destGuid));
                }
            }
            // Each plan gets an entry in both maps, even when empty, so a plan with no resolvable
            // destinations is still reported.
            planUidDestinationsMap.put(planUid, destinations);
            planUidDisassociatedDestinationsMap.put(planUid, disassociatedDestinations);
        }
        eventManager.updatePlanDestinations(planUidDestinationsMap, planUidDisassociatedDestinationsMap);
    }

    /** 
     * Listen for the StorageReadyEvent and tell the event manager which plans are ready at the destination.
     * @param event StorageReadyEvent
     */
    @Subscribe
    public void onStorageReadyEvent(StorageReadyEvent event) {
        try {
            // Forwards which plans became ready at which destination to the event manager.
            Set<PlanUid> planUids = event.getReadyPlans();
            DestinationGuid destinationGuid = event.getReadyDestinationGuid();
            eventManager.storageReady(planUids, destinationGuid);
        } catch (Exception e) {
            log.warn("Failed to handle storage ready event={}", event, e);
        }
    }

    /**
     * Availability is taken from the plan manager's storage-ready state for this plan and
     * destination.
     */
    boolean isAvailable(PlanUid planUid, DestinationGuid destinationGuid) {
        return planManager.isStorageReady(planUid, destinationGuid);
    }
    
    /**
     * Returns false without sending when the plan has no network or the destination has no
     * PlanPeer. Otherwise the events and payloads are wrapped in one notification, and the
     * messenger's result is returned. Exceptions from building or sending propagate to the caller.
     */
    boolean sendEvents(PlanUid planUid, DestinationGuid destinationGuid, Collection<IPlanEvent> events, Collection<PlanEventExternalPayload> eventPayloads) throws Exception {
        PlanPeerNetwork planNetwork = planManager.getPlanPeerNetwork(planUid);
        if (planNetwork == null) {
            log.info("Not sending events, no PlanNetwork for planUid {}", planUid);
            return false;
        }
        PlanPeer planPeer = planNetwork.getPlanPeerForDestination(destinationGuid);
        if (planPeer == null) {
            log.info("Not sending events, no PlanPeer for planUid {}, destinationGuid {}", planUid, destinationGuid);
            return false;
        }
        log.debug("sendEvents. planPeer={}, planUid={}, destinationGuid={}, events={}, eventPayloads={}", planPeer, planUid, destinationGuid, events, eventPayloads);
        SecurityPlanMessages.SecurityPlanEventsNotification message = messageFactory.buildSecurityPlanEventRequest(planUid, destinationGuid, events, eventPayloads);
        // The message is addressed to the plan peer's GUID, not to the destination GUID.
        return messenger.send(planPeer.getGuid(), message);
    }
    
    /**
     * @return true if any of the known plans are security plans
     */
    private boolean hasSecurityPlans() {
    	// Stops at the first security plan; with no plans the result is false, which keeps
    	// detection stopped.
    	Collection<Plan> plans = planManager.getPlans();
    	for (Plan plan : plans) {
			if (plan.getType() == PlanType.SECURITY) {
				return true;
			}
		}
    	return false;
    } // hasSecurityPlans
    
    /**
     * Non-private instance wrapper over PlanNetworkUtils.findPlanPeer used by modelUpdate; a null
     * result marks the destination as disassociated.
     */
    PlanPeer getPlanPeer(PeerConnectInfo peerConnectInfo, PlanPeerNetwork planNetwork) {
        return PlanNetworkUtils.findPlanPeer(peerConnectInfo, planNetwork);
    }

    @Override
    public void log() {
        // Only the permission flag is logged here; the detection setting flag is not included.
        log.info("SecurityManager.securityModulePermission={}", securityToolsPermission);
        planManager.log();
        eventManager.log();
    }

    /**
     * Command that wakes up the worker that sends plan events.
     */
    public static class WakeupPlanEventSendWorkerCommand extends AServiceCommand {
        @Override
        public void execute(CommandResult result, String... args) throws Exception {
            // The command does nothing when the application has no security manager.
            ISecurityManager securityManager = app.getSecurityManager();
            if (securityManager != null) {
                securityManager.wakeupPlanEventSendWorker();
            }
        }
    } // WakeupPlanEventSendWorkerCommand

    /**
     * Command that makes the detection service process its detection events.
     */
    public static class ProcessDetectionEventsCommand extends AServiceCommand {
        @Override
        public void execute(CommandResult result, String... args) throws Exception {
            ISecurityManager securityManager = app.getSecurityManager();
            if (securityManager != null) {
                // Asks the detection service to process its events directly, whether or not
                // toggleDetection has started it.
                securityManager.getDetectionService().processDetectionEvents();
            }
        }
    } // ProcessDetectionEventsCommand
}
