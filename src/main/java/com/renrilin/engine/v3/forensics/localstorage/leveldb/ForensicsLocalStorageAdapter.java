/*
 * Converts forensics data in both directions between in-memory Java objects and the protobuf
 * records kept in local storage. Enum values cross over by constant name through valueOf, so each
 * Java enum and its proto counterpart must share constant names. Ids are not written into the
 * records: the queues keep them as storage keys and pass them back in when rebuilding objects. A
 * file path is likewise supplied separately when a file activity record is read.
 */
package com.renrilin.engine.v3.forensics.localstorage.leveldb;

import static com.google.common.base.Preconditions.checkNotNull;

import com.renrilin.engine.v3.forensics.DataIngestServiceLostReport;
import com.renrilin.engine.v3.forensics.DataIngestServiceReport;
import com.renrilin.engine.v3.forensics.DeviceEventRecord;
import com.renrilin.engine.v3.forensics.ForensicsEvent;
import com.renrilin.engine.v3.forensics.ForensicsFileActivityEvent;
import com.renrilin.engine.v3.localstorage.leveldb.FileActivityQueueTableMapping;
import com.renrilin.engine.v3.localstorage.leveldb.LocalStorageAdapter;
import com.renrilin.protos.client.V3LocalStorage.FileActivityQueuePointer;
import com.renrilin.protos.client.V3LocalStorage.FileType;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage.FileActivityEventOrigin;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage.FileActivityEventType;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage.ForensicsDataRecord;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage.ForensicsDeviceEventRecord;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage.ForensicsEventLossReason;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage.ForensicsFileActivityRecord;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage.ForensicsFileEventInstance;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage.ForensicsLostOfflineStorageRecord;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage.ForensicsOfflineStorageRecord;
import com.renrilin.securitycenter.stream.EventLossReason;
import com.renrilin.securitycenter.stream.LostDeviceEventReport;
import com.google.common.collect.ImmutableSet;
import com.google.protobuf.ByteString;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

class ForensicsLocalStorageAdapter {
	/**
	 * Maps a proto file type to the transport enum by constant name; valueOf throws
	 * IllegalArgumentException if the transport enum has no constant of that name.
	 */
	static com.renrilin.transport.FileType toJavaFileType(FileType protoFileType) {
		return com.renrilin.transport.FileType.valueOf(protoFileType.name());
	}
	/**
	 * Reverse of toJavaFileType, with the same name-matching rule.
	 */
	static FileType toProtoFileType(com.renrilin.transport.FileType fileType) {
		return FileType.valueOf(fileType.name());
	}

	/**
	 * Like the file type mappers, the four event type and origin mappers here match by constant
	 * name, so renaming a constant on one side breaks conversion in that direction.
	 */
	private static com.renrilin.engine.v3.fileactivity.FileActivityEventType toJavaEventType(FileActivityEventType eventType) {
		return com.renrilin.engine.v3.fileactivity.FileActivityEventType.valueOf(eventType.name());
	}

	private static ForensicsEvent.FileActivityEventOrigin toJavaEventOrigin(FileActivityEventOrigin origin) {
		return ForensicsEvent.FileActivityEventOrigin.valueOf(origin.name());
	}

	static FileActivityEventType toProtoEventType(com.renrilin.engine.v3.fileactivity.FileActivityEventType eventType) {
		return FileActivityEventType.valueOf(eventType.name());
	}

	static FileActivityEventOrigin toProtoEventOrigin(ForensicsEvent.FileActivityEventOrigin origin) {
		return FileActivityEventOrigin.valueOf(origin.name());
	}

	/**
	 * Checks the event, its path and its type for null first, so a NullPointerException is thrown
	 * before any record is built.
	 */
	public static ForensicsFileActivityRecord toForensicsFileActivityRecord(ForensicsFileActivityEvent event) {
		validateRequiredFields(event);
		return buildRecord(event);
	}

	/**
	 * Rebuilds an event from a stored record. The record holds no path, so the caller supplies it,
	 * and memCachedWriteEvent is passed through unchanged. File events come back in the order of
	 * the record's repeated field.
	 */
	public static ForensicsFileActivityEvent toForensicsFileActivityEvent(String path, ForensicsFileActivityRecord record, Optional<ForensicsEvent> memCachedWriteEvent) {
		return new ForensicsFileActivityEvent(
			path,
			toJavaFileType(record.getFileType()),
			record.getLastMod(),
			record.getFileLength(),
			convert(record.getFileEventsList()),
			memCachedWriteEvent
		);
	}

	static void validateRequiredFields(ForensicsFileActivityEvent event) {
		checkNotNull(event);
		checkNotNull(event.getFilePath());
		checkNotNull(event.getFileType());
	}

	/**
	 * Copies type, length and last-modified time, then appends one file event instance per entry
	 * of getFileEvents, in iteration order, each keeping timestamp, type, origin and count. The
	 * path is checked by validateRequiredFields but is not stored.
	 */
	private static ForensicsFileActivityRecord buildRecord(ForensicsFileActivityEvent event) {
		ForensicsFileActivityRecord.Builder builder = ForensicsFileActivityRecord.newBuilder()
			.setFileType(toProtoFileType(event.getFileType()))
			.setFileLength(event.getLength())
			.setLastMod(event.getLastMod());

		event.getFileEvents().forEach(fEvent -> {
			ForensicsFileEventInstance.Builder newEvent = ForensicsFileEventInstance.newBuilder();

			newEvent.setEventTimestamp(fEvent.getTimestamp());
			newEvent.setEventType(toProtoEventType(fEvent.getEventType()));
			newEvent.setEventOrigin(toProtoEventOrigin(fEvent.getEventOrigin()));
			newEvent.setEventCount(fEvent.getCount());
			builder.addFileEvents(newEvent);
		});

		return builder.build();
	}

	/**
	 * Turns each stored instance into a ForensicsEvent and keeps the list order; an empty list
	 * yields an empty LinkedList.
	 */
	private static LinkedList<ForensicsEvent> convert(List<ForensicsFileEventInstance> instances) {
		LinkedList<ForensicsEvent> rv = new LinkedList<>();
		instances.forEach((instance) -> {
			rv.add(new ForensicsEvent(instance.getEventTimestamp(),
			                          toJavaEventType(instance.getEventType()),
			                          toJavaEventOrigin(instance.getEventOrigin()),
			                          instance.getEventCount()));
		});
		return rv;
	}

	/**
	 * Delegates to the shared LocalStorageAdapter, so forensics storage reads queue pointers
	 * through the same mapping.
	 */
	public static FileActivityQueueTableMapping toQueueTableMapping(FileActivityQueuePointer queuePointer) {
		return LocalStorageAdapter.toQueueTableMapping(queuePointer);
	}

	/**
	 * Returns a new record whose current queue pointer is toggled; toBuilder works on a copy, so
	 * the argument record is left unchanged. The pointer goes through
	 * FileActivityQueueTableMapping to be toggled, then back to a proto pointer.
	 */
	public static ForensicsDataRecord toggleCurrentQueuePointer(ForensicsDataRecord record) {
		return record.toBuilder().setCurrentQueuePointer(LocalStorageAdapter.toQueueTableMapping(record.getCurrentQueuePointer()).toggle().getFileActivityQueuePointer()).build();
	}

	/**
	 * ByteString.copyFrom copies the report bytes, so later changes to the report's array do not
	 * reach the record. The report id is not stored here; the queue uses it as the key.
	 */
	public static ForensicsOfflineStorageRecord toForensicsOfflineStorageRecord(DataIngestServiceReport report) {
		return ForensicsOfflineStorageRecord.newBuilder().setReport(ByteString.copyFrom(report.getReportBytes()))
			.setReportLength(report.getReportSize())
			.setNumEvents(report.getNumEvents())
			.setReportUid(report.getReportUid())
			.build();
	}

	/**
	 * The id comes from the storage key, not from the record, and is set on the rebuilt report;
	 * toByteArray gives the report its own copy of the bytes.
	 */
	public static DataIngestServiceReport toReport(long id, ForensicsOfflineStorageRecord offlineRecord) {
      DataIngestServiceReport report = new DataIngestServiceReport(offlineRecord.getReportLength(), offlineRecord.getNumEvents(), offlineRecord.getReportUid(), offlineRecord.getReport().toByteArray());
      report.setReportId(id);
      return report;
	}

	/**
	 * Copies the event bytes into the record along with the discriminator and device timestamp;
	 * the event id stays out of the record.
	 */
	public static ForensicsDeviceEventRecord toForensicsDeviceEventRecord(DeviceEventRecord deviceEvent) {
		return ForensicsDeviceEventRecord.newBuilder()
			.setDeviceEvent(ByteString.copyFrom(deviceEvent.getDeviceEvent()))
			.setDiscriminator(deviceEvent.getDiscriminator())
			.setEventTime(deviceEvent.getDeviceTimestamp())
			.build();
	}

	/**
	 * Mirror of toForensicsDeviceEventRecord that attaches the storage key as the event id.
	 */
	public static DeviceEventRecord toDeviceEvent(long id, ForensicsDeviceEventRecord eventRecord) {
		DeviceEventRecord event = new DeviceEventRecord(eventRecord.getEventTime(), eventRecord.getDiscriminator(), eventRecord.getDeviceEvent().toByteArray());
		event.setEventId(id);
		return event;
	}

	/**
	 * The agent id is stored as a long and turned into its decimal string, for example 42 becomes
	 * "42". The dates are stored as epoch milliseconds and wrapped back into Date. The single
	 * stored reason becomes a one-element set.
	 */
	public static DataIngestServiceLostReport toLostReport(long id, ForensicsLostOfflineStorageRecord offlineRecord) {
		String reportId = offlineRecord.getLostReportUid();
		String agentInstanceId = Long.valueOf(offlineRecord.getAgentId()).toString();
		ImmutableSet<EventLossReason> reasons = toJavaLostReason(offlineRecord.getReason());
		Date firstEventAgentTimestamp = new Date(offlineRecord.getOldestEventDate());
		Date lastEventAgentTimestamp = new Date(offlineRecord.getNewestEventDate());
		int count = offlineRecord.getNumEvents();
		LostDeviceEventReport report = new LostDeviceEventReport(reportId, agentInstanceId, reasons, firstEventAgentTimestamp, lastEventAgentTimestamp, count);
		return new DataIngestServiceLostReport(id, report);
	}

	/**
	 * Long.valueOf parses the agent instance id, so a non-numeric id throws NumberFormatException.
	 * Timestamps are stored as Date.getTime() milliseconds.
	 */
	public static ForensicsLostOfflineStorageRecord toForensicsLostOfflineStorageRecord(LostDeviceEventReport report) {
		return ForensicsLostOfflineStorageRecord.newBuilder()
			.setAgentId(Long.valueOf(report.agentInstanceId()))
			.setLostReportUid(report.reportId())
			.setNewestEventDate(report.lastEventAgentTimestamp().getTime())
			.setNumEvents(report.count())
			.setOldestEventDate(report.firstEventAgentTimestamp().getTime())
			.setReason(toProtoLostReason(report.reasons()))
			.build();
	}

	/**
	 * Encodes only the first reason the set's iterator yields, matched by name; an empty set makes
	 * next() throw NoSuchElementException.
	 */
	static ForensicsEventLossReason toProtoLostReason(ImmutableSet<EventLossReason> immutableSet) {
		return ForensicsEventLossReason.valueOf(immutableSet.iterator().next().name());
	}

	/**
	 * Wraps the one stored reason in a single-element set, reversing toProtoLostReason.
	 */
	static ImmutableSet<EventLossReason> toJavaLostReason(ForensicsEventLossReason lostReason) {
		return ImmutableSet.of(EventLossReason.valueOf(lostReason.name()));
	}
}
