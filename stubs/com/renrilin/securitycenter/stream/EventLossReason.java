package com.renrilin.securitycenter.stream;

/*
 * Stand-in for the company's security-center client library (not published anywhere): why device
 * events were lost (never reached the data ingest service).
 */
public enum EventLossReason {
	UNKNOWN,
	REJECTED,
	DISCARDED
}
