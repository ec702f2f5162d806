/*
 * A plain message asking to pause all backups for the given number of minutes.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Pauses all backups for some minutes.
 */
public class PauseSystemMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = -2490259804100905876L;

    /**
     * The value is taken as given with no range check, so zero or negative values pass through to
     * the receiver.
     */
    private int minutes;

    public PauseSystemMessage() {
    }

    public PauseSystemMessage(int minutes) {
        this.minutes = minutes;
    }

    public int getMinutes() {
        return this.minutes;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ minutes=" + this.minutes + " ]";
    }
}
