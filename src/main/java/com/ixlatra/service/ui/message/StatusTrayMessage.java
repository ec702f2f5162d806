/*
 * The service's status answer to the tray, carrying two flags: authorized and upgrading. It
 * extends ResponseMessage directly rather than AbstractServiceResponseMessage, and it implements
 * ITrayMessage instead of IServiceMessage.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.ResponseMessage;

/**
 * The service's answer to the tray's StatusQueryMessage: whether this computer is authorized and whether the
 * service is upgrading.
 */
public class StatusTrayMessage extends ResponseMessage implements ITrayMessage {

    private static final long serialVersionUID = 4418377219904632671L;

    /**
     * Both flags default to false. A default-built message therefore reports the computer as not
     * authorized and the service as not upgrading.
     */
    private boolean authorized;
    private boolean upgrading;

    public StatusTrayMessage() {
    }

    public StatusTrayMessage(boolean authorized, boolean upgrading) {
        this.authorized = authorized;
        this.upgrading = upgrading;
    }

    public boolean isAuthorized() {
        return this.authorized;
    }

    public boolean isUpgrading() {
        return this.upgrading;
    }

    @Override
    public void fromObject(Object o) {
        // Only the two flags are copied. An argument of another type fails the cast.
        final StatusTrayMessage msg = (StatusTrayMessage) o;
        this.authorized = msg.authorized;
        this.upgrading = msg.upgrading;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ authorized=" + this.authorized + ", upgrading=" + this.upgrading + " ]";
    }
}
