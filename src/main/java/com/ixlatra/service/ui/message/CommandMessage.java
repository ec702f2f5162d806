/*
 * Carries one command string; fromObject overwrites it from another CommandMessage without calling
 * super.fromObject, and toString prints the command in full.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * A typed command for the service; sent as a request, it is answered by CommandResponseMessage.
 */
public class CommandMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -3151255091541685172L;

    /**
     * Null after the no-argument constructor until a constructor or fromObject sets it.
     */
    private String command;

    public CommandMessage() {
    }

    public CommandMessage(String command) {
        this.command = command;
    }

    public String getCommand() {
        return this.command;
    }

    @Override
    public void fromObject(Object o) {
        // The cast throws ClassCastException for any other type.
        this.command = ((CommandMessage) o).command;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ command=" + this.command + " ]";
    }
}
