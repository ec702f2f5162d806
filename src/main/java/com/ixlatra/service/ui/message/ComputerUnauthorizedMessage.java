/*
 * Identifies the computer by its long guid, set once by the constructor and 0 when the no-argument
 * form is used; toString appends it to the base text.
 */
package com.ixlatra.service.ui.message;

/**
 * A computer is no longer authorized.
 */
public class ComputerUnauthorizedMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = 6877862189631159193L;

    private long guid;

    public ComputerUnauthorizedMessage() {
    }

    public ComputerUnauthorizedMessage(long guid) {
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
