/*
 * A request message holding one IAlert. Its remote id is the class's serialVersionUID, and
 * fromObject replaces the alert with the one from another CPCAlertMessage.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.alert.IAlert;

/**
 * Hands an alert of this computer (backup warning or severe, archive corruption) to the authority, which mails it.
 */
public class CPCAlertMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -29341242467139560L;

    private IAlert alert;

    public CPCAlertMessage() {
    }

    public CPCAlertMessage(IAlert alert) {
        this.alert = alert;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // An argument that is not a CPCAlertMessage makes this cast throw ClassCastException.
        final CPCAlertMessage msg = (CPCAlertMessage) o;
        this.alert = msg.alert;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "alert=" + this.alert + "]";
    }
}
