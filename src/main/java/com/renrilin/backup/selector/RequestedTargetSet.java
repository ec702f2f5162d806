/*
 * Holds a user's back-up-now request for one destination and backup set and tells whether it has
 * expired. The request time is taken once, when the object is made.
 */
package com.renrilin.backup.selector;

import com.renrilin.utils.Time;

import java.util.concurrent.TimeUnit;

/**
 * A user's "back up now" for one destination and backup set. It outranks the selector's own choice until it is done
 * or, at the latest, an hour after it was made.
 */
public class RequestedTargetSet {

    /**
     * Package-private so the selector package can read the limit.
     */
    static final long EXPIRATION_MS = TimeUnit.HOURS.toMillis(1);

    private final long targetGuid;
    private final Long backupSetId;
    private final long requestedTime;

    public RequestedTargetSet(long targetGuid, Long backupSetId) {
        this.targetGuid = targetGuid;
        this.backupSetId = backupSetId;
        // Fixed here, so expiry counts from when the object was created, not from when the request
        // reached this code.
        this.requestedTime = Time.getNowInMillis();
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public boolean isExpired() {
        // Strictly greater than: a request exactly one hour old is still live, and at one hour and
        // one millisecond it has expired.
        return Time.getNowInMillis() - requestedTime > EXPIRATION_MS;
    }

    @Override
    public String toString() {
        return "RequestedTargetSet[targetGuid=" + targetGuid + ", backupSetId=" + backupSetId + ", requestedTime="
                + requestedTime + "]";
    }
}
