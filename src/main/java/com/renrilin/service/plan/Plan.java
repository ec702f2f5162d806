/*
 * Pairs a plan uid with its type. Only the type is exposed, and toString shows both.
 */
package com.renrilin.service.plan;

import com.renrilin.keys.PlanUid;

/**
 * A plan of this computer: its uid and its type.
 */
public class Plan {

	private final PlanUid planUid;
	private final PlanType type;

	public Plan(PlanUid planUid, PlanType type) {
		this.planUid = planUid;
		this.type = type;
	}

	public PlanType getType() {
		return type;
	}

	@Override
	public String toString() {
		return "Plan[" + planUid + ", " + type + "]";
	}
}
