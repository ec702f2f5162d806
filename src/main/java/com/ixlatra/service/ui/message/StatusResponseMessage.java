/*
 * Reply reporting a user, its authority location, channel-partner and upgrading flags, a license
 * update message, a password and a locale, on top of the inherited error set. Fields are set only
 * by the full constructor or fromObject; the no-argument constructor leaves the objects null and
 * both flags false. fromObject copies the errors through the superclass and then each field, and
 * the remote id is the serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.User;
import com.renrilin.messaging.security.ISecureMessage;

public class StatusResponseMessage extends AbstractServiceResponseMessage implements
        ISecureMessage, IUIConnectCheckMessage {

    private static final long serialVersionUID = -2060338839892226038L;

    private User user;
    private AuthorityLocation authority;
    private boolean channelPartner = false; // default to false
    private boolean upgrading = false; // default to false
    private UpdateLicenseMessage licenseMessage;
    private String password;
    private String locale;

    public StatusResponseMessage() {
    }

    public StatusResponseMessage(User user, AuthorityLocation authority,
            boolean channelPartner, boolean upgrading, String password, UpdateLicenseMessage licenseMessage, String locale) {
        this.user = user;
        this.authority = authority;
        this.channelPartner = channelPartner;
        this.upgrading = upgrading;
        this.password = password;
        this.licenseMessage = licenseMessage;
        this.locale = locale;
    }

    public User getUser() {
        return this.user;
    }

    public AuthorityLocation getAuthority() {
        return this.authority;
    }

    public boolean isChannelPartner() {
        return this.channelPartner;
    }

    public boolean isUpgrading() {
        return this.upgrading;
    }

    public UpdateLicenseMessage getLicenseMessage() {
        return this.licenseMessage;
    }

    public String getPassword() {
        return this.password;
    }

    public String getLocale() {
        return this.locale;
    }

    @Override
    public void fromObject(Object o) {
        // The superclass copies the errors; the lines below copy only the fields declared in this
        // class.
        super.fromObject(o);
        final StatusResponseMessage msg = (StatusResponseMessage) o;
        this.user = msg.user;
        this.authority = msg.authority;
        this.channelPartner = msg.channelPartner;
        this.upgrading = msg.upgrading;
        this.licenseMessage = msg.licenseMessage;
        this.password = msg.password;
        this.locale = msg.locale;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append(this.user);
        buffer.append(", ").append(this.authority);
        buffer.append(", channelPartner=").append(this.channelPartner);
        buffer.append(", upgrading=").append(this.upgrading);
        // never expose the password in string output
        buffer.append(", password=").append(this.password != null ? "****" : null);
        // The license message's own toString is appended with no label.
        buffer.append(", ").append(getLicenseMessage());
        buffer.append(", locale=").append(locale);
        buffer.append(" ]");
        return buffer.toString();
    }
}
