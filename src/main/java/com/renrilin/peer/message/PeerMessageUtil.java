/*
 * Static lookups that read a RemotePeer from the REMOTE_PEER key of a message's session and derive
 * its guid, treating a missing link as null or 0.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;
import com.renrilin.peer.RemotePeer;

/**
 * Finds the remote peer a message came from, through the session it arrived on.
 */
public final class PeerMessageUtil implements MessageConstants {

    private PeerMessageUtil() {
    }

    /**
     * Null when the message has no session or the session has not been joined to a remote peer yet.
     */
    public static RemotePeer getRemotePeer(IMessage message) {
        Session session = message.getSession();
        // The value is cast to RemotePeer, so the key must hold only that type.
        return session != null ? (RemotePeer) session.get(REMOTE_PEER) : null;
    }

    /**
     * 0 when there is no remote peer.
     */
    public static long getRemoteGuid(RemotePeer remotePeer) {
        return remotePeer != null ? remotePeer.getGuid() : 0;
    }
}
