package com.renrilin.securitycenter.device;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/*
 * Stand-in for the company's security-center client library (not published anywhere): activity on
 * one file of the device: the file (path, type, length, last modified), what happened (eventType:
 * CREATED, MODIFIED, DELETED...), how it was seen (origin: SCAN or WATCH), how many times, on which
 * host.
 */
public final class FileActivity extends DeviceEvent {

	private final String hostName;
	private final String filePath;
	private final String fileType;
	private final long length;
	private final long lastModified;
	private final String eventType;
	private final String origin;
	private final int count;

	@JsonCreator
	public FileActivity(@JsonProperty("instanceId") String instanceId, @JsonProperty("agentTimestamp") Date agentTimestamp,
			@JsonProperty("hostName") String hostName, @JsonProperty("filePath") String filePath,
			@JsonProperty("fileType") String fileType, @JsonProperty("length") long length,
			@JsonProperty("lastModified") long lastModified, @JsonProperty("eventType") String eventType,
			@JsonProperty("origin") String origin, @JsonProperty("count") int count) {
		super(instanceId, agentTimestamp);
		this.hostName = hostName;
		this.filePath = filePath;
		this.fileType = fileType;
		this.length = length;
		this.lastModified = lastModified;
		this.eventType = eventType;
		this.origin = origin;
		this.count = count;
	}

	@JsonGetter("hostName")
	public String hostName() {
		return hostName;
	}

	@JsonGetter("filePath")
	public String filePath() {
		return filePath;
	}

	@JsonGetter("fileType")
	public String fileType() {
		return fileType;
	}

	@JsonGetter("length")
	public long length() {
		return length;
	}

	@JsonGetter("lastModified")
	public long lastModified() {
		return lastModified;
	}

	@JsonGetter("eventType")
	public String eventType() {
		return eventType;
	}

	@JsonGetter("origin")
	public String origin() {
		return origin;
	}

	@JsonGetter("count")
	public int count() {
		return count;
	}
}
