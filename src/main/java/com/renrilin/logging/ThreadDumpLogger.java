/*
 * Builds text thread dumps in the usual JVM layout and hands each to a consumer: the instance
 * logger, the class's static logger, or both. threadDump snapshots every live thread's stack and,
 * where the JVM supports monitor usage, attaches ThreadMXBean data so held and awaited locks can
 * be shown. toThreadDump prints one thread: a header whose description combines ThreadState with
 * TopStackState, which is read from the top frame, then each frame followed by the locks tied to
 * its depth.
 */
package com.renrilin.logging;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Utility class for dumping threads to a logger.
 * Logs more than stack traces: also information about locked monitors.
 */
public class ThreadDumpLogger {
	private static final Logger log = LoggerFactory.getLogger(ThreadDumpLogger.class);
	private static final RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
	private final Logger logger;


	ThreadDumpLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Capture thread dumps to a consumer.
	 *
	 * @param numDumps number of thread dumps that you'd like
	 * @param consumer consumer of the thread dump
	 */
	public void dumpThreads(int numDumps, Consumer<String> consumer) {
		// A numDumps of zero or less produces nothing; the 5 second pause falls only between
		// dumps, so 3 dumps take two pauses.
		for (int i = 0; i < numDumps; i++) {
			consumer.accept(threadDump());
			if (i + 1 < numDumps) {
				try {
					Thread.sleep(TimeUnit.SECONDS.toMillis(5));
				} catch (InterruptedException e) {
					// The loop goes on after restoring the flag, and any later sleep then throws
					// at once, so the remaining dumps come without a pause.
					Thread.currentThread().interrupt();
					log.debug("Interrupted while attempting to sleep during thread dump.", e);
				}
			}
		}
	}

	/**
	 * Captures a thread dump to this instance's logger.
	 */
	public void dumpThreads() {
		Consumer<String> consumer = dump -> logger.infoWithNewlines(dump);
		dumpThreads(1, consumer);
	}

	/**
	 * Captures a thread dump to the com log.
	 */
	public void dumpThreadsToComLog() {
		Consumer<String> consumer = dump -> log.infoWithNewlines(dump);
		dumpThreads(1, consumer);
	}

	/**
	 * Captures a thread dump to the com log as well as the thread log.
	 */
	public void dumpThreadsToComAndThreadLogs() {
		Consumer<String> consumer = dump -> {
			logger.infoWithNewlines(dump);
			log.infoWithNewlines(dump);
		};
		dumpThreads(1, consumer);
	}

	/**
	 * Builds a thread dump of all live threads, including locked monitors
	 * when the JVM supports reporting them.
	 */
	private static String threadDump() {

		// Thread ids key the map, and this snapshot, not the later ThreadInfo, supplies the
		// printed frames.
		Map<Long, ThreadAndStack> threads = Thread.getAllStackTraces().entrySet().stream()
				.map(ThreadAndStack::new)
				.collect(Collectors.toMap(
						ThreadAndStack::getThreadId, ta -> ta));

		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		// Without support every thread keeps an empty info, so no lock lines appear; ThreadInfo
		// for a thread absent from the snapshot is dropped.
		if (bean.isObjectMonitorUsageSupported()) {
			ThreadInfo[] currentThreadInfos = bean.dumpAllThreads(true, true);

			for (ThreadInfo info : currentThreadInfos) {
				if (threads.containsKey(info.getThreadId())) {
					threads.get(info.getThreadId()).info = Optional.of(info);
				}
			}
		} else {
			log.info("JVM doesn't support getting log information.");
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder sb = new StringBuilder();
		sb.append(dateFormat.format(new Date()));
		sb.append(String.format("\nFull thread dump %s (%s)\n", runtimeBean.getVmName(), runtimeBean.getVmVersion()));

		// Threads are numbered downward in the map's iteration order, so 3 threads print as #3,
		// #2, #1.
		int i = threads.size();
		for (ThreadAndStack thread : threads.values()) {
			sb.append(toThreadDump(thread, i--));
		}
		return sb.toString();
	}

	private static String toThreadDump(ThreadAndStack thread, int num) {
		StringBuilder sb = new StringBuilder();

		String name = thread.thread.getName();
		int number = num;
		String daemon = (thread.thread.isDaemon() ? "daemon " : "");
		int prio = thread.thread.getPriority();
		long threadId = thread.getThreadId();
		int nativeThreadId = num;
		// The bracketed value is the thread's identity hash code, shown as 16 hex digits.
		long threadMemLoc = System.identityHashCode(thread.thread);

		// valueOf works because each Thread.State name has a matching ThreadState constant.
		ThreadState threadState = ThreadState.valueOf(thread.thread.getState().toString());
		TopStackState stackState = thread.getStackState();

		// A non-daemon thread with id 1, priority 5, number 3 and Thread.sleep on top prints as
		// "main" #3 prio=5 tid=0x0000000000000001 nid=0x3 sleeping.
		String threadInfo = String.format("\n\"%s\" #%d %sprio=%d tid=0x%016x nid=0x%x %s [0x%016x]\n",
				name, number, daemon, prio, threadId, nativeThreadId, threadState.getThreadDescription(stackState), threadMemLoc);

		sb.append(threadInfo);
		// For TopStackState.OTHER the description is empty, leaving the state name and a trailing
		// space.
		sb.append(String.format("\t java.lang.Thread.State: %s %s\n",
				thread.thread.getState(), stackState));

		Optional<ThreadInfo> info = thread.info;
		// With no ThreadInfo the map is empty; a monitor whose depth is negative matches no frame
		// index and is not printed.
		Map<Integer, List<MonitorInfo>> monitorsByDepth = info
				.map(ThreadInfo::getLockedMonitors).stream()
				.flatMap(Arrays::stream)
				.collect(Collectors.groupingBy(MonitorInfo::getLockedStackDepth));

		int i = 0;
		for (StackTraceElement element : thread.stack) {
			sb.append("\tat ").append(element.toString());
			sb.append('\n');
			int currentDepth = i;
			// The awaited lock is printed only under the top frame, before that frame's held
			// monitors.
			if (currentDepth == 0) {
				info.map(ThreadInfo::getLockInfo)
						.ifPresent(li -> processAwaitedLock(threadState, stackState, li, sb));
			}
			Optional.ofNullable(monitorsByDepth.get(currentDepth)).stream()
					.flatMap(Collection::stream)
					.forEach(mi -> processLock(currentDepth, threadState, stackState, mi, sb));
			i++;
		}
		return sb.toString();
	}

	private static void processLock(int currentDepth, ThreadState threadState, TopStackState stackState, MonitorInfo mi, StringBuilder sb) {
		sb.append("\t- ");
		// Every monitor reported here is held, at any depth.
		sb.append("locked");
		sb.append(String.format(" <%s> (a %s)\n",
				mi.getIdentityHashCode(), mi.getClassName()));
	}

	private static void processAwaitedLock(ThreadState threadState, TopStackState stackState, LockInfo li, StringBuilder sb) {
		// Parking takes precedence over BLOCKED; any other state, such as WAITING in Object.wait,
		// prints waiting on.
		sb.append("\t- ");
		// Only the top frame can be waiting or blocked.
		if (stackState == TopStackState.PARKING) {
			sb.append("parking to wait for");
		} else if (threadState == ThreadState.BLOCKED) {
			sb.append("waiting to lock");
		} else {
			sb.append("waiting on");
		}
		sb.append(String.format(" <%s> (a %s)\n",
				li.getIdentityHashCode(), li.getClassName()));
	}

	/**
	 * Only info is mutable: it starts empty and threadDump fills it when a ThreadInfo shares the
	 * thread id.
	 */
	private static final class ThreadAndStack {
		private final Thread thread;
		private final StackTraceElement[] stack;
		private Optional<ThreadInfo> info;

		private ThreadAndStack(Map.Entry<Thread, StackTraceElement[]> entry) {
			this(entry.getKey(), null, entry.getValue());
		}

		private ThreadAndStack(Thread thread, ThreadInfo info, StackTraceElement[] stack) {
			this.thread = thread;
			this.stack = stack;
			this.info = Optional.ofNullable(info);
		}

		private long getThreadId() {
			return thread.getId();
		}

		/**
		 * Uses the top frame only: Object.wait gives OBJECT_MONITOR, Thread.sleep gives SLEEPING,
		 * a method named park in any class gives PARKING, and a null or empty stack gives OTHER.
		 */
		private TopStackState getStackState() {
			if (stack == null || stack.length == 0) {
				return TopStackState.OTHER;
			} else {
				StackTraceElement top = stack[0];
				String className = top.getClassName();
				String methodName = top.getMethodName();
				if (className.equals(Object.class.getName()) && methodName.equals("wait")) {
					return TopStackState.OBJECT_MONITOR;
				} else if (className.equals(Thread.class.getName()) && methodName.equals("sleep")) {
					return TopStackState.SLEEPING;
				} else if (methodName.equals("park")) {
					return TopStackState.PARKING;
				}
				return TopStackState.OTHER;
			}
		}
	}

	/**
	 * Each constant holds a function that turns the top-frame state into the header's description.
	 */
	private enum ThreadState {
		NEW(s -> "new"),
		TERMINATED(s -> "terminated"),
		RUNNABLE(s -> "runnable"),
		BLOCKED(s -> s == TopStackState.OBJECT_MONITOR ? "in Object.wait()" : "waiting for monitor entry"),
		TIMED_WAITING(ThreadState::waitingThreadDesc),
		WAITING(ThreadState::waitingThreadDesc);

		final Function<TopStackState, String> threadDescFunc;

		ThreadState(Function<TopStackState, String> func) {
			this.threadDescFunc = func;
		}

		final String getThreadDescription(TopStackState state) {
			return this.threadDescFunc.apply(state);
		}

		private static String waitingThreadDesc(TopStackState state) {
			switch (state) {
			case OBJECT_MONITOR:
				return "in Object.wait()";
			case PARKING:
				return "waiting on condition";
			case SLEEPING:
				return "sleeping";
			// A waiting thread with OTHER on top reads unknown.
			default:
				return "unknown";
			}
		}
	}


	private enum TopStackState {
		PARKING("(parking)"),
		SLEEPING("(sleeping)"),
		OBJECT_MONITOR("(on object monitor)"),
		OTHER("");

		final String description;

		TopStackState(String desc) {
			this.description = desc;
		}

		/**
		 * Returning the description lets the state line format the constant directly with %s.
		 */
		@Override
		public String toString() {
			return this.description;
		}
	}
}
