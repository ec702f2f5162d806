package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * A typed command for the service.
 */
public class CommandMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = -3151255091541685172L;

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
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ command=" + this.command + " ]";
    }
}
