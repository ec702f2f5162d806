package com.renrilin.securitycenter.device;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/*
 * Stand-in for the company's security-center client library (not published anywhere): an agent
 * instance started, with its version. Built with from()...create().
 */
public final class AgentStarted extends DeviceEvent {

	private final String version;

	@JsonCreator
	AgentStarted(@JsonProperty("instanceId") String instanceId, @JsonProperty("agentTimestamp") Date agentTimestamp,
			@JsonProperty("version") String version) {
		super(instanceId, agentTimestamp);
		this.version = version;
	}

	@JsonGetter("version")
	public String version() {
		return version;
	}

	public static Builder from() {
		return new Builder();
	}

	public static final class Builder {
		private String instanceId;
		private Date agentTimestamp;
		private String version;

		public Builder instanceId(String instanceId) {
			this.instanceId = instanceId;
			return this;
		}

		public Builder agentTimestamp(Date agentTimestamp) {
			this.agentTimestamp = agentTimestamp;
			return this;
		}

		public Builder version(String version) {
			this.version = version;
			return this;
		}

		public AgentStarted create() {
			return new AgentStarted(instanceId, agentTimestamp, version);
		}
	}
}
