package com.renrilin.securitycenter.stream;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.renrilin.securitycenter.device.DeviceEvent;

import java.util.List;

/*
 * Stand-in for the company's security-center client library (not published anywhere): a batch of
 * device events sent to the data ingest service as one report, under its id.
 */
public final class DeviceEventReport {

	private final String reportId;
	private final ImmutableList<DeviceEvent> events;

	@JsonCreator
	public DeviceEventReport(@JsonProperty("reportId") String reportId, @JsonProperty("events") List<DeviceEvent> events) {
		this.reportId = reportId;
		this.events = ImmutableList.copyOf(events);
	}

	@JsonGetter("reportId")
	public String reportId() {
		return reportId;
	}

	@JsonGetter("events")
	public ImmutableList<DeviceEvent> events() {
		return events;
	}

	@Override
	public String toString() {
		return "DeviceEventReport[reportId=" + reportId + ", events=" + events.size() + "]";
	}
}
