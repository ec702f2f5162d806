/*
 * Holds one maintenance queue entry for a source and target pair, together with mutable details
 * filled in as the job runs: its data key info, maintenance stats, completion time and the date a
 * user requested it. Identity is fixed at construction by the two guids, so an entry keeps the
 * same hash and equality however its other fields change and can sit safely in hashed collections.
 */
package com.renrilin.backup.manifest.target;

import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;

import java.util.Date;

/**
 * A combination class that contains all of the information about a job on the queue and the settings related to the storage on the server and
 * manifest.
 * 
 * Equality and hash code depend only on the source and target guids.
 */
public final class MaintQueueJob {
    /**
     * Both guids are final because equals and hashCode rely only on them.
     */
    protected final long sourceGuid;
    protected final long targetGuid;

    /**
     * The mutable fields below are left out of equality and hashing; they stay null or 0 until
     * set.
     */
    private DataKeyInfo dataKeyInfo;
    private ArchiveMaintenanceStats stats;
    private long completedTime;
    private Date userRequestedDate;

    public MaintQueueJob(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public ArchiveMaintenanceStats getStats() {
        return stats;
    }

    public void setStats(ArchiveMaintenanceStats stats) {
        this.stats = stats;
    }

    public long getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(long completedTime) {
        this.completedTime = completedTime;
    }

    public Date getUserRequestedDate() {
        return userRequestedDate;
    }

    public void setUserRequestedDate(Date userRequestedDate) {
        this.userRequestedDate = userRequestedDate;
    }

    public DataKeyInfo getDataKeyInfo() {
        return dataKeyInfo;
    }

    public void setDataKeyInfo(DataKeyInfo dataKeyInfo) {
        this.dataKeyInfo = dataKeyInfo;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each long is folded into an int by XOR-ing its high and low 32 bits; for sourceGuid 1
        // and targetGuid 2 the result is 31*1+1 = 32, then 31*32+2 = 994.
        result = prime * result + (int) (sourceGuid ^ (sourceGuid >>> 32));
        result = prime * result + (int) (targetGuid ^ (targetGuid >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // The class is final, so comparing exact classes matches instanceof here.
        if (getClass() != obj.getClass()) return false;
        MaintQueueJob other = (MaintQueueJob) obj;
        if (sourceGuid != other.sourceGuid) return false;
        if (targetGuid != other.targetGuid) return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // The printed id is hashCode, so two jobs for the same guid pair print the same id.
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("sourceGuid=").append(sourceGuid);
        buffer.append(", targetGuid=").append(targetGuid);
        buffer.append("]");
        return buffer.toString();
    }
}
