package com.ixlatra.common.peer;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.IComputer.DisconnectedCode;
import com.ixlatra.common.peer.message.VersionMessage;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.IPeerListener;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.event.ConnectedEvent;
import com.renrilin.peer.event.ConnectingEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.peer.event.PeerEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.KeepAliveMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All peer controllers should share this behavior.
 * 
 */
public abstract class AbstractPeerController implements IPeerAgent, IPeerListener {

    private static final Logger log = Logger.getLogger(AbstractPeerController.class.getName());

    /**
     * Each key is prefixed with this interface's full class name, so these entries cannot collide
     * with other keys stored in the same session.
     */
    public interface SessionKeys {
        String VALID = SessionKeys.class.getName() + ".VALID";
        String VERSION = SessionKeys.class.getName() + ".VERSION";
        String REQUEST = SessionKeys.class.getName() + ".REQUEST";
        String LOGGED_IN = SessionKeys.class.getName() + ".LOGGED_IN";
        String AUTO_REGISTER = SessionKeys.class.getName() + ".AUTO_REGISTER";
        String LDAP_REQUIRED = SessionKeys.class.getName() + ".LDAP_REQUIRED";
    }

    /** The peer for this peer controller */
    protected Peer peer;

    /** The BackupApp */
    protected final IBackupApp app;

    /**
     * Constructor
     * 
     * @param app
     *            The instance of BackupApp
     */
    protected AbstractPeerController(IBackupApp app) {
        this.app = app;
    }

    /**
     * Order matters: the listener and agent are registered before listening begins, and
     * updateListen() needs peer to be set.
     */
    public void start() throws PeerException {
        peer = PeerFactory.getInstance().create(app.getMyComputer().getGuid());
        peer.addListener(new Listener(this), PeerEvent.class);

        try {
            peer.addAgent(this);
        } catch (AgentExistsException e) {
            // A second registration of this agent is turned into an unchecked exception, so
            // start() only declares PeerException.
            throw new DebugRuntimeException("Unable to start peer controller, " + e.getMessage());
        }

        peer.getPeerGroup().setLocation(app.getMyComputer());
        updateListen();
    }

    /**
     * Safe to call repeatedly; once peer is null, later calls return at once.
     */
    public void stop() {
        if (peer == null) {
            return;
        }

        log.info("Closing peer=" + peer);

        peer.close();
        // Clearing peer first makes the query, connect and send helpers that check it fall back to
        // their "no peer" results.
        peer = null;

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // silently stop sleeping
        }

        SystemOut.info(getClass(), "stop", "PeerController stopped."); //$NON-NLS-1$
    }

    /**
     * Does nothing before start() or after stop(); otherwise it follows the app's listen setting
     * each time it is called.
     */
    public void updateListen() throws PeerException {
        if (peer == null) {
            return;
        }

        if (app.isListenForBackup()) {
            peer.listen();
            log.info("Backup LISTENING on " + app.getMyComputer().getFullAddress());
        }
        else {
            peer.cancelListen();
            log.info("STOP listening on " + app.getMyComputer().getFullAddress());
        }
    }

    // IPeerAgent

    @Override
    public abstract void startUp(final Session session) throws AgentStartUpException;

    @Override
    public void tearDown(final Session session) throws AgentTearDownException {
        // do nothing
    }

    // PUBLIC

    public boolean sendMessage(RemotePeer recipient, IMessage message) {
        // The message is saved under REQUEST before sending, so the session keeps it even when the
        // send fails.
        try {
            // store request message in session
            final Session session = recipient.getSession();
            if (session != null) {
                session.put(SessionKeys.REQUEST, message);
            }
            recipient.sendMessage(message);

            return true;
        } catch (final PeerUnavailableException e) {
            log.fine("Peer unavailable while sending message to peer=" + recipient + ", message="
                    + message.getClass().getName());
        } catch (final PeerException e) {
            log.log(Level.WARNING, "Unable to send message to peer=" + recipient + ", message="
                    + message.getClass().getName() + " : " + e, e);
        }

        return false;
    }

    public boolean sendRequest(RemotePeer recipient, IRequestMessage message) {
        return sendRequest(recipient, message, null);
    }

    /**
     * Returns false on a null recipient or any PeerException; a missing session only skips storing
     * the request.
     */
    public boolean sendRequest(RemotePeer recipient, IRequestMessage message, Object context) {
        if (recipient == null) {
            log.log(Level.WARNING, "Unable to send request to recipient, recipient doesn't exist.");
            return false;
        }

        try {
            // store request message in session
            final Session session = recipient.getSession();
            if (session != null) {
                session.put(SessionKeys.REQUEST, message);
            }
            recipient.sendRequest(message, context);

            return true;
        } catch (final PeerUnavailableException e) {
            log.fine("Peer unavailable while sending request to peer=" + recipient + ", message="
                    + message.getClass().getName());
        } catch (final PeerException e) {
            log.log(Level.WARNING, "Unable to send message to peer, " + e.getMessage() + " : "
                    + message.getClass().getName() + " : " + recipient, e);
        }

        return false;
    }

    /**
     * Checks if a peer is currently connected.
     * 
     * @param uid
     *            The guid of the peer
     * @return True if the peer is connected, false otherwise.
     */
    public boolean isConnected(final long uid) {
        long time = getConnectedTimeInMillis(uid);
        return time > 0;
    }

    /**
     * Check how long the remote client has been connected.
     * 
     * @param guid
     *            The guid of the peer
     * @return The connected time of the peer, 0 if the peer is unknown or not validly connected.
     */
    public long getConnectedTimeInMillis(final long guid) {
        // Only positive guids are looked up; zero or negative return 0 without touching the peer
        // list.
        if (guid < 1 || peer == null) {
            return 0;
        }

        final RemotePeer p = peer.getPeerGroup().getPeer(guid);
        if (p != null) {
            Session session = p.getSession();
            if (session != null) {
                Boolean valid = (Boolean) session.get(SessionKeys.VALID);

                // A connected peer whose session has not been marked VALID still reports 0.
                return (valid != null && valid.booleanValue() && p.isConnected()) ? p.getConnectedTime() : 0;
            }
        }
        return 0;
    }

    public DisconnectedCode getDisconnectedCode(final long guid) {
        if (guid < 1 || peer == null) {
            return DisconnectedCode.NONE;
        }

        final RemotePeer lPeer = peer.getPeerGroup().getPeer(guid);
        if (lPeer == null) {
            return DisconnectedCode.NONE;
        }

        Session session = lPeer.getSession();
        // Once a connection attempt has been made, a peer without a live session reports
        // UNREACHABLE; otherwise it reports NONE.
        if (!lPeer.isConnected() || session == null) {
            if (lPeer.getConnectAttempts() > 0) {
                return DisconnectedCode.UNREACHABLE;
            }

            return DisconnectedCode.NONE;
        }

        Boolean valid = (Boolean) session.get(SessionKeys.VALID);
        Long theirVersion = (Long) session.get(SessionKeys.VERSION);

        // This check comes first, so a stored version only matters when the session is not valid.
        if (valid != null && valid.booleanValue() && lPeer.isConnected()) {
            // valid and connected
            return DisconnectedCode.CONNECTED;
        }
        else if (theirVersion != null) {
            final long ourVersion = CPVersion.getVersion();
            // Only a strictly greater remote version gives NEW_VERSION; any other stored version
            // gives OLD_VERSION.
            boolean theyAreNewer = ourVersion < theirVersion;
            return theyAreNewer ? DisconnectedCode.NEW_VERSION : DisconnectedCode.OLD_VERSION;
        }

        return DisconnectedCode.NONE;
    }

    /**
     * Indicates when the next retry to connect to the specified peer is due.
     * 
     * @param guid
     *            The guid of the peer
     * @return the next retry time, 0 if the peer is unknown or not disconnected.
     */
    public long getNextRetryTime(final long guid) {
        if (guid < 1 || peer == null) {
            return 0;
        }

        final RemotePeer p = peer.getPeerGroup().getPeer(guid);

        // Connected or unknown peers report 0, as does a non-positive guid.
        return (p != null && p.isDisconnected()) ? p.getNextRetryTime() : 0;
    }

    /**
     * Connect to a remote peer. This method starts the process of connecting, but does not wait for a result.
     * 
     * @param guid
     *            The guid of the peer to connect to
     * @return True if the peer is already connected.
     */
    public boolean connect(final long guid) {
        return connect(guid, 0);
    }

    /**
     * Returns true when the peer is connected once the wait is over. A wait of 0 or less only
     * requests the connection.
     */
    public boolean connect(final long guid, final long maxWaitTimeInMillis) {
        if (guid < 1 || peer == null) {
            return false;
        }

        final RemotePeer p = peer.getPeerGroup().getPeer(guid);
        if (p != null) {
            p.connectAsap();
            peer.getPeerGroup().wakeup();

            if (maxWaitTimeInMillis > 0) {
                long retryDelay = 1000;
                long waitTime = maxWaitTimeInMillis;
                final long start = System.currentTimeMillis();
                long waited = 0;
                long retry = System.currentTimeMillis();

                // Polls every 100 ms. If the first check already succeeds, waited is not updated,
                // so the log shows the previous elapsed value.
                while (!isConnected(p) && (waited = System.currentTimeMillis() - start) < waitTime) {
                    ThreadUtils.delay(100);
                    // With a 3500 ms wait, a new request goes out after about 1100, 2200 and 3300
                    // ms, since more than 1000 ms must pass.
                    if ((System.currentTimeMillis() - retry) > retryDelay) {
                        // retry the connection attempt once a second
                        p.connectAsap();
                        peer.getPeerGroup().wakeup();
                        retry = System.currentTimeMillis();
                    }
                }
                log.fine("... connect" + ", waited=" + waited + ", " + p);

            }
            return isConnected(p);
        }
        return false;
    }

    /**
     * Same rule as getConnectedTimeInMillis: the link must be up and the session marked VALID.
     */
    private boolean isConnected(RemotePeer p) {
        if (p.isConnected()) {
            Session session = p.getSession();
            Boolean connected = (session != null) ? (Boolean) session.get(SessionKeys.VALID) : null;
            if (connected != null && connected.booleanValue()) {
                // we know we're connected
                return true;
            }
        }
        return false;
    }

    /**
     * Disconnect from a remote peer.
     * 
     * @param guid
     *            The guid of the peer to disconnect from
     * @return True if we disconnect from the peer, false if the peer is unknown.
     */
    public boolean disconnect(final long guid) {
        // No guid range check here; an unknown guid just returns false.
        if (peer == null) {
            return false;
        }

        final RemotePeer p = peer.getPeerGroup().getPeer(guid);
        if (p != null) {
            p.disconnect();
            return true;
        }

        return false;
    }

    /**
     * Disconnects every remote peer; those the peer group keeps connected are connected again by its connector.
     */
    public void disconnect() {
        if (peer != null) {
            for (RemotePeer p : peer.getPeerGroup().getPeers()) {
                p.disconnect();
            }
        }
    }

    /**
     * Connects now every remote peer the peer group keeps connected (their failed attempts cleared).
     */
    public void connect() {
        if (peer != null) {
            peer.getPeerGroup().resetConnectAttempts();
        }
    }

    /** This computer's peer (its location: the address and port others reach it at); null while stopped. */
    public Peer getPeer() {
        return peer;
    }

    /**
     * Used to access the remote peer directly.
     */
    public RemotePeer getRemotePeer(long uid) {
        return (peer != null) ? peer.getPeerGroup().getPeer(uid) : null;
    }

    /**
     * Given a message, extract the session and then the remote peer from it.
     */
    protected RemotePeer getRemotePeer(Message message) {
        // Relies on the session holding the remote peer under the plain "REMOTE_PEER" key, not a
        // SessionKeys constant.
        return ((RemotePeer) message.getSession().get("REMOTE_PEER"));
    }

    // PROTECTED

    protected abstract void onJoined(RemotePeer remotePeer);

    // IPeerListener

    public void handleEvent(ConnectedEvent event) {
        log.entering("PeerController", "handleEvent", new Object[] { event });
    }

    public void handleEvent(JoinEvent event) {
        log.entering("PeerController", "handleEvent", new Object[] { event });

        final RemotePeer remotePeer = event.getTargetPeer();
        onJoined(remotePeer);
    }

    public void handleEvent(DisconnectedEvent event) {
        log.entering("PeerController", "handleEvent", new Object[] { event });

        final RemotePeer remotePeer = event.getTargetPeer();
        if (log.isLoggable(Level.FINER)) {
            log.finer("DISCONNECTED - " + remotePeer);
        }
        // Passes the event's own session, so backup teardown sees the session that has just
        // closed.
        app.getBackup().disconnect(remotePeer.getGuid(), event.getSession());
    }

    public void handleEvent(ConnectingEvent event) {
    }

    public void receiveMessage(IMessage message) {
    }

    public abstract void receiveMessage(KeepAliveMessage message);

    public abstract void receiveMessage(VersionMessage message);

    public void log() {
        if (peer != null) {
            peer.log();
        }
    }

}
