/*
 * Message from the authority carrying one command string, set only by the constructor and read
 * with getCommand; toString prints the command in full.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerMessage;

/**
 * A typed command line that the authority has this computer's service run.
 */
public class CPCServiceCommand extends PeerMessage implements ICPCSourceMessage {

    private static final long serialVersionUID = 530512479934407117L;

    /**
     * Null for a no-arg instance, because nothing else assigns it.
     */
    private String command;

    public CPCServiceCommand() {
    }

    public CPCServiceCommand(String command) {
        this.command = command;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public String getCommand() {
        return this.command;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "command=" + this.command + "]";
    }
}
