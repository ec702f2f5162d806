/*
 * Names one destination of one plan and asks the security manager on every call whether it is
 * available. The peer keeps no availability of its own, so the answer always follows the manager's
 * current state. Equality and hashing read only the plan uid and the destination guid.
 */
package com.renrilin.service.security;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.plan.planevent.IRemotePlanDestination;

import java.util.Objects;

/**
 * A destination of a plan, reached through the peer that serves it: it is available when the security manager finds
 * its storage ready. Two are equal when they name the same plan and destination.
 */
class RemotePlanDestinationPeer implements IRemotePlanDestination {

	private final SecurityManager securityManager;
	private final PlanUid planUid;
	private final DestinationGuid destinationGuid;

	RemotePlanDestinationPeer(SecurityManager securityManager, PlanUid planUid, DestinationGuid destinationGuid) {
		this.securityManager = securityManager;
		this.planUid = planUid;
		this.destinationGuid = destinationGuid;
	}

	@Override
	public boolean isAvailable() {
		return securityManager.isAvailable(planUid, destinationGuid);
	}

	@Override
	public boolean equals(Object o) {
		// A null argument fails the instanceof test, so it gives false.
		if (!(o instanceof RemotePlanDestinationPeer)) {
			return false;
		}
		RemotePlanDestinationPeer other = (RemotePlanDestinationPeer) o;
		// The security manager takes no part in equality or hashing. Peers that hold different
		// managers but name the same pair are therefore equal and hash alike.
		return planUid.equals(other.planUid) && destinationGuid.equals(other.destinationGuid);
	}

	@Override
	public int hashCode() {
		return Objects.hash(planUid, destinationGuid);
	}

	@Override
	public String toString() {
		return "RemotePlanDestinationPeer[plan=" + planUid + ", destination=" + destinationGuid + "]";
	}
}
