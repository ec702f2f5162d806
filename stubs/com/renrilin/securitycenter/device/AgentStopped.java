package com.renrilin.securitycenter.device;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/*
 * Stand-in for the company's security-center client library (not published anywhere): an agent
 * instance stopped, and why. Built with from()...create().
 */
public final class AgentStopped extends DeviceEvent {

	private final AgentStopReason reason;

	@JsonCreator
	AgentStopped(@JsonProperty("instanceId") String instanceId, @JsonProperty("agentTimestamp") Date agentTimestamp,
			@JsonProperty("reason") AgentStopReason reason) {
		super(instanceId, agentTimestamp);
		this.reason = reason;
	}

	@JsonGetter("reason")
	public AgentStopReason reason() {
		return reason;
	}

	public static Builder from() {
		return new Builder();
	}

	public static final class Builder {
		private String instanceId;
		private Date agentTimestamp;
		private AgentStopReason reason;

		public Builder instanceId(String instanceId) {
			this.instanceId = instanceId;
			return this;
		}

		public Builder agentTimestamp(Date agentTimestamp) {
			this.agentTimestamp = agentTimestamp;
			return this;
		}

		public Builder reason(AgentStopReason reason) {
			this.reason = reason;
			return this;
		}

		public AgentStopped create() {
			return new AgentStopped(instanceId, agentTimestamp, reason);
		}
	}
}
