/*
 * Walked like a cursor: getNextEventTodo(null) gives the first event, and passing each returned
 * event gives the next one until null comes back. open, close and delete manage the storage, and
 * getNumEntries counts what is stored.
 */
package com.renrilin.plan.planevent;

import com.renrilin.shareplan.planevent.IPlanEvent;

import java.io.IOException;

/**
 * A stored, ordered set of plan events (those still to send, or those sent and not yet confirmed).
 */
public interface IPlanEventTodoSet {

	void open() throws IOException;

	void close();

	void delete();

	void addPlanEvent(IPlanEvent event) throws IOException;

	/** False when the event was not in the set. */
	boolean removeEventTodo(EventIndex event) throws IOException;

	/** The event after the given one (the first for null); null after the last. */
	IPlanEvent getNextEventTodo(IPlanEvent previous) throws IOException;

	int getNumEntries();
}
