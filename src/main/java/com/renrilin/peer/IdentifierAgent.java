/*
 * A per-session agent registered for identity and keep-alive messages through a
 * MessageReceiverProxy, which routes each message to the receiveMessage overload for its class. An
 * identity message goes to the peer group's join, which holds it back until this end has sent its
 * own identity. Keep-alives are only traced at FINEST, and teardown has nothing to undo.
 */
package com.renrilin.peer;

import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.peer.message.KeepAliveMessage;
import com.renrilin.peer.message.PeerIdentityMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Joins each session to its remote peer once the remote end has identified itself. It also takes
 * the keep-alives of the sessions where no other agent registers for them.
 */
public final class IdentifierAgent implements IPeerAgent {

    private static final Logger log = Logger.getLogger(IdentifierAgent.class.getName());

    private final Peer peer;

    /**
     * One proxy, targeting this agent, is shared by every session the agent starts on.
     */
    private final MessageReceiverProxy proxy = new MessageReceiverProxy(this);

    IdentifierAgent(Peer peer) {
        this.peer = peer;
    }

    public void startUp(Session session) throws AgentStartUpException {
        session.setMessageReceiver(proxy, PeerIdentityMessage.class);
        session.setMessageReceiver(proxy, KeepAliveMessage.class);
    }

    public void tearDown(Session session) throws AgentTearDownException {
    }

    public void receiveMessage(PeerIdentityMessage message) {
        peer.getPeerGroup().join(message.getSession(), message.getLocation());
    }

    public void receiveMessage(KeepAliveMessage message) {
        // The guard means the log string is built only when FINEST logging is on.
        if (log.isLoggable(Level.FINEST)) {
            log.finest("KeepAlive from " + message.getRemotePeer());
        }
    }
}
