package com.renrilin.shareplan.planevent;

import com.renrilin.plan.planevent.EventIndex;

/**
 * An event of a plan (a change the plan's destinations must learn of).
 */
public interface IPlanEvent extends EventIndex {

	/** The uid of the plan the event belongs to. */
	long getPlanUid();
}
