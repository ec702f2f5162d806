/*
 * Carries the data password from the desktop to the service as a request; fromObject copies only
 * that password from another instance, and the serial version constant is the remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Gives the data password that unlocks the backups.
 */
public class UseDataPasswordRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -584093766422778330L;

    private String dataPassword;

    public UseDataPasswordRequestMessage() {
    }

    public UseDataPasswordRequestMessage(String dataPassword) {
        this.dataPassword = dataPassword;
    }

    public String getDataPassword() {
        return this.dataPassword;
    }

    @Override
    public void fromObject(Object o) {
        // Throws ClassCastException when o is any other message type.
        final UseDataPasswordRequestMessage msg = (UseDataPasswordRequestMessage) o;
        this.dataPassword = msg.dataPassword;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Masks a given password as **** and prints null only when none was given.
        return super.toString() + "[ dataPassword=" + (this.dataPassword == null ? null : "****") + " ]";
    }
}
