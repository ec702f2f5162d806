package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerResponseMessage;

/**
 * The authority's answer to a CPCRequestMessage, with the errors that made the request fail.
 */
public class CPCResponseMessage extends PeerResponseMessage implements ICPCMessage {

    private static final long serialVersionUID = 2716498730544172389L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
