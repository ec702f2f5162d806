/*
 * Wraps a single Class<?> naming the finished action; the no-argument constructor leaves it null,
 * and toString then prints actionType=null.
 */
package com.ixlatra.service.ui.message;

/**
 * An action of the service is done (e.g. the answers to GetComputersMessage were all sent).
 */
public class ActionCompletedMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = 5392961813720846894L;

    private Class<?> actionType;

    public ActionCompletedMessage() {
    }

    public ActionCompletedMessage(Class<?> actionType) {
        this.actionType = actionType;
    }

    public Class<?> getActionType() {
        return this.actionType;
    }

    @Override
    public long getRemoteId() {
        // Reuses serialVersionUID as the remote id, so editing that constant changes both.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ actionType=" + this.actionType + " ]";
    }
}
