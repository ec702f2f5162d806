/*
 * Pairs the list of alerts with a newAlert flag; fromObject copies the base response fields first
 * and then both of these, and toString prints every alert through the list's own toString.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.alert.IAlert;
import java.util.List;

/**
 * The alerts of the service, and whether one is new: a broadcast, or the answer to the request that asked for it.
 */
public class AlertListMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -4194983112301836036L;

    private List<IAlert> alerts;
    private boolean newAlert;

    public AlertListMessage() {
    }

    public AlertListMessage(List<IAlert> alerts, boolean newAlert) {
        this.alerts = alerts;
        this.newAlert = newAlert;
    }

    public List<IAlert> getAlerts() {
        return this.alerts;
    }

    public boolean isNewAlert() {
        return this.newAlert;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final AlertListMessage msg = (AlertListMessage) o;
        // Assigns the reference, so this message and the source then share one list; a change made
        // through either is seen by both.
        this.alerts = msg.alerts;
        this.newAlert = msg.newAlert;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ alerts=" + this.alerts + ", newAlert=" + this.newAlert + " ]";
    }
}
