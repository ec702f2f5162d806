/*
 * A peer message with no fields: its type and its remote id, the serialVersionUID, are the whole
 * signal.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerMessage;

/**
 * The authority tells this computer that its config there changed; the computer fetches it.
 */
public class CPCConfigChangedMessage extends PeerMessage implements ICPCSourceMessage {

    private static final long serialVersionUID = 7075294387592204333L;

    public CPCConfigChangedMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
