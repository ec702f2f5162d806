/*
 * Handles peer lookup messages on each session. A find request is answered as queued peer work: if
 * the group holds the wanted guid and that peer is connected, the location is sent back on the
 * same session. Otherwise, when this peer has a super peer, the lookup is forwarded along with the
 * asker's guid. A found answer goes straight to the PeerLocator, which wakes a waiting find only
 * if that guid is still being looked for.
 */
package com.renrilin.peer;

import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.PeerFindMessage;
import com.renrilin.peer.message.PeerFoundMessage;

import java.util.logging.Logger;

/**
 * Answers other peers that look for a peer, and hands the answers to this peer's locator.
 */
public final class LocatorAgent implements IPeerAgent {

    private static final Logger log = Logger.getLogger(LocatorAgent.class.getName());

    private final Peer peer;

    private final MessageReceiverProxy proxy = new MessageReceiverProxy(this);

    LocatorAgent(Peer peer) {
        this.peer = peer;
    }

    public void startUp(Session session) throws AgentStartUpException {
        session.setMessageReceiver(proxy, PeerFindMessage.class);
        session.setMessageReceiver(proxy, PeerFoundMessage.class);
    }

    public void tearDown(Session session) throws AgentTearDownException {
    }

    /**
     * Answers with the location when the peer looked for is connected here. Otherwise a super
     * peer joined to this peer asks the other super peers, and the one that has it relays the
     * answer to the asking peer.
     */
    public void receiveMessage(final PeerFindMessage message) {
        // The work is tagged "PeerFind" together with the session the request came on.
        peer.enqueueWork(new Peer.APeerWork("PeerFind", message.getSession()) {
            @Override
            public void performWork() {
                long guid = message.getGuid();
                RemotePeer found = peer.getPeerGroup().getPeer(guid);
                try {
                    // Peers the group knows but that are disconnected fall through to the super
                    // peer, as unknown ones do; with no super peer, nothing is sent and the asker
                    // gets no answer from here.
                    if (found != null && found.isConnected()) {
                        message.reply(new PeerFoundMessage(found.getLocation()));
                    } else if (peer.getSuperPeer() != null) {
                        peer.getSuperPeer().locatePeer(guid, message.getRemoteGuid());
                    }
                } catch (PeerException e) {
                    log.warning("Unable to locate guid=" + guid + " for " + message.getRemotePeer() + ", " + e);
                } catch (Exception e) {
                    log.warning("Unable to answer " + message + ", " + e);
                }
            }
        });
    }

    public void receiveMessage(PeerFoundMessage message) {
        peer.getPeerLocator().found(message.getLocation());
    }
}
