/*
 * Pairs a plan uid with a destination guid through DataSessionId to key one backup session; the
 * second constructor builds the same key from any data session id with that plan and destination.
 */
package com.renrilin.engine.v3.datasession;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

/**
 * A backup session's id: one plan backed up to one destination.
 */
public class BackupSessionId extends DataSessionId {

	private static final long serialVersionUID = 1L;

	public BackupSessionId(PlanUid planUid, DestinationGuid destinationGuid) {
		super(planUid, destinationGuid);
	}

	/** The backup session of the same plan and destination as the data session. */
	public BackupSessionId(DataSessionId dataSessionId) {
		this(dataSessionId.getPlanUid(), dataSessionId.getDestinationGuid());
	}
}
