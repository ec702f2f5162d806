/*
 * A field-less peer message from the authority's side, told apart only by its class and its remote
 * id, the serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerMessage;

/**
 * The authority deauthorizes this computer.
 */
public class CPCDeauthorizeComputerMessage extends PeerMessage implements ICPCSourceMessage {

    private static final long serialVersionUID = -3546445485062227313L;

    public CPCDeauthorizeComputerMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
