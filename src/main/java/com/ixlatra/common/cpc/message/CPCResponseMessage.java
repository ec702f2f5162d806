/*
 * Concrete base for authority answers. Subclasses override getRemoteId to return their own
 * serialVersionUID, while a plain instance of this class reports this class's id.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerResponseMessage;

/**
 * The authority's answer to a CPCRequestMessage, with the errors that made the request fail (a CPC source message:
 * the service's peer controller hands it to its CPC receiver).
 */
public class CPCResponseMessage extends PeerResponseMessage implements ICPCSourceMessage {

    private static final long serialVersionUID = 2716498730544172389L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
