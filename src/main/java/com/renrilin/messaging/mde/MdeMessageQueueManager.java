/*
 * Keeps the set of message queues owned by one engine, guarded by a single ReentrantLock, and
 * builds each queue through the factory under a name derived from the engine's internal name.
 * Queues leave the set only through removeMessageQueue, which also destroys them. shutdownQueues
 * asks every registered queue to shut down, then waits on a latch that removeMessageQueue counts
 * down once the set empties; while that latch exists, createMessageQueue refuses new queues. A
 * telemetry consumer scheduled in the constructor periodically reads per-queue message counts and
 * sizes through getMetrics.
 */
package com.renrilin.messaging.mde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.telemetry.MessageHandlingEvents;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.utils.Pair;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

class MdeMessageQueueManager {
	private static final Logger log = LoggerFactory.getLogger(MdeMessageQueueManager.class, "MDE::");

	@PropertyContainer
	public static class Config {
		/**
		 * The interval is read only when a manager is constructed and schedules its telemetry, so
		 * a changed value takes effect for new managers only.
		 */
		@Property(name = "c42.messaging.mde.telemetry.msg.queue.interval.sec", defaultValue = "60", requiresRestart = true)
		@PropertyDescription("The time in seconds between gathering message queue stats for telemetry")
		public static final TimeProperty TELEMETRY_MESSAGE_QUEUE_INTERVAL_SEC = TimeProperty.create(TimeUnit.SECONDS);
	}

	/**
	 * A plain HashSet, so every read and write of it happens while holding lock.
	 */
	private final Set<MdeMessageQueue> registeredMessageQueueSet = new HashSet<>();
	private final String name;
	private final MdeState mdeState;
	private final MdeMessageQueueFactory mdeMessageQueueFactory;
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Non-null only from the moment shutdownQueues creates it until its wait ends; volatile
	 * because shutdownQueues reads it again after releasing the lock.
	 */
	private volatile CountDownLatch allQueuesShutdownCompleteLatch;

	MdeMessageQueueManager(MdeState mdeState, MdeMessageQueueFactory mdeMessageQueueFactory, MessageHandlingTelemeter telemeter) {
		// Used as the log prefix; for an internal name "MdeOrders1" it gives "MdeOrders1Mqm".
		this.name = mdeState.getInternalName() + "Mqm";
		this.mdeState = mdeState;
		this.mdeMessageQueueFactory = mdeMessageQueueFactory;

		// The consumer keeps a reference to this manager and reports under the engine's plain name
		// rather than its internal one.
		telemeter.scheduleMdeMessageQueueStatusEvent(
				new MessageQueueTelemetryConsumer(this, mdeState.getName()),
				Config.TELEMETRY_MESSAGE_QUEUE_INTERVAL_SEC.getMillis(),
				TimeUnit.MILLISECONDS
		);
	}

	MdeMessageQueue createMessageQueue(String name, ISession session, MdeMessageQueueContext mdeMessageQueueContext,
									   Consumer<Boolean> backPressureListener) {
		lock.lock();
		try {
			// if we've already started shutdown, consider us shutdown so we can't register any more message queues
			if (allQueuesShutdownCompleteLatch != null)
				throw new RuntimeException("Unable to create message queue when in the process of shutting down");

			// The second argument is a derived queue name, e.g. internal name "MdeOrders1" and
			// queue name "In" give "MdeOrders1MqIn"; the queue is registered under the same lock,
			// so a concurrent shutdown either refuses it or includes it.
			MdeMessageQueue mdeMessageQueue = mdeMessageQueueFactory.createMessageQueue(name, mdeState.getInternalName() + "Mq" + name,
					mdeMessageQueueContext, session, backPressureListener);
			registeredMessageQueueSet.add(mdeMessageQueue);

			return mdeMessageQueue;
		} finally {
			lock.unlock();
		}
	}

	int getQueueCount() {
		lock.lock();
		try {
			return registeredMessageQueueSet.size();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Removing a queue that is not registered, or removing one twice, does nothing, so destroy
	 * runs at most once per registration.
	 */
	void removeMessageQueue(MdeMessageQueue mdeMessageQueue) {
		lock.lock();
		try {
			// if this message queue wasn't currently registered then don't call destroy on it
			boolean exists = registeredMessageQueueSet.remove(mdeMessageQueue);
			if (!exists)
				return;

			// destroy runs while the lock is held, and the latch is counted down only when a
			// shutdown is in progress and this was the last registered queue.
			mdeMessageQueue.destroy();

			// during shutdown, signal completion once the last queue has been removed
			if (allQueuesShutdownCompleteLatch != null && registeredMessageQueueSet.isEmpty())
				allQueuesShutdownCompleteLatch.countDown();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Appends each queue's own report in set iteration order, holding the lock so the set cannot
	 * change mid-report.
	 */
	void populateInternalReport(StringBuilder stringBuilder) {
		lock.lock();
		try {
			stringBuilder.append("\n\n>>>>Message Queues<<<<");
			for (MdeMessageQueue mdeMessageQueue : registeredMessageQueueSet) {
				mdeMessageQueue.populateInternalReport(stringBuilder);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns true when there was nothing to shut down or every queue was removed within the
	 * timeout, false on timeout; an interrupt while waiting propagates as InterruptedException.
	 */
	boolean shutdownQueues(long timeout, TimeUnit unit) throws InterruptedException {
		log.info("{}->Shutting down message queues...", name);
		lock.lock();
		try {
			// When the engine is not running or no queue is registered the latch stays null, so
			// the wait below is skipped and the method returns true.
			if (!mdeState.isRunning() || registeredMessageQueueSet.isEmpty()) {
				// nothing to shut down: the engine is not running or no queues are registered
			} else {
				// A count of one suffices because only the removal that empties the set counts
				// down; creating it before calling shutdown means a removal made during these
				// calls is already seen.
				allQueuesShutdownCompleteLatch = new CountDownLatch(1);
				registeredMessageQueueSet.forEach(MdeMessageQueue::shutdown);
			}
		} finally {
			lock.unlock();
		}

		//start the shutdown sequence and wait for its completion
		//be sure to null the state when shutdown is complete
		if (allQueuesShutdownCompleteLatch != null) {
			// The wait happens outside the lock so that removeMessageQueue can take the lock and
			// count the latch down.
			try {
				boolean success = allQueuesShutdownCompleteLatch.await(timeout, unit);
				if (success) {
					log.info("{}->Message queues shut down.", name);
					return true;
				}

				log.info("{}->Timed out shutting down message queues.", name);
				return false;
			} finally {
				// Cleared after success, timeout or interrupt alike, so createMessageQueue accepts
				// new queues again afterwards and later removals no longer count down.
				allQueuesShutdownCompleteLatch = null;
			}
		}

		log.info("{}->Found No Message Queues To Shutdown.", name);
		return true;
	}

	/**
	 * Adds one value per registered queue to each Metrics: its total message count to the first
	 * and its total message size to the second.
	 */
	Pair<Metrics, Metrics> getMetrics() {
		lock.lock();
		try {
			Metrics msgCountMetrics = new Metrics();
			Metrics msgSizeMetrics = new Metrics();
			for (MdeMessageQueue mdeMessageQueue : registeredMessageQueueSet) {
				MdeMessageQueue.MessageCounts messageCounts = mdeMessageQueue.getMessageCounts();
				msgCountMetrics.addValue(messageCounts.getTotalCount());
				msgSizeMetrics.addValue(messageCounts.getTotalSize());
			}
			return Pair.of(msgCountMetrics, msgSizeMetrics);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Fills a queue status event with the engine name and the min, average and max of per-queue
	 * message counts and data sizes.
	 */
	static class MessageQueueTelemetryConsumer implements Consumer<MessageHandlingEvents.MdeMessageQueueStatusEvent> {
		private final MdeMessageQueueManager mdeMessageQueueManager;
		private final String mdeName;

		MessageQueueTelemetryConsumer(MdeMessageQueueManager mdeMessageQueueManager, String mdeName) {
			this.mdeMessageQueueManager = mdeMessageQueueManager;
			this.mdeName = mdeName;
		}

		@Override
		public void accept(MessageHandlingEvents.MdeMessageQueueStatusEvent mdeMessageQueueStatusEvent) {
			mdeMessageQueueStatusEvent.mdeName(mdeName);

			Pair<Metrics, Metrics> metrics = mdeMessageQueueManager.getMetrics();
			Metrics countMetrics = metrics.getOne();
			// Each group of fields is set only when getTotalCount is positive, so with no
			// registered queues the event carries just the engine name; message counts are
			// narrowed to int, data sizes are not.
			if (countMetrics.getTotalCount() > 0) {
				mdeMessageQueueStatusEvent.minMsgCount(countMetrics.getMin().get().intValue());
				mdeMessageQueueStatusEvent.avgMsgCount(countMetrics.getAverage().get().intValue());
				mdeMessageQueueStatusEvent.maxMsgCount(countMetrics.getMax().get().intValue());
			}

			Metrics sizeMetrics = metrics.getTwo();
			if (sizeMetrics.getTotalCount() > 0) {
				mdeMessageQueueStatusEvent.minDataSize(sizeMetrics.getMin().get());
				mdeMessageQueueStatusEvent.avgDataSize(sizeMetrics.getAverage().get());
				mdeMessageQueueStatusEvent.maxDataSize(sizeMetrics.getMax().get());
			}
		}
	}
}
