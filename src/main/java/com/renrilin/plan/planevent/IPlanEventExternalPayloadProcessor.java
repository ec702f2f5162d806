/*
 * Pairs a PlanDestinationEventTodoSet with preProcess calls on each PlanEventExternalPayloadInfo.
 * Its open, close and delete methods match the lifecycle methods of IPlanEventTodoSet.
 */
package com.renrilin.plan.planevent;

import java.io.IOException;

/**
 * Prepares the external payloads of one plan destination's events before they are stored (the todo set hands
 * itself over when it is made).
 */
public interface IPlanEventExternalPayloadProcessor {

	void setPlanDestinationEventTodoSet(PlanDestinationEventTodoSet todoSet);

	void preProcess(PlanEventExternalPayloadInfo externalPayload) throws IOException;

	void open() throws IOException;

	void close();

	void delete();
}
