/*
 * The request counterpart of PeerMessage, with the same session-based sender lookup.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.peer.RemotePeer;

/**
 * A request sent to a remote peer; its response is a PeerResponseMessage.
 */
public abstract class PeerRequestMessage extends RequestMessage implements IPeerMessage {

    private static final long serialVersionUID = -6917340183386447717L;

    public RemotePeer getRemotePeer() {
        return PeerMessageUtil.getRemotePeer(this);
    }

    public long getRemoteGuid() {
        // 0 when the session has no peer yet.
        return PeerMessageUtil.getRemoteGuid(getRemotePeer());
    }
}
