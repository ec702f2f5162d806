/*
 * Keys the forensics session by plan uid and destination guid through DataSessionId, the same way
 * a backup session id is keyed.
 */
package com.renrilin.engine.v3.datasession;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

/**
 * The forensics session's id: the forensics plan and the data ingest service as its destination.
 */
public class ForensicsSessionId extends DataSessionId {

	private static final long serialVersionUID = 1L;

	public ForensicsSessionId(PlanUid planUid, DestinationGuid destinationGuid) {
		super(planUid, destinationGuid);
	}
}
