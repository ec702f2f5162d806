/*
 * Answers, for one plan or across all of them, which paths the v3 engine watches, scans and backs
 * up, all through one rule lookup: cached rules first, then the forensics settings for the
 * forensics plan, then the plan's data. Callers name the plans to follow with ensureListening and
 * fill the cache with cachePathRulesForAllPlanUids; for plans not cached, every query reads the
 * settings again. Cached rules stay in use until they are recached or dropped, even if the plan's
 * settings change meanwhile.
 */
package com.renrilin.engine.v3.settings;

import com.ixlatra.service.IServiceConfig;
import com.renrilin.engine.v3.IForensicsSettingsService;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The v3 engine's settings: whether the engine backs up, and which paths each plan wants. A backup plan's paths are
 * the selection rules of its plan data; the forensics plan's are the forensics settings' rules. The rules of the
 * plans it listens for can be cached ({@link #cachePathRulesForAllPlanUids}); a plan with no cached rules is read
 * from its plan data.
 */
@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class V3EngineSettingsService extends AbstractIdleService implements IAuthorizedService {

	private static final Logger log = LoggerFactory.getLogger(V3EngineSettingsService.class, "V3E::");

	private final IPlanNetworkService planNetworkService;
	private final IForensicsSettingsService forensicsSettingsService;
	private final IServiceConfig serviceConfig;
	/**
	 * Both collections are concurrent, so they can be read and changed from several threads.
	 */
	private final Set<PlanUid> listenedPlans = ConcurrentHashMap.newKeySet();
	/**
	 * Rules by plan uid; only cachePathRulesForAllPlanUids adds entries, and only for listened
	 * plans and the forensics plan.
	 */
	private final Map<PlanUid, PathSelectionRules> cachedRules = new ConcurrentHashMap<>();

	@Inject
	public V3EngineSettingsService(IPlanNetworkService planNetworkService,
			IForensicsSettingsService forensicsSettingsService, IServiceConfig serviceConfig) {
		this.planNetworkService = planNetworkService;
		this.forensicsSettingsService = forensicsSettingsService;
		this.serviceConfig = serviceConfig;
	}

	@Override
	protected void startUp() {
		log.info("STARTED {}", getClass().getSimpleName());
	}

	@Override
	protected void shutDown() {
		log.info("STOPPED {}", getClass().getSimpleName());
	}

	public boolean isV3Enabled() {
		// Reads the feature toggle on every call, so the answer follows the toggle as it changes.
		return FeatureToggle.V3_PUSH_ENGINE.isEnabled();
	}

	public String getUserHome() {
		return serviceConfig.getConfig().userHome.getValue();
	}

	/**
	 * Whether the plan (or, with no plan, any plan) wants the path: the path is selected, or it is a directory that
	 * holds a selected path (so a walk goes on into a deselected folder only to reach what is selected beneath).
	 */
	public boolean isInterested(Optional<PlanUid> planUid, PathV3 path) {
		// With no plan given, every backup plan and the forensics plan are checked, and the first
		// whose rules want the path returns true; plans without rules are skipped, so an empty
		// plan set gives false.
		Set<PlanUid> plans = new HashSet<>();
		if (planUid.isPresent()) {
			plans.add(planUid.get());
		} else {
			plans.addAll(planNetworkService.getAllPlanUids());
			forensicsSettingsService.getForensicsPlanUid().ifPresent(plans::add);
		}
		for (PlanUid plan : plans) {
			Optional<PathSelectionRules> rules = getPathSelectionRules(plan);
			if (rules.isPresent() && isInterested(rules.get(), path)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isInterested(PathSelectionRules rules, PathV3 path) {
		if (rules.isSelected(path)) {
			return true;
		}
		// E.g. with only /a/b selected, the unselected directory /a still counts when it contains
		// /a/b, so a walk goes into it; a non-directory never gets this second check.
		if (path.isDirectory()) {
			for (Path selected : rules.getAllSelectedPaths()) {
				if (path.contains(selected)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The paths to watch and scan for the plan: the top selected paths of its rules.
	 */
	public Set<PathV3> getWatchedPaths(PlanUid planUid) {
		Set<PathV3> watched = new HashSet<>();
		// A plan with no rules yields an empty set.
		getPathSelectionRules(planUid).ifPresent(rules -> {
			for (Path path : rules.getTopLevelSelectedPaths()) {
				watched.add(new PathV3(path));
			}
		});
		return watched;
	}

	/**
	 * The watched paths of every plan (the forensics plan's too).
	 */
	public Set<PathV3> getAllWatchedPaths() {
		// Plans can share top paths; the set keeps each path once.
		Set<PlanUid> plans = new HashSet<>(planNetworkService.getAllPlanUids());
		forensicsSettingsService.getForensicsPlanUid().ifPresent(plans::add);
		Set<PathV3> watched = new HashSet<>();
		for (PlanUid plan : plans) {
			watched.addAll(getWatchedPaths(plan));
		}
		return watched;
	}

	/**
	 * How long (ms) after its last successful scan the plan is scanned again: the forensics scan interval for the
	 * forensics plan, else the plan's own.
	 */
	public long getScanInterval(PlanUid planUid) {
		Optional<PlanUid> forensicsPlanUid = forensicsSettingsService.getForensicsPlanUid();
		if (forensicsPlanUid.isPresent() && forensicsPlanUid.get().equals(planUid)) {
			return forensicsSettingsService.getForensicsScanInterval();
		}
		// A plan with no plan data gives an interval of 0.
		return planNetworkService.getPlanData(planUid).map(PlanData::getScanInterval).orElse(0L);
	}

	/**
	 * Which backup plans want the path, which have it in their path set but exclude it, and whether any plan (the
	 * forensics plan too) selects it.
	 */
	public PathInterestInfo getInterestedPlans(PathV3 path) {
		PathInterestInfo info = new PathInterestInfo();
		for (PlanUid plan : planNetworkService.getAllPlanUids()) {
			Optional<PathSelectionRules> rules = getPathSelectionRules(plan);
			if (!rules.isPresent()) {
				continue;
			}
			// Selection is checked first, so a plan that selects the path never lands in
			// excludedBackupPlans; a path outside a plan's path set lands in neither set.
			if (rules.get().isSelected(path)) {
				info.interestedBackupPlans.add(plan);
			} else if (rules.get().isWithinPathSet(path)) {
				info.excludedBackupPlans.add(plan);
			}
		}
		Optional<PlanUid> forensicsPlanUid = forensicsSettingsService.getForensicsPlanUid();
		// The forensics plan counts only toward selected, never toward the two plan sets.
		boolean forensicsSelected = forensicsPlanUid.isPresent()
				&& getPathSelectionRules(forensicsPlanUid.get()).map(r -> r.isSelected(path)).orElse(false);
		info.selected = !info.interestedBackupPlans.isEmpty() || forensicsSelected;
		return info;
	}

	public static class PathInterestInfo {
		public final Set<PlanUid> interestedBackupPlans = new HashSet<>();
		public final Set<PlanUid> excludedBackupPlans = new HashSet<>();
		public boolean selected;

		@Override
		public String toString() {
			return "PathInterestInfo[interested=" + interestedBackupPlans + ", excluded=" + excludedBackupPlans
					+ ", selected=" + selected + "]";
		}
	}

	/**
	 * The backup plans whose settings the engine follows from now on: cached rules of any other plan are dropped.
	 */
	public void ensureListening(Set<PlanUid> planUids) {
		// After these two lines the set equals planUids; the forensics plan's cached rules are
		// dropped too unless its uid is in planUids, until the next caching.
		listenedPlans.retainAll(planUids);
		listenedPlans.addAll(planUids);
		cachedRules.keySet().retainAll(listenedPlans);
	}

	/**
	 * Caches the path rules of the plans listened for and of the forensics plan as they are now.
	 *
	 * @param clear whether to drop every cached rule first (also those of a forensics plan that is gone)
	 */
	public void cachePathRulesForAllPlanUids(boolean clear) {
		if (clear) {
			cachedRules.clear();
		}
		Set<PlanUid> plans = new HashSet<>(listenedPlans);
		forensicsSettingsService.getForensicsPlanUid().ifPresent(plans::add);
		for (PlanUid plan : plans) {
			// Removed first because getPathSelectionRules returns cached rules before anything
			// else; without this the old rules would simply be stored again. A plan that now has
			// no rules stays uncached.
			cachedRules.remove(plan);
			getPathSelectionRules(plan).ifPresent(rules -> cachedRules.put(plan, rules));
		}
	}

	/**
	 * Every entry (selected or not) of the path sets of every plan (the forensics plan's too).
	 */
	public Collection<PathV3> getAllPaths() {
		Set<PlanUid> plans = new HashSet<>(planNetworkService.getAllPlanUids());
		forensicsSettingsService.getForensicsPlanUid().ifPresent(plans::add);
		Set<PathV3> paths = new HashSet<>();
		for (PlanUid plan : plans) {
			// Rules without a path set add nothing.
			getPathSelectionRules(plan).filter(rules -> rules.getPathSet() != null).ifPresent(rules -> {
				for (Path path : rules.getPathSet().getAllPaths()) {
					paths.add(new PathV3(path));
				}
			});
		}
		return paths;
	}

	/**
	 * The engine was turned on or off for backup.
	 */
	public static class V3EnabledChangedEvent {
		private final boolean enabled;

		public V3EnabledChangedEvent(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isEnabled() {
			return enabled;
		}
	}

	private Optional<PathSelectionRules> getPathSelectionRules(PlanUid planUid) {
		// Order matters: a cached entry wins over both live sources, even for the forensics plan.
		PathSelectionRules cached = cachedRules.get(planUid);
		if (cached != null) {
			return Optional.of(cached);
		}
		Optional<PlanUid> forensicsPlanUid = forensicsSettingsService.getForensicsPlanUid();
		if (forensicsPlanUid.isPresent() && forensicsPlanUid.get().equals(planUid)) {
			// Null forensics rules become an empty Optional, so callers treat the plan as having
			// no rules.
			return Optional.ofNullable(forensicsSettingsService.getForensicsPathSelectionRules());
		}
		return planNetworkService.getPlanData(planUid).map(PlanData::getPathSelectionRules);
	}
}
