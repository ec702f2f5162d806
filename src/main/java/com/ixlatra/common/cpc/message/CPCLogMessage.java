/*
 * Carries one log record (its text, level and throwable) from the service to the authority as a
 * one-way peer message; it has no getters or fromObject, and toString leaves the throwable out.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerMessage;
import java.util.logging.Level;

/**
 * A WARNING-or-worse log record of the service with its exception, sent to the authority.
 */
public class CPCLogMessage extends PeerMessage implements ICPCMessage {

    /**
     * getRemoteId also returns this value, so changing it changes both the serialized form and the
     * message's remote id.
     */
    private static final long serialVersionUID = 1493232255568680434L;

    private String message;

    private Level level;

    private Throwable exception;

    public CPCLogMessage() {
    }

    public CPCLogMessage(String message, Level level, Throwable exception) {
        this.message = message;
        this.level = level;
        this.exception = exception;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "message=" + this.message + ", " + "level=" + this.level + "]";
    }
}
