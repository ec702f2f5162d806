/*
 * Bundles the lost computer's guid, an IComputer.DisconnectedCode reason and the next retry time
 * as a long; all three are fixed by the constructor, and toString prints them in that order.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.IComputer;

/**
 * Broadcast to the desktop when this computer loses another computer: why, and when it tries again.
 */
public class ComputerDisconnectedMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = 1558453365503178912L;

    private long guid;
    private IComputer.DisconnectedCode disconnectedCode;
    /**
     * 0 after the no-argument constructor, like guid, while disconnectedCode is then null.
     */
    private long nextRetryTime;

    public ComputerDisconnectedMessage() {
    }

    public ComputerDisconnectedMessage(long guid, IComputer.DisconnectedCode disconnectedCode, long nextRetryTime) {
        this.guid = guid;
        this.disconnectedCode = disconnectedCode;
        this.nextRetryTime = nextRetryTime;
    }

    public long getGuid() {
        return this.guid;
    }

    public IComputer.DisconnectedCode getDisconnectedCode() {
        return this.disconnectedCode;
    }

    public long getNextRetryTime() {
        return this.nextRetryTime;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ guid=" + this.guid + ", disconnectedCode=" + this.disconnectedCode
                + ", nextRetryTime=" + this.nextRetryTime + " ]";
    }
}
