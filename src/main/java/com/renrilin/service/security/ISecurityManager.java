/*
 * Declares what the security manager exposes to the rest of the client: its plan event message
 * handler and plan event manager, the detection service, a way to wake the plan event send worker,
 * state logging and teardown.
 */
package com.renrilin.service.security;

import com.ixlatra.service.detect.DetectionService;
import com.renrilin.plan.planevent.IPlanEventManager;
import com.renrilin.plan.planevent.IPlanEventMessageHandler;

/**
 * The security tools of this computer: the plan events of its security plans and the detection service.
 */
public interface ISecurityManager {

	/** Stops following the service's events, then the detection service and the plan event manager. */
	void tearDown();

	IPlanEventMessageHandler getEventMessageHandler();

	IPlanEventManager getPlanEventManager();

	DetectionService getDetectionService();

	/** Wakes the worker that sends the plan events. */
	void wakeupPlanEventSendWorker();

	/** Logs the state of the security tools. */
	void log();
}
