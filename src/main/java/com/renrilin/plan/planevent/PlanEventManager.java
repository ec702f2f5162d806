/*
 * Holds two plan-to-destinations maps, which are swapped whole under the instance lock, and a set
 * of the destinations last seen reachable. Every wake-up queues one checkDestinations pass on a
 * single daemon thread, so passes run one at a time in the order they were submitted. Each pass
 * polls isAvailable, logs changes, then drops the destinations no longer listed for any plan.
 */
package com.renrilin.plan.planevent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Keeps the destinations of each plan that its events go to (and those that the plan network leaves without a peer),
 * and runs the send worker over them. The worker is woken when the destinations change, when a destination's storage
 * is ready and on demand; each pass asks every destination whether it can be reached now and keeps (and logs) the
 * ones that can.
 */
public class PlanEventManager implements IPlanEventManager, IPlanEventMessageHandler {

	private static final Logger log = LoggerFactory.getLogger(PlanEventManager.class);

	private final ExecutorService sendWorker = Executors.newSingleThreadExecutor(
			new ThreadFactoryBuilder().setNameFormat("PlanEventSendWorker").setDaemon(true).build());

	/**
	 * Both maps start as empty immutable maps, so a pass before the first update finds nothing.
	 * After that they hold whatever maps the caller passed in, uncopied.
	 */
	private Map<PlanUid, Set<IRemotePlanDestination>> planDestinations = Collections.emptyMap();
	private Map<PlanUid, Set<IRemotePlanDestination>> disassociatedDestinations = Collections.emptyMap();
	/**
	 * Guarded by the instance lock; only checkDestinations changes it.
	 */
	private final Set<IRemotePlanDestination> availableDestinations = new HashSet<IRemotePlanDestination>();

	/**
	 * Takes the destinations of each plan as they now stand (both maps whole), then wakes the worker.
	 */
	public void updatePlanDestinations(Map<PlanUid, Set<IRemotePlanDestination>> destinations,
			Map<PlanUid, Set<IRemotePlanDestination>> disassociated) {
		// The lock makes both maps change together as seen by the synchronized checkDestinations.
		// The wake-up happens after the lock is released.
		synchronized (this) {
			planDestinations = destinations;
			disassociatedDestinations = disassociated;
		}
		wakeupPlanEventSendWorker();
	}

	/**
	 * The destination's storage is ready for the plans: the worker looks at the destinations again.
	 */
	public void storageReady(Set<PlanUid> planUids, DestinationGuid destinationGuid) {
		log.info("Storage ready, plans={}, destination={}", planUids, destinationGuid);
		wakeupPlanEventSendWorker();
	}

	public void wakeupPlanEventSendWorker() {
		try {
			// Each call queues another pass, even if one is already waiting.
			sendWorker.execute(this::checkDestinations);
		} catch (RejectedExecutionException e) {
			// After tearDown the executor rejects new tasks; the rejection is logged at debug
			// level and otherwise ignored.
			log.debug("Plan event send worker stopped, not woken");
		}
	}

	/**
	 * Example: if A was available and now reports unavailable, it is removed and logged. If A no
	 * longer appears under any plan, retainAll drops it without logging.
	 */
	private synchronized void checkDestinations() {
		Set<IRemotePlanDestination> known = new HashSet<IRemotePlanDestination>();
		for (Set<IRemotePlanDestination> destinations : planDestinations.values()) {
			for (IRemotePlanDestination destination : destinations) {
				known.add(destination);
				if (destination.isAvailable()) {
					// add returns false when the destination is already present, so only a change
					// of state is logged.
					if (availableDestinations.add(destination)) {
						log.info("Plan destination available: {}", destination);
					}
				} else if (availableDestinations.remove(destination)) {
					log.info("Plan destination unavailable: {}", destination);
				}
			}
		}
		availableDestinations.retainAll(known);
	}

	/** Stops the send worker. */
	public void tearDown() {
		// shutdownNow interrupts a running pass and discards any queued ones; later wake-ups are
		// rejected.
		sendWorker.shutdownNow();
	}

	public synchronized void log() {
		log.info("PlanEventManager: destinations={}, disassociated={}, available={}", planDestinations,
				disassociatedDestinations, availableDestinations);
	}
}
