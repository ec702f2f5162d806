package com.renrilin.plan.planevent;

/**
 * A destination of a plan that plan events are sent to.
 */
public interface IRemotePlanDestination {

	/** True when the destination can be reached now. */
	boolean isAvailable();
}
