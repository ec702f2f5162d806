/*
 * Abstract base for client-to-authority requests, adding only a serialization id to
 * PeerRequestMessage.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerRequestMessage;

/**
 * A request of a client to the authority; the answer is a CPCResponseMessage.
 */
public abstract class CPCRequestMessage extends PeerRequestMessage implements ICPCMessage {

    private static final long serialVersionUID = -3911094622744683917L;
}
