/*
 * Carries an accepting GUID, a hash and a signature fixed at construction, plus a creation time
 * taken from the clock when the object is built, as a serializable message item. The hash strategy
 * version, which defaults to 1, and the archive type can be changed after construction. toString
 * leaves out the hash and signature. The size estimate adds 16 to the estimated size of every
 * field, including the deprecated planUid, which nothing here assigns, so it stays null.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.keys.PlanUid;
import com.renrilin.messaging.IMessageItem;
import com.renrilin.messaging.MessageSizeEstimator;
import com.renrilin.utils.ByteArray;

import java.io.Serializable;
import java.util.Date;

public class PushRestorePacket implements Serializable, IMessageItem {

    private static final long serialVersionUID = -6721933120739891470L;

    private final long acceptingGuid;

    private final ByteArray hash;

    private final ByteArray signature;

    private final Date creationDate;

    private int hashStrategyVersion = 1;

    @Deprecated
    private PlanUid planUid;

    private ArchiveType archiveType;

    public PushRestorePacket(long acceptingGuid, ByteArray hash, ByteArray signature) {
        this.acceptingGuid = acceptingGuid;
        this.hash = hash;
        this.signature = signature;
        // This is the time the packet object was created, not the time it is sent.
        this.creationDate = new Date();
    }

    public long getAcceptingGuid() {
        return this.acceptingGuid;
    }

    public ByteArray getHash() {
        return this.hash;
    }

    public ByteArray getSignature() {
        return this.signature;
    }

    public Date getCreationDate() {
        return this.creationDate;
    }

    public int getHashStrategyVersion() {
        return this.hashStrategyVersion;
    }

    public void setHashStrategyVersion(int hashStrategyVersion) {
        this.hashStrategyVersion = hashStrategyVersion;
    }

    public ArchiveType getArchiveType() {
        return this.archiveType;
    }

    public void setArchiveType(ArchiveType archiveType) {
        this.archiveType = archiveType;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        b.append("acceptingGuid=").append(this.acceptingGuid);
        b.append(", creationDate=").append(this.creationDate);
        // The archive type is printed only when it has been set, because it is null until
        // setArchiveType is called.
        if (this.archiveType != null) {
            b.append(", archiveType=").append(this.archiveType);
        }
        b.append("]");
        return b.toString();
    }

    @Override
    public int getMessageItemSizeEstimate() {
        // Null fields such as planUid and an unset archiveType are passed to the estimator like
        // any other field.
        return 16
                + MessageSizeEstimator.sizeOf(this.acceptingGuid)
                + MessageSizeEstimator.sizeOf(this.hash)
                + MessageSizeEstimator.sizeOf(this.signature)
                + MessageSizeEstimator.sizeOf(this.creationDate)
                + MessageSizeEstimator.sizeOf(this.hashStrategyVersion)
                + MessageSizeEstimator.sizeOf(this.planUid)
                + MessageSizeEstimator.sizeOf(this.archiveType);
    }
}
