/*
 * Serializable pair of an event uid and payload bytes. The array is stored and returned as the
 * same reference, so a caller's changes to it show through. toString gives only its length, 0 for
 * null.
 */
package com.renrilin.plan.planevent;

import com.renrilin.keys.EventUid;

import java.io.Serializable;

/**
 * The payload of a plan event that is kept apart from the event (stored in a file of its own), with the uid of its
 * event.
 */
public class PlanEventExternalPayloadInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final EventUid eventUid;
	private final byte[] payload;

	public PlanEventExternalPayloadInfo(EventUid eventUid, byte[] payload) {
		this.eventUid = eventUid;
		this.payload = payload;
	}

	public EventUid getEventUid() {
		return eventUid;
	}

	public byte[] getPayload() {
		return payload;
	}

	@Override
	public String toString() {
		return "PlanEventExternalPayloadInfo[eventUid=" + eventUid + ", length=" + (payload == null ? 0 : payload.length) + "]";
	}
}
