/*
 * Identifies a data session by the pair of a plan and a destination, both required non-null at
 * construction, and gives it value semantics for use as a map key. Two ids are equal only when
 * they are the same concrete class and hold equal plan and destination values; hashCode mixes the
 * same two fields so equal ids hash alike.
 */
package com.renrilin.engine.v3.datasession;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.Identifier;
import com.renrilin.keys.PlanUid;
import com.google.common.base.Preconditions;

public abstract class DataSessionId implements Identifier {

    private static final long serialVersionUID = 4933127672989087172L;

    private final PlanUid planUid;
    private final DestinationGuid destinationGuid;

    public DataSessionId(PlanUid planUid, DestinationGuid destinationGuid) {
        Preconditions.checkNotNull(planUid);
        Preconditions.checkNotNull(destinationGuid);

        this.planUid = planUid;
        this.destinationGuid = destinationGuid;
    }

    public PlanUid getPlanUid() {
        return planUid;
    }

    public DestinationGuid getDestinationGuid() {
        return destinationGuid;
    }

    @Override
    public String toString() {
        // Produces text of the form [SID:plan>destination]; 45 is only the starting buffer
        // capacity, which grows for longer values.
        StringBuilder sb = new StringBuilder(45);
        sb.append("[SID:");
        sb.append(planUid);
        sb.append(">");
        sb.append(destinationGuid);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null fields hash as 0, matching the null handling in equals.
        result = prime * result + ((destinationGuid == null) ? 0 : destinationGuid.hashCode());
        result = prime * result + ((planUid == null) ? 0 : planUid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing concrete classes keeps ids of different subclasses apart even when plan and
        // destination match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DataSessionId other = (DataSessionId) obj;
        if (destinationGuid == null) {
            if (other.destinationGuid != null) {
                return false;
            }
        } else if (!destinationGuid.equals(other.destinationGuid)) {
            return false;
        }
        if (planUid == null) {
            if (other.planUid != null) {
                return false;
            }
        } else if (!planUid.equals(other.planUid)) {
            return false;
        }
        return true;
    }
}
