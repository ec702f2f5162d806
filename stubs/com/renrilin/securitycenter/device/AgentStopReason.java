package com.renrilin.securitycenter.device;

/*
 * Stand-in for the company's security-center client library (not published anywhere): why an
 * agent stopped.
 */
public enum AgentStopReason {
	DEVICE_SHUTDOWN
}
