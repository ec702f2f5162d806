/*
 * Carries the plans whose host system exclusion patterns changed, as a copied, unmodifiable set,
 * so receivers share one view that the sender can no longer change.
 */
package com.renrilin.engine.v3.event.internal;

import com.renrilin.keys.PlanUid;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The host's system exclusion patterns of the plans changed: the plans whose patterns changed.
 */
public class HostSystemExcludesChangedEvent {

	private final Set<PlanUid> changedPlanUids;

	public HostSystemExcludesChangedEvent(Set<PlanUid> changedPlanUids) {
		this.changedPlanUids = Collections.unmodifiableSet(new HashSet<>(changedPlanUids));
	}

	public Set<PlanUid> getChangedPlanUids() {
		return changedPlanUids;
	}

	@Override
	public String toString() {
		return "HostSystemExcludesChangedEvent[" + changedPlanUids + "]";
	}
}
