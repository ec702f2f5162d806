/*
 * Keeps the remote peers by guid, in insertion order, and the open sessions in a set, each guarded
 * by its own lock; location and listen state are guarded by the group's lock. The provider reports
 * inbound sessions to InboundListener, which calls sessionCreated to start agents, sessionReady to
 * send this end's identity, and sessionEnded to stop agents and detach the peer. join runs only
 * once both ends have identified, holding an early remote identity on the session until then. It
 * then ties the session to a RemotePeer, lets attach choose a duplicate to close, and publishes
 * the connected and join events.
 */
package com.renrilin.peer;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.ConnectedEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.event.PeerEvent;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.peer.message.PeerIdentityMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The remote peers of a Peer and the sessions with them: it listens for the sessions other peers
 * open, and has its connector open sessions to the peers it was asked to connect to. A session
 * joins the group once the remote peer has identified itself on it.
 */
public class PeerGroup implements MessageConstants {

    private static final Logger log = Logger.getLogger(PeerGroup.class.getName());

    /**
     * Session key, true on the sessions this peer opened.
     */
    static final String OUTBOUND = PeerGroup.class.getName() + ".OUTBOUND";

    /**
     * Session keys: true once this end sent its identity; the remote identity that came before it,
     * which joins only then (the remote end takes no message on the session before our identity).
     */
    private static final String IDENTIFIED = PeerGroup.class.getName() + ".IDENTIFIED";

    private static final String EARLY_IDENTITY = PeerGroup.class.getName() + ".EARLY_IDENTITY";

    private static final String ANY_ADDRESS = "0.0.0.0";

    private final String name;

    private final Peer peer;

    private final IMessageProvider provider;

    private final PeerConnector connector;

    /**
     * Keyed by guid; the LinkedHashMap keeps insertion order, so getPeers and the connector see
     * peers in the order they were added. Guarded by the map itself.
     */
    private final Map<Long, RemotePeer> peers = new LinkedHashMap<Long, RemotePeer>();

    /**
     * Every open session, joined or not; guarded by the set itself.
     */
    private final Set<Session> sessions = new HashSet<Session>();

    private final ISessionListener inboundListener = new InboundListener();

    /**
     * The guid is set at construction; setLocation keeps it, while listen replaces the whole
     * location. Guarded by the group lock.
     */
    private PeerLocation location;

    /**
     * The location the provider is listening on now, or null when not listening.
     */
    private PeerLocation listenLocation;

    PeerGroup(String name, Peer peer, PeerLocation defaultLocation, IMessageProvider defaultProvider) {
        this.name = name;
        this.peer = peer;
        this.location = defaultLocation;
        this.provider = defaultProvider;
        this.connector = new PeerConnector(name, this);
    }

    void start() {
        provider.start();
        connector.start();
    }

    /**
     * Stops listening and connecting, and closes every session.
     */
    void stop() {
        // The connector is stopped first, so its passes stop opening sessions while the rest of
        // the group shuts down.
        connector.stop();
        cancelListen();
        List<Session> open;
        // The copy is closed outside the lock, because sessionEnded takes the same lock to remove
        // each session.
        synchronized (sessions) {
            open = new ArrayList<Session>(sessions);
        }
        for (Session session : open) {
            session.close();
        }
        provider.stop();
    }

    Peer getPeer() {
        return peer;
    }

    IMessageProvider getProvider() {
        return provider;
    }

    PeerConnector getConnector() {
        return connector;
    }

    public synchronized PeerLocation getLocation() {
        return location;
    }

    /**
     * Sets the address and port this peer listens on; its guid stays.
     */
    public synchronized void setLocation(ILocation location) {
        // This takes effect at the next listen(); a listen that is already open is not moved.
        this.location = new PeerLocation(this.location.getPeerId(), location);
    }

    synchronized void listen() throws PeerException {
        listen(location);
    }

    synchronized void listen(PeerLocation location) throws PeerException {
        if (listenLocation != null) {
            // Listening again at the same full address does nothing; a different address closes
            // the old listen first, so at most one local listen is open.
            if (listenLocation.getFullAddress().equals(location.getFullAddress())) {
                return;
            }
            cancelListen();
        }
        try {
            // If this throws, location is unchanged, and listenLocation stays null when an earlier
            // listen was cancelled above.
            provider.openLocalSession(inboundListener, location);
        } catch (IOException e) {
            throw new PeerException("Unable to listen on " + location + ", " + e, e);
        }
        // Listening at a location also makes it this group's location, guid included.
        this.location = location;
        listenLocation = location;
        log.info(name + " listening on " + location);
    }

    /**
     * False when it was not listening.
     */
    synchronized boolean cancelListen() {
        if (listenLocation == null) {
            return false;
        }
        provider.closeLocal(listenLocation);
        log.info(name + " stopped listening on " + listenLocation);
        listenLocation = null;
        return true;
    }

    public RemotePeer getPeer(long guid) {
        synchronized (peers) {
            return peers.get(guid);
        }
    }

    public RemotePeer getPeer(ComputerGuid guid) {
        return getPeer(guid.asPrimitive());
    }

    public List<RemotePeer> getPeers() {
        synchronized (peers) {
            // The copy lets callers iterate without holding the peers lock while peers are added
            // or removed.
            return new ArrayList<RemotePeer>(peers.values());
        }
    }

    /**
     * The sessions open now (a copy), whether or not their remote peer has joined (PeerService starts a new agent on
     * each).
     */
    public List<Session> getAllSessions() {
        synchronized (sessions) {
            return new ArrayList<Session>(sessions);
        }
    }

    public int size() {
        synchronized (peers) {
            return peers.size();
        }
    }

    /**
     * Adds a peer that is connected to only on request (RemotePeer.connectAsap), or updates its
     * location.
     */
    public RemotePeer addPeer(PeerLocation location) {
        return add(location, null, false);
    }

    /**
     * Adds a peer, or updates it, and connects to it now and whenever it is disconnected: at
     * location, and at publicLocation (may be null) when location cannot be reached. The guid is
     * peerLocation's.
     */
    public RemotePeer connectPeer(PeerLocation peerLocation, ILocation location, ILocation publicLocation) {
        // The location is rebuilt from peerLocation's guid and the given address. Waking the
        // connector means the first attempt need not wait for the next pass.
        RemotePeer remotePeer = add(new PeerLocation(peerLocation.getPeerId(), location), publicLocation, true);
        wakeup();
        return remotePeer;
    }

    private RemotePeer add(PeerLocation location, ILocation publicLocation, boolean autoConnect) {
        // Lookup and insert happen under one lock, so two callers with the same guid share one
        // RemotePeer. An existing peer is passed the new values through update rather than being
        // replaced.
        synchronized (peers) {
            RemotePeer remotePeer = peers.get(location.getPeerId());
            if (remotePeer == null) {
                remotePeer = new RemotePeer(this, location);
                peers.put(location.getPeerId(), remotePeer);
            }
            remotePeer.update(location, publicLocation, autoConnect);
            return remotePeer;
        }
    }

    public void removeAndDisconnectPeer(long guid) {
        RemotePeer remotePeer;
        synchronized (peers) {
            // The peer is removed under the lock and disconnected outside it.
            remotePeer = peers.remove(guid);
        }
        if (remotePeer != null) {
            remotePeer.disconnect();
        }
    }

    /**
     * Sends the message to every connected peer.
     */
    public void broadcastMessage(IMessage message) {
        // Iterates a snapshot; peers that are not connected at that moment are skipped, and a
        // failed send to one peer is only logged.
        for (RemotePeer remotePeer : getPeers()) {
            if (remotePeer.isConnected()) {
                try {
                    remotePeer.sendMessage(message);
                } catch (PeerException e) {
                    log.fine("Unable to broadcast to " + remotePeer + ", " + e);
                }
            }
        }
    }

    /**
     * Has the connector look at the peers now rather than at its next pass.
     */
    public void wakeup() {
        connector.wakeup();
    }

    /**
     * Clears the failed attempts of every peer, so each is tried again at once.
     */
    public void resetConnectAttempts() {
        for (RemotePeer remotePeer : getPeers()) {
            remotePeer.resetConnectAttempts();
        }
        wakeup();
    }

    void publish(PeerEvent event) {
        peer.publish(event);
    }

    //
    // Sessions
    //

    void sessionCreated(Session session) {
        // The session is recorded before agents start, so getAllSessions already shows it during
        // start-up.
        synchronized (sessions) {
            sessions.add(session);
        }
        peer.startUpAgents(session);
    }

    /**
     * The session is ready (secured, where the provider secures it): this end identifies itself.
     */
    void sessionReady(Session session) {
        try {
            // If this send fails, the session is closed and never marked identified, so a remote
            // identity held on it is never joined.
            session.sendMessage(new PeerIdentityMessage(peer.getIdentityLocation()));
        } catch (MessageException e) {
            log.warning("Unable to identify on session=" + session + ", " + e);
            session.close();
            return;
        }
        PeerLocation early;
        // Setting IDENTIFIED and taking EARLY_IDENTITY under the session lock pairs with join's
        // check. A remote identity arriving at the same moment is either joined by join itself or
        // stored and joined below, never both and never neither.
        synchronized (session) {
            session.put(IDENTIFIED, Boolean.TRUE);
            early = (PeerLocation) session.remove(EARLY_IDENTITY);
        }
        if (early != null) {
            join(session, early);
        }
    }

    /**
     * The remote end identified itself on the session: the session becomes the connection of that
     * remote peer, which then joins.
     */
    void join(Session session, PeerLocation identity) {
        synchronized (session) {
            // Before this end has identified, the identity is parked on the session for
            // sessionReady to replay; a later early identity overwrites it.
            if (session.get(IDENTIFIED) == null) {
                session.put(EARLY_IDENTITY, identity);
                return;
            }
        }
        long guid = identity.getPeerId();
        // Null means no RemotePeer was attached to the session before the identity came, and the
        // session is then handled as an inbound one.
        RemotePeer remotePeer = (RemotePeer) session.get(REMOTE_PEER);
        // A remote guid equal to our own means the session loops back to this peer.
        if (guid == getLocation().getPeerId()) {
            log.warning("Closing session connected to ourselves, " + session);
            session.close();
            return;
        }
        if (remotePeer == null) {
            // a peer that connected to us; it is reached at the address it came from
            String address = identity.getAddress();
            if (address == null || ANY_ADDRESS.equals(address)) {
                address = session.getRemoteLocation() != null ? session.getRemoteLocation().getAddress() : address;
            }
            synchronized (peers) {
                // A peer already known by this guid is reused as it is, and its location is not
                // updated from this session.
                remotePeer = peers.get(guid);
                if (remotePeer == null) {
                    remotePeer = add(new PeerLocation(guid, new Location(address, identity.getPort())), null, false);
                }
            }
            session.put(REMOTE_PEER, remotePeer);
        } else if (remotePeer.getGuid() != guid) {
            log.warning("Closing session, expected guid=" + remotePeer.getGuid() + " but the peer is " + identity + ", " + session);
            session.close();
            return;
        }

        // attach is given our guid and returns the session to close, or null. If it returns the
        // new session, nothing is published; if it returns an older one, the new session goes on
        // to join.
        Session toClose = remotePeer.attach(session, getLocation().getPeerId());
        if (toClose != null) {
            if (log.isLoggable(Level.FINE)) {
                log.fine("Closing duplicate session=" + toClose + " of " + remotePeer);
            }
            toClose.close();
            if (toClose == session) {
                return;
            }
        }
        log.info(name + " joined " + remotePeer);
        publish(new ConnectedEvent(peer, remotePeer));
        publish(new JoinEvent(peer, remotePeer));
    }

    void sessionEnded(Session session) {
        synchronized (sessions) {
            sessions.remove(session);
        }
        peer.tearDownAgents(session);
        // Agents are torn down before the peer detaches, whether or not the session ever joined.
        RemotePeer remotePeer = (RemotePeer) session.get(REMOTE_PEER);
        // Only detach returning true publishes DisconnectedEvent; an inbound session that never
        // joined has no REMOTE_PEER and publishes nothing.
        if (remotePeer != null && remotePeer.detach(session)) {
            log.info(name + " disconnected " + remotePeer);
            publish(new DisconnectedEvent(peer, remotePeer, session));
        }
    }

    /**
     * The listener handed to the provider for inbound sessions; it forwards each callback to the
     * group's own handlers.
     */
    private class InboundListener implements ISessionListener {

        public void sessionCreated(Session session) {
            PeerGroup.this.sessionCreated(session);
        }

        public void sessionReady(Session session) {
            PeerGroup.this.sessionReady(session);
        }

        public void sessionEnded(Session session) {
            PeerGroup.this.sessionEnded(session);
        }
    }

    //
    // Debug Methods.
    //

    public void log() {
        log.config(name + ": location=" + getLocation() + ", listening=" + (listenLocation != null) + ", #sessions="
                + sessions.size());
        for (RemotePeer remotePeer : getPeers()) {
            log.config(name + ": " + remotePeer);
        }
    }

    @Override
    public String toString() {
        return "PeerGroup[" + name + ", " + getLocation() + ", #peers=" + size() + "]";
    }
}
