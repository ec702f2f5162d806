/*
 * Requests the list of computers; includeEvents chooses whether the running backup events come
 * back too.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Asks for the computers (and the running backup events).
 */
public class GetComputersMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = -1823187132574184418L;

    private boolean includeEvents;

    /**
     * The no-argument form leaves includeEvents false, so events are not asked for.
     */
    public GetComputersMessage() {
    }

    public GetComputersMessage(boolean includeEvents) {
        this.includeEvents = includeEvents;
    }

    public boolean isIncludeEvents() {
        return this.includeEvents;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ includeEvents=" + this.includeEvents + " ]";
    }
}
