/*
 * Exchanges reflector locations between peers. Construction subscribes to JoinEvent on the peer,
 * so each remote peer that joins is sent this peer's reflector location, if one is set; a failed
 * send is only logged. On each session the agent receives PeerReflectorMessage and stores the
 * given location on the sending RemotePeer, which is the field that PeerLocator's
 * reflector-filtered rendezvous search checks.
 */
package com.renrilin.peer;

import com.renrilin.event.Listener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.PeerReflectorMessage;

import java.util.logging.Logger;

/**
 * Tells each remote peer that joins where this peer's reflector can be reached, and records the
 * reflectors the remote peers tell of, for Peer.findReflectorRendezvousPeers.
 */
public final class NATAgent implements IPeerAgent {

    private static final Logger log = Logger.getLogger(NATAgent.class.getName());

    private final Peer peer;

    private final MessageReceiverProxy proxy = new MessageReceiverProxy(this);

    NATAgent(Peer peer) {
        this.peer = peer;
        // Subscribing here, rather than in startUp, registers the listener once per agent and not
        // once per session.
        peer.addListener(new Listener(this), JoinEvent.class);
    }

    public void startUp(Session session) throws AgentStartUpException {
        session.setMessageReceiver(proxy, PeerReflectorMessage.class);
    }

    public void tearDown(Session session) throws AgentTearDownException {
    }

    public void handleEvent(JoinEvent event) {
        // This is null when the reflector has no location, and then nothing is sent.
        Location reflectorLocation = peer.getReflector().getLocation();
        if (reflectorLocation != null) {
            try {
                event.getTargetPeer().sendMessage(new PeerReflectorMessage(reflectorLocation));
            } catch (PeerException e) {
                log.fine("Unable to tell " + event.getTargetPeer() + " of the reflector, " + e);
            }
        }
    }

    public void receiveMessage(PeerReflectorMessage message) {
        RemotePeer remotePeer = message.getRemotePeer();
        // A message with no remote peer attached has its location dropped.
        if (remotePeer != null) {
            remotePeer.setReflectorLocation(message.getReflectorLocation());
        }
    }
}
