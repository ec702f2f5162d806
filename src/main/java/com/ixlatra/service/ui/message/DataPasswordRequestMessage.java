/*
 * Carries the data password string and a flag for whether it is private; fromObject copies both
 * from another instance, and toString hides the password while still showing the flag.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Sets the data password (private or not) of the backups.
 */
public class DataPasswordRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 5577362234280434461L;

    private String dataPassword;
    private boolean privateDataPassword;

    public DataPasswordRequestMessage() {
    }

    public DataPasswordRequestMessage(String dataPassword, boolean privateDataPassword) {
        this.dataPassword = dataPassword;
        this.privateDataPassword = privateDataPassword;
    }

    public String getDataPassword() {
        return this.dataPassword;
    }

    public boolean isPrivateDataPassword() {
        return this.privateDataPassword;
    }

    @Override
    public void fromObject(Object o) {
        final DataPasswordRequestMessage msg = (DataPasswordRequestMessage) o;
        this.dataPassword = msg.dataPassword;
        this.privateDataPassword = msg.privateDataPassword;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Masks only a present password: "secret" prints as dataPassword=***, while null prints as
        // dataPassword=null, so a log shows whether one was set without showing its value.
        return super.toString() + "[ dataPassword=" + (this.dataPassword == null ? null : "***") + ", privateDataPassword=" + this.privateDataPassword + " ]";
    }
}
