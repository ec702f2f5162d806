/*
 * Holds the hash of the current password beside the new password, both set through setters after
 * the no-argument constructor; toString masks both as ***, so printing the message never shows
 * their values.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Changes the user's password.
 */
public class ChangePasswordMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = -4773133843821675063L;

    private String currentPasswordHash;
    /**
     * The current password arrives as a hash, while the new password is stored exactly as the
     * setter receives it.
     */
    private String newPassword;

    public ChangePasswordMessage() {
    }

    public String getCurrentPasswordHash() {
        return this.currentPasswordHash;
    }

    public void setCurrentPasswordHash(String currentPasswordHash) {
        this.currentPasswordHash = currentPasswordHash;
    }

    public String getNewPassword() {
        return this.newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ currentPasswordHash=***, newPassword=*** ]";
    }
}
