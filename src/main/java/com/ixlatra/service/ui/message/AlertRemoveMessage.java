/*
 * Names the alert to remove by its string id, exposed as getId; there is no fromObject override,
 * and the no-argument constructor leaves the id null.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Removes an alert.
 */
public class AlertRemoveMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = 8204890951818684761L;

    /**
     * Null until the one-argument constructor sets it.
     */
    private String alertId;

    public AlertRemoveMessage() {
    }

    public AlertRemoveMessage(String alertId) {
        this.alertId = alertId;
    }

    public String getId() {
        return this.alertId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ alertId=" + this.alertId + " ]";
    }
}
