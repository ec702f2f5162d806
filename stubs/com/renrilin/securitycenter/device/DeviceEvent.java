package com.renrilin.securitycenter.device;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Date;

/*
 * Stand-in for the company's security-center client library (not published anywhere): an event of
 * one agent instance at its own time. In JSON it carries its kind under "type" (the simple class
 * name; SecurityCenterJacksonModule registers the kinds).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
public abstract class DeviceEvent {

	private final String instanceId;
	private final Date agentTimestamp;

	protected DeviceEvent(String instanceId, Date agentTimestamp) {
		this.instanceId = instanceId;
		this.agentTimestamp = agentTimestamp;
	}

	@JsonGetter("instanceId")
	public String instanceId() {
		return instanceId;
	}

	@JsonGetter("agentTimestamp")
	public Date agentTimestamp() {
		return agentTimestamp;
	}
}
