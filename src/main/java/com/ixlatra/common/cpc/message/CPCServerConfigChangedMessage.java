/*
 * One-way message from the authority carrying a hostname. It is a plain PeerMessage rather than a
 * response, so it arrives without a request, and only the constructor sets its field.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerMessage;

/**
 * The authority tells this computer its website host changed.
 */
public class CPCServerConfigChangedMessage extends PeerMessage implements ICPCSourceMessage {

    private static final long serialVersionUID = 7676120691502635698L;

    /**
     * Null for a no-arg instance, because there is no setter or fromObject.
     */
    private String websiteHostname;

    public CPCServerConfigChangedMessage() {
    }

    public CPCServerConfigChangedMessage(String websiteHostname) {
        this.websiteHostname = websiteHostname;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public String getWebsiteHostname() {
        return this.websiteHostname;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "websiteHostname=" + this.websiteHostname + "]";
    }
}
