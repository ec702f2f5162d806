package com.renrilin.service.plan;

/**
 * The plan network (this computer's plans, their destinations and storage) changed.
 */
public class PlanNetworkUpdatedEvent {

	@Override
	public String toString() {
		return "PlanNetworkUpdatedEvent";
	}
}
