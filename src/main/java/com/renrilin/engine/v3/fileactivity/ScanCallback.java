/*
 * Base class for callbacks on a scan's future. Subclasses log through logSuccess or logFailure and
 * supply postScanStoppedEvent to put a stopped event on the system bus.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.FutureCallback;

import java.util.concurrent.CancellationException;

/**
 * What happens when a scan ends: logs its result and posts that it stopped on the system bus.
 */
public abstract class ScanCallback implements FutureCallback<ScanResult> {

	/**
	 * All subclasses share this one static logger.
	 */
	static final Logger log = LoggerFactory.getLogger(ScanCallback.class, "V3E::");

	protected final EventBus systemEventBus;

	protected ScanCallback(EventBus systemEventBus) {
		this.systemEventBus = systemEventBus;
	}

	void logSuccess(ScanResult result, PlanUid planUid) {
		log.info("Scan finished. planUid={} result={}", planUid, result);
	}

	void logFailure(Throwable t, PlanUid planUid) {
		// A cancelled future reaches onFailure with a CancellationException. That case is logged
		// at info without a stack trace; any other throwable is logged at warn with its trace.
		if (t instanceof CancellationException) {
			log.info("Scan cancelled. planUid={}", planUid);
		} else {
			log.warn("Scan failed. planUid={}", planUid, t);
		}
	}

	abstract void postScanStoppedEvent(PlanUid planUid, boolean completed);
}
