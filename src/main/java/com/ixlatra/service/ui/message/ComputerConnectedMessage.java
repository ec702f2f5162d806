/*
 * Carries only the long guid of the computer reached, fixed at construction because there is no
 * setter or fromObject; the no-argument constructor leaves it 0, and toString appends it.
 */
package com.ixlatra.service.ui.message;

/**
 * Broadcast to the desktop when this computer connects to another computer.
 */
public class ComputerConnectedMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = -2052931177002593448L;

    private long guid;

    public ComputerConnectedMessage() {
    }

    public ComputerConnectedMessage(long guid) {
        this.guid = guid;
    }

    public long getGuid() {
        return this.guid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ guid=" + this.guid + " ]";
    }
}
