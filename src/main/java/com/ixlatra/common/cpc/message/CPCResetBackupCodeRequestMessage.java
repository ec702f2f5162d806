/*
 * Request with no payload: its type alone is the request, so fromObject has nothing to copy and
 * leaves the instance as it is.
 */
package com.ixlatra.common.cpc.message;

/**
 * Asks the authority for a new backup code (the code friends use to back up to this user).
 */
public class CPCResetBackupCodeRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -3940643746527723452L;

    public CPCResetBackupCodeRequestMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
    }
}
