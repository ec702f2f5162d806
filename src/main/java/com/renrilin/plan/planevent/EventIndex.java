/*
 * Exposes an event's EventUid; IPlanEventTodoSet.removeEventTodo takes one to name the event to
 * remove.
 */
package com.renrilin.plan.planevent;

import com.renrilin.keys.EventUid;

/**
 * What names one plan event in the event sets: its uid.
 */
public interface EventIndex {

	EventUid getEventUid();
}
