/*
 * Carries one RestoreJob; fromObject assigns the other message's job reference, so both messages
 * then point at the same job object rather than separate copies.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Adds a restore job; answered by AddRestoreResponseMessage.
 */
public class AddRestoreMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 2394975482861375406L;

    private RestoreJob job;

    public AddRestoreMessage() {
    }

    public AddRestoreMessage(RestoreJob job) {
        this.job = job;
    }

    public RestoreJob getJob() {
        return this.job;
    }

    @Override
    public void fromObject(Object o) {
        final AddRestoreMessage msg = (AddRestoreMessage) o;
        this.job = msg.job;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Uses RestoreJob's toString for the job part; a null job prints as job=null.
        return super.toString() + "[ job=" + this.job + " ]";
    }
}
