/*
 * Carries the plans whose scan interval changed, as a copied, unmodifiable set, so later changes
 * to the sender's set do not reach receivers.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.keys.PlanUid;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The plans' scan interval changed: the plans whose interval changed.
 */
public class ScanIntervalChangedEvent {

	private final Set<PlanUid> changedPlanUids;

	public ScanIntervalChangedEvent(Set<PlanUid> changedPlanUids) {
		this.changedPlanUids = Collections.unmodifiableSet(new HashSet<>(changedPlanUids));
	}

	public Set<PlanUid> getChangedPlanUids() {
		return changedPlanUids;
	}

	@Override
	public String toString() {
		return "ScanIntervalChangedEvent[" + changedPlanUids + "]";
	}
}
