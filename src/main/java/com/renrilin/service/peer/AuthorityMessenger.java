/*
 * Sends a protobuf message to the authority peer. The peer is looked up from the peer service on
 * each call, the message is wrapped for the peer layer, and every failure ends as a logged warning
 * and a false result.
 */
package com.renrilin.service.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.peer.RemotePeer;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Sends protobuf messages to the authority over the peer service's authority session.
 */
@Singleton
public class AuthorityMessenger {

    private static final Logger log = LoggerFactory.getLogger(AuthorityMessenger.class);

    private final PeerService peerService;

    @Inject
    public AuthorityMessenger(PeerService peerService) {
        this.peerService = peerService;
    }

    /**
     * Sends the message to the authority; a failure (no authority session, a send error) is logged, not thrown.
     *
     * @return true when it was sent
     */
    public boolean safeSendMessage(com.google.protobuf.Message message) {
        try {
            // Looked up on each call, so a reconnected authority is used without any refresh here.
            final RemotePeer authority = peerService.getAuthorityPeer();
            if (authority == null) {
                log.warn("Unable to send {} to the authority: not connected", message.getClass().getSimpleName());
                return false;
            }
            // Returns whatever the peer service reports for the send.
            return peerService.sendMessage(authority, ProtoFactory.wrapMessage(message));
        } catch (Exception e) {
            log.warn("Unable to send {} to the authority", message.getClass().getSimpleName(), e);
            return false;
        }
    }
}
