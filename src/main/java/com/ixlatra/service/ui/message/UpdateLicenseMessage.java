/*
 * Carries the license state from the service to the desktop as five plain fields, filled through
 * setters after the no-argument constructor; the serial version constant doubles as the remote id,
 * and toString keeps the password out of the text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.auth.ILicense;

/**
 * The license state of this computer, broadcast to the desktop (and sent inside StatusResponseMessage): the
 * license while authorized, whether the user is authenticated, the password hash, whether the desktop should store
 * that hash as its auto-login password, and whether a private data password is in use.
 */
public class UpdateLicenseMessage extends AbstractServiceMessage {

    private static final long serialVersionUID = 3252299861877510305L;

    private ILicense license;
    /**
     * False by default, as are the other two flags, until a setter is called.
     */
    private boolean authenticated;
    private String password;
    private boolean updateConfigPassword;
    private boolean dataPassword;

    public UpdateLicenseMessage() {
    }

    public ILicense getLicense() {
        return this.license;
    }

    public boolean isAuthenticated() {
        return this.authenticated;
    }

    public String getPassword() {
        return this.password;
    }

    public boolean isUpdateConfigPassword() {
        return this.updateConfigPassword;
    }

    public boolean isDataPassword() {
        return this.dataPassword;
    }

    public void setLicense(ILicense license) {
        this.license = license;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUpdateConfigPassword(boolean updateConfigPassword) {
        this.updateConfigPassword = updateConfigPassword;
    }

    public void setDataPassword(boolean dataPassword) {
        this.dataPassword = dataPassword;
    }

    /**
     * Returns the serial version constant, so the remote id changes whenever that constant does.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The password shows as **** when set and as null when absent, so a log reveals only
        // whether one is present; the license prints through its own toString.
        return super.toString() + "[ license=" + this.license + ", authenticated=" + this.authenticated
                + ", password=" + (this.password != null ? "****" : null)
                + ", updateConfigPassword=" + this.updateConfigPassword + ", dataPassword=" + this.dataPassword
                + " ]";
    }
}
