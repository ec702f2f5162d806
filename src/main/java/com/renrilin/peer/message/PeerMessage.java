/*
 * Gives every peer message its remote peer and guid by looking them up through PeerMessageUtil
 * from the session the message came on.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.Message;
import com.renrilin.peer.RemotePeer;

/**
 * Base of the messages that peers send each other.
 */
public abstract class PeerMessage extends Message implements IPeerMessage {

    private static final long serialVersionUID = 5032694427781216347L;

    public RemotePeer getRemotePeer() {
        return PeerMessageUtil.getRemotePeer(this);
    }

    public long getRemoteGuid() {
        // 0 when there is no session or no peer on it.
        return PeerMessageUtil.getRemoteGuid(getRemotePeer());
    }
}
