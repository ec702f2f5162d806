/*
 * Packs one plan's events and the external payloads they refer to, for one destination, into a
 * protobuf notification. Each event and each payload is carried as its Java-serialized bytes.
 */
package com.renrilin.security.plan;

import com.google.protobuf.ByteString;
import com.renrilin.io.Serializer;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.plan.planevent.PlanEventExternalPayload;
import com.renrilin.protos.shared.securityplan.SecurityPlanMessages;
import com.renrilin.shareplan.planevent.IPlanEvent;

import java.io.IOException;
import java.util.Collection;

/**
 * Builds the messages of the security plans.
 */
public class SecurityPlanMessageFactory {

	/**
	 * The events of one plan for one destination, with the external payloads they refer to; each event and payload
	 * travels in its Java serialized form.
	 *
	 * @throws IOException when an event or payload cannot be serialized
	 */
	public SecurityPlanMessages.SecurityPlanEventsNotification buildSecurityPlanEventRequest(PlanUid planUid,
			DestinationGuid destinationGuid, Collection<IPlanEvent> events, Collection<PlanEventExternalPayload> eventPayloads)
			throws IOException {
		// The plan and destination go in as their primitive values, so a null planUid or
		// destinationGuid fails here with NullPointerException.
		SecurityPlanMessages.SecurityPlanEventsNotification.Builder builder = SecurityPlanMessages.SecurityPlanEventsNotification.newBuilder()
				.setPlanUid(planUid.asPrimitive())
				.setDestinationGuid(destinationGuid.asPrimitive());
		// Events keep the iteration order of the collection, and an empty collection leaves the
		// field empty. If one item fails to serialize, the IOException escapes and no message is
		// built.
		for (IPlanEvent event : events) {
			builder.addEvents(ByteString.copyFrom(Serializer.serialize(event)));
		}
		// Payloads fill their own repeated field, and this code does not pair them with events by
		// position.
		for (PlanEventExternalPayload payload : eventPayloads) {
			builder.addEventPayloads(ByteString.copyFrom(Serializer.serialize(payload)));
		}
		return builder.build();
	}
}
