/*
 * A message whose sender is found through the session it arrived on.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.peer.RemotePeer;

/**
 * A message that arrives on a peer session and so comes from a known remote peer.
 */
public interface IPeerMessage extends IMessage {

    RemotePeer getRemotePeer();

    /**
     * PeerMessage and PeerRequestMessage return 0 when no remote peer is found.
     */
    long getRemoteGuid();
}
