/*
 * Implementations resolve a plan uid to its PlanArchiveSpec, or throw
 * InvalidPlanArchiveSpecException.
 */
package com.renrilin.plan;

import com.renrilin.keys.PlanUid;

/**
 * Gives the archive spec (data key and cipher) a plan's data is kept with.
 */
public interface IPlanArchiveSpecProvider {

	PlanArchiveSpec getPlanArchiveSpec(PlanUid planUid) throws InvalidPlanArchiveSpecException;
}
