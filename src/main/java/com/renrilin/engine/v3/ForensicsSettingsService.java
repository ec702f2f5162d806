/*
 * Serves forensics settings read from the settings manager and keeps the derived values cached
 * until something changes them. The enabled flag, the open-files flag and the forensics plan uid
 * each sit behind a Guava memoizing supplier. These suppliers are replaced together whenever the
 * enabled state may have changed, so the next read recomputes them. Path selection rules are
 * cached separately and rebuilt when an included, excluded or system-exclusion path setting
 * changes. Changes are announced on the engine bus with ForensicsEnabledChangedEvent and
 * ForensicsPathSelectionUpdatedEvent, which ForensicsSessionService reacts to.
 */
package com.renrilin.engine.v3;

import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.event.LicensedFeaturesUpdatedServiceEvent;
import com.ixlatra.service.event.ServiceReadyEvent;
import com.renrilin.engine.v3.forensics.localstorage.IForensicsLocalStorageService;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.forensics.FileForensicsConstants;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathSetVariables;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.licensedfeature.LicensedFeature;
import com.renrilin.licensedfeature.LicensedFeatureService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.SettingsUpdateNotification;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.Time;
import com.google.common.base.Stopwatch;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class ForensicsSettingsService extends AbstractIdleService implements IForensicsSettingsService {

    private final static Logger log = LoggerFactory.getLogger(ForensicsSettingsService.class);

    private final EventBus engineEventBus;
    private final EventBus systemEventBus;
    private final ISettingsManager settingsManager;
    private final IForensicsLocalStorageService forensicsLocalStorageService;
    private final LicensedFeatureService licensedFeatureService;
    private final IServiceConfig serviceConfig;

    /**
     * Built lazily by getForensicsPathSelectionRules and replaced by updatePathSelectionRules.
     * Both methods are synchronized on this.
     */
    @GuardedBy("this")
    private volatile PathSelectionRules cachedPathSelectionRules;

    /**
     * Each supplier computes its value at most once until handleForensicsEnabledChange swaps in a
     * fresh one. The fields are volatile so readers see the replacement without taking the lock.
     */
    private volatile Supplier<Boolean> forensicsEnabledSupplier = Suppliers.memoize(this::isForensicsEnabledImpl);
    private volatile Supplier<Boolean> forensicsShouldProcessOpenFiles = Suppliers.memoize(this::shouldProcessOpenFilesImpl);
    private volatile Supplier<Optional<PlanUid>> forensicsPlanUidSupplier = Suppliers.memoize(this::getForensicsPlanUidImpl);

    @Inject
    ForensicsSettingsService(ISettingsManager settingsManager,
            EventBus systemEventBus,
            @Named("v3Engine") EventBus engineEventBus,
            IForensicsLocalStorageService forensicsLocalStorageService,
            LicensedFeatureService licensedFeatureService,
            IServiceConfig serviceConfig) {
        super();
        this.settingsManager = settingsManager;
        this.forensicsLocalStorageService = forensicsLocalStorageService;
        this.engineEventBus = engineEventBus;
        this.systemEventBus = systemEventBus;
        this.licensedFeatureService = licensedFeatureService;
        this.serviceConfig = serviceConfig;
    }

    @Override
    protected void startUp() throws TimeoutException {
        log.debug("STARTING");
        Stopwatch sw = Stopwatch.createStarted();

        // Waits up to 30 seconds for forensics local storage, because the plan uid lookup goes
        // through it. Subscribing to the buses only happens after that service is running.
        forensicsLocalStorageService.awaitRunning(30, TimeUnit.SECONDS);

        engineEventBus.register(this);
        systemEventBus.register(this);
        log.info("STARTED {} in {}", getClass().getSimpleName(), sw);
    }

    @Override
    protected void shutDown() {
        log.debug("STOPPING");
        Stopwatch sw = Stopwatch.createStarted();
        engineEventBus.unregister(this);
        systemEventBus.unregister(this);
        log.info("STOPPED {} in {}", getClass().getSimpleName(), sw);
    }

    @Override
    public boolean shouldProcessOpenFiles() {
        return forensicsShouldProcessOpenFiles.get();
    }

    private boolean shouldProcessOpenFilesImpl() {
        return settingsManager.getGeneralSetting(FileForensicsConstants.PROCESS_OPEN_FILES);
    }

    @Override
    public boolean isForensicsEnabled() {
        return forensicsEnabledSupplier.get();
    }

    /**
     * Forensics counts as enabled only when the general setting is on and FORENSIC_SEARCH is
     * licensed. Because the result is memoized, this logs once per supplier generation.
     */
    private boolean isForensicsEnabledImpl() {
        boolean isForensicsEnabled = settingsManager.getGeneralSetting(FileForensicsConstants.FILE_FORENSICS_ENABLED);
        boolean isForensicsLicensed = licensedFeatureService.isLicensed(LicensedFeature.FORENSIC_SEARCH);
        log.info("isForensicsEnabled={}, isForensicsLicensed={}", isForensicsEnabled, isForensicsLicensed);
        return isForensicsEnabled && isForensicsLicensed;
    }

    @Override
    public Optional<PlanUid> getForensicsPlanUid() {
        // The outer check returns empty when forensics is disabled, without computing or reading
        // the memoized plan uid.
        if (isForensicsEnabled()) {
            return forensicsPlanUidSupplier.get();
        }
        return Optional.empty();
    }

    /**
     * A failed local storage initialization is only logged, and the plan uid lookup still goes
     * ahead. It may then come back empty.
     */
    private Optional<PlanUid> getForensicsPlanUidImpl() {
        if (isForensicsEnabled()) {
            boolean initSuccess = forensicsLocalStorageService.ensureInitialized();
            if (!initSuccess) {
                log.warn("Unable to initialize persisted forensics data");
            } else {
                log.debug("Initialized persisted forensics data");
            }
            return forensicsLocalStorageService.getForensicsPlanUid();
        } else {
            return Optional.empty();
        }
    }

    @Override
    public synchronized PathSelectionRules getForensicsPathSelectionRules() {
        if (cachedPathSelectionRules == null) {
            updatePathSelectionRules(false);
        }
        return cachedPathSelectionRules;
    }

    @Override
    public long getForensicsScanInterval() {
        return settingsManager.getGeneralSetting(FileForensicsConstants.SCAN_INTERVAL);
    }

    @Override
    public long getNextProcessingTime() {
        long interval = settingsManager.getGeneralSetting(FileForensicsConstants.PROCESSING_INTERVAL);
        return Time.getNowInMillis() + interval;
    }

    @Override
    public int getReportSize() {
        return settingsManager.getGeneralSetting(FileForensicsConstants.DIS_REPORT_SIZE);
    }

    @Override
    public long getReportDelay() {
        return settingsManager.getGeneralSetting(FileForensicsConstants.DIS_REPORT_DELAY);
    }

    @Override
    public String getDataIngestServiceAddress() {
        // Only the first configured location is used. A null or empty list yields an empty string.
        List<String> locations = settingsManager.getGeneralSetting(FileForensicsConstants.DATA_INGEST_SERVICE_LOCATION);
        return locations != null && !locations.isEmpty() ? locations.get(0) : "";
    }

    @Override
    public long getOfflineThresholdHighWatermark() {
        // Converts decimal megabytes as a long: 500 MB gives 500 * 1000 * 1000 = 500,000,000
        // bytes.
        long highWatermarkMB = settingsManager.getGeneralSetting(FileForensicsConstants.DISCARD_MB_HIGH_WATERMARK);
        // this method will return bytes so do the megabyte conversion now
        return highWatermarkMB * 1000 * 1000;
    }

    @Override
    public long getOfflineThresholdLowWatermark() {
        long lowWatermarkMB = settingsManager.getGeneralSetting(FileForensicsConstants.DISCARD_MB_LOW_WATERMARK);
        // this method will return bytes so do the megabyte conversion now
        return lowWatermarkMB * 1000 * 1000;
    }

    @Subscribe
    public void handleForensicsSettingUpdate(SettingsUpdateNotification event) {
        Set<String> settingsThatAffectPathRulesCache = ImmutableSet.of(
                FileForensicsConstants.INCLUDED_PATHS.getName(),
                FileForensicsConstants.EXCLUDED_PATHS.getName(),
                FileForensicsConstants.SYSTEM_FILE_EXCLUSIONS.getName()
        );

        event.getUpdatedGeneralSettings().stream()
                .filter(updatedSetting -> settingsThatAffectPathRulesCache
                        .contains(updatedSetting.keyName))
                .findAny()
                .ifPresent(s -> {
                    log.info("Setting {} changed. Updating cache.", s);
                    // update cache and send event
                    updatePathSelectionRules(true);
                });

        Set<String> settingsThatAffectEnabledState = ImmutableSet.of(
                FileForensicsConstants.FILE_FORENSICS_ENABLED.getName()
        );

        event.getUpdatedGeneralSettings().stream()
                .map(value -> value.keyName)
                .filter(settingsThatAffectEnabledState::contains)
                .findAny()
                .ifPresent(s -> {
                    log.info("Setting {} changed. Updating enabled cache and publishing event.", s);
                    // update enabled cache and send event
                    handleForensicsEnabledChange();
                });
    }

    /**
     * A license change can flip the enabled result because it depends on FORENSIC_SEARCH being
     * licensed, so the cached state is recomputed.
     */
    @Subscribe
    public void handleForensicsLicensedFeatureChange(LicensedFeaturesUpdatedServiceEvent event) {
        // update enabled cache and send event
        handleForensicsEnabledChange();
    }

    @Subscribe
    public void handleServiceReadyEvent(ServiceReadyEvent event) {
        // update enabled cache and send enabled change event
        handleForensicsEnabledChange();
    }

    /**
     * Only system exclusions come from settings. The user and host exclusion lists are passed
     * empty. The event is posted only for setting changes, not for the lazy first build.
     */
    private synchronized void updatePathSelectionRules(boolean shouldPostEvent) {
        List<String> includedPaths = settingsManager.getGeneralSetting(FileForensicsConstants.INCLUDED_PATHS);
        List<String> excludedPaths = settingsManager.getGeneralSetting(FileForensicsConstants.EXCLUDED_PATHS);
        PathSet pathSet = getPathSet(includedPaths, excludedPaths);

        OsPatternList userExcludes = new OsPatternList();
        OsPatternList systemExcludes = settingsManager.getGeneralSetting(FileForensicsConstants.SYSTEM_FILE_EXCLUSIONS);
        OsPatternList hostSysExcludes = new OsPatternList();

        cachedPathSelectionRules = new PathSelectionRules(pathSet, userExcludes, systemExcludes, hostSysExcludes);
        if (shouldPostEvent) {
            engineEventBus.post(new ForensicsPathSelectionUpdatedEvent());
        }
    }

    /**
     * Both lists must be non-null, because stream() is called on them directly. Included paths are
     * added before excluded ones, all start undetermined, and resolveUndeterminedPaths settles
     * them before variables are replaced with the configured user home.
     */
    private PathSet getPathSet(List<String> includedPathStrings, List<String> excludedPathStrings) {
        List<Path> includedPaths = includedPathStrings.stream()
                .map(this::stringToPath)
                .map(p -> p.setSelected(true))
                .collect(Collectors.toList());
        List<Path> excludedPaths = excludedPathStrings.stream()
                .map(this::stringToPath)
                .map(p -> p.setSelected(false))
                .collect(Collectors.toList());

        PathSet pathSet = new PathSet();
        pathSet.addPaths(includedPaths);
        pathSet.addPaths(excludedPaths);
        pathSet.resolveUndeterminedPaths();
        String userHome = serviceConfig.getConfig().userHome.getValue();
        PathSetVariables.replaceVariables(pathSet, userHome);
        return pathSet;
    }

    private Path stringToPath(String pathString) {
        // Optional.of throws on a null entry, so a null path string in the settings list fails the
        // whole rebuild.
        return Optional.of(pathString)
                .map(File::new)
                .map(PathV3::new)
                .map(p -> p.setUndetermined(true))
                .get();
    }

    /**
     * The former enabled flag and plan uid come from the old suppliers before they are swapped, so
     * the event carries the pre-change plan uid. That plan uid is empty if forensics was
     * previously disabled. Local forensics data is cleared on every call that finds forensics
     * disabled, even when the state did not change. The event is posted only when the state flips.
     */
    synchronized void handleForensicsEnabledChange() {
        boolean formerlyEnabled = isForensicsEnabled();
        Optional<PlanUid> formerPlanUid = forensicsPlanUidSupplier.get();

        forensicsEnabledSupplier = Suppliers.memoize(this::isForensicsEnabledImpl);
        forensicsShouldProcessOpenFiles = Suppliers.memoize(this::shouldProcessOpenFilesImpl);
        forensicsPlanUidSupplier = Suppliers.memoize(this::getForensicsPlanUidImpl);

        boolean isEnabled = isForensicsEnabled();

        if (!isEnabled) {
            forensicsLocalStorageService.clearForensicsData();
        }

        if (formerlyEnabled != isEnabled) {
            log.info("Forensics state changed: formerlyEnabled={}, isEnabled={}", formerlyEnabled, isEnabled);
            // isForensicsEnabled() here reads the new supplier, which was already computed for
            // isEnabled, so it yields the same value.
            engineEventBus.post(new ForensicsEnabledChangedEvent(isForensicsEnabled(), formerPlanUid));
        }
    }

    /**
     * Posted after a path-setting change rebuilds the cached rules. It carries no data, so
     * listeners read the new rules through getForensicsPathSelectionRules.
     */
    public static class ForensicsPathSelectionUpdatedEvent {

    }

    public static class ForensicsEnabledChangedEvent {
        private final boolean isEnabled;
        /**
         * Holds the plan uid memoized before the change that triggered the event.
         */
        private final Optional<PlanUid> previousPlanUid;

        public ForensicsEnabledChangedEvent(boolean isEnabled, Optional<PlanUid> previousPlanUid) {
            this.isEnabled = isEnabled;
            this.previousPlanUid = previousPlanUid;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        public Optional<PlanUid> getPreviousPlanUid() {
            return previousPlanUid;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // 1231 and 1237 are the values Boolean.hashCode gives for true and false. For enabled
            // = true with an empty Optional (hash 0): 31 * (31 + 1231) + 0 = 39122.
            result = prime * result + (isEnabled ? 1231 : 1237);
            result = prime * result + ((previousPlanUid == null) ? 0 : previousPlanUid.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Comparing exact classes means an instance of a subclass never equals an instance of
            // this class.
            if (getClass() != obj.getClass()) {
                return false;
            }
            ForensicsEnabledChangedEvent other = (ForensicsEnabledChangedEvent) obj;
            if (isEnabled != other.isEnabled) {
                return false;
            }
            if (previousPlanUid == null) {
                if (other.previousPlanUid != null) {
                    return false;
                }
            } else if (!previousPlanUid.equals(other.previousPlanUid)) {
                return false;
            }
            return true;
        }
    }

}
