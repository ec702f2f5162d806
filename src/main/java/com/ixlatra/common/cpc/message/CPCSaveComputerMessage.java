/*
 * Request carrying one Computer; fromObject takes the other instance's Computer reference, so both
 * messages then hold the same object.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.Computer;

/**
 * Hands a changed computer of the user (name, target, deleted) to the authority.
 */
public class CPCSaveComputerMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 185660888980530469L;

    /**
     * Null for a no-arg instance until fromObject fills it.
     */
    private Computer computer;

    public CPCSaveComputerMessage() {
    }

    /**
     * The Computer is kept by reference, so changing it after construction changes what the
     * message carries.
     */
    public CPCSaveComputerMessage(Computer computer) {
        this.computer = computer;
    }

    public Computer getComputer() {
        return computer;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        final CPCSaveComputerMessage msg = (CPCSaveComputerMessage) o;
        this.computer = msg.computer;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "computer=" + this.computer + "]";
    }
}
