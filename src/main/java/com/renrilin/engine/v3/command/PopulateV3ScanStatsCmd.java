/*
 * A client command that walks every plan the plan network service knows, fetches its plan data and
 * writes it back through the same service, counting the writes that succeed. The backup manager it
 * holds appears only in the command's string form.
 */
package com.renrilin.engine.v3.command;

import com.google.inject.Inject;
import com.renrilin.backup.BackupManager;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.plan.PlanData;
import com.renrilin.service.ClientCmd;

import java.util.Optional;

/**
 * Keeps the v3 plans' scan statistics in the engine's local storage, where the backup manager's v3 stats are read
 * from once it no longer uses its V1 stats (BackupManager.shouldUseV1Stats); answers how many plans were kept.
 */
public class PopulateV3ScanStatsCmd extends ClientCmd<Integer> {

	@Inject
	private IPlanNetworkService planNetworkService;

	private final BackupManager backupManager;

	public PopulateV3ScanStatsCmd(BackupManager backupManager) {
		this.backupManager = backupManager;
	}

	@Override
	public Integer exec() {
		int saved = 0;
		for (var planUid : planNetworkService.getAllPlanUids()) {
			final Optional<PlanData> planData = planNetworkService.getPlanData(planUid);
			// Plans without data are skipped and failed saves are not counted; five plans, one
			// without data and one failed save, answer 3.
			if (planData.isPresent() && planNetworkService.savePlanData(planData.get())) {
				saved++;
			}
		}
		return saved;
	}

	@Override
	public String toString() {
		return "PopulateV3ScanStatsCmd[" + backupManager + "]";
	}
}
