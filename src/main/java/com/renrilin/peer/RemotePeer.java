/*
 * Keeps one remote member of a PeerGroup together with the connector's state for it: where it is
 * reached, the session it joined on, and the timing of retries. isDueToConnect decides when
 * connect may start an attempt. connect opens a session through the group's provider with an
 * OutboundListener, which passes that session's creation, readiness and end to the group. attach
 * makes a session the peer's connection, clears the attempt counters and settles simultaneous
 * connections by guid. detach and attemptEnded end an attempt or connection and set nextRetryTime.
 * Mutable state is guarded by the object's lock, while network calls run outside it.
 */
package com.renrilin.peer;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.security.SecurityProvider;
import com.renrilin.peer.event.ConnectingEvent;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.KeepAliveMessage;
import com.renrilin.peer.message.MessageConstants;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Another peer, as a member of a PeerGroup: where it can be reached, its session while it is
 * connected, and the state of the attempts to connect to it.
 */
public class RemotePeer implements MessageConstants {

    private static final Logger log = Logger.getLogger(RemotePeer.class.getName());

    /**
     * A failed attempt waits one minute per attempt so far before the next, at most fifteen.
     */
    private static final long RETRY_DELAY = 60000L;

    /**
     * Caps the back-off: if the third attempt fails, the next comes 3 minutes later; if the
     * twentieth fails, it comes 15 minutes later, not 20.
     */
    private static final int MAX_RETRY_DELAY_FACTOR = 15;

    private final PeerGroup group;

    /**
     * Replaced by update; connect copies it under the lock before dialing.
     */
    private PeerLocation location;

    private ILocation publicLocation;

    /**
     * True when the connector connects to this peer on its own whenever it is disconnected; false
     * when it connects only on request (connectAsap).
     */
    private boolean autoConnect;

    private Session session;

    /**
     * True from connect until attach, detach or attemptEnded, so neither isDueToConnect nor
     * connect starts a second attempt while one is in progress.
     */
    private boolean connecting;

    private boolean connectAsap;

    /**
     * Incremented by each connect and zeroed by attach and resetConnectAttempts; attemptEnded
     * multiplies the retry delay by it.
     */
    private int connectAttempts;

    /**
     * 0 means an autoConnect peer is due at once.
     */
    private long nextRetryTime;

    private long connectedTime;

    private long disconnectedTime;

    /**
     * Set at attach and each time keepAlive sends, so the first keep-alive goes out one interval
     * after connecting.
     */
    private long lastKeepAliveTime;

    private Location reflectorLocation;

    RemotePeer(PeerGroup group, PeerLocation location) {
        this.group = group;
        this.location = location;
    }

    public long getGuid() {
        return location.getPeerId();
    }

    public synchronized PeerLocation getLocation() {
        return location;
    }

    /**
     * The location tried when this peer cannot be reached at its own location; null when there is
     * none.
     */
    public synchronized ILocation getPublicLocation() {
        return publicLocation;
    }

    synchronized void update(PeerLocation location, ILocation publicLocation, boolean autoConnect) {
        this.location = location;
        this.publicLocation = publicLocation;
        if (autoConnect && !this.autoConnect) {
            nextRetryTime = 0; // a peer that only came in (and perhaps went) is connected to now
        }
        // With |=, autoConnect can only be turned on here; once any update asks for it, it stays
        // true.
        this.autoConnect |= autoConnect;
    }

    /**
     * The session this peer joined on; null while it is not connected.
     */
    public synchronized Session getSession() {
        return session;
    }

    public synchronized boolean isConnected() {
        return session != null && !session.isClosed();
    }

    /**
     * Not synchronized itself; isConnected takes the lock.
     */
    public boolean isDisconnected() {
        return !isConnected();
    }

    public synchronized boolean isDirect() {
        return session != null && session.isDirect();
    }

    /**
     * When the current connection was made, in milliseconds since the epoch.
     */
    public synchronized long getConnectedTime() {
        return connectedTime;
    }

    /**
     * How long the current connection has lasted, or how long the last one lasted while
     * disconnected. 0 if it was never connected.
     */
    public synchronized long getLastConnectedDuration() {
        if (connectedTime == 0) {
            return 0;
        }
        // While connected, the duration runs up to now; after a disconnect it stops at
        // disconnectedTime. Math.max keeps the result at 0 or above if the clock moves back.
        long end = isConnected() ? System.currentTimeMillis() : disconnectedTime;
        return Math.max(0, end - connectedTime);
    }

    /**
     * Attempts made since the last successful connection.
     */
    public synchronized int getConnectAttempts() {
        return connectAttempts;
    }

    public synchronized long getNextRetryTime() {
        return nextRetryTime;
    }

    synchronized void resetConnectAttempts() {
        connectAttempts = 0;
        nextRetryTime = 0;
    }

    synchronized Location getReflectorLocation() {
        return reflectorLocation;
    }

    synchronized void setReflectorLocation(Location reflectorLocation) {
        this.reflectorLocation = reflectorLocation;
    }

    /**
     * Asks the connector to connect to this peer at its next pass, whatever the retry time; the
     * caller wakes the connector through the group.
     */
    public synchronized void connectAsap() {
        connectAsap = true;
    }

    /**
     * Closes the session, if any. A peer added to connect to is connected again at its next retry
     * time.
     */
    public void disconnect() {
        // The session is read under the lock but closed outside it, so no lock is held during the
        // close.
        Session s = getSession();
        if (s != null) {
            log.info("Disconnecting " + this);
            s.close();
        }
    }

    public void sendMessage(IMessage message) throws PeerException {
        // No session and a closed session both give PeerUnavailableException; a session that
        // closes during the send gives the same type, while other failures keep their cause.
        Session s = getOpenSession();
        try {
            s.sendMessage(message);
        } catch (MessagingClosed e) {
            throw new PeerUnavailableException("Session closed while sending to " + this);
        } catch (MessageException e) {
            throw new PeerException("Unable to send " + message + " to " + this + ", " + e, e);
        }
    }

    /**
     * The response finds the context again through the session.
     */
    public void sendRequest(IRequestMessage message, Object context) throws PeerException {
        Session s = getOpenSession();
        try {
            s.sendRequest(message, context);
        } catch (MessagingClosed e) {
            throw new PeerUnavailableException("Session closed while sending to " + this);
        } catch (MessageException e) {
            throw new PeerException("Unable to send " + message + " to " + this + ", " + e, e);
        }
    }

    private Session getOpenSession() throws PeerUnavailableException {
        Session s = getSession();
        // A session that is present but closed counts as not connected, the same rule isConnected
        // uses.
        if (s == null || s.isClosed()) {
            throw new PeerUnavailableException("Peer is not connected, " + this);
        }
        return s;
    }

    /**
     * True when the connector should open a session to this peer now.
     */
    synchronized boolean isDueToConnect(long now) {
        if (connecting || isConnected()) {
            return false;
        }
        // connectAsap overrides both the autoConnect flag and the retry time, so a peer without
        // autoConnect is dialed only when asked.
        return connectAsap || (autoConnect && now >= nextRetryTime);
    }

    /**
     * Opens a session to this peer: at its location, and if that fails at its public location. The
     * attempt ends when the peer joins on the session or the session ends.
     */
    void connect() {
        PeerLocation loc;
        ILocation pubLoc;
        // The attempt is claimed and the locations are copied under the lock. A concurrent connect
        // therefore returns early, and an update made during the attempt does not change the
        // addresses being dialed.
        synchronized (this) {
            if (connecting || isConnected()) {
                return;
            }
            connecting = true;
            connectAsap = false;
            connectAttempts++;
            loc = location;
            pubLoc = publicLocation;
        }
        // Published before any network work, with the group's own peer as source.
        group.publish(new ConnectingEvent(group.getPeer(), this));
        if (log.isLoggable(Level.FINE)) {
            log.fine("Connecting to " + this);
        }
        try {
            // Returning normally does not mean the peer is connected: connecting stays true until
            // attach or detach settles the attempt.
            open(loc);
        } catch (IOException e) {
            // The public location is tried only when there is one and its full address differs
            // from the first one, so the same address is not dialed twice.
            if (pubLoc != null && !pubLoc.getFullAddress().equals(loc.getFullAddress())) {
                log.fine("Unable to connect to " + loc + ", trying public location " + pubLoc + ", " + e);
                try {
                    open(pubLoc);
                    // A successful open leaves the attempt open, to be ended through attach or
                    // detach like the first location.
                    return;
                } catch (IOException e2) {
                    // When both locations fail, the error from the public location is the one
                    // logged.
                    e = e2;
                }
            }
            log.info("Unable to connect to " + this + ", " + e);
            // Reached only when every location failed to open; it ends the attempt and sets the
            // back-off.
            attemptEnded();
        }
    }

    private void open(ILocation loc) throws IOException {
        Map<Object, Object> sessionData = new HashMap<Object, Object>();
        sessionData.put(REMOTE_PEER, this);
        // OUTBOUND marks sessions this side opened; getInitiator and detach both read it.
        sessionData.put(PeerGroup.OUTBOUND, Boolean.TRUE);
        // peers send their public key on request
        sessionData.put(SecurityProvider.SESSION_PUBLIC_KEY_REQUEST_ALLOWED, Boolean.TRUE);
        group.getProvider().openRemoteSession(new OutboundListener(), loc, sessionData);
    }

    /**
     * Makes the session this peer's connection. When the peer already has another open session,
     * which happens when both ends connect at once, both ends keep the session opened by the peer
     * with the smaller guid. Returns the session the caller must close, or null.
     */
    synchronized Session attach(Session newSession, long myGuid) {
        // Any attach ends the connect attempt, even one whose session is then rejected.
        connecting = false;
        if (session != null && session != newSession && !session.isClosed()) {
            // Example: my guid 5, the peer's guid 9. My new outbound session has initiator 5, and
            // the existing inbound one has initiator 9. Since 5 >= 9 is false, the new session
            // replaces the old, which is returned. The other end computes the same two values, so
            // both ends keep the session 5 opened. With equal initiators, the existing session is
            // kept and the new one returned.
            if (getInitiator(newSession, myGuid) >= getInitiator(session, myGuid)) {
                return newSession;
            }
        }
        Session old = session;
        session = newSession;
        connectAttempts = 0;
        nextRetryTime = 0;
        connectedTime = System.currentTimeMillis();
        lastKeepAliveTime = connectedTime;
        return old;
    }

    private long getInitiator(Session s, long myGuid) {
        // Outbound sessions were opened by this side, so their initiator is myGuid; all others
        // were opened by the remote peer.
        return Boolean.TRUE.equals(s.get(PeerGroup.OUTBOUND)) ? myGuid : getGuid();
    }

    /**
     * Called when a session of this peer ends. True when it was the session the peer was connected
     * on.
     */
    synchronized boolean detach(Session endedSession) {
        // Losing the current session sets the next automatic attempt one RETRY_DELAY (one minute)
        // later. Because attach zeroed connectAttempts, this first delay does not grow.
        if (endedSession == session) {
            session = null;
            connecting = false;
            disconnectedTime = System.currentTimeMillis();
            nextRetryTime = disconnectedTime + RETRY_DELAY;
            return true;
        }
        // An outbound session that ends while no session is attached counts as a failed attempt.
        // If a session is already attached, an outbound session ending, such as one attach
        // rejected, leaves the retry timing alone.
        if (Boolean.TRUE.equals(endedSession.get(PeerGroup.OUTBOUND)) && session == null) {
            attemptEnded();
        }
        return false;
    }

    private synchronized void attemptEnded() {
        connecting = false;
        // Example: after the second failed attempt, connectAttempts is 2 and the retry comes 2
        // minutes later; with 0 attempts the delay is 0.
        nextRetryTime = System.currentTimeMillis() + RETRY_DELAY * Math.min(connectAttempts, MAX_RETRY_DELAY_FACTOR);
    }

    /**
     * Sends a keep-alive when the last one went out longer ago than the interval.
     */
    void keepAlive(long now, long interval) {
        // The time is stamped under the lock before sending, so concurrent callers send one
        // keep-alive per interval. A failed send is only logged, and the next try still waits a
        // full interval.
        synchronized (this) {
            if (!isConnected() || now - lastKeepAliveTime < interval) {
                return;
            }
            lastKeepAliveTime = now;
        }
        try {
            sendMessage(new KeepAliveMessage());
        } catch (PeerException e) {
            log.fine("Unable to send keep-alive to " + this + ", " + e);
        }
    }

    /**
     * Hears of the sessions this peer opens; they join the group like the sessions that come in.
     */
    private class OutboundListener implements ISessionListener {

        /**
         * The keys are put on the session before the group sees it, so the group and
         * PeerMessageUtil.getRemotePeer can find this peer from the session.
         */
        public void sessionCreated(Session s) {
            s.put(REMOTE_PEER, RemotePeer.this);
            s.put(PeerGroup.OUTBOUND, Boolean.TRUE);
            group.sessionCreated(s);
        }

        public void sessionReady(Session s) {
            group.sessionReady(s);
        }

        public void sessionEnded(Session s) {
            group.sessionEnded(s);
        }
    }

    @Override
    public synchronized String toString() {
        StringBuilder b = new StringBuilder("RemotePeer[");
        b.append(location);
        if (publicLocation != null) {
            b.append(", public=").append(publicLocation.getFullAddress());
        }
        b.append(", connected=").append(isConnected());
        if (connecting) {
            b.append(", connecting");
        }
        b.append(", attempts=").append(connectAttempts);
        if (session != null) {
            b.append(", session=").append(session.getSessionId());
        }
        b.append("]");
        return b.toString();
    }
}
