/*
 * Sends a list of Computer objects with a complete flag; the list is stored by reference, so later
 * changes to the caller's list show up in this message.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;

import java.util.List;

/**
 * The computers of the social network, sent to the desktop with their connection state; complete tells
 * that the list holds all of them.
 */
public class ComputersMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = -615727824644906243L;

    private List<Computer> computers;
    private boolean complete;

    public ComputersMessage() {
    }

    public ComputersMessage(List<Computer> computers, boolean complete) {
        this.computers = computers;
        this.complete = complete;
    }

    public List<Computer> getComputers() {
        return this.computers;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Prints every computer through the list's toString, so a large list makes a long line.
        return super.toString() + "[ computers=" + this.computers + ", complete=" + this.complete + " ]";
    }
}
