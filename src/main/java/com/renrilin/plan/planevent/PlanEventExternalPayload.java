/*
 * Serializable pair of an event uid and raw payload bytes. The array is kept as given, not copied,
 * and toString reports only its length, treating a null payload as length 0.
 */
package com.renrilin.plan.planevent;

import com.renrilin.keys.EventUid;

import java.io.Serializable;

/**
 * The external payload of a plan event as it is sent to a plan destination along with the events, with the uid of
 * its event.
 */
public class PlanEventExternalPayload implements Serializable {

	private static final long serialVersionUID = 1L;

	private final EventUid eventUid;
	private final byte[] payload;

	public PlanEventExternalPayload(EventUid eventUid, byte[] payload) {
		this.eventUid = eventUid;
		this.payload = payload;
	}

	@Override
	public String toString() {
		return "PlanEventExternalPayload[eventUid=" + eventUid + ", length=" + (payload == null ? 0 : payload.length) + "]";
	}
}
