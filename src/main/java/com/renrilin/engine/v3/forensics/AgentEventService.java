/*
 * Writes agent lifecycle records to forensics local storage, gated by a cached forensics-enabled
 * flag. The flag starts false, is set from the settings service when a ServiceReadyEvent arrives
 * and follows later ForensicsEnabledChangedEvent posts. startUp must run first, because it
 * registers the @Subscribe handlers on both event buses. The ready handler writes an AgentStarted
 * record and shutDown writes an AgentStopped record, each only while the flag is true. Both
 * records carry the same session instance id.
 */
package com.renrilin.engine.v3.forensics;

import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.event.ServiceReadyEvent;
import com.renrilin.engine.v3.ForensicsSettingsService;
import com.renrilin.engine.v3.IForensicsSettingsService;
import com.renrilin.engine.v3.forensics.localstorage.IForensicsLocalStorageService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.securitycenter.device.AgentStarted;
import com.renrilin.securitycenter.device.AgentStopReason;
import com.renrilin.securitycenter.device.AgentStopped;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.utils.Time;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * If forensics is enabled, persists agent started and agent stopped device events to forensics local storage.
 *
 */
@AuthScope
public class AgentEventService extends AbstractIdleService implements IAuthorizedService {

    private static final Logger log = LoggerFactory.getLogger(AgentEventService.class);

    private final EventBus engineEventBus;
    private final EventBus systemEventBus;
    private final IForensicsSettingsService forensicsSettingsService;
    private final IForensicsLocalStorageService forensicsLocalStorageService;
    private final IServiceConfig config;
    /**
     * Until a ServiceReadyEvent or an enabled-changed event sets this, both persist methods return
     * early, so a stop before the service is ready writes nothing. It is an AtomicBoolean so that
     * a value written by an event handler is seen by shutDown.
     */
    private final AtomicBoolean forensicsEnabled = new AtomicBoolean(false);

    @Inject
    AgentEventService(
            EventBus systemEventBus,
            @Named("v3Engine") EventBus engineEventBus,
            IForensicsSettingsService forensicsSettingsService,
            IForensicsLocalStorageService forensicsLocalStorageService,
            IServiceConfig config) {
        this.engineEventBus = engineEventBus;
        this.systemEventBus = systemEventBus;
        this.forensicsSettingsService = forensicsSettingsService;
        this.forensicsLocalStorageService = forensicsLocalStorageService;
        this.config = config;
    }

    /* Overrides AbstractIdleService */
    @Override
    protected void startUp() throws Exception {
        log.debug("STARTING");
        final Stopwatch sw = Stopwatch.createStarted();
        // Registering on both buses lets the @Subscribe handlers below receive matching events
        // posted on either one.
        engineEventBus.register(this);
        systemEventBus.register(this);
        forensicsLocalStorageService.addDependentService(this);
        log.info("STARTED {} in {}", getClass().getSimpleName(), sw);
    }

    /* Overrides AbstractIdleService */
    @Override
    protected void shutDown() throws Exception {
        log.debug("STOPPING");
        final Stopwatch sw = Stopwatch.createStarted();
        // Unregistering before writing the stopped record means no later enabled-changed event can
        // change the flag that persistAgentStoppedEvent reads.
        engineEventBus.unregister(this);
        systemEventBus.unregister(this);

        persistAgentStoppedEvent();

        log.info("STOPPED {} in {}", getClass().getSimpleName(), sw);
    }

    /*
     * Update the cached value that indicates if forensics is enabled once the service is ready, then persist the
     * agent started event.
     */
    @Subscribe
    public void handleServiceReadyEvent(ServiceReadyEvent event) {
        try {
            // The live setting is read only here; after this point the cache changes only through
            // onForensicsEnabledEvent.
            boolean enabled = forensicsSettingsService.isForensicsEnabled();
            forensicsEnabled.set(enabled);

            log.debug("Updating cached forensics enabled value to {} due to ServiceReadyEvent", enabled);

            // A started record is written each time a ServiceReadyEvent is handled, so a repeated
            // ready event writes a second record.
            sendAgentStartedEvent();
        } catch (Exception e) {
            // Failures in the settings lookup, the config read or the storage write are logged and
            // not rethrown, so they stay inside this handler.
            log.warn("Could not send agent started event e={}", e);
        }
    }

    @Subscribe
    public void onForensicsEnabledEvent(ForensicsSettingsService.ForensicsEnabledChangedEvent event) {
        try {
            // This only updates the cache: turning forensics on at runtime writes no started
            // record, but it does let shutDown write a stopped record.
            forensicsEnabled.set(event.isEnabled());

            log.debug("Updating cached forensics enabled value to {} due to ForensicsEnabledChangedEvent",
                    event.isEnabled());
        } catch (Exception e) {
            log.warn("Unexpected problem: {}", e);
        }
    }

    private void sendAgentStartedEvent() {
        if (!forensicsEnabled.get()) {
            return;
        }

        log.debug("Forensics enabled. Persisting agent started event.");

        // The instance id comes from the same SESSION_UID as the stopped record, so both records
        // name the same agent session. The version comes from the install version in the service
        // config.
        AgentStarted agentStarted =
                AgentStarted.from().instanceId(String.valueOf(ForensicsTransformer.SESSION_UID)).agentTimestamp(
                        Time.getNow()).version(String.valueOf(config.getConfig().installVersion.getValue())).create();

        forensicsLocalStorageService.deviceEventAdd(DeviceEventRecord.fromEvent(agentStarted));
    }

    private void persistAgentStoppedEvent() {
        if (!forensicsEnabled.get()) {
            return;
        }

        log.debug("Forensics enabled. Persisting agent stopped event.");

        // The reason is always DEVICE_SHUTDOWN, whatever caused this service to stop.
        AgentStopped agentStopped =
                AgentStopped.from().agentTimestamp(Time.getNow()).reason(AgentStopReason.DEVICE_SHUTDOWN).instanceId(
                        String.valueOf(ForensicsTransformer.SESSION_UID)).create();

        DeviceEventRecord record = DeviceEventRecord.fromEvent(agentStopped);
        forensicsLocalStorageService.deviceEventAdd(record);
    }
}
