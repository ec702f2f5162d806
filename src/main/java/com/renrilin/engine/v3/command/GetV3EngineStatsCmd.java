/*
 * A client command that gathers, for chosen plans and destinations, everything V3ToV1StatsUtil
 * needs into one V3EngineStatsSummary. It reads archive sizes from local storage, out-of-space
 * records and backup sessions from the state service, and scan statistics from the plan network
 * service. It works in three passes that share only the summary being filled.
 */
package com.renrilin.engine.v3.command;

import com.google.inject.Inject;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.engine.v3.datasession.SessionStats;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.engine.v3.stats.V3EngineStatsSummary;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.ClientCmd;

import java.util.Optional;
import java.util.Set;

/**
 * The engine's statistics of the plans and the destinations: each destination's archive size and out-of-space
 * state, each plan's scan statistics, and the backup sessions of those plans to those destinations.
 */
public class GetV3EngineStatsCmd extends ClientCmd<V3EngineStatsSummary> {

	@Inject
	private BackupSessionStateService stateService;
	@Inject
	private IPlanNetworkService planNetworkService;
	@Inject
	private ILocalStorageService localStorageService;

	private final Set<PlanUid> planUids;
	private final Set<DestinationGuid> destinationGuids;

	public GetV3EngineStatsCmd(Set<PlanUid> planUids, Set<DestinationGuid> destinationGuids) {
		this.planUids = planUids;
		this.destinationGuids = destinationGuids;
	}

	@Override
	public V3EngineStatsSummary exec() {
		final V3EngineStatsSummary summary = new V3EngineStatsSummary();
		// Every requested destination gets a size entry, even one for which storage holds nothing.
		for (DestinationGuid destinationGuid : destinationGuids) {
			final LocalStorageResult<Long> size = localStorageService.destinationDataGetRemoteArchiveSize(destinationGuid);
			summary.getDestinationStats().add(new V3EngineStatsSummary.DestinationStatsSummary(destinationGuid,
					size.isPresent() ? size.get() : -1L));
			final OutOfSpaceStats outOfSpace = stateService.getOutOfSpaceStats(destinationGuid);
			// A destination with space has no record and adds nothing to the list.
			if (outOfSpace != null) {
				summary.getOutOfSpaceStats().add(outOfSpace);
			}
		}
		for (PlanUid planUid : planUids) {
			final Optional<PlanData> planData = planNetworkService.getPlanData(planUid);
			// A plan the network service no longer knows is left out, not reported with empty
			// statistics.
			if (planData.isPresent()) {
				summary.getPlanStats().add(new V3EngineStatsSummary.PlanStatsSummary(planUid, planData.get().getScanStats()));
			}
		}
		// Sessions are looked up by plan only, so sessions to other destinations come back too and
		// are filtered out next; an id whose session is gone is skipped as well.
		for (BackupSessionId id : stateService.getBackupSessionIds(planUids)) {
			final Optional<BackupSession> session = stateService.getBackupSession(id);
			if (session.isPresent() && destinationGuids.contains(id.getDestinationGuid())) {
				// Each entry pairs the id with a SessionStats built from the session's current
				// statistics, and records whether the session is active and its status at this
				// moment.
				summary.getBackupSessionStats().add(new V3EngineStatsSummary.BackupSessionStatsSummary(id,
						new SessionStats(session.get().getBackupSessionStats()), session.get().isActive(),
						session.get().getCurrentStatus()));
			}
		}
		return summary;
	}
}
