/*
 * A request that carries a user name and a server address and asks for that user's password salt.
 * PasswordSaltResponseMessage is its answer.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for the salt of a user's password.
 */
public class PasswordSaltRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 3897674212824703573L;

    private String username;
    private String serverAddress;

    public PasswordSaltRequestMessage() {
    }

    public PasswordSaltRequestMessage(String username, String serverAddress) {
        this.username = username;
        this.serverAddress = serverAddress;
    }

    public String getUsername() {
        return this.username;
    }

    public String getServerAddress() {
        return this.serverAddress;
    }

    @Override
    public void fromObject(Object o) {
        // Copies both fields from another PasswordSaltRequestMessage as the same references. An
        // argument of any other type fails the cast with ClassCastException.
        final PasswordSaltRequestMessage msg = (PasswordSaltRequestMessage) o;
        this.username = msg.username;
        this.serverAddress = msg.serverAddress;
    }

    /**
     * The serialVersionUID doubles as the remote id, so changing that constant changes both the
     * serialization id and what getRemoteId reports.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ username=" + this.username + ", serverAddress=" + this.serverAddress + " ]";
    }
}
