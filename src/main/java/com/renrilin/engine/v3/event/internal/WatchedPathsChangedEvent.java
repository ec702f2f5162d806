/*
 * Carries the plans whose selected paths changed, as a copied, unmodifiable set, so later changes
 * to the sender's set never reach receivers.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.keys.PlanUid;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The paths the plans watch (their selected paths) changed: the plans whose paths changed.
 */
public class WatchedPathsChangedEvent {

	private final Set<PlanUid> changedPlanUids;

	public WatchedPathsChangedEvent(Set<PlanUid> changedPlanUids) {
		this.changedPlanUids = Collections.unmodifiableSet(new HashSet<>(changedPlanUids));
	}

	public Set<PlanUid> getChangedPlanUids() {
		return changedPlanUids;
	}

	@Override
	public String toString() {
		return "WatchedPathsChangedEvent[" + changedPlanUids + "]";
	}
}
