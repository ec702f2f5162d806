/*
 * Builds a text report of engine state, new-work state, work groups, executors and message queues,
 * and delivers it by logging or through futures. getInternalReport queues a future while the
 * engine is running and leaves it to dumpInternalReportIfTime to complete, on whatever thread
 * calls that; when the engine is not running it builds the report immediately on the caller's
 * thread. dumpInternalReportIfTime also logs a report at most every five seconds while trace
 * logging is enabled.
 */
package com.renrilin.messaging.mde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class MdeStateReporter {
	private static final Logger log = LoggerFactory.getLogger(MdeStateReporter.class, "MDE::");
	private static final long LOG_REPORT_EVERY_MS = TimeUnit.SECONDS.toMillis(5);

	private final ConcurrentLinkedQueue<SettableFuture<String>> reportRequests = new ConcurrentLinkedQueue<>();
	private final IClock clock;
	private final MdeState mdeState;
	private final WorkToProcessCollector workToProcessCollector;
	private final MdeMessageQueueManager mdeMessageQueueManager;
	private final WorkGroupManager workGroupManager;
	private final WorkExecutorManager workExecutorManager;

	private long lastReportTime = 0;

	MdeStateReporter(IClock clock,
					  MdeState mdeState,
					  WorkToProcessCollector workToProcessCollector,
					  MdeMessageQueueManager mdeMessageQueueManager,
					  WorkGroupManager workGroupManager,
					  WorkExecutorManager workExecutorManager) {
		this.clock = clock;
		this.mdeState = mdeState;
		this.workToProcessCollector = workToProcessCollector;
		this.mdeMessageQueueManager = mdeMessageQueueManager;
		this.workGroupManager = workGroupManager;
		this.workExecutorManager = workExecutorManager;
	}

	/**
	 * Logs the report periodically when trace is enabled and answers any pending report requests.
	 */
	void dumpInternalReportIfTime() {
		// lastReportTime starts at 0, so the first call with trace enabled logs; after a log at
		// 10000 the next one needs a clock reading above 15000.
		if (log.isTraceEnabled() && (clock.currentTimeMillis() - lastReportTime > LOG_REPORT_EVERY_MS)) {
			lastReportTime = clock.currentTimeMillis();
			dumpInternalReportNow();
		}

		if (!reportRequests.isEmpty()) {
			// One report is built and handed to every request drained in this pass, including
			// requests added while draining.
			String report = generateInternalReport();
			SettableFuture<String> settableFuture;
			while ((settableFuture = reportRequests.poll()) != null) {
				settableFuture.set(report);
			}
		}
	}

	void dumpInternalReportNow() {
		String report = generateInternalReport();
		log.info(report);
	}

	Future<String> getInternalReport() {
		SettableFuture<String> settableFuture = SettableFuture.create();
		if (mdeState.isRunning())
			reportRequests.add(settableFuture);
		else {
			String report = generateInternalReport();
			settableFuture.set(report);
		}
		return settableFuture;
	}

	@SuppressWarnings("StringBufferReplaceableByString")
	String generateInternalReport() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("\n>>>>Message Distribution Engine<<<<");
		stringBuilder.append("\n Name: ").append(mdeState.getName());
		stringBuilder.append("\n State: ").append(mdeState.getRunState());
		stringBuilder.append("\n Last Task: ").append(mdeState.getEngineTask());
		stringBuilder.append("\n Started: ").append(ReportUtility.formatDate(mdeState.getTimeStarted()));
		stringBuilder.append("\n Stopped: ");
		long timeStopped = mdeState.getTimeStopped();
		// 0 is the value before the first markStarting, hence the "Never Started" text.
		if (timeStopped == 0)
			stringBuilder.append("Never Started");
		else
			stringBuilder.append(ReportUtility.formatDate(timeStopped));
		stringBuilder.append("\n Last Round: ").append(ReportUtility.formatDate(mdeState.getTimeOfLastCompletedRound()));
		stringBuilder.append("\n Report Time: ").append(ReportUtility.formatDate(clock.currentTimeMillis()));
		stringBuilder.append("\n NewWork: ").append(workToProcessCollector.getNewWorkCollector().getStateReport());
		workGroupManager.populateInternalReport(stringBuilder);
		workExecutorManager.populateInternalReport(stringBuilder);
		mdeMessageQueueManager.populateInternalReport(stringBuilder);
		return stringBuilder.toString();
	}
}
