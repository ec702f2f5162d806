/*
 * Reports which plans joined and which left the plan network. Both sets are fixed when the event
 * is made.
 */
package com.renrilin.service.plan;

import com.renrilin.keys.PlanUid;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The plan network (this computer's plans, their destinations and storage) changed: the plans that came and those
 * that left.
 */
public class PlanNetworkUpdatedEvent {

	private final Set<PlanUid> addedPlans;
	private final Set<PlanUid> removedPlans;

	public PlanNetworkUpdatedEvent(Set<PlanUid> addedPlans, Set<PlanUid> removedPlans) {
		// Copied and then wrapped, so later changes to the caller's sets never reach the event and
		// its getters cannot change it. A null set throws NullPointerException.
		this.addedPlans = Collections.unmodifiableSet(new HashSet<>(addedPlans));
		this.removedPlans = Collections.unmodifiableSet(new HashSet<>(removedPlans));
	}

	public Set<PlanUid> getAddedPlans() {
		return addedPlans;
	}

	public Set<PlanUid> getRemovedPlans() {
		return removedPlans;
	}

	@Override
	public String toString() {
		return "PlanNetworkUpdatedEvent[added=" + addedPlans + ", removed=" + removedPlans + "]";
	}
}
