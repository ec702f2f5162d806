/*
 * Asks the service to check the data password given for one user id; both values come from the
 * constructor, and fromObject copies both from another instance of this class.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Checks a friend's data password before a restore of the friend's files.
 */
public class VerifyGuestDataPasswordRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -7282727843609959398L;

    private int userId;
    private String dataPassword;

    public VerifyGuestDataPasswordRequestMessage() {
    }

    public VerifyGuestDataPasswordRequestMessage(int userId, String dataPassword) {
        this.userId = userId;
        this.dataPassword = dataPassword;
    }

    public int getUserId() {
        return this.userId;
    }

    public String getDataPassword() {
        return this.dataPassword;
    }

    @Override
    public void fromObject(Object o) {
        // Throws ClassCastException when o is any other type.
        final VerifyGuestDataPasswordRequestMessage msg = (VerifyGuestDataPasswordRequestMessage) o;
        this.userId = msg.userId;
        this.dataPassword = msg.dataPassword;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Writes *** for a given password and the text null for none, so the password itself never
        // reaches a log line built from this message.
        return super.toString() + "[ userId=" + this.userId + ", dataPassword=" + (this.dataPassword == null ? "null" : "***") + " ]";
    }
}
