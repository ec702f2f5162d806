/*
 * A peer message from the authority's side that carries a list of alerts and has no copy method.
 * The list is kept by reference, so getAlerts returns the same List object given to the
 * constructor, or null after the empty constructor.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.alert.IAlert;
import com.renrilin.peer.message.PeerMessage;
import java.util.List;

/**
 * The authority's alerts for this computer (CustomAlerts), sent by itself.
 */
public class CPCAlertListBroadcastMessage extends PeerMessage implements ICPCSourceMessage {

    private static final long serialVersionUID = 4408978209389508705L;

    private List<IAlert> alerts;

    public CPCAlertListBroadcastMessage() {
    }

    public CPCAlertListBroadcastMessage(List<IAlert> alerts) {
        this.alerts = alerts;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public List<IAlert> getAlerts() {
        return this.alerts;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "alerts=" + this.alerts + "]";
    }
}
