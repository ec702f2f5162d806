/*
 * Pairs a restore job id with an Action that says what to do to it; both are set by the
 * constructor only, and the no-argument form leaves restoreId 0 and action null.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Sent by the desktop to start, stop or remove a restore job of the service's restore queue.
 */
public class ControlRestoreMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 1353115728785818265L;

    /**
     * The three actions a sender can request; each message carries exactly one of them.
     */
    public enum Action {
        START, STOP, REMOVE
    }

    private long restoreId;
    private Action action;

    public ControlRestoreMessage() {
    }

    public ControlRestoreMessage(long restoreId, Action action) {
        this.restoreId = restoreId;
        this.action = action;
    }

    public long getRestoreId() {
        return this.restoreId;
    }

    public Action getAction() {
        return this.action;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ restoreId=" + this.restoreId + ", action=" + this.action + " ]";
    }
}
