/*
 * Request naming a new computer by its guid; the value is set only by the constructor or copied in
 * by fromObject.
 */
package com.ixlatra.common.cpc.message;

/**
 * Asks the authority to save a computer (a drive) that this one creates under its user.
 */
public class CPCSaveChildComputerMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 6188859451652455320L;

    /**
     * Zero for a no-arg instance until fromObject copies a value in.
     */
    private long childGuid;

    public CPCSaveChildComputerMessage() {
    }

    public CPCSaveChildComputerMessage(long childGuid) {
        this.childGuid = childGuid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public long getChildGuid() {
        return this.childGuid;
    }

    @Override
    public void fromObject(Object o) {
        // Only childGuid is copied; another type throws ClassCastException at the cast.
        final CPCSaveChildComputerMessage msg = (CPCSaveChildComputerMessage) o;
        this.childGuid = msg.childGuid;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "childGuid=" + this.childGuid + "]";
    }
}
