/*
 * Announces the service's upgrade with the new version; the no-argument constructor leaves that
 * version null, which toString then prints as null, and the serial version constant is the remote
 * id.
 */
package com.ixlatra.service.ui.message;

/**
 * The service is upgrading to a new version.
 */
public class UpgradingMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = -2832991266688249509L;

    private String newVersion;

    public UpgradingMessage() {
    }

    public UpgradingMessage(String newVersion) {
        this.newVersion = newVersion;
    }

    public String getNewVersion() {
        return this.newVersion;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ newVersion=" + this.newVersion + " ]";
    }
}
