/*
 * Tests connections back to remote peers. An advertise message arrives on an agent session, and
 * the server opens a new session to the sender's address at the advertised external port; once
 * that session is ready, its Client sends a validate message carrying the test id, peer id, type
 * and address bytes. A success message becomes a ConnectionDiscoverySuccessEvent published on the
 * owning peer. start must run before advertise messages are handled, since outbound sessions come
 * from the provider it creates.
 */
package com.ixlatra.common.net;

import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.net.Inet4Address;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.message.PeerMessageUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionDiscoveryServer implements IPeerAgent {

    private static final Logger log = Logger.getLogger(ConnectionDiscoveryServer.class.getName());

    private final Peer owner;
    private final boolean securityEnabled;
    /**
     * Wraps this object as the message receiver handed to each session in startUp.
     */
    private final MessageReceiverProxy proxy;
    /**
     * Created by start and null until then, which stop tolerates.
     */
    private MessageProvider mp;

    public ConnectionDiscoveryServer(Peer owner, boolean securityEnabled) {
        this.owner = owner;
        this.securityEnabled = securityEnabled;
        this.proxy = new MessageReceiverProxy(this);
    }

    /**
     * Builds a new provider on every call, named after this class, with two workers and the
     * security flag given to the constructor.
     */
    public void start() {
        final MessageProviderOptions options = new MessageProviderOptions();
        options.name = ConnectionDiscoveryServer.class.getSimpleName();
        options.numWorkers = 2;
        options.securityEnabled = this.securityEnabled;
        if (options.securityEnabled) {
            // discovery sessions use the DH-only security provider
            options.securityProviderDHOnly = true;
        }

        mp = new MessageProvider(options);
        mp.start();
    }

    public void stop() {
        if (mp != null) {
            mp.stop();
        }
    }

    @Override
    public void startUp(Session session) throws AgentStartUpException {
        try {
            // Only advertise messages are registered on agent sessions; a failure is rethrown as
            // AgentStartUpException with the cause kept.
            session.setMessageReceiver(proxy, ConnectionDiscoveryAdvertiseMessage.class);
        } catch (Throwable t) {
            throw new AgentStartUpException(msg("startUp Exception! " + t), t);
        }
    }

    @Override
    public void tearDown(Session session) {
        // do nothing
    }

    // MESSAGE RECEIVERS

    public void receiveMessage(ConnectionDiscoveryAdvertiseMessage msg) {
        try {
            final RemotePeer remotePeer = PeerMessageUtil.getRemotePeer(msg);
            // Messages with no identifiable remote peer are dropped silently.
            if (remotePeer == null) {
                return;
            }
            // The host comes from the session the message arrived on, while the port comes from
            // the message, so the return connection targets the sender's host at the port it
            // reports as external.
            final String remoteAddress = msg.getSession().getRemoteLocation().getAddress();
            if (log.isLoggable(Level.FINER)) {
                log.finer(msg("Advertised external connection - remoteAddress=" + remoteAddress + ", remotePeer=" + remotePeer));
            }

            final long testId = msg.getTestId();
            final int externalPort = msg.getExternalPort();
            final ConnectionDiscoveryType type = msg.getType();
            // The Client keeps the test id, the remote peer's guid and the type so the validate
            // message can echo them once the new session is ready.
            final Client client = new Client(testId, remotePeer.getGuid(), type);

            mp.openRemoteSession(client, new Location(remoteAddress, externalPort));
        } catch (Exception e) {
            log.warning(msg("Exception running validate! " + e + ", " + msg + ", " + msg.getSession()));
            return;
        }
    }

    public void receiveMessage(ConnectionDiscoverySuccessMessage msg) {
        try {
            final RemotePeer remotePeer = PeerMessageUtil.getRemotePeer(msg);
            if (remotePeer == null) {
                return;
            }
            if (log.isLoggable(Level.FINER)) {
                log.finer(msg("SUCCESS! - message=" + msg + ", remotePeer=" + remotePeer));
            }

            final int externalPort = msg.getExternalPort();
            final ConnectionDiscoveryType type = msg.getType();
            final String remoteAddress = msg.getSession().getRemoteLocation().getAddress();
            // The event pairs the sender's address seen on this session with the port and type
            // reported in the message.
            owner.publish(new ConnectionDiscoverySuccessEvent(owner, remotePeer, remoteAddress, externalPort, type));
        } catch (Exception e) {
            log.warning(msg("Exception running validate! " + e + ", " + msg + ", " + msg.getSession()));
            return;
        }
    }

    /**
     * An inner class, so its log lines use the outer msg prefix; each instance serves the one
     * outbound session opened for one advertise message.
     */
    public class Client implements ISessionListener {

        private final long testId;
        private final long peerId;
        private final ConnectionDiscoveryType type;

        public Client(long testId, long peerId, ConnectionDiscoveryType type) {
            this.testId = testId;
            this.peerId = peerId;
            this.type = type;
        }

        @Override
        public void sessionCreated(Session session) {
            if (log.isLoggable(Level.FINER)) {
                log.finer(msg("sessionCreated. " + session));
            }
        }

        @Override
        public void sessionReady(Session session) {
            try {
                final String remoteAddress = session.getRemoteLocation().getAddress();
                // The validate message carries the address this side connected to, as bytes from
                // the library's Inet4Address helper.
                final byte[] addr = Inet4Address.getAddress(remoteAddress);
                final ConnectionDiscoveryValidateMessage msg = new ConnectionDiscoveryValidateMessage(testId, peerId, type, addr);
                if (log.isLoggable(Level.FINER)) {
                    log.finer(msg("sessionReady. Sending msg=" + msg + ", " + session));
                }
                session.sendMessage(msg);
            } catch (MessagingClosed e) {
                log.warning(msg("MessagingClosed while sending msg to peerId=" + peerId + ", " + session));
            } catch (Exception e) {
                log.log(Level.WARNING, msg("Exception while sending msg to peerId=" + peerId + ", " + session + ", " + e), e);
            }
        }

        @Override
        public void sessionEnded(Session session) {
            if (log.isLoggable(Level.FINER)) {
                log.finer(msg("sessionEnded. " + session));
            }
        }

    }

    // PRIVATE

    private String msg(String msg) {
        // Prefixes every log line from this class and its Client.
        return "CDS:: " + msg;
    }

}
