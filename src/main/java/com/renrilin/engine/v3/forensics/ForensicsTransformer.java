/*
 * Builds device event reports for the data ingest service from forensics send tasks and, when
 * events are lost, loss reports that give only their count and time range. Both loss methods
 * gather timestamps and share the private lost helper; the instance method reads tasks of this
 * run, the static one reads a stored report that may come from an earlier run.
 */
package com.renrilin.engine.v3.forensics;

import com.renrilin.domain.primitives.bulletins.Bulletin;
import com.renrilin.domain.primitives.bulletins.BulletinException;
import com.renrilin.engine.v3.messages.AbstractSendTask;
import com.renrilin.net.Network;
import com.renrilin.securitycenter.device.DeviceEvent;
import com.renrilin.securitycenter.device.FileActivity;
import com.renrilin.securitycenter.stream.DeviceEventReport;
import com.renrilin.securitycenter.stream.EventLossReason;
import com.renrilin.securitycenter.stream.LostDeviceEventReport;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Turns forensics send tasks into the data ingest service's reports (one file activity event per forensics event of
 * each file), and reports or tasks into reports of their lost events.
 */
public class ForensicsTransformer {

	/** This run of the agent: the instance id of every event it reports. */
	public static final long SESSION_UID = new SecureRandom().nextLong() & Long.MAX_VALUE;

	private final Network network;

	public ForensicsTransformer(Network network) {
		this.network = network;
	}

	/**
	 * @throws BulletinException when a task holds no file activity
	 */
	public DeviceEventReport tasksToReport(List<AbstractSendTask> tasks) throws BulletinException {
		// Every file activity of the report carries this computer's name as its host.
		String hostName = Network.getComputerName();
		List<DeviceEvent> events = new ArrayList<>();
		for (AbstractSendTask task : tasks) {
			if (!(task instanceof FileEventSendTask) || ((FileEventSendTask) task).getFileActivityEvent() == null) {
				// One task that is not a file activity task fails the whole report; no partial
				// report is made.
				throw new BulletinException(new Bulletin("not a file activity task: " + task));
			}
			ForensicsFileActivityEvent file = ((FileEventSendTask) task).getFileActivityEvent();
			// Each forensics event of a file becomes one FileActivity, keeping its count: a file
			// with a created and a modified event yields two entries.
			for (ForensicsEvent e : file.getFileEvents()) {
				events.add(new FileActivity(String.valueOf(SESSION_UID), new Date(e.getTimestamp()), hostName, file.getFilePath(),
						String.valueOf(file.getFileType()), file.getLength(), file.getLastMod(), e.getEventType().name(),
						e.getEventOrigin().name(), e.getCount()));
			}
		}
		// Each report gets a new random uid; an empty task list yields a report with no events
		// rather than an error.
		return new DeviceEventReport(UUID.randomUUID().toString(), events);
	}

	/** The loss of the tasks' events; empty when they hold none. */
	public Optional<LostDeviceEventReport> toLostDeviceEventReport(List<AbstractSendTask> tasks, EventLossReason reason) {
		List<Long> times = new ArrayList<>();
		for (AbstractSendTask task : tasks) {
			// Unlike tasksToReport, tasks without file activity are skipped here instead of
			// failing.
			if (task instanceof FileEventSendTask && ((FileEventSendTask) task).getFileActivityEvent() != null) {
				((FileEventSendTask) task).getFileActivityEvent().getFileEvents().forEach(e -> times.add(e.getTimestamp()));
			}
		}
		return lost(UUID.randomUUID().toString(), String.valueOf(SESSION_UID), times, reason);
	}

	/** The loss of a stored report's events; empty when the report cannot be read or holds none. */
	public static Optional<LostDeviceEventReport> toLostDeviceEventReport(DataIngestServiceReport report, EventLossReason reason) {
		Optional<DeviceEventReport> events = report.toDeviceEventReport();
		if (!events.isPresent()) {
			return Optional.empty();
		}
		List<Long> times = new ArrayList<>();
		events.get().events().forEach(e -> times.add(e.agentTimestamp().getTime()));
		// The events' agent instance, which may be an earlier run than this one.
		String agent = events.get().events().isEmpty() ? String.valueOf(SESSION_UID) : events.get().events().get(0).instanceId();
		// The loss report reuses the stored report's uid, so the two can be matched.
		return lost(report.getReportUid(), agent, times, reason);
	}

	private static Optional<LostDeviceEventReport> lost(String reportId, String agent, List<Long> times, EventLossReason reason) {
		if (times.isEmpty()) {
			return Optional.empty();
		}
		// The range runs from the earliest to the latest timestamp, and the lost number is how
		// many events there were, not the sum of their counts: times 300, 100 and 200 give first
		// 100, last 300 and 3.
		long first = times.stream().mapToLong(Long::longValue).min().getAsLong();
		long last = times.stream().mapToLong(Long::longValue).max().getAsLong();
		return Optional.of(new LostDeviceEventReport(reportId, agent, Set.of(reason), new Date(first),
				new Date(last), times.size()));
	}
}
