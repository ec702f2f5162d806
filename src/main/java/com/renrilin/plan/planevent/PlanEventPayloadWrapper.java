/*
 * Pairs an event with an optional untyped info object. getInfo wraps a null info as an empty
 * Optional, so callers test for presence instead of null.
 */
package com.renrilin.plan.planevent;

import com.renrilin.shareplan.planevent.IPlanEvent;

import java.util.Optional;

/**
 * A plan event with the information that travels with it (an external payload), when it has any.
 */
public class PlanEventPayloadWrapper {

	private final IPlanEvent event;
	private final Object info;

	public PlanEventPayloadWrapper(IPlanEvent event, Object info) {
		this.event = event;
		this.info = info;
	}

	public IPlanEvent getEvent() {
		return event;
	}

	public Optional<Object> getInfo() {
		return Optional.ofNullable(info);
	}
}
